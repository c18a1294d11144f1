/*
 * Tests the device side of the app against the stub server. This covers the device list on the
 * main screen, adding and following devices by QR code, and the device, settings, history, more,
 * about and firmware screens. Each test makes fresh accounts with account() and links stub devices
 * to them with own() or a share link. It reads the expected values back through the API with the
 * same session cookie, so each screen is compared with what the server holds. A relay can stand
 * between the app and the server to hold or drop chosen requests, which fixes the order of replies
 * or makes one fail. After each test, every device linked by any account the test made is unlinked
 * again.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fendenia.hwdust.view.AboutActivity;
import com.fendenia.hwdust.view.AddDeviceActivity;
import com.fendenia.hwdust.view.DeviceActivity;
import com.fendenia.hwdust.view.HistoryActivity;
import com.fendenia.hwdust.view.LoginActivity;
import com.fendenia.hwdust.view.MainActivity;
import com.fendenia.hwdust.view.MipcaActivityCapture;
import com.fendenia.hwdust.view.InstructionsActivity;
import com.fendenia.hwdust.view.MoreActivity;
import com.fendenia.hwdust.view.ProblemActivity;
import com.fendenia.hwdust.view.OnlineUpActivity;
import com.fendenia.hwdust.view.ScanGuideActivity;
import com.fendenia.hwdust.view.SettingActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class DeviceTest extends AppTestBase {
    /**
     * Every account made here uses this password, and main() logs in with it.
     */
    private static final String PW = "secret1";
    /**
     * The list shows each device as Y1- plus the last four characters of its id, so Y1-00A1B2C3
     * appears as Y1-B2C3.
     */
    private static final String BEIJING = "Y1-00A1B2C3", GUANGZHOU = "Y1-0017A8B9", HANGZHOU = "Y1-00C0FFEE";
    /**
     * The cookie of every account the test made, so that releaseDevices can unlink all their
     * devices.
     */
    private final List<String> sessions = new ArrayList<>();
    /**
     * The latest account's cookie, which the helpers that read device state from the server use.
     */
    private String cookie;
    /**
     * The main screen opened by open(), kept so a test can reload the list behind a device screen.
     */
    private ActivityController<MainActivity> main;
    private static final String API = "http://api.airvendor.example";
    /**
     * Keys are request-line prefixes; the relay holds a matching request until the latch opens.
     */
    private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
    private final Set<String> dropped = ConcurrentHashMap.newKeySet();
    /**
     * Open only while a test uses the relay; releaseDevices closes it.
     */
    private ServerSocket relay;

    @After
    public void releaseDevices() throws Exception {
        // Cleared first so the unlinking calls below pass through the relay if it still stands in
        // front of the server.
        dropped.clear();
        // Unlinks every device of every account the test made, leaving the fixed devices free.
        // scanAnswersEachKindOfCode shows that a device linked to one account is not found for
        // another.
        for (String cookie : sessions) {
            for (JsonElement a : get("/adapter", cookie).getAsJsonArray()) {
                api("DELETE", "/adapter/" + a.getAsJsonObject().get("id").getAsString(), cookie, null, 200);
            }
        }
        if (relay != null) {
            // Closing the socket makes the accept loop throw and end its daemon thread.
            relay.close();
        }
    }

    @Test
    public void listShowsEachDeviceWithItsReadingMostRecentlyVisitedFirst() throws Exception {
        String[] me = account();
        ActivityController<MainActivity> c = main(me[0]);
        MainActivity main = c.get();
        // A new account has no devices, so the empty state shows and the list's refresh view stays
        // hidden.
        waitUntil("empty state", () -> main.findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.refresh).getVisibility());

        own(me[1], BEIJING);
        long added = System.currentTimeMillis();
        // Waiting for the clock's next second gives the second device a later link time even at
        // one-second resolution, which fixes the order of the rows below.
        waitUntil("the next second", () -> System.currentTimeMillis() / 1000 > added / 1000);
        own(me[1], HANGZHOU);
        Set<String> readings = new HashSet<>();
        // Pausing and resuming makes the main screen load its list again.
        c.pause().resume();
        // Readings may be pushed while the rows load, so each poll adds the server's latest values
        // and any value seen is accepted.
        List<View> rows = rows(main, null, 2, () -> {
            readings.add(pm10(latest(BEIJING, me[1])));
            readings.add(pm10(latest(HANGZHOU, me[1])));
        });
        assertEquals(View.GONE, main.findViewById(R.id.layout_nodevice).getVisibility());
        // The device added last comes first.
        assertEquals("Y1-FFEE", text(rows.get(0), R.id.tv_name));
        assertEquals("Y1-B2C3", text(rows.get(1), R.id.tv_name));
        assertEquals("浙江省杭州市西湖区", text(rows.get(0), R.id.tv_location));
        assertEquals("北京市海淀区", text(rows.get(1), R.id.tv_location));
        for (View row : rows) {
            String num = text(row, R.id.tv_num);
            assertTrue(num + " not in " + readings, readings.contains(num));
            assertEquals(level(Double.parseDouble(num)), text(row, R.id.tv_level));
        }

        ListView list = main.findViewById(R.id.listView);
        ListAdapter before = list.getAdapter();
        // Tapping Beijing's row opens its screen and makes it the most recently visited device, so
        // after the reload it moves above Hangzhou.
        list.performItemClick(rows.get(1), 1, 1);
        waitUntil("device screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals("Y1-B2C3", text(next(main, DeviceActivity.class), R.id.tv_name));
        c.pause().resume();
        // Passing the old adapter makes rows wait for the new load instead of reading the list as
        // it was.
        rows = rows(main, before, 2, () -> { });
        assertEquals("Y1-B2C3", text(rows.get(0), R.id.tv_name));
        assertEquals("Y1-FFEE", text(rows.get(1), R.id.tv_name));
    }

    @Test
    public void eachRowShowsItsReadingAndLevelColourAndATapDuringARefreshOpensThatDevice() throws Exception {
        String[] me = account();
        own(me[1], GUANGZHOU);
        own(me[1], BEIJING);
        long added = System.currentTimeMillis();
        waitUntil("the next second", () -> System.currentTimeMillis() / 1000 > added / 1000);
        own(me[1], HANGZHOU);
        // Guangzhou at the lowest particle factor always reads 优; of Beijing and Hangzhou at the highest, one reads worse
        for (String d : new String[]{GUANGZHOU, BEIJING, HANGZHOU}) {
            api("POST", "/device/" + d + "/commands", me[1], "{\"data\":{\"settings_00\":" + (d.equals(GUANGZHOU) ? 0 : 23) + "}}", 201);
        }
        server.tick();
        // The relay goes in before the main screen starts, so the hold below applies to its first
        // list load.
        relay();
        CountDownLatch reading = new CountDownLatch(1);
        // The key ends with the space before the protocol in the proxied request line, so it
        // matches only this path without a query string.
        held.put("GET " + API + "/device/" + HANGZHOU + "/data/latest ", reading);
        ActivityController<MainActivity> c = main(me[0]);
        ListView list = c.get().findViewById(R.id.listView);
        // Hangzhou, added last, is the first row: its reading lands last
        waitUntil("the other rows", () -> shown(list).size() == 3 && complete(shown(list).get(1)) && complete(shown(list).get(2)));
        // Releasing the latch lets Hangzhou's reading through only after the two other rows are
        // complete.
        reading.countDown();
        waitUntil("the first row's reading", () -> complete(shown(list).get(0)));
        List<String> levels = Arrays.asList("优", "良", "轻度污染", "中度污染", "重度污染", "严重污染");
        int[] colours = {R.color.air_level1, R.color.air_level2, R.color.air_level3, R.color.air_level4, R.color.air_level5, R.color.air_level6};
        Set<String> seen = new HashSet<>();
        for (View row : shown(list)) {
            String level = text(row, R.id.tv_level);
            seen.add(level);
            // Each level badge is a GradientDrawable whose fill must be the colour at the same
            // index as its label; for 良 that is air_level2.
            assertEquals(level, c.get().getColor(colours[levels.indexOf(level)]),
                    ((GradientDrawable) row.findViewById(R.id.tv_level).getBackground()).getColor().getDefaultColor());
        }
        // More than one distinct level shows that the colour follows each row's own reading.
        assertTrue(seen.toString(), seen.size() > 1);

        // Only Hangzhou is unlinked, so the new list has two rows and the old list's third row
        // still shows a linked device.
        for (JsonElement a : get("/adapter", me[1]).getAsJsonArray()) {
            if (a.getAsJsonObject().getAsJsonObject("linked").get("id").getAsString().equals(HANGZHOU)) {
                api("DELETE", "/adapter/" + a.getAsJsonObject().get("id").getAsString(), me[1], null, 200);
            }
        }
        // Runs what earlier loads left on the main looper, so the idle check below sees only the
        // new load's reply.
        shadowOf(Looper.getMainLooper()).idle();
        c.pause().resume();
        // the last row is tapped while the new list's reply waits for the main thread
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle(); Thread.sleep(10)) {
            assertTrue("timed out waiting for the list", System.currentTimeMillis() < end);
        }
        // The row is taken from the list still on screen before the new reply runs. The device
        // screen opened must be the one that row shows.
        View last = list.getChildAt(2);
        list.performItemClick(last, 2, 2);
        waitUntil("device screen", () -> shadowOf(c.get()).peekNextStartedActivity() != null);
        assertEquals(text(last, R.id.tv_name), text(next(c.get(), DeviceActivity.class), R.id.tv_name));
    }

    @Test
    public void rowShowsWhatArrivesWhenItsStatusLocationOrAddressRequestFails() throws Exception {
        String[] me = account();
        own(me[1], BEIJING);
        relay();
        // The status request's connection closes without a reply.
        dropped.add("GET " + API + "/device/" + BEIJING + "/status ");
        ActivityController<MainActivity> c = main(me[0]);
        ListView list = c.get().findViewById(R.id.listView);
        // Only the reading is awaited here, since without a status the row has no address to show.
        waitUntil("the reading without a status", () -> shown(list).size() == 1 && !text(shown(list).get(0), R.id.tv_num).equals("--"));
        // the map opens on its default centre, with no marker for the device without a status
        click(c.get(), R.id.layout_map);
        shadowOf(Looper.getMainLooper()).idle();
        // The map fragment built its view, so the missing status did not stop it.
        assertNotNull(c.get().getSupportFragmentManager().findFragmentByTag("mapFragment").getView());
        click(c.get(), R.id.layout_device);

        dropped.clear();
        dropped.add("GET " + API + "/device/" + BEIJING + "/location ");
        ListAdapter before = list.getAdapter();
        c.pause().resume();
        // With the location request dropped, the address comes from the status. The reload is told
        // apart by its new adapter.
        waitUntil("the address from the status", () -> list.getAdapter() != before && complete(shown(list).get(0)));
        assertEquals("北京市海淀区", text(shown(list).get(0), R.id.tv_location));

        // a stored location without an address sends the app to the geocoder
        api("PUT", "/device/" + BEIJING + "/location", me[1], "{\"locationShape\":[0,0,0],\"description\":\"\"}", 200);
        dropped.clear();
        // Dropping requests to the geocoder's host leaves the row without an address, so only the
        // reading is awaited.
        dropped.add("GET http://api.map.baidu.com/");
        ListAdapter located = list.getAdapter();
        c.pause().resume();
        waitUntil("the reading without an address", () -> list.getAdapter() != located && !text(shown(list).get(0), R.id.tv_num).equals("--"));
    }

    @Test
    public void addsOwnDeviceByItsQrLabelAndFollowsAnotherUsersShare() throws Exception {
        String[] owner = account();
        ActivityController<MainActivity> c = main(owner[0]);
        waitUntil("empty state", () -> c.get().findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
        // The first add path links the account's own device from its QR label, read through the
        // real capture screen.
        ScanGuideActivity guide = scan(c.get(), R.id.ll_add_device1, server.deviceCode(GUANGZHOU));
        waitForToast("添加成功！");
        assertTrue(guide.isFinishing());
        c.pause().resume();
        assertEquals("Y1-A8B9", text(rows(c.get(), null, 1, () -> { }).get(0), R.id.tv_name));

        // The share grants only the View right.
        String share = shareLink(owner[1], GUANGZHOU, "View");
        String[] friend = account();
        ActivityController<MainActivity> f = main(friend[0]);
        waitUntil("empty state", () -> f.get().findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
        guide = scan(f.get(), R.id.ll_add_device2, share);
        waitForToast("添加成功");
        assertTrue(guide.isFinishing());
        f.pause().resume();
        // A followed device is listed under the share's name rather than its id.
        assertEquals("客厅", text(rows(f.get(), null, 1, () -> { }).get(0), R.id.tv_name));
    }

    @Test
    public void deviceScreenShowsLocalWeatherAndLiveReadings() throws Exception {
        DeviceActivity device = device(HANGZHOU);
        JsonObject status = get("/device/" + HANGZHOU + "/status", cookie).getAsJsonObject();
        // Asks the server for the city nearest the device's point, longitude first, giving the
        // values the screen must show.
        JsonObject city = get("/weather/near?locationTypes=city&locationInfo=true&size=1&dataTypes=air,weather&point="
                + status.getAsJsonObject("longitude").get("data") + "," + status.getAsJsonObject("latitude").get("data"), cookie)
                .getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("杭州", city.get("name").getAsString());
        waitUntil("weather", () -> text(device, R.id.tv_weather_name).equals("杭州"));
        JsonObject data = city.getAsJsonObject("data");
        double pm10 = data.getAsJsonArray("air").get(0).getAsJsonObject().getAsJsonObject("data").get("pm10").getAsDouble();
        // Temperature and PM10 are shown truncated to whole numbers: 23.7 shows as 23°.
        assertEquals((int) data.getAsJsonArray("weather").get(0).getAsJsonObject().getAsJsonObject("data")
                .get("temperature").getAsDouble() + "°", text(device, R.id.tv_weather_temp));
        assertEquals((int) pm10 + "", text(device, R.id.tv_weather_num));
        assertEquals(level(pm10), text(device, R.id.tv_weather_level));
        // The screen must then also take the readings the server pushes.
        pushed(device, HANGZHOU);
    }

    @Test
    public void aDeviceScreenLeftTakesNoMoreReadingsOrNames() throws Exception {
        DeviceActivity device = device(HANGZHOU);
        // A second screen for the same device, built from the same intent.
        ActivityController<DeviceActivity> left = Robolectric.buildActivity(DeviceActivity.class, device.getIntent()).setup();
        pushed(left.get(), HANGZHOU);
        // After destroy, the left screen's readings must stay as they were while the live screen
        // takes a new push.
        left.destroy();
        String before = shown(left.get());
        pushed(device, HANGZHOU);
        assertEquals(before, shown(left.get()));
        click(device, R.id.layout_more);
        MoreActivity more = next(device, MoreActivity.class);
        click(more, R.id.layout_name);
        View popup = shadowOf(more.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.et_new_name)).setText("阳台");
        assertTrue(popup.findViewById(R.id.bt_sure).performClick());
        waitForToast("修改成功");
        assertEquals("阳台", text(device, R.id.tv_name));
        // The rename reaches the open device screen but not the destroyed one, which keeps its old
        // name.
        assertEquals("Y1-FFEE", text(left.get(), R.id.tv_name));
    }

    @Test
    public void backLeavesTheMainScreenFromEachTabAndRecreatingItKeepsOneList() throws Exception {
        String me = account()[0];
        ActivityController<MainActivity> c = main(me);
        waitUntil("empty state", () -> c.get().findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
        c.recreate();
        waitUntil("empty state", () -> c.get().findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
        // Recreating must not add a second content view: layout_center keeps a single child.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.layout_center)).getChildCount());
        // Back finishes the main screen from the device tab and, on a fresh main screen, from the
        // map tab.
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        MainActivity other = main(me).get();
        click(other, R.id.layout_map);
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void settingChosenInThePickerReachesTheDevice() throws Exception {
        DeviceActivity device = device(BEIJING);
        click(device, R.id.layout_setting);
        Intent intent = shadowOf(device).peekNextStartedActivity();
        SettingActivity setting = next(device, SettingActivity.class);
        // settings_01 holds the picker index, and the screen shows -5 + 0.5 times it, so 14 shows
        // 2.0.
        int now = setting(BEIJING, 1);
        waitUntil("settings", () -> text(setting, R.id.tv_setting_temp).equals(String.valueOf(-5 + 0.5 * now)));
        // Chooses an index that differs from the current one: 14, or 16 when 14 is already set.
        int chosen = now == 14 ? 16 : 14;
        pick(setting, R.id.layout_temp, chosen);
        waitForToast("应用成功");
        // A new settings screen from the same intent reads the value back from the server.
        SettingActivity again = start(SettingActivity.class, intent);
        waitUntil("the new value", () -> text(again, R.id.tv_setting_temp).equals(String.valueOf(-5 + 0.5 * chosen)));
    }

    @Test
    public void historyChartShowsTheChosenWindowAndMeasure() throws Exception {
        DeviceActivity device = device(BEIJING);
        click(device, R.id.layout_history);
        HistoryActivity history = next(device, HistoryActivity.class);
        assertEquals("Y1-B2C3", text(history, R.id.tv_history_name));
        // The chart first shows the last hour and needs at least one point.
        waitUntil("the last hour's chart", () -> chart(history).size() > 0);
        click(history, R.id.ll_week);
        // Seven days in milliseconds; the server is asked for the same window at scale 3.
        long week = 7 * 86400000L;
        JsonArray days = get("/device/" + BEIJING + "/data/history?scale=3&start=" + (System.currentTimeMillis() - week)
                + "&duration=" + week, cookie).getAsJsonObject().getAsJsonArray("data");
        waitUntil("the week's chart", () -> sameButLast(chart(history), values(days, "pm10")));
        click(history, R.id.tv_history_temp);
        // Switching the measure redraws from the week's records already loaded, so no wait is
        // needed.
        assertTrue(sameButLast(chart(history), values(days, "temperature")));
    }

    @Test
    public void renamesAndDeletesADevice() throws Exception {
        DeviceActivity device = device(GUANGZHOU);
        click(device, R.id.layout_more);
        MoreActivity more = next(device, MoreActivity.class);
        assertEquals("Y1-A8B9", text(more, R.id.tv_more_name));
        click(more, R.id.layout_name);
        View popup = shadowOf(more.getApplication()).getLatestPopupWindow().getContentView();
        ((EditText) popup.findViewById(R.id.et_new_name)).setText("阳台空气质量监测仪一号");
        assertTrue(popup.findViewById(R.id.bt_sure).performClick());
        // The eleven-character name is refused, since the limit is ten.
        waitForToast("设备名称不能超过10位");
        ((EditText) popup.findViewById(R.id.et_new_name)).setText(" 阳台 ");
        // Surrounding spaces are trimmed before saving, so 阳台 is stored.
        assertTrue(popup.findViewById(R.id.bt_sure).performClick());
        waitForToast("修改成功");
        assertEquals("阳台", text(more, R.id.tv_more_name));
        assertEquals("阳台", text(device, R.id.tv_name));
        // main is the controller that open() stored. The list is reloaded behind the device screen
        // and must show the new name.
        ListAdapter shown = ((ListView) main.get().findViewById(R.id.listView)).getAdapter();
        main.pause().resume();
        assertEquals("阳台", text(rows(main.get(), shown, 1, () -> { }).get(0), R.id.tv_name));

        click(more, R.id.tv_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("删除成功");
        // Deleting closes both the more screen and the device screen behind it.
        assertTrue(more.isFinishing() && device.isFinishing());
        main.pause().resume();
        waitUntil("empty list", () -> main.get().findViewById(R.id.layout_nodevice).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aboutShowsTheDevicesIdentityAndTimeOnline() throws Exception {
        DeviceActivity device = device(HANGZHOU);
        click(device, R.id.layout_more);
        MoreActivity more = next(device, MoreActivity.class);
        click(more, R.id.layout_about);
        AboutActivity about = next(more, AboutActivity.class);
        JsonObject version = get("/device/" + HANGZHOU, cookie).getAsJsonObject().getAsJsonObject("mversion");
        // The history length is in seconds, so dividing by 86400 gives whole days.
        long days = get("/device/" + HANGZHOU + "/data/history/length", cookie).getAsJsonObject().get("value").getAsLong() / 86400;
        waitUntil("device info", () -> !text(about, R.id.tv_about_id).isEmpty() && !text(about, R.id.tv_about_online).isEmpty());
        assertEquals(HANGZHOU, text(about, R.id.tv_about_id));
        assertEquals(version.get("firmware").getAsString(), text(about, R.id.tv_about_firmware));
        assertEquals(version.get("hardware").getAsString(), text(about, R.id.tv_about_hardware));
        // Online time counts 30-day months: 75 days shows as 2月15天.
        assertEquals(days / 30 + "月" + days % 30 + "天", text(about, R.id.tv_about_online));
    }

    @Test
    public void moreOpensTheInstructionsAndProblemPages() throws Exception {
        // Built without an intent, the more screen still opens its two static pages.
        MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
        click(more, R.id.layout_instructions);
        InstructionsActivity instructions = next(more, InstructionsActivity.class);
        assertEquals("使用说明", text(instructions, R.id.tv_title));
        assertTrue(text(instructions, R.id.tv_instructions).contains("二维码"));
        // The top back button closes the page.
        click(instructions, R.id.iv_top_back);
        assertTrue(instructions.isFinishing());
        click(more, R.id.layout_problem);
        assertEquals("常见问题", text(next(more, ProblemActivity.class), R.id.tv_title));
    }

    @Test
    public void upgradesTheFirmwareToTheNewestVersion() throws Exception {
        DeviceActivity device = device(HANGZHOU);
        String firmware = get("/device/" + HANGZHOU, cookie).getAsJsonObject().getAsJsonObject("mversion").get("firmware").getAsString();
        click(device, R.id.layout_more);
        MoreActivity more = next(device, MoreActivity.class);
        click(more, R.id.layout_update);
        Intent intent = shadowOf(more).getNextStartedActivity();
        ActivityController<OnlineUpActivity> up = Robolectric.buildActivity(OnlineUpActivity.class, intent).setup();
        // The offer appears once the screen has compared the device's firmware with the newest
        // version.
        waitUntil("the offer", () -> up.get().findViewById(R.id.ll_sure).getVisibility() == View.VISIBLE);
        assertEquals("当前固件版本号:" + firmware, text(up.get(), R.id.tv_firmware_now));
        assertEquals("最新固件版本号:Y1 1.0.5", text(up.get(), R.id.tv_firmware_new));
        click(up.get(), R.id.bt_sure);
        waitUntil("upgrading", () -> up.get().findViewById(R.id.ll_up).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, up.get().findViewById(R.id.ll_sure).getVisibility());
        // The screen is destroyed while the upgrade runs.
        up.destroy();
        // Each poll builds a new firmware screen and waits until it shows a firmware message or an
        // upgrade in progress. It then reads the current-version text and destroys the screen. The
        // wait ends when that text names the newest version.
        waitUntil("the upgrade's end", () -> {
            ActivityController<OnlineUpActivity> again = Robolectric.buildActivity(OnlineUpActivity.class, intent).setup();
            waitUntil("firmware screen", () -> shows(again.get().findViewById(R.id.ll_new), "固件")
                    || again.get().findViewById(R.id.ll_up).getVisibility() == View.VISIBLE);
            // The offer must not return, whether the upgrade is still running or has ended.
            assertEquals(View.GONE, again.get().findViewById(R.id.ll_sure).getVisibility());
            String now = again.get().findViewById(R.id.ll_new).getVisibility() == View.VISIBLE ? text(again.get(), R.id.tv_new) : "";
            again.destroy();
            return now.equals("当前固件版本号：Y1 1.0.5");
        });
    }

    // ------------------------------------------------------------------ rules

    @Test
    public void scanAnswersEachKindOfCode() throws Exception {
        String[] owner = account();
        own(owner[1], BEIJING);
        String share = shareLink(owner[1], BEIJING, "View");
        MainActivity main = main(account()[0]).get();
        ScanGuideActivity mine = guide(main, R.id.ll_add_device1);
        // Text that is neither a device label nor a share code is rejected as a bad code.
        scanned(mine, "hello", "二维码有误，请重试");
        scanned(mine, "Y1-NOSUCHAA", "设备未找到！");
        // Beijing's label is refused because the owner account already holds it.
        scanned(mine, server.deviceCode(BEIJING), "设备未找到！");
        scanned(guide(main, R.id.ll_add_device2), "nosuchshare", "关注失败，请确认邀请码是否正确");
        // A valid share is followed once. Scanning it again is refused, and the owner cannot
        // follow their own device.
        scanned(guide(main, R.id.ll_add_device2), share, "添加成功");
        scanned(guide(main, R.id.ll_add_device2), share, "该设备已关注过！");
        scanned(guide(main(owner[0]).get(), R.id.ll_add_device2), share, "不能关注自己的设备");
    }

    @Test
    public void settingsShowAndSendTheValuesOfTheirListsAndRevertWhenRefused() throws Exception {
        DeviceActivity device = device(GUANGZHOU);
        click(device, R.id.layout_setting);
        Intent intent = shadowOf(device).peekNextStartedActivity();
        SettingActivity setting = next(device, SettingActivity.class);
        // On the interval picker, index 6 stores 179 in settings_05 and shows 15min. On the
        // particles picker, index 23 stores 23 in settings_00 and shows 1.55.
        pick(setting, R.id.layout_interval, 6);
        waitForToast("应用成功");
        pick(setting, R.id.layout_particles, 23);
        waitForToast("应用成功");
        assertEquals(179, setting(GUANGZHOU, 5));
        assertEquals(23, setting(GUANGZHOU, 0));
        SettingActivity again = start(SettingActivity.class, intent);
        waitUntil("values shown", () -> text(again, R.id.tv_setting_interval).equals("15min")
                && text(again, R.id.tv_setting_particles).equals("1.55"));

        String share = shareLink(cookie, GUANGZHOU, "View");
        String[] viewer = account();
        // The viewer follows through the API with only the View right, so its writes are refused.
        api("POST", "/adapter/byShareLink", viewer[1], "{\"value\":\"" + share + "\"}", 201);
        DeviceActivity shared = open(viewer[0]);
        click(shared, R.id.layout_setting);
        SettingActivity refused = next(shared, SettingActivity.class);
        String temp = String.valueOf(-5 + 0.5 * setting(GUANGZHOU, 1));
        waitUntil("settings", () -> text(refused, R.id.tv_setting_interval).equals("15min"));
        // Index 20 shows 5.0, so index 0 is picked when 5.0 is already set. Either way the chosen
        // value differs from the current one.
        pick(refused, R.id.layout_temp, temp.equals("5.0") ? 0 : 20);
        waitForToast("应用失败，请重试");
        // A refused change puts the previous value back on screen.
        assertEquals(temp, text(refused, R.id.tv_setting_temp));
    }

    @Test
    public void deviceOnTheNewestFirmwareIsOfferedNoUpgrade() throws Exception {
        DeviceActivity device = device(GUANGZHOU);
        click(device, R.id.layout_more);
        MoreActivity more = next(device, MoreActivity.class);
        click(more, R.id.layout_update);
        OnlineUpActivity up = next(more, OnlineUpActivity.class);
        waitUntil("firmware screen", () -> up.findViewById(R.id.ll_new).getVisibility() == View.VISIBLE);
        assertEquals("当前固件版本号：Y1 1.0.5", text(up, R.id.tv_new));
        // A device already on Y1 1.0.5 is not offered an upgrade.
        assertEquals(View.GONE, up.findViewById(R.id.ll_sure).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** A new account that owns the device, signed in, with the device's screen opened from the list. */
    private DeviceActivity device(String deviceId) throws Exception {
        String[] me = account();
        own(me[1], deviceId);
        return open(me[0]);
    }

    /** Signs in and opens the only device of the list. */
    private DeviceActivity open(String name) {
        // Stored in the field so a test can reload the list behind the device screen.
        main = main(name);
        MainActivity m = main.get();
        ((ListView) m.findViewById(R.id.listView)).performItemClick(rows(m, null, 1, () -> { }).get(0), 0, 0);
        waitUntil("device screen", () -> shadowOf(m).peekNextStartedActivity() != null);
        return next(m, DeviceActivity.class);
    }

    /** Ticks the server until the screen shows a newly pushed reading, the device's latest. */
    private void pushed(DeviceActivity device, String deviceId) {
        String before = shown(device);
        long[] ticked = {0};
        waitUntil("a pushed reading", () -> {
            // The first poll ticks at once because ticked starts at 0. After that the server ticks
            // at most every 500 ms, while the screen is polled every 30 ms.
            if (System.currentTimeMillis() - ticked[0] > 500) {
                server.tick();
                ticked[0] = System.currentTimeMillis();
            }
            String now = shown(device);
            // The reading must differ from the one shown at the start and equal the server's
            // latest, so an unchanged screen or a stale push both keep the wait going.
            return !now.equals(before) && now.equals(shown(latest(deviceId, cookie)));
        });
    }

    private int setting(String deviceId, int n) {
        try {
            // n picks the field settings_0n, so n runs from 0 to 9: 5 reads settings_05. It uses
            // the latest account's cookie.
            return get("/device/" + deviceId + "/status", cookie).getAsJsonObject().getAsJsonObject("settings_0" + n).get("data").getAsInt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Opens the setting's picker and chooses the item at that index. */
    private static void pick(SettingActivity setting, int id, int index) {
        click(setting, id);
        // Cleared so the awaited 应用成功 toast is a new one, not the last pick's.
        ShadowToast.reset();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
    }

    /** The readings the device screen shows: PM10, PM2.5, temperature, humidity and wind speed. */
    private static String shown(DeviceActivity d) {
        return text(d, R.id.tv_pm10) + "|" + text(d, R.id.tv_pm2d5) + "|" + text(d, R.id.tv_temp) + "|" + text(d, R.id.tv_hum)
                + "|" + text(d, R.id.tv_winds);
    }

    /**
     * pm10 and pm2d5 are truncated to whole numbers and the rest are printed as doubles: a PM10 of
     * 35.7 gives 35, and a temperature of 21.0 gives 21.0.
     */
    private static String shown(JsonObject r) {
        return (int) r.get("pm10").getAsDouble() + "|" + (int) r.get("pm2d5").getAsDouble() + "|" + r.get("temperature").getAsDouble()
                + "|" + r.get("humidity").getAsDouble() + "|" + r.get("windSpeed").getAsDouble();
    }

    /** The points of the history chart. */
    private static List<Double> chart(HistoryActivity history) {
        ViewGroup layout = history.findViewById(R.id.layout_history);
        List<Double> points = new ArrayList<>();
        // Until the chart arrives the layout has no single child. The empty list returned then
        // keeps the callers' waits going.
        if (layout.getChildCount() == 1) {
            try {
                // GraphicalView keeps its dataset in a private field, so reflection reads the
                // first series' y values.
                Field field = GraphicalView.class.getDeclaredField("dataset");
                field.setAccessible(true);
                XYSeries series = ((XYMultipleSeriesDataset) field.get(layout.getChildAt(0))).getSeries().get(0);
                for (int i = 0; i < series.getItemCount(); i++) {
                    points.add(series.getY(i));
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        return points;
    }

    private static List<Double> values(JsonArray records, String measure) {
        List<Double> values = new ArrayList<>();
        for (JsonElement r : records) {
            values.add(r.getAsJsonObject().getAsJsonObject("data").get(measure).getAsDouble());
        }
        return values;
    }

    /** Equal but for the last point, the current period, which takes new readings. */
    private static boolean sameButLast(List<Double> a, List<Double> b) {
        // Both lists must have the same size and at least two points, and the last point is
        // ignored. For example, [3, 5, 7] and [3, 5, 9] match; [7] and [7] do not.
        return a.size() == b.size() && a.size() > 1 && a.subList(0, a.size() - 1).equals(b.subList(0, b.size() - 1));
    }

    private static ScanGuideActivity guide(MainActivity main, int way) {
        // The add icon opens the add-device screen, whose chosen row opens the scan guide.
        click(main, R.id.iv_top_add);
        AddDeviceActivity add = next(main, AddDeviceActivity.class);
        click(add, way);
        return next(add, ScanGuideActivity.class);
    }

    /** Hands the guide a scan result, as the capture screen returns it, and waits for its answer. */
    private static void scanned(ScanGuideActivity guide, String code, String answer) {
        click(guide, R.id.bt_scan_guide);
        Intent scanning = shadowOf(guide).getNextStartedActivity();
        ShadowToast.reset();
        // Skips the camera and hands the guide the result intent that the capture screen would
        // return.
        shadowOf(guide).receiveResult(scanning, Activity.RESULT_OK, new Intent().putExtra("result", code));
        waitForToast(answer);
    }

    /** A new account, also signed in through the API; returns its name and that session's cookie. */
    private String[] account() throws Exception {
        String name = newUser(PW);
        String cookie = cookie(name, PW);
        sessions.add(cookie);
        // The latest account's cookie becomes the default for the helpers that read the server.
        this.cookie = cookie;
        return new String[]{name, cookie};
    }

    private static JsonElement get(String path, String cookie) throws Exception {
        return JsonParser.parseString(api("GET", path, cookie, null, 200));
    }

    private static void own(String cookie, String deviceId) throws Exception {
        // Links the device to the account by its encryption code, as a scanned QR label does.
        api("POST", "/adapter/byEncryption", cookie, "{\"value\":\"" + server.deviceCode(deviceId) + "\"}", 201);
    }

    /** The owner's share link for the device, named 客厅; returns its id. */
    private static String shareLink(String cookie, String deviceId, String right) throws Exception {
        for (JsonElement a : get("/adapter", cookie).getAsJsonArray()) {
            if (a.getAsJsonObject().getAsJsonObject("linked").get("id").getAsString().equals(deviceId)) {
                String r = api("POST", "/adapter/" + a.getAsJsonObject().get("id").getAsString() + "/shareLinks", cookie,
                        "{\"name\":\"客厅\",\"duration\":3600000,\"authorizations\":[\"" + right + "\"]}", 201);
                return JsonParser.parseString(r).getAsJsonObject().get("value").getAsString();
            }
        }
        throw new AssertionError("no adapter for " + deviceId);
    }

    private static JsonObject latest(String deviceId, String cookie) {
        try {
            // Wrapped in an unchecked exception because it is also called inside waitUntil's
            // lambdas.
            return get("/device/" + deviceId + "/data/latest", cookie).getAsJsonObject()
                    .getAsJsonArray("data").get(0).getAsJsonObject().getAsJsonObject("data");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** PM10 as the device list shows it. */
    private static String pm10(JsonObject reading) {
        double v = reading.get("pm10").getAsDouble();
        // At 100 and above the value is truncated to an integer; below 100 the double is printed:
        // 123.4 gives 123, and 45.6 gives 45.6.
        return v >= 100 ? String.valueOf((int) v) : String.valueOf(v);
    }

    /** The PM10 level label of the national air quality scale. */
    private static String level(double pm10) {
        // Upper bounds are inclusive: 50 is 优, 50.1 is 良, and anything above 420 is 严重污染.
        double[] top = {50, 150, 250, 350, 420};
        String[] names = {"优", "良", "轻度污染", "中度污染", "重度污染"};
        for (int i = 0; i < top.length; i++) {
            if (pm10 <= top[i]) {
                return names[i];
            }
        }
        return "严重污染";
    }

    private static ActivityController<MainActivity> main(String name) {
        LoginActivity login = start(LoginActivity.class);
        type(login, R.id.et_username, name);
        type(login, R.id.et_password, PW);
        click(login, R.id.bt_login);
        waitUntil("login", login::isFinishing);
        // The main screen is built from the intent the login screen started, under a controller a
        // test can pause, resume or recreate.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup();
    }

    /** The list's rows once a new load (not the given adapter's) has shown every row with its address and reading. */
    private static List<View> rows(MainActivity main, ListAdapter old, int count, Runnable meanwhile) {
        ListView list = main.findViewById(R.id.listView);
        List<View> rows = new ArrayList<>();
        waitUntil(count + " complete rows", () -> {
            // Runs on every poll before the adapter is read.
            meanwhile.run();
            rows.clear();
            ListAdapter a = list.getAdapter();
            // A null adapter, the adapter from before the reload, or a wrong row count means the
            // new load has not landed.
            if (a == null || a == old || a.getCount() != count) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                // getView with no recycled view builds each row fresh from the adapter's current
                // data, whether or not the list has laid it out.
                rows.add(a.getView(i, null, list));
            }
            return rows.stream().allMatch(DeviceTest::complete);
        });
        return rows;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The rows the list shows once it has laid itself out again, as it does on each change on screen. */
    private static List<View> shown(ListView list) {
        // Measures and lays the list out again at its current size, so its child views match the
        // adapter's data now rather than at the last layout.
        list.requestLayout();
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static boolean complete(View row) {
        // A row is complete when its address is filled and its reading has replaced the --
        // placeholder.
        return !text(row, R.id.tv_location).isEmpty() && !text(row, R.id.tv_num).equals("--");
    }

    /**
     * Puts a relay in front of the stub server as the app's proxy. It holds each request whose
     * line starts with a key of held until that latch opens, and drops those starting with an
     * entry of dropped.
     */
    private void relay() throws IOException {
        // Listens on a free loopback port.
        relay = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        daemon(() -> {
            while (true) {
                // Each connection from the app gets its own connection to the stub server and one
                // pipe in each direction. Only the app-to-server pipe applies held and dropped.
                Socket app = relay.accept(), stub = new Socket(InetAddress.getLoopbackAddress(), server.port());
                daemon(() -> pipe(stub, app, false));
                daemon(() -> pipe(app, stub, true));
            }
        });
        // Only the proxy port changes; startServer points it back at the stub server before the
        // next test.
        System.setProperty("http.proxyPort", String.valueOf(relay.getLocalPort()));
    }

    private Object pipe(Socket from, Socket to, boolean requests) throws Exception {
        try (Socket in = from; Socket out = to) {
            byte[] b = new byte[65536];
            // A read that returns zero or -1 ends the copy, and try-with-resources closes both
            // sockets.
            for (int n; (n = in.getInputStream().read(b)) > 0; ) {
                // ISO-8859-1 maps each byte to one character, so the prefix match sees the bytes
                // as sent. Each chunk is matched on its own, so a request is caught only when its
                // request line starts a chunk.
                String line = new String(b, 0, n, StandardCharsets.ISO_8859_1);
                if (requests) {
                    for (Map.Entry<String, CountDownLatch> h : held.entrySet()) {
                        if (line.startsWith(h.getKey())) {
                            // A held request waits for its latch for at most 20 seconds and is
                            // then forwarded.
                            h.getValue().await(20, TimeUnit.SECONDS);
                        }
                    }
                    if (dropped.stream().anyMatch(line::startsWith)) {
                        // Returning closes both sockets without forwarding, so the app sees its
                        // connection end with no reply.
                        return null;
                    }
                }
                out.getOutputStream().write(b, 0, n);
            }
        }
        return null;
    }

    private static void daemon(Callable<?> task) {
        Thread t = new Thread(() -> {
            try {
                task.call();
            } catch (Exception e) {
                // the relay or a connection closed
            }
        });
        // Daemon threads do not keep the JVM alive, so a blocked accept or read cannot hold up the
        // end of the run.
        t.setDaemon(true);
        t.start();
    }

    /** Takes the add-device path the given row opens, up to the capture screen, and shows the camera a QR label. */
    private static ScanGuideActivity scan(MainActivity main, int way, String label) throws Exception {
        ScanGuideActivity guide = guide(main, way);
        click(guide, R.id.bt_scan_guide);
        Intent scanning = shadowOf(guide).getNextStartedActivity();
        MipcaActivityCapture capture = start(MipcaActivityCapture.class, scanning);
        // The capture screen's camera is private, so reflection fetches it to learn the preview
        // size and to feed it frames.
        Field field = MipcaActivityCapture.class.getDeclaredField("mCamera");
        field.setAccessible(true);
        Camera camera = (Camera) field.get(capture);
        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix qr = new QRCodeWriter().encode(label, BarcodeFormat.QR_CODE, 300, 300);
        // zxing misses a few labels' finder patterns in a clean frame; the screen then waits for the next frame,
        // so the label is shown again a quarter turned, as a hand turns the phone
        for (int turn = 0; turn < 2 && !capture.isFinishing(); turn++) {
            // A YUV 4:2:0 frame has one luma byte per pixel followed by half as many chroma bytes,
            // so a 640 by 480 preview needs 460800 bytes. Filling with 0xff makes every luma byte
            // bright.
            byte[] frame = new byte[size.width * size.height * 3 / 2];
            Arrays.fill(frame, (byte) 0xff);
            for (int y = 0; y < qr.getHeight(); y++) {
                for (int x = 0; x < qr.getWidth(); x++) {
                    // The second pass reads the code at (y, width - 1 - x), which draws it turned
                    // a quarter.
                    if (turn == 0 ? qr.get(x, y) : qr.get(y, qr.getWidth() - 1 - x)) {
                        // Dark modules set the luma byte to 0, with the code centred: for a 640 by
                        // 480 preview and a 300 by 300 code, x shifts by 170 and y by 90.
                        frame[(y + (size.height - qr.getHeight()) / 2) * size.width + x + (size.width - qr.getWidth()) / 2] = 0;
                    }
                }
            }
            // Feeds the frame to the preview callback the capture screen registered. Once that
            // callback reads the code, the screen finishes with the result checked below.
            shadowOf(camera).invokePreviewCallback(frame);
        }
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(label, shadowOf(capture).getResultIntent().getStringExtra("result"));
        ShadowToast.reset();
        // The result is handed to the guide as if the capture screen had returned it, so the guide
        // goes on to link or follow the device.
        shadowOf(guide).receiveResult(scanning, shadowOf(capture).getResultCode(), shadowOf(capture).getResultIntent());
        return guide;
    }
}
