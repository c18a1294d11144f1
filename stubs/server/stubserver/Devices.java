// Stands in for the vendor's API: the simulated Y1 devices, their readings and history, the
// users' adapters (links to devices), sharing, commands and firmware (/adapter/..., /device/...).
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import stubserver.StubServer.Bad;
import stubserver.StubServer.Req;
import stubserver.StubServer.Res;
import stubserver.StubServer.User;

final class Devices {
    static final List<String> FIRMWARES = Arrays.asList("Y1 1.0.1", "Y1 1.0.2", "Y1 1.0.3", "Y1 1.0.4", "Y1 1.0.5");
    static final List<String> RIGHTS = Arrays.asList("Operate", "View", "History");
    static final String MASTER = "Master";
    /** Upper bounds of settings_00..05, as SettingActivity's option lists allow. */
    static final int[] SETTING_MAX = {23, 20, 20, 1, 1, 179};
    static final long MINUTE = 60_000L;
    static final long HOUR = 3_600_000L;
    static final long DAY = 86_400_000L;

    static final class Reading {
        long t;
        double pm10, pm2d5, temperature, humidity, windSpeed, windDirection;
    }

    static final class Device {
        int idx;
        String id;
        String code;
        double lat, lng;
        double pmBase;
        String firmware;
        String hardware = "Y1 HW 2.0";
        String upgradeVersion = "";
        int[] settings = {12, 10, 10, 1, 1, 0};
        String description = "";
        double centerX, centerY;   // x = latitude, y = longitude
        String cityId;
        final List<Reading> readings = new ArrayList<>();
    }

    static final class Adapter {
        String id;
        String deviceId;
        String userId;
        String type;               // "master", "shareLink" (follows through a link) or "share"
        String shareId;
        List<String> authorizations = new ArrayList<>();   // own rights of a "share" adapter
        String name;
        long visitTime;
        long createTime;
    }

    static final class ShareLink {
        String id;
        String deviceId;
        String ownerId;
        String name;
        long duration, createTime, expires;
        List<String> authorizations = new ArrayList<>();
    }

    private final StubServer server;
    final Map<String, Device> devices = new LinkedHashMap<>();
    final Map<String, Adapter> adapters = new LinkedHashMap<>();
    final Map<String, ShareLink> links = new LinkedHashMap<>();
    private int nextAdapter = 1;

    Devices(StubServer server) {
        this.server = server;
        // Only these four simulated devices ever exist in this stub, all created at start-up, and
        // no request adds another.
        add("Y1-00A1B2C3", 39.962, 116.305, 55, "Y1 1.0.3");
        add("Y1-00D4E5F6", 31.192, 121.441, 42, "Y1 1.0.2");
        add("Y1-0017A8B9", 23.130, 113.356, 30, "Y1 1.0.5");
        add("Y1-00C0FFEE", 30.262, 120.125, 36, "Y1 1.0.4");
    }

    private void add(String id, double lat, double lng, double pmBase, String firmware) {
        Device d = new Device();
        d.idx = devices.size();
        d.id = id;
        String code;
        do {
            StringBuilder sb = new StringBuilder("Y1-");
            for (int i = 0; i < 8; i++) {
                sb.append((char) ('A' + server.random.nextInt(26)));
            }
            code = sb.toString();
        } while (byCode(code) != null);
        // This one device always gets the fixed pairing code Y1-SKPXHLKE, while each other device
        // gets "Y1-" plus eight random capital letters.
        d.code = id.equals("Y1-0017A8B9") ? "Y1-SKPXHLKE" : code;
        d.lat = lat;
        d.lng = lng;
        d.centerX = lat;
        d.centerY = lng;
        d.pmBase = pmBase;
        d.firmware = firmware;
        d.cityId = server.weather.nearestCity(lng, lat).id;
        // history backwards: hourly for 31 days, then one a minute for the last 3 hours
        long now = System.currentTimeMillis();
        // Past readings are generated here, not recorded: one an hour over the last 31 days, then
        // one a minute over the last 3 hours, and a final one at now.
        long t = (now - 31 * DAY) / HOUR * HOUR;
        for (; t < now - 3 * HOUR; t += HOUR) {
            d.readings.add(reading(d, t));
        }
        for (t = t / MINUTE * MINUTE; t < now; t += MINUTE) {
            d.readings.add(reading(d, t));
        }
        d.readings.add(reading(d, now));
        devices.put(id, d);
    }

    private Device byCode(String code) {
        for (Device d : devices.values()) {
            if (d.code.equals(code)) {
                return d;
            }
        }
        return null;
    }

    static double round1(double v) {
        return Math.round(v * 10) / 10.0;
    }

    /** The device's reading at time t, from smooth cycles plus a little noise, calibrated by its settings. */
    private static Reading reading(Device d, long t) {
        // Values come from a formula over time, device index and settings, with no measurement
        // behind them. For example, settings_00 = 12 gives a factor of 0.4 + 0.05 * 12 = 1.0, so
        // the PM values pass through unscaled.
        double h = t / (double) HOUR;
        double hod = ((t + TimeZone.getDefault().getOffset(t)) % DAY) / (double) HOUR;
        double day = 2 * Math.PI * (hod - 9) / 24;
        long m = t / 1000;
        Reading r = new Reading();
        r.t = t;
        double pm = d.pmBase * (1 + 0.35 * Math.sin(2 * Math.PI * (hod - 14) / 24) + 0.3 * Math.sin(2 * Math.PI * h / 53 + d.idx))
                + 4 * StubServer.noise(d.idx, m, 1);
        pm = Math.max(2, pm);
        double pm10 = pm * 1.45 + 8 + 3 * StubServer.noise(d.idx, m, 2);
        double temp = 24 - 0.6 * (d.lat - 20) + WeatherTable.season(t) + 6 * Math.sin(day) + 3 * Math.sin(2 * Math.PI * h / (24 * 9) + d.idx) + 0.3 * StubServer.noise(d.idx, m, 3);
        double hum = 60 - 15 * Math.sin(day) + 5 * StubServer.noise(d.idx, m, 4);
        double factor = 0.4 + 0.05 * d.settings[0];
        r.pm2d5 = round1(pm * factor);
        r.pm10 = round1(pm10 * factor);
        r.temperature = round1(temp + (-5 + 0.5 * d.settings[1]));
        r.humidity = round1(Math.max(0, Math.min(100, hum + (-50 + 5 * d.settings[2]))));
        r.windSpeed = round1(Math.max(0, 2.5 + 1.5 * Math.sin(2 * Math.PI * h / 7 + d.idx) + 0.5 * StubServer.noise(d.idx, m, 5)));
        r.windDirection = Math.round(((h * 12 + d.idx * 80) % 360 + 360) % 360);
        return r;
    }

    void addReading(Device d, long now) {
        d.readings.add(reading(d, now));
    }

    private static JsonObject readingJson(long timestamp, Reading r, int count) {
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", timestamp);
        if (count > 0) {
            o.addProperty("recordCount", count);
        }
        JsonObject data = new JsonObject();
        data.addProperty("pm10", r.pm10);
        data.addProperty("pm2d5", r.pm2d5);
        data.addProperty("temperature", r.temperature);
        data.addProperty("humidity", r.humidity);
        data.addProperty("windSpeed", r.windSpeed);
        data.addProperty("windDirection", r.windDirection);
        o.add("data", data);
        return o;
    }

    /** DeviceDataBean: the latest reading, first in "data". */
    JsonObject latestJson(Device d) {
        Reading r = d.readings.get(d.readings.size() - 1);
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", d.id);
        JsonArray arr = new JsonArray();
        arr.add(readingJson(r.t, r, 0));
        o.add("data", arr);
        return o;
    }

    private static long bucket(long t, int scale) {
        long off = TimeZone.getDefault().getOffset(t);
        long size = scale == 1 ? MINUTE : scale == 2 ? HOUR : DAY;
        return Math.floorDiv(t + off, size) * size - off;
    }

    /** HistoryBean: the readings of [start, start+duration) averaged per minute, hour or day. */
    private JsonObject history(Device d, int scale, long start, long duration) {
        Map<Long, List<Reading>> buckets = new LinkedHashMap<>();
        for (Reading r : d.readings) {
            if (r.t >= start && r.t < start + duration) {
                buckets.computeIfAbsent(bucket(r.t, scale), k -> new ArrayList<>()).add(r);
            }
        }
        JsonArray arr = new JsonArray();
        for (Map.Entry<Long, List<Reading>> b : buckets.entrySet()) {
            List<Reading> rs = b.getValue();
            Reading avg = new Reading();
            for (Reading r : rs) {
                avg.pm10 += r.pm10 / rs.size();
                avg.pm2d5 += r.pm2d5 / rs.size();
                avg.temperature += r.temperature / rs.size();
                avg.humidity += r.humidity / rs.size();
                avg.windSpeed += r.windSpeed / rs.size();
            }
            avg.pm10 = round1(avg.pm10);
            avg.pm2d5 = round1(avg.pm2d5);
            avg.temperature = round1(avg.temperature);
            avg.humidity = round1(avg.humidity);
            avg.windSpeed = round1(avg.windSpeed);
            avg.windDirection = rs.get(rs.size() - 1).windDirection;
            arr.add(readingJson(b.getKey(), avg, rs.size()));
        }
        JsonObject o = new JsonObject();
        o.addProperty("deviceId", d.id);
        o.add("data", arr);
        return o;
    }

    // ------------------------------------------------------------------ adapters and rights

    private Adapter masterOf(String deviceId) {
        for (Adapter a : adapters.values()) {
            if (a.deviceId.equals(deviceId) && a.type.equals("master")) {
                return a;
            }
        }
        return null;
    }

    private Adapter adapterOf(User u, String deviceId) {
        for (Adapter a : adapters.values()) {
            if (a.deviceId.equals(deviceId) && a.userId.equals(u.id)) {
                return a;
            }
        }
        return null;
    }

    private List<String> rights(Adapter a) {
        if (a.type.equals("master")) {
            return new ArrayList<>(Arrays.asList(MASTER));
        }
        if (a.type.equals("shareLink")) {
            ShareLink l = links.get(a.shareId);
            return l == null ? new ArrayList<>() : new ArrayList<>(l.authorizations);
        }
        return new ArrayList<>(a.authorizations);
    }

    private boolean can(Adapter a, String right) {
        List<String> rs = rights(a);
        return rs.contains(MASTER) || rs.contains(right);
    }

    private Adapter newAdapter(User u, Device d, String type) {
        Adapter a = new Adapter();
        a.id = "ad" + (100000 + nextAdapter++);
        a.deviceId = d.id;
        a.userId = u.id;
        a.type = type;
        a.createTime = System.currentTimeMillis();
        a.visitTime = a.createTime;
        adapters.put(a.id, a);
        return a;
    }

    /** DeviceListBean / SharePerBean. */
    private JsonObject adapterJson(Adapter a) {
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("type", a.type);
        o.addProperty("accountId", a.userId);
        o.addProperty("createTime", String.valueOf(a.createTime));
        JsonObject linked = new JsonObject();
        linked.addProperty("id", a.deviceId);
        o.add("linked", linked);
        JsonObject cus = new JsonObject();
        StubServer.put(cus, "name", a.name);
        cus.addProperty("visitTime", a.visitTime);
        o.add("customize", cus);
        JsonArray auth = new JsonArray();
        for (String s : rights(a)) {
            auth.add(s);
        }
        o.add("authorizations", auth);
        return o;
    }

    /** ShareRecordBean. */
    private static JsonObject linkJson(ShareLink l) {
        JsonObject o = new JsonObject();
        o.addProperty("id", l.id);
        o.addProperty("name", l.name);
        o.addProperty("duration", l.duration);
        o.addProperty("createTime", l.createTime);
        o.addProperty("expires", l.expires);
        JsonArray auth = new JsonArray();
        for (String s : l.authorizations) {
            auth.add(s);
        }
        o.add("authorizations", auth);
        return o;
    }

    private static List<String> rightsList(JsonElement e) {
        if (e == null || !e.isJsonArray()) {
            throw new Bad();
        }
        List<String> list = new ArrayList<>();
        for (JsonElement x : e.getAsJsonArray()) {
            String s = x.getAsString();
            if (!RIGHTS.contains(s)) {
                throw new Bad();
            }
            if (!list.contains(s)) {
                list.add(s);
            }
        }
        return list;
    }

    /** Removes a device's followers (all, or only those following that link) and, for all, its links. */
    private void dropFollowers(String deviceId, String shareId) {
        adapters.values().removeIf(a -> a.deviceId.equals(deviceId) && !a.type.equals("master")
                && (shareId == null || (a.type.equals("shareLink") && shareId.equals(a.shareId))));
        if (shareId == null) {
            links.values().removeIf(l -> l.deviceId.equals(deviceId));
        }
    }

    // ------------------------------------------------------------------ /adapter

    Res adapter(Req r) {
        User u = r.user;
        String a = r.seg(1);
        long now = System.currentTimeMillis();
        if (a == null) {
            if (!r.method.equals("GET")) {
                return StubServer.status(405);
            }
            JsonArray arr = new JsonArray();
            for (Adapter x : adapters.values()) {
                if (x.userId.equals(u.id)) {
                    arr.add(adapterJson(x));
                }
            }
            return StubServer.json(200, arr);
        }
        if (a.equals("byEncryption") && r.method.equals("POST")) {
            String code = r.str("value");
            Device d = code == null ? null : byCode(code.trim());
            if (d == null) {
                return StubServer.notFound();
            }
            Adapter master = masterOf(d.id);
            if (master != null) {
                return master.userId.equals(u.id) ? StubServer.json(201, adapterJson(master)) : StubServer.text(409, "Conflict");
            }
            Adapter own = adapterOf(u, d.id);
            if (own != null) {
                adapters.remove(own.id);
            }
            return StubServer.json(201, adapterJson(newAdapter(u, d, "master")));
        }
        if (a.equals("byShareLink") && r.method.equals("POST")) {
            String id = r.str("value");
            ShareLink l = id == null ? null : links.get(id.trim());
            if (l == null || l.expires < now) {
                return StubServer.notFound();
            }
            Adapter own = adapterOf(u, l.deviceId);
            if (own != null) {
                return own.type.equals("master") ? StubServer.text(409, "Conflict") : StubServer.status(204);
            }
            Adapter f = newAdapter(u, devices.get(l.deviceId), "shareLink");
            f.shareId = l.id;
            f.name = l.name;
            return StubServer.json(201, adapterJson(f));
        }
        if (a.equals("shares") && r.seg(2) != null && r.seg.size() == 3) {
            if (!r.method.equals("DELETE")) {
                return StubServer.status(405);
            }
            ShareLink l = links.get(r.seg(2));
            Adapter master = l == null ? null : masterOf(l.deviceId);
            if (l == null || master == null || !master.userId.equals(u.id)) {
                return StubServer.notFound();
            }
            links.remove(l.id);
            dropFollowers(l.deviceId, l.id);
            return StubServer.status(200);
        }

        Adapter ad = adapters.get(a);
        if (ad == null) {
            return StubServer.notFound();
        }
        String what = r.seg(2);
        Adapter master = masterOf(ad.deviceId);
        boolean isMaster = master != null && master.userId.equals(u.id);
        if (what == null) {
            if (!r.method.equals("DELETE")) {
                return StubServer.status(405);
            }
            if (!ad.userId.equals(u.id)) {
                return StubServer.notFound();
            }
            adapters.remove(ad.id);
            if (ad.type.equals("master")) {
                dropFollowers(ad.deviceId, null);
            }
            return StubServer.status(200);
        }
        switch (what) {
            case "customize": {
                if (!ad.userId.equals(u.id)) {
                    return StubServer.notFound();
                }
                if ("visitTime".equals(r.seg(3)) && r.method.equals("POST")) {
                    ad.visitTime = now;
                    return StubServer.status(200);
                }
                if ("name".equals(r.seg(3)) && r.method.equals("PUT")) {
                    String name = r.str("value");
                    if (name == null || name.trim().isEmpty()) {
                        throw new Bad();
                    }
                    ad.name = name;
                    return StubServer.status(200);
                }
                return StubServer.notFound();
            }
            case "shareLinks": {
                if (!ad.userId.equals(u.id) || !ad.type.equals("master")) {
                    return StubServer.text(403, "Forbidden");
                }
                if (r.method.equals("GET")) {
                    JsonArray arr = new JsonArray();
                    for (ShareLink l : links.values()) {
                        if (l.deviceId.equals(ad.deviceId)) {
                            arr.add(linkJson(l));
                        }
                    }
                    return StubServer.json(200, arr);
                }
                if (!r.method.equals("POST")) {
                    return StubServer.status(405);
                }
                JsonObject body = r.obj();
                String name = r.str("name");
                if (body.get("duration") == null) {
                    throw new Bad();
                }
                long duration = body.get("duration").getAsLong();
                if (name == null || name.trim().isEmpty() || duration <= 0) {
                    throw new Bad();
                }
                ShareLink l = new ShareLink();
                l.id = server.randomId(12);
                l.deviceId = ad.deviceId;
                l.ownerId = u.id;
                l.name = name;
                l.duration = duration;
                l.createTime = now;
                l.expires = now + duration;
                l.authorizations = rightsList(body.get("authorizations"));
                links.put(l.id, l);
                return StubServer.value(201, l.id);
            }
            case "shareAdapters": {
                if (!r.method.equals("GET")) {
                    return StubServer.status(405);
                }
                if (!ad.userId.equals(u.id) || !ad.type.equals("master")) {
                    return StubServer.text(403, "Forbidden");
                }
                JsonArray arr = new JsonArray();
                for (Adapter x : adapters.values()) {
                    if (x.deviceId.equals(ad.deviceId) && !x.type.equals("master")) {
                        arr.add(adapterJson(x));
                    }
                }
                return StubServer.json(200, arr);
            }
            case "convertToShare": {
                if (!r.method.equals("POST")) {
                    return StubServer.status(405);
                }
                if (!isMaster || ad.type.equals("master")) {
                    return StubServer.text(403, "Forbidden");
                }
                if (ad.type.equals("shareLink")) {
                    ad.authorizations = rights(ad);
                    ad.type = "share";
                }
                return StubServer.status(200);
            }
            case "authorizations": {
                if (!isMaster || ad.type.equals("master")) {
                    return StubServer.text(403, "Forbidden");
                }
                if (!ad.type.equals("share")) {
                    return StubServer.text(409, "Conflict");
                }
                List<String> list = rightsList(r.json());
                if (r.method.equals("POST")) {
                    for (String s : list) {
                        if (!ad.authorizations.contains(s)) {
                            ad.authorizations.add(s);
                        }
                    }
                } else if (r.method.equals("DELETE")) {
                    ad.authorizations.removeAll(list);
                } else {
                    return StubServer.status(405);
                }
                return StubServer.status(200);
            }
            default:
                return StubServer.notFound();
        }
    }

    // ------------------------------------------------------------------ /device

    Res device(Req r) {
        User u = r.user;
        if ("firmware".equals(r.seg(1))) {
            Device d = devices.get(r.seg(2));
            if (d == null || !"suitable".equals(r.seg(3))) {
                return StubServer.notFound();
            }
            if (adapterOf(u, d.id) == null) {
                return StubServer.text(403, "Forbidden");
            }
            JsonArray arr = new JsonArray();
            for (String v : FIRMWARES) {
                if (FIRMWARES.indexOf(v) > FIRMWARES.indexOf(d.firmware)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("version", v);
                    arr.add(o);
                }
            }
            return StubServer.json(200, arr);
        }
        Device d = devices.get(r.seg(1));
        if (d == null) {
            return StubServer.notFound();
        }
        Adapter a = adapterOf(u, d.id);
        if (a == null) {
            return StubServer.text(403, "Forbidden");
        }
        String what = r.seg(2);
        if (what == null) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id);
            JsonObject mv = new JsonObject();
            mv.addProperty("firmware", d.firmware);
            mv.addProperty("hardware", d.hardware);
            o.add("mversion", mv);
            return StubServer.json(200, o);
        }
        switch (what) {
            case "status": {
                JsonObject o = new JsonObject();
                o.add("longitude", data(d.lng));
                o.add("latitude", data(d.lat));
                for (int i = 0; i < d.settings.length; i++) {
                    o.add("settings_0" + i, data(d.settings[i]));
                }
                return StubServer.json(200, o);
            }
            case "location": {
                if (r.method.equals("PUT")) {
                    JsonObject body = r.obj();
                    JsonArray shape = body.getAsJsonArray("locationShape");
                    if (shape == null || shape.size() < 2) {
                        throw new Bad();
                    }
                    d.centerX = shape.get(0).getAsDouble();
                    d.centerY = shape.get(1).getAsDouble();
                    String desc = r.str("description");
                    d.description = desc == null ? "" : desc;
                    return StubServer.status(200);
                }
                JsonObject o = new JsonObject();
                o.addProperty("description", d.description);
                JsonObject center = new JsonObject();
                center.addProperty("x", d.centerX);
                center.addProperty("y", d.centerY);
                JsonObject loc = new JsonObject();
                loc.add("center", center);
                o.add("location", loc);
                return StubServer.json(200, o);
            }
            case "data": {
                if ("latest".equals(r.seg(3))) {
                    return StubServer.json(200, latestJson(d));
                }
                if (!"history".equals(r.seg(3))) {
                    return StubServer.notFound();
                }
                if ("length".equals(r.seg(4))) {
                    long first = d.readings.get(0).t;
                    return StubServer.value(200, (System.currentTimeMillis() - first) / 1000);
                }
                if (!can(a, "History")) {
                    return StubServer.text(403, "Forbidden");
                }
                int scale = (int) r.num("scale");
                if (scale < 1 || scale > 3) {
                    throw new Bad();
                }
                return StubServer.json(200, history(d, scale, r.num("start"), r.num("duration")));
            }
            case "commands": {
                if (!r.method.equals("POST")) {
                    return StubServer.status(405);
                }
                if (!can(a, "Operate")) {
                    return StubServer.text(403, "Forbidden");
                }
                JsonObject data = r.obj().getAsJsonObject("data");
                if (data == null || data.size() == 0) {
                    throw new Bad();
                }
                int[] next = d.settings.clone();
                for (Map.Entry<String, JsonElement> e : data.entrySet()) {
                    int i = Arrays.asList("settings_00", "settings_01", "settings_02", "settings_03", "settings_04",
                            "settings_05").indexOf(e.getKey());
                    int v = e.getValue().getAsInt();
                    if (i < 0 || v < 0 || v > SETTING_MAX[i]) {
                        throw new Bad();
                    }
                    next[i] = v;
                }
                d.settings = next;
                return StubServer.status(201);
            }
            case "config": {
                if (r.seg(3) == null) {
                    JsonObject o = new JsonObject();
                    o.addProperty("deviceId", d.id);
                    o.addProperty("weatherId", d.cityId);
                    o.addProperty("upgradeVersion", d.upgradeVersion);
                    if (!d.upgradeVersion.isEmpty()) {
                        JsonObject up = new JsonObject();
                        up.addProperty("version", d.upgradeVersion);
                        o.add("upgrading", up);
                    }
                    return StubServer.json(200, o);
                }
                if (!"upgradeVersion".equals(r.seg(3)) || !r.method.equals("PUT")) {
                    return StubServer.notFound();
                }
                if (!can(a, "Operate")) {
                    return StubServer.text(403, "Forbidden");
                }
                String v = r.str("value");
                if (v == null || FIRMWARES.indexOf(v) <= FIRMWARES.indexOf(d.firmware)) {
                    throw new Bad();
                }
                d.upgradeVersion = v;
                // No device takes part in the upgrade: a deferred task swaps in the new firmware,
                // but only if upgradeVersion still holds v when it runs.
                server.later(() -> {
                    if (v.equals(d.upgradeVersion)) {
                        d.firmware = v;
                        d.upgradeVersion = "";
                        System.out.println("Device " + d.id + " upgraded to " + v);
                    }
                });
                return StubServer.status(200);
            }
            default:
                return StubServer.notFound();
        }
    }

    private static JsonObject data(Number n) {
        JsonObject o = new JsonObject();
        o.addProperty("data", n);
        return o;
    }
}
