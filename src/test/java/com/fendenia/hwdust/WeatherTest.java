/*
 * Checks the weather screens against the server. Each test logs in a new user, opens the weather
 * screen for the city screen's current city, and compares what the screens show or draw with what
 * the same API returns for that city, hour and measure. server() queries with the cookie the app
 * itself stored, and readings() narrows to the hour the screen was opened with. drawnTexts(),
 * drawn() and tap() reach chart text, map markers and map points that views do not expose. Every
 * test runs with a default uncaught-exception handler that collects worker crashes, and @After
 * fails the test if any were collected.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.view.AirMapActivity;
import com.fendenia.hwdust.view.AirRankingActivity;
import com.fendenia.hwdust.view.CityActivity;
import com.fendenia.hwdust.view.WeatherActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WeatherTest extends AppTestBase {
    private static final long HOUR = 3_600_000L;
    /**
     * Short level names, as the ranking rows and map popups show them; the index is level − 1 for
     * levels 1 to 6.
     */
    private static final String[] WORDS = {"优", "良", "轻度", "中度", "重度", "严重"};
    /**
     * Full level names, as the weather screen shows them, with the same index.
     */
    private static final String[] FULL = {"优", "良", "轻度污染", "中度污染", "重度污染", "严重污染"};
    /**
     * Written by the handler on whichever thread died and read by the test thread, hence the
     * copy-on-write list.
     */
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private Thread.UncaughtExceptionHandler handler;

    /** On a phone, an exception that ends one of the app's worker threads ends the app. */
    @Before
    public void catchWorkerCrashes() {
        // Replaces the default handler for every thread for the length of the test, so a crash is
        // only recorded and @After can report it.
        handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
    }

    @After
    public void noWorkerCrashed() {
        // Restores the earlier handler before asserting, so a failure here does not leave the
        // collector installed; comparing with "[]" puts the collected exceptions in the failure
        // message.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void showsForecastAirStationsAndHistory() throws Exception {
        WeatherActivity w = openWeather();
        String id = ((Weather) w.getIntent().getSerializableExtra("weather")).getContent().get(0).getId();
        // The city's air and daily readings for the opened hour; the first entry is the city
        // itself.
        JsonObject city = readings(w, "city", "air,daily").get(0).getAsJsonObject();
        assertEquals("北京", text(w, R.id.tv_title));

        // The forecast days are nested twice: data.daily[0].data.daily is the per-day list
        // compared below.
        JsonArray days = city.getAsJsonObject("data").getAsJsonArray("daily").get(0).getAsJsonObject()
                .getAsJsonObject("data").getAsJsonArray("daily");
        ViewGroup forecast = w.findViewById(R.id.ll_weather_forecast);
        ViewGroup nights = w.findViewById(R.id.ll_weather_forecast_night);
        assertEquals(8, forecast.getChildCount());
        // The chart draws the eight highs first and then the eight lows, so temps[i] and temps[8 +
        // i] belong to day i.
        List<String> temps = drawnTexts(w.findViewById(R.id.wcv));
        assertEquals(16, temps.size());
        for (int i = 0; i < 8; i++) {
            JsonObject day = days.get(i).getAsJsonObject().getAsJsonObject("data");
            assertTrue(shows(forecast.getChildAt(i), day.get("text_day").getAsString()));
            assertTrue(shows(nights.getChildAt(i), day.get("text_night").getAsString()));
            assertEquals(day.get("high").getAsInt() + "°", temps.get(i));
            assertEquals(day.get("low").getAsInt() + "°", temps.get(8 + i));
        }
        // Column 0 is yesterday, column 1 today and column 2 tomorrow.
        assertTrue(shows(forecast.getChildAt(0), "昨天"));
        assertTrue(shows(forecast.getChildAt(1), "今天"));
        assertTrue(shows(forecast.getChildAt(2), "明天"));

        JsonObject air = city.getAsJsonObject("data").getAsJsonArray("air").get(0).getAsJsonObject().getAsJsonObject("data");
        assertEquals(air.get("aqi").getAsInt() + "", text(w, R.id.tv_outdoor_air_aqi));
        // The level word is FULL[level − 1] for AirUtil's AQI level; for example, an AQI of 120 is
        // level 3, giving FULL[2].
        assertEquals(FULL[AirUtil.getAirQuality(air.get("aqi").getAsInt(), AirBean.AQI) - 1], text(w, R.id.tv_outdoor_air_air));
        assertEquals(air.get("pm25").getAsInt() + "", text(w, R.id.tv_outdoor_air_pm2d5));
        assertEquals(air.get("pm10").getAsInt() + "", text(w, R.id.tv_outdoor_air_pm10));
        assertEquals(air.get("so2").getAsInt() + "", text(w, R.id.tv_outdoor_air_so2));
        assertEquals(air.get("no2").getAsInt() + "", text(w, R.id.tv_outdoor_air_no2));
        assertEquals(air.get("o3").getAsInt() + "", text(w, R.id.tv_outdoor_air_o3));
        // CO alone is shown as a decimal; the other readings are whole numbers.
        assertEquals(air.get("co").getAsDouble() + "", text(w, R.id.tv_outdoor_air_co));

        ListView list = w.findViewById(R.id.lv_outdoor_station);
        waitUntil("station readings", () -> list.getAdapter() != null);
        JsonArray stations = readings(w, "station", "air");
        ViewGroup tabs = w.findViewById(R.id.ll_outdoor_station);
        // Three station tabs; the first is shown at the start, and clicking the others switches
        // the list to that station.
        assertEquals(3, tabs.getChildCount());
        for (int s = 0; s < 3; s++) {
            JsonObject station = stations.get(s).getAsJsonObject();
            assertTrue(shows(tabs.getChildAt(s), station.get("name").getAsString()));
            if (s > 0) {
                assertTrue(tabs.getChildAt(s).performClick());
            }
            JsonObject a = airOf(station);
            List<View> rows = rows(list);
            // Rows come in this order. Values show with the fraction dropped except CO (row 5): a
            // pm25 of 41.0 reads "41", while a co of 0.6 reads "0.6".
            String[][] expected = {{"AQI", "aqi"}, {"PM2.5", "pm25"}, {"PM10", "pm10"}, {"SO2", "so2"},
                    {"NO2", "no2"}, {"CO", "co"}, {"O3", "o3"}};
            assertEquals(7, rows.size());
            for (int r = 0; r < 7; r++) {
                double v = a.get(expected[r][1]).getAsDouble();
                assertEquals(expected[r][0], ((TextView) rows.get(r).findViewById(R.id.tv_outdoor_type)).getText().toString());
                assertEquals(r == 5 ? v + "" : (int) v + "",
                        ((TextView) rows.get(r).findViewById(R.id.tv_outdoor_num)).getText().toString());
            }
        }

        View chart = w.findViewById(R.id.spreadBarChart);
        waitUntil("history bars", () -> !drawnTexts(chart).isEmpty());
        long now = System.currentTimeMillis();
        // The history window runs from 7 days and 2 hours before now to 2 hours after: start = now
        // − 170 h with a duration of 172 h, so it contains the hourly run the chart drew.
        JsonArray history = airList(server("/weather/data?locationTypes=city&dataTypes=air&cityId=" + id
                + "&start=" + (now - 7 * 24 * HOUR - 2 * HOUR) + "&duration=" + (7 * 24 * HOUR + 4 * HOUR)));
        assertBars(chart, history, "aqi");
        click(w, R.id.ll_outdoor_history_type);
        // Item 1 of the measure popup is PM2.5, and the chart must redraw with the pm25 history.
        ListView types = latestPopup().getContentView().findViewById(R.id.listview_popup);
        assertTrue(shadowOf(types).performItemClick(1));
        assertEquals("PM2.5", text(w, R.id.tv_outdoor_history_type));
        assertBars(chart, history, "pm25");
    }

    @Test
    public void switchesCityBySearch() throws Exception {
        WeatherActivity w = openWeather();
        click(w, R.id.iv_top_more);
        CityActivity city = next(w, CityActivity.class);
        // Opening the city screen also finishes the weather screen.
        assertTrue(w.isFinishing());
        // Typing the one character the three cities share narrows the list to exactly these three
        // matches, in this order.
        type(city, R.id.searchview, "州");
        ListView list = city.findViewById(R.id.city_listview);
        waitUntil("matches", () -> list.getAdapter().getCount() == 3);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<View> rows = rows(list);
        assertEquals("广州", ((TextView) rows.get(0)).getText().toString());
        assertEquals("杭州", ((TextView) rows.get(1)).getText().toString());
        assertEquals("苏州", ((TextView) rows.get(2)).getText().toString());
        assertTrue(shadowOf(list).performItemClick(1));
        // Picking a row finishes the city screen and opens the weather screen for that city.
        waitUntil("weather of 杭州", city::isFinishing);
        WeatherActivity hz = next(city, WeatherActivity.class);
        assertEquals("杭州", text(hz, R.id.tv_title));
        assertEquals("杭州", text(hz, R.id.tv_weather_location));
    }

    @Test
    public void ranksCitiesInServerOrder() throws Exception {
        WeatherActivity w = openWeather();
        String id = ((Weather) w.getIntent().getSerializableExtra("weather")).getContent().get(0).getId();
        // The server's rank is 1-based: rank r is entry r − 1 of the full ranking.
        int rank = server("/weather/rank/" + id).getAsJsonObject().get("value").getAsInt();
        waitUntil("rank", () -> text(w, R.id.tv_weather_rank).equals("排名" + rank + "位"));
        JsonArray order = server("/weather/rank").getAsJsonArray();
        JsonObject own = order.get(rank - 1).getAsJsonObject();
        assertEquals(id, own.get("id").getAsString());
        int aqi = own.get("aqi").getAsInt();
        // Two spaces separate the level word and the AQI.
        assertEquals(FULL[AirUtil.getAirQuality(aqi, AirBean.AQI) - 1] + "  " + aqi, text(w, R.id.tv_weather_air));

        click(w, R.id.ll_weather_air);
        AirRankingActivity r = next(w, AirRankingActivity.class);
        ListView list = r.findViewById(R.id.lv_air_ranking);
        waitUntil("ranking", () -> list.getAdapter() != null);
        List<JsonElement> cities = new ArrayList<>();
        order.forEach(cities::add);
        assertRanking(list, cities, id);
        // The order button reverses the list; the own city keeps its highlight wherever it moves.
        click(r, R.id.tv_air_ranking_order);
        Collections.reverse(cities);
        assertRanking(list, cities, id);
    }

    @Test
    public void airMapMarkersPopupsTabsAndZoom() throws Exception {
        WeatherActivity w = openWeather();
        MapView wm = mapIn(w.findViewById(R.id.layout_bmapView));
        // Each map tab redraws all three station markers for its own measure; drawn() gives 3 only
        // when every marker carries that type.
        waitUntil("AQI markers", () -> drawn(wm, "AQI") == 3);
        click(w, R.id.ll_weather_map_no2);
        waitUntil("NO2 markers", () -> drawn(wm, "NO2") == 3);
        click(w, R.id.ll_weather_map_so2);
        waitUntil("SO2 markers", () -> drawn(wm, "SO2") == 3);

        Intent[] open = new Intent[1];
        // Each click starts the big map; the started intent is taken and the click repeated until
        // the intent carries the city readings.
        waitUntil("city readings", () -> {
            click(w, R.id.iv_map_big);
            open[0] = shadowOf(w).getNextStartedActivity();
            return open[0].getSerializableExtra("citys") != null;
        });
        // opened before the city list has arrived, the big map has no cities to show when zoomed out
        AirMapActivity early = start(AirMapActivity.class, new Intent(open[0]).putExtra("citys", (Weather) null));
        MapView em = mapIn(early.findViewById(R.id.map_framelayout));
        // Zooming out to level 10 is what brings city markers, which this screen has none of.
        em.getMap().setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(em.getMap().getMapStatus().target).zoom(10).build()));
        settle(AirMapActivity.class);
        assertEquals(0, drawn(em, "SO2"));

        // Opened with the full intent, the big map keeps the small map's last tab: the SO2
        // indicator shows and the NO2 one is hidden.
        AirMapActivity m = start(AirMapActivity.class, open[0]);
        assertEquals(View.VISIBLE, m.findViewById(R.id.iv_map_so2).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.iv_map_no2).getVisibility());
        MapView mm = mapIn(m.findViewById(R.id.map_framelayout));
        waitUntil("SO2 markers", () -> drawn(mm, "SO2") == 3);

        JsonObject station = readings(w, "station", "air").get(0).getAsJsonObject();
        // Tapping a station adds a second child, an ImageView, to the map view and shows a popup
        // with that station's readings.
        tap(mm, station.getAsJsonObject("point"));
        assertEquals(2, mm.getChildCount());
        assertTrue(mm.getChildAt(1) instanceof ImageView);
        View popup = latestPopup().getContentView();
        JsonObject a = airOf(station);
        assertEquals(station.get("name").getAsString(), ((TextView) popup.findViewById(R.id.tv_map_popup_name)).getText().toString());
        int aqi = a.get("aqi").getAsInt();
        // The AQI line is the number, one space and the short level word.
        assertEquals(aqi + " " + WORDS[AirUtil.getAirQuality(aqi, AirBean.AQI) - 1],
                ((TextView) popup.findViewById(R.id.tv_map_popup_aqi)).getText().toString());
        int[] ids = {R.id.tv_map_popup_pm2d5, R.id.tv_map_popup_pm10, R.id.tv_map_popup_no2, R.id.tv_map_popup_so2,
                R.id.tv_map_popup_o3, R.id.tv_map_popup_co};
        String[] keys = {"pm25", "pm10", "no2", "so2", "o3", "co"};
        for (int i = 0; i < ids.length; i++) {
            String shown = ((TextView) popup.findViewById(ids[i])).getText().toString();
            // Each other reading begins with its value, fraction dropped, then a space.
            assertTrue(keys[i] + " " + shown, shown.startsWith((int) a.get(keys[i]).getAsDouble() + " "));
        }
        // Clicking that ImageView removes it again, leaving the map view with one child.
        assertTrue(mm.getChildAt(1).performClick());
        assertEquals(1, mm.getChildCount());

        click(m, R.id.ll_map_no2);
        waitUntil("NO2 markers", () -> drawn(mm, "NO2") == 3);
        assertEquals(View.VISIBLE, m.findViewById(R.id.iv_map_no2).getVisibility());
        assertEquals(View.GONE, m.findViewById(R.id.iv_map_so2).getVisibility());

        BaiduMap map = mm.getMap();
        // At zoom 10 the three station markers give way to twelve city markers.
        map.setMapStatus(MapStatusUpdateFactory.newMapStatus(
                new MapStatus.Builder().target(map.getMapStatus().target).zoom(10).build()));
        waitUntil("city markers", () -> drawn(mm, "NO2") == 12);
        // Beijing's point comes from the server by name, so the tap lands on its city marker.
        JsonObject beijing = content(server("/weather/data?locationTypes=city&dataTypes=air&locationNames=北京"))
                .get(0).getAsJsonObject();
        tap(mm, beijing.getAsJsonObject("point"));
        assertEquals("北京", ((TextView) latestPopup().getContentView().findViewById(R.id.tv_map_popup_name)).getText().toString());
        // The location button brings the three station markers back.
        click(m, R.id.iv_map_location);
        waitUntil("station markers again", () -> drawn(mm, "NO2") == 3);
    }

    @Test
    public void staysUpWhileTheNetworkFails() throws Exception {
        login(newUser("secret1"), "secret1");
        CityActivity city = start(CityActivity.class);
        click(city, R.id.tv_now_city);
        waitUntil("weather of the city", city::isFinishing);
        // The network goes down right after the weather screen is started; every step after must
        // fail without ending a worker thread, which @After checks.
        offline();
        WeatherActivity w = next(city, WeatherActivity.class);
        settle(WeatherActivity.class);
        click(w, R.id.ll_outdoor_history_type);
        assertTrue(shadowOf((ListView) latestPopup().getContentView().findViewById(R.id.listview_popup)).performItemClick(1));
        assertEquals("PM2.5", text(w, R.id.tv_outdoor_history_type));
        click(w, R.id.ll_weather_map_no2);
        settle(WeatherActivity.class);
        click(w, R.id.iv_map_big);
        // Without city readings the big-map button opens nothing.
        assertNull(shadowOf(w).getNextStartedActivity());

        click(w, R.id.ll_weather_air);
        AirRankingActivity r = next(w, AirRankingActivity.class);
        click(r, R.id.tv_air_ranking_order);
        settle(AirRankingActivity.class);
        // With the network down, the ranking list never gets an adapter.
        assertNull(((ListView) r.findViewById(R.id.lv_air_ranking)).getAdapter());
    }

    @Test
    public void airLevelsAndWindDirections() {
        // For each measure, 0 is level 1, each bound is still the lower level and a value 0.1
        // above it is the next: for AQI, 50 is 1, 50.1 is 2, and so on up to 300.1 at level 6.
        String[] types = {AirBean.AQI, AirBean.PM2D5, AirBean.PM10, AirBean.SO2, AirBean.NO2, AirBean.CO, AirBean.O3};
        double[][] bounds = {{50, 100, 150, 200, 300}, {35, 75, 115, 150, 250}, {50, 150, 250, 350, 420},
                {150, 500, 650, 800, 1600}, {100, 200, 700, 1200, 2340}, {5, 10, 35, 60, 90}, {160, 200, 300, 400, 800}};
        for (int t = 0; t < types.length; t++) {
            assertEquals(types[t], 1, AirUtil.getAirQuality(0, types[t]));
            for (int i = 0; i < 5; i++) {
                assertEquals(types[t] + " " + bounds[t][i], i + 1, AirUtil.getAirQuality(bounds[t][i], types[t]));
                assertEquals(types[t] + " above " + bounds[t][i], i + 2, AirUtil.getAirQuality(bounds[t][i] + 0.1, types[t]));
            }
        }
        // TEMP and CH2O follow their own tables; a measure name AirUtil does not know gives level
        // 0.
        assertEquals(5, AirUtil.getAirQuality(37.1, AirBean.TEMP));
        assertEquals(2, AirUtil.getAirQuality(0.09, AirBean.CH2O));
        assertEquals(0, AirUtil.getAirQuality(10, "NH3"));
        // Wind names cover 45° sectors with edges at 23, 68, … 338 degrees: 22.9 is still north
        // and 23 is north-east, while both −5 and 359 fall in the north sector.
        double[] angles = {-5, 22.9, 23, 67.9, 68, 112.9, 113, 157.9, 158, 202.9, 203, 247.9, 248, 292.9, 293, 337.9, 338, 359};
        String[] winds = {"北风", "北风", "东北风", "东北风", "东风", "东风", "东南风", "东南风", "南风", "南风", "西南风",
                "西南风", "西风", "西风", "西北风", "西北风", "北风", "北风"};
        for (int i = 0; i < angles.length; i++) {
            assertEquals("wind " + angles[i], winds[i], AirUtil.getWindDirection(angles[i]));
        }
    }

    /** Logs in and opens the weather screen the way the city screen does, for its current city. */
    private static WeatherActivity openWeather() throws Exception {
        // The city screen finishes once it has opened the weather screen, so waiting on
        // isFinishing means the started intent is there for next().
        login(newUser("secret1"), "secret1");
        CityActivity city = start(CityActivity.class);
        click(city, R.id.tv_now_city);
        waitUntil("weather of the city", city::isFinishing);
        return next(city, WeatherActivity.class);
    }

    /**
     * Sends a GET with the cookie the app saved after login, so the API answers as the same user,
     * and expects status 200; the one city name used in paths is replaced by its percent-encoded
     * form first.
     */
    private static JsonElement server(String path) throws Exception {
        return JsonParser.parseString(api("GET", path.replace("北京", "%E5%8C%97%E4%BA%AC"),
                SPUtil.getInstance(RuntimeEnvironment.getApplication()).getCookie(), null, 200));
    }

    /** The server's readings of the shown city or its stations, for the hour the screen was opened with. */
    private static JsonArray readings(WeatherActivity w, String places, String types) throws Exception {
        // The hour is the timestamp of the first weather entry in the intent, and the query spans
        // exactly one hour from it.
        Weather.ContentBean given = ((Weather) w.getIntent().getSerializableExtra("weather")).getContent().get(0);
        long hour = given.getData().getWeather().get(0).getTimestamp();
        return content(server("/weather/data?locationTypes=" + places + "&dataTypes=" + types + "&cityId="
                + given.getId() + "&start=" + hour + "&duration=" + HOUR));
    }

    private static JsonArray content(JsonElement reply) {
        return reply.getAsJsonObject().getAsJsonArray("content");
    }

    private static JsonArray airList(JsonElement reply) {
        // History replies put the whole hourly series under the first place's data.air.
        return content(reply).get(0).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("air");
    }

    private static JsonObject airOf(JsonObject place) {
        // A place's current reading: data.air[0].data.
        return place.getAsJsonObject("data").getAsJsonArray("air").get(0).getAsJsonObject().getAsJsonObject("data");
    }

    /** The rows the list's adapter makes, as the list shows them. */
    private static List<View> rows(ListView list) {
        // Each row is built anew with no recycled view, so every entry is returned even if the
        // list was never laid out; these are views the adapter made, not the list's children.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> drawnTexts(View view) {
        // Draws the view onto a bare Canvas; Robolectric's ShadowCanvas records each drawText call
        // in order, and those texts are returned. A view that draws no text gives an empty list.
        Canvas canvas = new Canvas();
        view.draw(canvas);
        ShadowCanvas drawn = shadowOf(canvas);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < drawn.getTextHistoryCount(); i++) {
            texts.add(drawn.getDrawnTextEvent(i).text);
        }
        return texts;
    }

    /** The chart's bar values are a run of the server's hourly history of that measure. */
    private static void assertBars(View chart, JsonArray history, String key) {
        // The first half of the drawn texts (size / 2) are taken as bar values. At least 167 bars
        // are required, a week of hours less one, and they must appear as one contiguous run, in
        // order, in the server's hourly values of that measure.
        List<String> drawn = drawnTexts(chart);
        int bars = drawn.size() / 2;
        assertTrue(bars >= 7 * 24 - 1);
        List<String> expected = new ArrayList<>();
        for (JsonElement e : history) {
            expected.add(String.valueOf(e.getAsJsonObject().getAsJsonObject("data").get(key).getAsLong()));
        }
        assertTrue(key + " bars " + drawn.subList(0, 5), Collections.indexOfSubList(expected, drawn.subList(0, bars)) >= 0);
    }

    /**
     * Row i must show rank i + 1 and the city's name, AQI and short level word. Only the own city
     * has an #efefef background and the others colour 0, so every row's background must be a
     * ColorDrawable.
     */
    private static void assertRanking(ListView list, List<JsonElement> cities, String ownId) {
        List<View> rows = rows(list);
        assertEquals(cities.size(), rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JsonObject c = cities.get(i).getAsJsonObject();
            View row = rows.get(i);
            int aqi = c.get("aqi").getAsInt();
            assertEquals(String.valueOf(i + 1), ((TextView) row.findViewById(R.id.tv_item_ranking)).getText().toString());
            assertEquals(c.get("name").getAsString(), ((TextView) row.findViewById(R.id.tv_item_city)).getText().toString());
            assertEquals(String.valueOf(aqi), ((TextView) row.findViewById(R.id.tv_item_aqi)).getText().toString());
            assertEquals(WORDS[AirUtil.getAirQuality(aqi, AirBean.AQI) - 1],
                    ((TextView) row.findViewById(R.id.tv_item_level)).getText().toString());
            boolean own = c.get("id").getAsString().equals(ownId);
            assertEquals(own ? Color.parseColor("#efefef") : 0, ((ColorDrawable) row.getBackground()).getColor());
        }
    }

    /**
     * The latest PopupWindow Robolectric recorded for the application.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * The first MapView among the direct children; the test fails if there is none.
     */
    private static MapView mapIn(ViewGroup parent) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) instanceof MapView) {
                return (MapView) parent.getChildAt(i);
            }
        }
        throw new AssertionError("no map");
    }

    /** How many markers the map shows, all drawn for the given measure; -1 if some show another. */
    @SuppressWarnings("unchecked")
    private static int drawn(MapView view, String type) {
        // Markers are copied from the map's private list by reflection; an empty map gives 0, so
        // callers wait for an exact count.
        try {
            Field f = BaiduMap.class.getDeclaredField("markers");
            f.setAccessible(true);
            List<Marker> markers = new ArrayList<>((List<Marker>) f.get(view.getMap()));
            for (Marker m : markers) {
                if (m.getExtraInfo() == null || !type.equals(m.getExtraInfo().getString("type"))) {
                    return -1;
                }
            }
            return markers.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** A tap just above the point, where the marker's icon stands. */
    private static void tap(MapView view, JsonObject point) {
        // Uses the same flat projection as MapTest's point(): 2^zoom·256/360 px per degree around
        // the map centre, with x from the point's longitude and y from its latitude. The y offset
        // of −3 px moves the tap onto the icon, and the up event is timed 50 ms after the down.
        MapStatus s = view.getMap().getMapStatus();
        double ppd = Math.pow(2, s.zoom) * 256 / 360;
        float x = (float) (view.getWidth() / 2.0 + (point.get("x").getAsDouble() - s.target.longitude) * ppd);
        float y = (float) (view.getHeight() / 2.0 - (point.get("y").getAsDouble() - s.target.latitude) * ppd) - 3;
        View surface = view.getChildAt(0);
        long t = SystemClock.uptimeMillis();
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }
}
