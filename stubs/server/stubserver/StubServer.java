// Stands in for the vendor's API (http://api.airvendor.example: accounts, devices, sharing,
// firmware, weather, and its STOMP websocket for live readings) and for the map geocoder
// (http://api.map.baidu.com), none of which can be reached here. Everything is kept in memory.
// Requests arrive in proxy form (-Dhttp.proxyHost/-Dhttp.proxyPort) and are answered by Host.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class StubServer {
    static final String BASE = "http://api.airvendor.example";
    static final String GEOCODER_HOST = "api.map.baidu.com";
    static final String COOKIE = "SESSION";

    /** Guards all state below, in Devices and in WeatherTable. */
    final Object lock = new Object();
    final Random random = new SecureRandom();
    final Devices devices;
    final WeatherTable weather = new WeatherTable();

    private final HttpServer http;
    private final StompServer stomp;
    private final ExecutorService pool;
    private final ScheduledExecutorService timer;
    private final long upgradeMillis;

    private final List<User> users = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();     // session id -> user id
    private final Map<String, String> codes = new HashMap<>();        // address -> last code sent
    private final Map<String, String> tokens = new HashMap<>();       // address -> exchanged token
    private final Map<String, Resource> resources = new HashMap<>();
    private int nextUser = 1;
    private int nextResource = 1;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        start(port);
    }

    /** Starts the HTTP server on 127.0.0.1:port (0 = a free port) and the websocket on a free port. */
    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port) throws IOException {
        long readingMillis = (long) (Double.parseDouble(System.getProperty("stub.readingSeconds", "5")) * 1000);
        upgradeMillis = (long) (Double.parseDouble(System.getProperty("stub.upgradeSeconds", "3")) * 1000);
        devices = new Devices(this);
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-http");
            t.setDaemon(true);
            return t;
        });
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "stub-timer");
            t.setDaemon(true);
            return t;
        });
        stomp = new StompServer();
        stomp.begin();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
        timer.scheduleAtFixedRate(this::tick, readingMillis, readingMillis, TimeUnit.MILLISECONDS);

        System.out.println("Stub server listening on port " + port());
        System.out.println("Websocket (STOMP) on ws://127.0.0.1:" + stomp.getPort() + "/websocket/websocket");
        for (String id : deviceIds()) {
            System.out.println("Device " + id + "  QR code: " + deviceCode(id));
        }
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        timer.shutdownNow();
        http.stop(0);
        try {
            stomp.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        pool.shutdownNow();
    }

    /** The last verification code sent to that phone or email (as printed on the console). */
    public String lastCode(String address) {
        synchronized (lock) {
            return codes.get(address);
        }
    }

    /** The code that the device's QR label carries. */
    public String deviceCode(String deviceId) {
        synchronized (lock) {
            Devices.Device d = devices.devices.get(deviceId);
            return d == null ? null : d.code;
        }
    }

    public List<String> deviceIds() {
        synchronized (lock) {
            return new ArrayList<>(devices.devices.keySet());
        }
    }

    /** Every device takes a new reading now and publishes it to its subscribers. */
    public void tick() {
        Map<String, String> messages = new LinkedHashMap<>();
        synchronized (lock) {
            long now = System.currentTimeMillis();
            for (Devices.Device d : devices.devices.values()) {
                devices.addReading(d, now);
                messages.put("/device/data." + d.id, devices.latestJson(d).toString());
            }
        }
        for (Map.Entry<String, String> m : messages.entrySet()) {
            stomp.publish(m.getKey(), m.getValue());
        }
    }

    void later(Runnable task) {
        timer.schedule(() -> {
            synchronized (lock) {
                task.run();
            }
        }, upgradeMillis, TimeUnit.MILLISECONDS);
    }

    // ------------------------------------------------------------------ HTTP plumbing

    static final class Bad extends RuntimeException {
        Bad() {
            super(null, null, false, false);
        }
    }

    static final class Req {
        final String method;
        final String host;
        final List<String> seg = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final Headers headers;
        final byte[] body;
        User user;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod().toUpperCase();
            URI uri = ex.getRequestURI();
            String h = uri.getHost();
            if (h == null) {
                h = ex.getRequestHeaders().getFirst("Host");
                if (h != null && h.indexOf(':') >= 0) {
                    h = h.substring(0, h.indexOf(':'));
                }
            }
            host = h == null ? "" : h;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            for (String s : path.split("/")) {
                if (!s.isEmpty()) {
                    seg.add(decode(s));
                }
            }
            String q = uri.getRawQuery();
            if (q != null) {
                for (String pair : q.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int i = pair.indexOf('=');
                    query.put(decode(i < 0 ? pair : pair.substring(0, i)), i < 0 ? "" : decode(pair.substring(i + 1)));
                }
            }
            headers = ex.getRequestHeaders();
            body = ex.getRequestBody().readAllBytes();
        }

        String seg(int i) {
            return i < seg.size() ? seg.get(i) : null;
        }

        String q(String key) {
            return query.get(key);
        }

        JsonElement json() {
            return JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        }

        JsonObject obj() {
            JsonElement e = json();
            if (!e.isJsonObject()) {
                throw new Bad();
            }
            return e.getAsJsonObject();
        }

        /** A string member of the JSON body, or null. */
        String str(String key) {
            JsonElement e = obj().get(key);
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }

        long num(String key) {
            String v = q(key);
            if (v == null) {
                throw new Bad();
            }
            return Long.parseLong(v.trim());
        }
    }

    static final class Res {
        final int status;
        final byte[] body;
        final String type;
        final Map<String, String> headers = new LinkedHashMap<>();

        Res(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    static Res json(int status, JsonElement e) {
        return new Res(status, e.toString().getBytes(StandardCharsets.UTF_8), "application/json;charset=UTF-8");
    }

    static Res text(int status, String s) {
        return new Res(status, s.getBytes(StandardCharsets.UTF_8), "text/plain;charset=UTF-8");
    }

    static Res status(int status) {
        return new Res(status, new byte[0], null);
    }

    static Res notFound() {
        return text(404, "NotFound");
    }

    static Res value(int status, Object v) {
        JsonObject o = new JsonObject();
        if (v instanceof Number) {
            o.addProperty("value", (Number) v);
        } else if (v instanceof Boolean) {
            o.addProperty("value", (Boolean) v);
        } else {
            o.addProperty("value", String.valueOf(v));
        }
        return json(status, o);
    }

    /** Adds the property only when it is not null, so Gson leaves the bean field null. */
    static void put(JsonObject o, String key, String v) {
        if (v != null) {
            o.addProperty(key, v);
        }
    }

    static String decode(String s) {
        // '+' stays literal: the app puts e-mail addresses into queries without encoding them
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    String randomId(int length) {
        String chars = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(random.nextInt(chars.length())));
        }
        return sb.toString();
    }

    /** Deterministic value in [-1, 1) for the given keys: the stand-in's "weather" of the moment. */
    static double noise(long a, long b, long c) {
        long x = a * 0x9E3779B97F4A7C15L ^ (b + 0x632BE59BD9B4E019L) * 0xC2B2AE3D27D4EB4FL ^ (c + 1) * 0x165667B19E3779F9L;
        x ^= x >>> 33;
        x *= 0xff51afd7ed558ccdL;
        x ^= x >>> 33;
        x *= 0xc4ceb9fe1a85ec53L;
        x ^= x >>> 33;
        return (x >>> 11) * 0x1.0p-53 * 2 - 1;
    }

    private void handle(HttpExchange ex) throws IOException {
        Res res;
        try {
            Req req = new Req(ex);
            synchronized (lock) {
                res = GEOCODER_HOST.equalsIgnoreCase(req.host) ? weather.geocode(req) : vendor(req);
            }
        } catch (Bad | JsonParseException | IllegalStateException | UnsupportedOperationException
                | NumberFormatException | IndexOutOfBoundsException | ClassCastException e) {
            res = text(400, "BadRequest");
        } catch (RuntimeException e) {
            e.printStackTrace();
            res = text(500, "Error");
        }
        for (Map.Entry<String, String> h : res.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        if (res.body.length == 0) {
            ex.sendResponseHeaders(res.status, -1);
        } else {
            ex.getResponseHeaders().set("Content-Type", res.type);
            ex.sendResponseHeaders(res.status, res.body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(res.body);
            }
        }
        ex.close();
    }

    private Res vendor(Req r) {
        String top = r.seg(0);
        if (top == null) {
            return notFound();
        }
        if (top.equals("user")) {
            Res open = userOpen(r);
            if (open != null) {
                return open;
            }
        }
        r.user = sessionUser(r);
        if (r.user == null) {
            return text(401, "Unauthorized");
        }
        switch (top) {
            case "user":
                return user(r);
            case "resource":
                return resource(r);
            case "adapter":
                return devices.adapter(r);
            case "device":
                return devices.device(r);
            case "weather":
                return weather.handle(r);
            case "websocket":
                if (r.seg.size() == 1 && r.method.equals("GET")) {
                    return value(200, "http://127.0.0.1:" + stomp.getPort());
                }
                return notFound();
            default:
                return notFound();
        }
    }

    // ------------------------------------------------------------------ users

    static final class User {
        String id;
        String name;
        String phone;
        String email;
        String password;      // lower-case hex MD5
        String nickname;
        String avatar;
        String verifiedPhone;
        String verifiedEmail;
    }

    private static final class Resource {
        final byte[] data;
        final String type;

        Resource(byte[] data, String type) {
            this.data = data;
            this.type = type;
        }
    }

    User userById(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    private User byLogin(String login) {
        for (User u : users) {
            if (login.equals(u.phone) || login.equalsIgnoreCase(u.email == null ? "" : u.email) || login.equals(u.name)) {
                return u;
            }
        }
        return null;
    }

    private boolean taken(String field, String value, User except) {
        for (User u : users) {
            if (u == except) {
                continue;
            }
            String v = field.equals("phone") ? u.phone : field.equals("email") ? u.email : u.name;
            if (v != null && v.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private User sessionUser(Req r) {
        String cookie = r.headers.getFirst("Cookie");
        if (cookie == null) {
            return null;
        }
        for (String part : cookie.split(";")) {
            String p = part.trim();
            if (p.startsWith(COOKIE + "=")) {
                String uid = sessions.get(p.substring(COOKIE.length() + 1));
                if (uid != null) {
                    return userById(uid);
                }
            }
        }
        return null;
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("id", u.id);
        JsonObject auth = new JsonObject();
        put(auth, "name", u.name);
        put(auth, "phone", u.phone);
        put(auth, "email", u.email);
        o.add("authentication", auth);
        JsonObject ver = new JsonObject();
        put(ver, "phone", u.verifiedPhone);
        put(ver, "email", u.verifiedEmail);
        o.add("verified", ver);
        JsonObject cus = new JsonObject();
        put(cus, "nickname", u.nickname);
        put(cus, "avatar", u.avatar);
        o.add("customize", cus);
        return o;
    }

    /** The address of a valid "address:token" X-Verification header, or null. */
    private String tokenAddress(Req r) {
        String h = r.headers.getFirst("X-Verification");
        if (h == null || h.lastIndexOf(':') < 0) {
            return null;
        }
        String address = h.substring(0, h.lastIndexOf(':'));
        String token = h.substring(h.lastIndexOf(':') + 1);
        return token.equals(tokens.get(address)) ? address : null;
    }

    /** Requests that need no session: login, exists, register, verification, password reset. */
    private Res userOpen(Req r) {
        String a = r.seg(1);
        if (a == null) {
            return r.method.equals("GET") ? login(r) : status(405);
        }
        if (a.equals("exists") && r.method.equals("GET")) {
            for (String field : new String[]{"phone", "email", "name"}) {
                if (r.q(field) != null) {
                    return value(200, taken(field, r.q(field), null));
                }
            }
            throw new Bad();
        }
        if (a.equals("register") && r.method.equals("POST")) {
            return register(r);
        }
        if (a.equals("verification") && r.method.equals("POST")) {
            if ("fetch".equals(r.seg(2))) {
                String key = r.str("key");
                String address = r.str("value");
                if (!("phone".equals(key) || "email".equals(key)) || address == null || address.isEmpty()) {
                    throw new Bad();
                }
                String code = String.format("%06d", random.nextInt(1000000));
                codes.put(address, code);
                System.out.println("Verification code for " + address + ": " + code);
                return status(202);
            }
            if ("exchange".equals(r.seg(2))) {
                String h = r.headers.getFirst("X-Verification");
                if (h == null || h.lastIndexOf(':') < 0) {
                    throw new Bad();
                }
                String address = h.substring(0, h.lastIndexOf(':'));
                String code = h.substring(h.lastIndexOf(':') + 1);
                if (!code.equals(codes.get(address))) {
                    return text(403, "Forbidden");
                }
                codes.remove(address);
                String token = randomId(24);
                tokens.put(address, token);
                return value(200, token);
            }
            return notFound();
        }
        if (a.equals("authentication") && "password".equals(r.seg(2)) && r.method.equals("PUT")
                && (r.q("email") != null || r.q("phone") != null)) {
            String who = r.q("email") != null ? r.q("email") : r.q("phone");
            User u = null;
            for (User x : users) {
                if (who.equals(x.phone) || who.equalsIgnoreCase(x.email == null ? "" : x.email)) {
                    u = x;
                }
            }
            if (u == null) {
                return notFound();
            }
            String address = tokenAddress(r);
            if (address == null || !address.equalsIgnoreCase(who)) {
                return text(403, "Forbidden");
            }
            String pw = r.str("value");
            if (pw == null || pw.isEmpty()) {
                throw new Bad();
            }
            u.password = pw.toLowerCase();
            tokens.remove(address);
            return status(200);
        }
        return null;
    }

    private Res login(Req r) {
        String auth = r.headers.getFirst("Authorization");
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            return text(401, "Unauthorized");
        }
        String plain;
        try {
            plain = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text(401, "Unauthorized");
        }
        int c = plain.indexOf(':');
        if (c < 0) {
            return text(401, "Unauthorized");
        }
        User u = byLogin(plain.substring(0, c));
        if (u == null || !u.password.equals(md5(plain.substring(c + 1)))) {
            return text(401, "Unauthorized");
        }
        String sid = randomId(32);
        sessions.put(sid, u.id);
        Res res = json(200, userJson(u));
        res.headers.put("Set-Cookie", COOKIE + "=" + sid + "; Path=/; HttpOnly");
        return res;
    }

    private Res register(Req r) {
        String pw = r.str("password");
        String phone = r.str("phone");
        String email = r.str("email");
        String name = r.str("name");
        if (pw == null || pw.isEmpty() || (phone == null && email == null && name == null)) {
            throw new Bad();
        }
        if ((phone != null && taken("phone", phone, null)) || (email != null && taken("email", email, null))
                || (name != null && taken("name", name, null))) {
            return text(409, "Conflict");
        }
        User u = new User();
        u.id = "u" + (10000000 + nextUser++);
        u.password = pw.toLowerCase();
        u.phone = phone;
        u.email = email;
        u.name = name;
        users.add(u);
        System.out.println("Registered user " + u.id + " (" + (phone != null ? phone : email != null ? email : name) + ")");
        return json(201, userJson(u));
    }

    private Res user(Req r) {
        User u = r.user;
        String a = r.seg(1);
        if (a == null) {
            return status(405);
        }
        switch (a) {
            case "authentication": {
                String field = r.seg(2);
                if (!r.method.equals("PUT") || field == null) {
                    return status(405);
                }
                if (!field.equals("password") && !field.equals("phone") && !field.equals("email") && !field.equals("name")) {
                    return notFound();
                }
                String address = tokenAddress(r);
                if (address == null || !(address.equals(u.phone) || address.equalsIgnoreCase(u.email == null ? "" : u.email))) {
                    return text(403, "Forbidden");
                }
                String v = r.str("value");
                if (v == null || v.isEmpty()) {
                    throw new Bad();
                }
                if (field.equals("password")) {
                    u.password = v.toLowerCase();
                } else if (taken(field, v, u)) {
                    return text(409, "Conflict");
                } else if (field.equals("phone")) {
                    u.phone = v;
                } else if (field.equals("email")) {
                    u.email = v;
                } else {
                    u.name = v;
                }
                tokens.remove(address);
                return status(200);
            }
            case "customize":
                if (r.method.equals("PUT") && "nickname".equals(r.seg(2))) {
                    String v = r.str("value");
                    if (v == null) {
                        throw new Bad();
                    }
                    u.nickname = v;
                    return status(200);
                }
                return notFound();
            case "verify": {
                if (!r.method.equals("POST")) {
                    return status(405);
                }
                String address = tokenAddress(r);
                if (address == null) {
                    return text(403, "Forbidden");
                }
                if (address.equals(u.phone)) {
                    u.verifiedPhone = address;
                } else if (address.equalsIgnoreCase(u.email == null ? "" : u.email)) {
                    u.verifiedEmail = address;
                } else {
                    return text(403, "Forbidden");
                }
                tokens.remove(address);
                return status(200);
            }
            case "logout": {
                if (!r.method.equals("POST")) {
                    return status(405);
                }
                String cookie = r.headers.getFirst("Cookie");
                for (String part : cookie.split(";")) {
                    String p = part.trim();
                    if (p.startsWith(COOKIE + "=")) {
                        sessions.remove(p.substring(COOKIE.length() + 1));
                    }
                }
                return status(200);
            }
            case "info": {
                JsonArray arr = new JsonArray();
                String ids = r.q("accountIds");
                if (ids != null) {
                    for (String id : ids.split(",")) {
                        User x = userById(id.trim());
                        if (x != null) {
                            JsonObject o = new JsonObject();
                            o.addProperty("id", x.id);
                            put(o, "name", x.name);
                            put(o, "nickname", x.nickname);
                            arr.add(o);
                        }
                    }
                }
                return json(200, arr);
            }
            default:
                return notFound();
        }
    }

    // ------------------------------------------------------------------ resources (avatars)

    private Res resource(Req r) {
        if (r.method.equals("POST") && r.seg.size() == 1) {
            String ct = r.headers.getFirst("Content-Type");
            Object[] part = firstPart(r.body, ct);
            if (part == null) {
                throw new Bad();
            }
            String id = "r" + (1000 + nextResource++);
            resources.put(id, new Resource((byte[]) part[0], (String) part[1]));
            String url = BASE + "/resource/" + id;
            String tags = r.q("tags");
            if (tags != null && tags.contains("avatar")) {
                r.user.avatar = url;
            }
            return value(200, url);
        }
        if (r.method.equals("GET") && r.seg.size() == 2) {
            Resource res = resources.get(r.seg(1));
            if (res == null) {
                return notFound();
            }
            return new Res(200, res.data, res.type);
        }
        return notFound();
    }

    /** The bytes and content type of the first part of a multipart/form-data body. */
    private static Object[] firstPart(byte[] body, String contentType) {
        if (contentType == null || !contentType.toLowerCase().startsWith("multipart/")) {
            return null;
        }
        String boundary = null;
        for (String p : contentType.split(";")) {
            p = p.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring(9).replace("\"", "");
            }
        }
        if (boundary == null) {
            return null;
        }
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delim, 0);
        if (start < 0) {
            return null;
        }
        int headStart = start + delim.length + 2;
        int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
        if (headEnd < 0) {
            return null;
        }
        String head = new String(body, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
        int dataStart = headEnd + 4;
        int dataEnd = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), dataStart);
        if (dataEnd < 0) {
            return null;
        }
        String type = "application/octet-stream";
        for (String line : head.split("\r\n")) {
            if (line.toLowerCase().startsWith("content-type:")) {
                type = line.substring(13).trim();
            }
        }
        byte[] data = new byte[dataEnd - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        return new Object[]{data, type};
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(0, from); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
