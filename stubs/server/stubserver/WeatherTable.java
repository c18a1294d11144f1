// Stands in for the vendor's weather API (/weather/...) and for the map geocoder
// (api.map.baidu.com/geocoder/v2/): a small built-in table of cities and their air stations, with
// readings that change with the hour.
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.TimeZone;

import stubserver.StubServer.Req;
import stubserver.StubServer.Res;

/**
 * Serves weather, air-quality and reverse-geocoding answers from a built-in table of twelve cities
 * with three stations each, which the constructor turns into City and Place objects with ids like
 * "C001" and "C001-S1". handle dispatches GET requests on the second path segment to data/near,
 * search or rank, and geocode answers location queries by the nearest station within 200 km.
 * Readings are computed on request, not stored: sine curves over the local hour, day and year are
 * combined with StubServer.noise. A city's air is the mean of its stations, its AQI is the largest
 * of six pollutant sub-indices, and rank orders cities by that AQI.
 */
final class WeatherTable {
    static final long HOUR = 3_600_000L;
    static final long DAY = 86_400_000L;

    static class Place {
        String id;
        String name;
        String province;
        double lng, lat;
        int idx;
        City city;
    }

    static final class City extends Place {
        double pmBase;
        double tempBase;
        final List<Place> stations = new ArrayList<>();
    }

    /** name, province, lng, lat, then three stations: district name, lng, lat. */
    private static final Object[][] TABLE = {
            {"北京", "北京", 116.407, 39.904, "东城", 116.418, 39.929, "海淀", 116.298, 39.959, "朝阳", 116.443, 39.921},
            {"上海", "上海", 121.474, 31.230, "黄浦", 121.490, 31.222, "徐汇", 121.437, 31.188, "浦东", 121.544, 31.221},
            {"广州", "广东", 113.264, 23.129, "越秀", 113.267, 23.129, "天河", 113.361, 23.125, "海珠", 113.317, 23.084},
            {"深圳", "广东", 114.058, 22.543, "福田", 114.055, 22.522, "南山", 113.930, 22.533, "罗湖", 114.131, 22.548},
            {"成都", "四川", 104.066, 30.573, "锦江", 104.083, 30.657, "武侯", 104.043, 30.642, "青羊", 104.062, 30.674},
            {"重庆", "重庆", 106.551, 29.563, "渝中", 106.569, 29.553, "江北", 106.574, 29.606, "沙坪坝", 106.457, 29.541},
            {"天津", "天津", 117.201, 39.084, "和平", 117.215, 39.117, "河西", 117.223, 39.110, "南开", 117.150, 39.138},
            {"杭州", "浙江", 120.155, 30.274, "西湖", 120.130, 30.259, "上城", 120.169, 30.243, "拱墅", 120.142, 30.319},
            {"南京", "江苏", 118.797, 32.060, "玄武", 118.797, 32.048, "鼓楼", 118.770, 32.066, "秦淮", 118.794, 32.039},
            {"苏州", "江苏", 120.585, 31.299, "姑苏", 120.617, 31.336, "吴中", 120.632, 31.263, "虎丘", 120.566, 31.295},
            {"西安", "陕西", 108.940, 34.341, "碑林", 108.934, 34.231, "雁塔", 108.949, 34.223, "未央", 108.947, 34.293},
            {"武汉", "湖北", 114.305, 30.593, "江岸", 114.309, 30.600, "武昌", 114.316, 30.554, "洪山", 114.344, 30.500},
    };
    private static final List<String> MUNICIPALITIES = Arrays.asList("北京", "上海", "天津", "重庆");
    /** Weather codes used (all within 0..31) and their texts. */
    private static final int[] CODES = {0, 4, 9, 0, 4, 10, 13, 14, 30, 31};
    private static final String[] DIRECTIONS = {"北", "东北", "东", "东南", "南", "西南", "西", "西北"};

    final List<City> cities = new ArrayList<>();

    WeatherTable() {
        for (Object[] row : TABLE) {
            City c = new City();
            c.idx = cities.size();
            c.id = String.format("C%03d", c.idx + 1);
            c.name = (String) row[0];
            c.province = (String) row[1];
            c.lng = (Double) row[2];
            c.lat = (Double) row[3];
            c.city = c;
            c.pmBase = 20 + (c.idx * 7) % 30;
            c.tempBase = 24 - 0.6 * (c.lat - 20);
            for (int i = 0; i < 3; i++) {
                Place s = new Place();
                s.idx = i;
                s.id = c.id + "-S" + (i + 1);
                s.name = (String) row[4 + i * 3];
                s.province = c.province;
                s.lng = (Double) row[5 + i * 3];
                s.lat = (Double) row[6 + i * 3];
                s.city = c;
                c.stations.add(s);
            }
            cities.add(c);
        }
    }

    static double km(double lng1, double lat1, double lng2, double lat2) {
        double p1 = Math.toRadians(lat1);
        double p2 = Math.toRadians(lat2);
        double dp = p2 - p1;
        double dl = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    City nearestCity(double lng, double lat) {
        City best = null;
        for (City c : cities) {
            if (best == null || km(lng, lat, c.lng, c.lat) < km(lng, lat, best.lng, best.lat)) {
                best = c;
            }
        }
        return best;
    }

    private static double hourOfDay(long t) {
        return Math.floorMod(t + TimeZone.getDefault().getOffset(t), DAY) / (double) HOUR;
    }

    private static long dayStart(long t) {
        long off = TimeZone.getDefault().getOffset(t);
        return Math.floorDiv(t + off, DAY) * DAY - off;
    }

    // ------------------------------------------------------------------ readings

    /** pm25, pm10, so2, no2, co, o3 at a station for the hour that starts at t. */
    private static double[] stationAir(Place s, long t) {
        City c = s.city;
        long h = t / HOUR;
        double hod = hourOfDay(t);
        double pm25 = c.pmBase * (1 + 0.35 * Math.sin(2 * Math.PI * (hod - 14) / 24) + 0.3 * Math.sin(2 * Math.PI * h / 77.0 + c.idx))
                * (0.85 + 0.1 * s.idx) + 5 * StubServer.noise(c.idx * 10 + s.idx, h, 11);
        pm25 = Math.max(3, pm25);
        double pm10 = pm25 * 1.5 + 10 + 6 * StubServer.noise(c.idx * 10 + s.idx, h, 12);
        double so2 = 8 + 5 * (1 + StubServer.noise(c.idx * 10 + s.idx, h, 13));
        double no2 = 30 + 15 * Math.sin(2 * Math.PI * (hod - 20) / 24) + 8 * StubServer.noise(c.idx * 10 + s.idx, h, 14);
        double co = 0.8 + 0.3 * Math.sin(2 * Math.PI * (hod - 20) / 24) + 0.15 * StubServer.noise(c.idx * 10 + s.idx, h, 15);
        double o3 = 70 + 45 * Math.sin(2 * Math.PI * (hod - 9) / 24) + 10 * StubServer.noise(c.idx * 10 + s.idx, h, 16);
        return new double[]{Math.round(pm25), Math.round(pm10), Math.round(so2), Math.round(Math.max(5, no2)),
                Math.round(co * 10) / 10.0, Math.round(Math.max(5, o3))};
    }

    /** A city's air is the mean of its stations'. */
    private static double[] air(Place p, long t) {
        if (p.city != p) {
            return stationAir(p, t);
        }
        City c = (City) p;
        double[] sum = new double[6];
        for (Place s : c.stations) {
            double[] a = stationAir(s, t);
            for (int i = 0; i < 6; i++) {
                sum[i] += a[i] / c.stations.size();
            }
        }
        for (int i = 0; i < 6; i++) {
            sum[i] = i == 4 ? Math.round(sum[i] * 10) / 10.0 : Math.round(sum[i]);
        }
        return sum;
    }

    private static final double[] IAQI = {0, 50, 100, 150, 200, 300, 400, 500};
    private static final double[][] BREAKPOINTS = {
            {0, 35, 75, 115, 150, 250, 350, 500},        // PM2.5
            {0, 50, 150, 250, 350, 420, 500, 600},       // PM10
            {0, 50, 150, 475, 800, 1600, 2100, 2620},    // SO2
            {0, 40, 80, 180, 280, 565, 750, 940},        // NO2
            {0, 2, 4, 14, 24, 36, 48, 60},               // CO
            {0, 160, 200, 300, 400, 800, 1000, 1200},    // O3
    };

    /** AQI: the largest individual index of the six pollutants. */
    static int aqi(double[] a) {
        double max = 0;
        for (int p = 0; p < 6; p++) {
            double[] bp = BREAKPOINTS[p];
            double v = Math.min(a[p], bp[bp.length - 1]);
            for (int i = 1; i < bp.length; i++) {
                if (v <= bp[i]) {
                    max = Math.max(max, IAQI[i - 1] + (IAQI[i] - IAQI[i - 1]) * (v - bp[i - 1]) / (bp[i] - bp[i - 1]));
                    break;
                }
            }
        }
        return (int) Math.ceil(max);
    }

    private static JsonObject airJson(Place p, long t) {
        double[] a = air(p, t);
        JsonObject d = new JsonObject();
        d.addProperty("aqi", aqi(a));
        d.addProperty("pm25", a[0]);
        d.addProperty("pm10", a[1]);
        d.addProperty("so2", a[2]);
        d.addProperty("no2", a[3]);
        d.addProperty("co", a[4]);
        d.addProperty("o3", a[5]);
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", t);
        o.add("data", d);
        return o;
    }

    private static double temperature(City c, long t) {
        double day = t / (double) DAY;
        return c.tempBase + season(t) + 5 * Math.sin(2 * Math.PI * (hourOfDay(t) - 9) / 24) + 3 * Math.sin(2 * Math.PI * day / 6.3 + c.idx);
    }

    /** Colder in January, warmer in July. */
    static double season(long t) {
        return -12 * Math.cos(2 * Math.PI * ((t / (double) DAY) % 365.2425 - 20) / 365.2425);
    }

    private static int code(City c, long t) {
        int code = CODES[(int) ((StubServer.noise(c.idx, t / (6 * HOUR), 21) + 1) / 2 * CODES.length)];
        if (code >= 10 && code <= 20 && temperature(c, t) < 1) {
            code = 22;
        }
        double hod = hourOfDay(t);
        if (code == 0 && (hod < 6 || hod >= 19)) {
            code = 1;
        }
        return code;
    }

    private static String text(int code) {
        switch (code) {
            case 0:
            case 1:
                return "晴";
            case 4:
                return "多云";
            case 9:
                return "阴";
            case 10:
                return "阵雨";
            case 13:
                return "小雨";
            case 14:
                return "中雨";
            case 22:
                return "小雪";
            case 30:
                return "雾";
            default:
                return "霾";
        }
    }

    private static String direction(City c, long t) {
        return DIRECTIONS[(int) ((StubServer.noise(c.idx, t / (6 * HOUR), 22) + 1) / 2 * DIRECTIONS.length)];
    }

    private static int windScale(City c, long t) {
        return 1 + (int) ((StubServer.noise(c.idx, t / (3 * HOUR), 23) + 1) / 2 * 4);
    }

    private static JsonObject weatherNow(City c, long t) {
        JsonObject d = new JsonObject();
        int code = code(c, t);
        d.addProperty("code", code);
        d.addProperty("text", text(code));
        d.addProperty("temperature", Math.round(temperature(c, t) + 0.5 * StubServer.noise(c.idx, t / HOUR, 24)));
        double hum = 65 - 15 * Math.sin(2 * Math.PI * (hourOfDay(t) - 9) / 24) + 10 * StubServer.noise(c.idx, t / HOUR, 25);
        d.addProperty("humidity", Math.round(Math.max(10, Math.min(99, hum))));
        d.addProperty("wind_direction", direction(c, t));
        d.addProperty("wind_scale", windScale(c, t));
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", t);
        o.add("data", d);
        return o;
    }

    /** Eight days from yesterday on. */
    private static JsonArray daily(City c, long now) {
        JsonArray days = new JsonArray();
        long today = dayStart(now);
        for (int i = -1; i < 7; i++) {
            long start = dayStart(today + i * DAY + HOUR * 12);
            double high = -100;
            double low = 100;
            for (int h = 0; h < 24; h++) {
                double temp = temperature(c, start + h * HOUR);
                high = Math.max(high, temp);
                low = Math.min(low, temp);
            }
            JsonObject d = new JsonObject();
            int codeDay = code(c, start + 14 * HOUR);
            int codeNight = code(c, start + 22 * HOUR);
            d.addProperty("high", Math.round(high));
            d.addProperty("low", Math.round(low));
            d.addProperty("code_day", codeDay);
            d.addProperty("code_night", codeNight);
            d.addProperty("text_day", text(codeDay));
            d.addProperty("text_night", text(codeNight));
            d.addProperty("wind_direction", direction(c, start + 14 * HOUR));
            d.addProperty("wind_scale", windScale(c, start + 14 * HOUR));
            JsonObject o = new JsonObject();
            o.addProperty("timestamp", start);
            o.add("data", d);
            days.add(o);
        }
        JsonObject inner = new JsonObject();
        inner.add("daily", days);
        JsonObject o = new JsonObject();
        o.addProperty("timestamp", now);
        o.add("data", inner);
        JsonArray wrap = new JsonArray();
        wrap.add(o);
        return wrap;
    }

    private static JsonObject point(Place p) {
        JsonObject o = new JsonObject();
        o.addProperty("x", p.lng);
        o.addProperty("y", p.lat);
        return o;
    }

    /** One Weather.ContentBean: the place, and the data types asked for. */
    private static JsonObject content(Place p, boolean info, List<String> types, Long start, Long duration) {
        long now = System.currentTimeMillis();
        long hour = now / HOUR * HOUR;
        JsonObject o = new JsonObject();
        o.addProperty("id", p.id);
        if (info) {
            o.addProperty("name", p.name);
            o.addProperty("province", p.province);
            o.add("point", point(p));
        }
        JsonObject data = new JsonObject();
        if (types.contains("air")) {
            JsonArray air = new JsonArray();
            if (start != null && duration != null) {
                long end = Math.min(start + duration, now);
                for (long t = (start + HOUR - 1) / HOUR * HOUR; t < end; t += HOUR) {
                    air.add(airJson(p, t));
                }
            } else {
                air.add(airJson(p, hour));
            }
            data.add("air", air);
        }
        if (types.contains("weather")) {
            JsonArray w = new JsonArray();
            w.add(weatherNow(p.city, hour));
            data.add("weather", w);
        }
        if (types.contains("daily")) {
            data.add("daily", daily(p.city, now));
        }
        o.add("data", data);
        return o;
    }

    private static boolean sameName(String a, String b) {
        return strip(a).equals(strip(b));
    }

    private static String strip(String s) {
        s = s.trim();
        return s.endsWith("市") || s.endsWith("区") ? s.substring(0, s.length() - 1) : s;
    }

    // ------------------------------------------------------------------ /weather

    Res handle(Req r) {
        String what = r.seg(1);
        if (what == null || !r.method.equals("GET")) {
            return StubServer.notFound();
        }
        switch (what) {
            case "near":
            case "data":
                return data(r, what.equals("near"));
            case "search": {
                JsonArray arr = new JsonArray();
                String partial = r.q("partial") == null ? "" : r.q("partial").trim();
                if (!partial.isEmpty()) {
                    for (City c : cities) {
                        if (c.name.contains(partial) || partial.contains(c.name) || c.province.contains(partial)) {
                            JsonObject o = new JsonObject();
                            o.addProperty("id", c.id);
                            o.addProperty("name", c.name);
                            o.addProperty("province", c.province);
                            o.add("point", point(c));
                            arr.add(o);
                        }
                    }
                }
                return StubServer.json(200, arr);
            }
            case "rank": {
                List<City> ranked = ranking();
                if (r.seg(2) == null) {
                    JsonArray arr = new JsonArray();
                    long hour = System.currentTimeMillis() / HOUR * HOUR;
                    for (City c : ranked) {
                        JsonObject o = new JsonObject();
                        o.addProperty("id", c.id);
                        o.addProperty("name", c.name);
                        o.addProperty("aqi", aqi(air(c, hour)));
                        arr.add(o);
                    }
                    return StubServer.json(200, arr);
                }
                for (int i = 0; i < ranked.size(); i++) {
                    if (ranked.get(i).id.equals(r.seg(2))) {
                        return StubServer.value(200, i + 1);
                    }
                }
                return StubServer.notFound();
            }
            default:
                return StubServer.notFound();
        }
    }

    /** Cities from the cleanest air to the worst this hour. */
    private List<City> ranking() {
        long hour = System.currentTimeMillis() / HOUR * HOUR;
        List<City> list = new ArrayList<>(cities);
        list.sort(Comparator.comparingInt((City c) -> aqi(air(c, hour))).thenComparing(c -> c.id));
        return list;
    }

    private Res data(Req r, boolean near) {
        boolean stations = "station".equals(r.q("locationTypes"));
        List<Place> places = new ArrayList<>();
        for (City c : cities) {
            if (stations) {
                places.addAll(c.stations);
            } else {
                places.add(c);
            }
        }
        String cityId = r.q("cityId");
        if (cityId != null) {
            places.removeIf(p -> !p.city.id.equals(cityId));
        }
        String names = r.q("locationNames");
        if (names != null) {
            List<String> wanted = Arrays.asList(names.split(","));
            places.removeIf(p -> wanted.stream().noneMatch(n -> sameName(n, p.name)));
        }
        String pt = r.q("point");
        if (pt != null) {
            String[] xy = pt.split(",");
            double lng = Double.parseDouble(xy[0].trim());
            double lat = Double.parseDouble(xy[1].trim());
            places.sort(Comparator.comparingDouble(p -> km(lng, lat, p.lng, p.lat)));
        } else if (near) {
            throw new StubServer.Bad();
        }
        int size = r.q("size") != null ? Integer.parseInt(r.q("size").trim()) : near ? 1 : places.size();
        if (places.size() > size) {
            places = places.subList(0, Math.max(0, size));
        }
        List<String> types = r.q("dataTypes") != null ? Arrays.asList(r.q("dataTypes").split(","))
                : Arrays.asList("air", "weather", "daily");
        boolean info = !"false".equals(r.q("locationInfo"));
        Long start = r.q("start") != null ? Long.valueOf(r.q("start").trim()) : null;
        Long duration = r.q("duration") != null ? Long.valueOf(r.q("duration").trim()) : null;
        JsonArray content = new JsonArray();
        for (Place p : places) {
            content.add(content(p, info, types, start, duration));
        }
        JsonObject o = new JsonObject();
        o.add("content", content);
        return StubServer.json(200, o);
    }

    // ------------------------------------------------------------------ geocoder

    /** GET /geocoder/v2/?location=lat,lng: the address of the nearest station's district. */
    Res geocode(Req r) {
        if (!"geocoder".equals(r.seg(0))) {
            return StubServer.notFound();
        }
        JsonObject o = new JsonObject();
        String loc = r.q("location");
        String[] parts = loc == null ? new String[0] : loc.split(",");
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(parts[0].trim());
            lng = Double.parseDouble(parts[1].trim());
        } catch (RuntimeException e) {
            o.addProperty("status", 2);
            o.addProperty("message", "Parameter Invalid");
            return StubServer.json(200, o);
        }
        Place best = null;
        for (City c : cities) {
            for (Place s : c.stations) {
                if (best == null || km(lng, lat, s.lng, s.lat) < km(lng, lat, best.lng, best.lat)) {
                    best = s;
                }
            }
        }
        if (best == null || km(lng, lat, best.lng, best.lat) > 200) {
            o.addProperty("status", 1);
            o.addProperty("message", "No address found");
            return StubServer.json(200, o);
        }
        City c = best.city;
        String address = (MUNICIPALITIES.contains(c.name) ? "" : c.province + "省") + c.name + "市" + best.name + "区";
        JsonObject result = new JsonObject();
        JsonObject location = new JsonObject();
        location.addProperty("lng", lng);
        location.addProperty("lat", lat);
        result.add("location", location);
        result.addProperty("formatted_address", address);
        o.addProperty("status", 0);
        o.add("result", result);
        return StubServer.json(200, o);
    }
}
