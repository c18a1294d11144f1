/*
 * Uploads one file as a PNG part of a multipart form POST to the avatar resource endpoint, sending
 * the stored cookie, and reports the outcome to an HttpResponseCallBack. The call is asynchronous:
 * okHttpUpload returns at once, and the callback later receives either the response or the
 * IOException.
 */
package com.fendenia.hwdust.utils;

import com.fendenia.hwdust.AppContext;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class UploadImage {

    public static final String MEDIA_TYPE_PNG = "image/png";

    public static void okHttpUpload(String name, String filename, File file, final HttpResponseCallBack callback) {

        RequestBody fileBody = RequestBody.create(MediaType.parse(MEDIA_TYPE_PNG), file);
        // The cookie is read through SPUtil, built on the application-wide AppContext.mContext
        // rather than a caller context.
        SPUtil mSpUtil = SPUtil.getInstance(AppContext.mContext);
        //创建multipart表单RequestBody
        RequestBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart(name, filename, fileBody)
                .build();
        //构建Request，将RequestBody作为post方法的参数传入
        Request request = new Request.Builder()
                .addHeader("Cookie",mSpUtil.getCookie())
                .url("http://api.airvendor.example/resource?tags=avatar")
                .post(requestBody)
                .build();

        OkHttpClient okHttpClient = null;
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        // A new client is built for each upload, with 100 s to connect and 150 s to write the
        // body. The read timeout stays at the OkHttp default.
        okHttpClient = httpBuilder.connectTimeout(100, TimeUnit.SECONDS).writeTimeout(150, TimeUnit.SECONDS).build();
        Call call = okHttpClient.newCall(request);

        // OkHttp runs these callbacks on its own worker thread, so a callback must switch to the
        // main thread before it touches views. A null callback drops the result.
        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (callback != null) {
                    callback.response(response);
                }
            }

            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.error(e);
                }
            }
        });

    }
}
