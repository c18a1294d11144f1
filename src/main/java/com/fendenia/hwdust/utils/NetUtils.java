/*
 * Performs blocking HTTP calls over HttpURLConnection and carries a session cookie between them:
 * request attaches the cookie stored through SPUtil, writes any JSON body, reads the status and
 * saves the response's Set-Cookie values before a caller sees the reply. The public methods differ
 * in method, optional header and body, and in what they return: the body for 200 or any 2xx, the
 * body for any status, or the status code, with "", null or 0 on failure. Each connection serves
 * one request and is then disconnected.
 */
package com.fendenia.hwdust.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 网络请求工具。每个请求都带上保存的cookie，响应里的Set-Cookie会被保存。
 * 所有网络方法都要在子线程调用。
 */
public class NetUtils {
    /**
     * Used as both connect and read timeout in milliseconds, so a slow server can hold a call
     * about 15 s while connecting and again while reading before an IOException ends it.
     */
    private static final int TIMEOUT = 15000;
    private Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    /**
     * 当前是否有可用的网络连接
     */
    public boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GET，成功(200)返回响应体，否则返回""
     */
    public String doGet(String path) {
        // A 200 with an empty body also yields "", so callers cannot tell it from a failure by the
        // result alone.
        return bodyOn200(path, "GET", null, null, null, "");
    }

    /**
     * GET，返回任何状态下的响应体（如404的"NotFound"），请求失败返回""
     */
    public String byGet(String path) {
        HttpURLConnection conn = null;
        try {
            conn = request(path, "GET", null, null, null);
            // readBody switches to the error stream for 400 and above, which is how a 404's text
            // reaches the caller.
            return readBody(conn);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * getLocation and getAddress behave exactly like doGet.
     */
    public String getLocation(String path) {
        return bodyOn200(path, "GET", null, null, null, "");
    }

    public String getAddress(String path) {
        return bodyOn200(path, "GET", null, null, null, "");
    }

    /**
     * 登录：带请求头的GET，成功(200)返回响应体，否则返回null
     */
    public String getDataByGet(String path, String header, String value, boolean flag) {
        // Unlike the other body methods this returns null on failure, so callers must check for
        // null before using the result.
        return bodyOn200(path, "GET", header, value, null, null);
    }

    /**
     * 带请求头的POST，成功(200)返回响应体，否则返回""
     */
    public String getDataByPost(String path, String header, String value) {
        return bodyOn200(path, "POST", header, value, null, "");
    }

    /**
     * 带请求头的POST，返回状态码
     */
    public int postByHeader(String path, String header, String value) {
        return status(path, "POST", header, value, null);
    }

    /**
     * POST json，返回状态码
     */
    public int getPost(String path, String json, boolean flag) {
        return status(path, "POST", null, null, json);
    }

    /**
     * 注册：POST json，返回状态码
     */
    public int rigest(String path, String json, boolean flag) {
        return status(path, "POST", null, null, json);
    }

    /**
     * POST json，2xx时返回响应体，否则返回""
     */
    public String updStatus(String path, String json) {
        // Any 2xx counts, but a 204 has no body and so also gives "", the same as a failure.
        return body(path, "POST", null, null, json, true, "");
    }

    /**
     * PUT json，2xx时返回"updateSuccessful"，否则返回""
     */
    public String getPut(String path, String json, String flag) {
        int code = status(path, "PUT", null, null, json);
        // For example 201 or 204 gives "updateSuccessful", while a 4xx, a 5xx or a failed request
        // (status 0) gives "".
        return code >= 200 && code < 300 ? "updateSuccessful" : "";
    }

    /**
     * PUT json，code不为空时带请求头 X-Verification: code，返回状态码
     */
    public int updatePwd(String path, String code, String json) {
        // Without a code the request goes out with no X-Verification header at all.
        if (code == null || code.isEmpty()) {
            return status(path, "PUT", null, null, json);
        }
        return status(path, "PUT", "X-Verification", code, json);
    }

    public int updatepassword(String path, String code, String json) {
        return updatePwd(path, code, json);
    }

    /**
     * 以指定方法(PUT/POST/DELETE)发送json，返回状态码
     */
    public int updateShare(String path, String json, String method) {
        // method must be one HttpURLConnection accepts; a name such as PATCH makes
        // setRequestMethod throw ProtocolException, an IOException, so the result is 0.
        return status(path, method, null, null, json);
    }

    /**
     * 以指定方法发送无请求体的请求，返回状态码
     */
    public int doNetType(String path, String method) {
        // A body-less DELETE or GET sends nothing, since request only adds an empty body for POST
        // and PUT.
        return status(path, method, null, null, null);
    }

    public int getHead(String path, String method) {
        return status(path, method, null, null, null);
    }

    /**
     * 登出：POST，返回状态码
     */
    public int getLogout(String path) {
        return status(path, "POST", null, null, null);
    }

    private String bodyOn200(String path, String method, String header, String value, String json, String fail) {
        return body(path, method, header, value, json, false, fail);
    }

    /**
     * 成功时返回响应体（any2xx为true时任何2xx都算成功，否则只有200），否则返回fail
     */
    private String body(String path, String method, String header, String value, String json, boolean any2xx, String fail) {
        HttpURLConnection conn = null;
        try {
            conn = request(path, method, header, value, json);
            int code = conn.getResponseCode();
            // && binds tighter than ||, so 200 always succeeds and other 2xx codes only when
            // any2xx is true.
            if (code == HttpURLConnection.HTTP_OK || any2xx && code >= 200 && code < 300) {
                return readBody(conn);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return fail;
    }

    /**
     * 返回状态码，请求失败返回0
     */
    private int status(String path, String method, String header, String value, String json) {
        HttpURLConnection conn = null;
        try {
            conn = request(path, method, header, value, json);
            return conn.getResponseCode();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * 发出请求并读取状态码；POST/PUT没有json时发送空请求体
     */
    private HttpURLConnection request(String path, String method, String header, String value, String json) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(path).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(TIMEOUT);
        conn.setReadTimeout(TIMEOUT);
        conn.setUseCaches(false);
        // Read on every request, so a cookie saved from one reply goes out with the next call.
        String cookie = SPUtil.getInstance(context).getCookie();
        if (cookie != null && !cookie.isEmpty()) {
            conn.setRequestProperty("Cookie", cookie);
        }
        if (header != null) {
            conn.setRequestProperty(header, value);
        }
        // POST and PUT always send a body, empty when no JSON is given; Content-Type is only set
        // when there are bytes.
        if (json == null && (method.equals("POST") || method.equals("PUT"))) {
            json = "";
        }
        if (json != null) {
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            conn.setDoOutput(true);
            if (bytes.length > 0) {
                conn.setRequestProperty("Content-Type", "application/json");
            }
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.close();
        }
        // Forces the exchange so the response headers exist for saveCookie; a 4xx or 5xx returns
        // its code here without an exception.
        conn.getResponseCode();
        saveCookie(conn);
        return conn;
    }

    /**
     * 保存响应里的cookie，只保留 name=value 部分
     */
    private void saveCookie(HttpURLConnection conn) {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : conn.getHeaderFields().entrySet()) {
            // The status line has a null key, hence the null check; the name is matched without
            // case because servers vary it.
            if (entry.getKey() != null && entry.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String c : entry.getValue()) {
                    if (sb.length() > 0) {
                        sb.append("; ");
                    }
                    // Keeps only the part before the first ';': "a=1; Path=/" and "b=2; HttpOnly"
                    // become "a=1; b=2".
                    sb.append(c.split(";")[0].trim());
                }
            }
        }
        // A reply without Set-Cookie leaves the stored cookie untouched.
        if (sb.length() > 0) {
            SPUtil.getInstance(context).setCookie(sb.toString());
        }
    }

    private String readBody(HttpURLConnection conn) throws IOException {
        // getInputStream throws for error statuses, so those are read from the error stream, which
        // can be null and then gives "".
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
