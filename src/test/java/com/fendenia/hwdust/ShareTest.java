/*
 * Exercises device sharing end to end. An owner claims DEVICE through the server API; share links
 * are then created, listed, expired, deleted and followed. A follower's rights are edited on
 * screen and then checked through the API. Static fields carry the owner's cookie, the latest
 * follower's cookie and the claimed device id between owner(), link(), follower() and the tests.
 * release() runs after each test, and MapTest reuses it with owner(), loaded(), popup() and
 * touch(). row() waits for a list to settle before laying it out, and qr() reads a share id back
 * out of a shown QR code.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.view.DeviceActivity;
import com.fendenia.hwdust.view.MainActivity;
import com.fendenia.hwdust.view.MoreActivity;
import com.fendenia.hwdust.view.ShareDetailsActivity;
import com.fendenia.hwdust.view.ShareDeviceActivity;
import com.fendenia.hwdust.view.SharePerActivity;
import com.fendenia.hwdust.view.ShareRecordActivity;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;


public class ShareTest extends AppTestBase {
    /**
     * owner() passes server.deviceCode(DEVICE) as the claim value.
     */
    static final String DEVICE = "Y1-00D4E5F6";
    /**
     * Cookie of the user owner() last created; every owner-side API call sends it.
     */
    private static String ownerCookie;
    /**
     * Id the server gave the claimed device; null when nothing is claimed, which is what release()
     * checks.
     */
    private static String ownerAdapter;
    /**
     * Cookie of the last user follower() created only; when a test makes two followers, it is the
     * second one's.
     */
    private static String followerCookie;

    @After
    public void releaseDevice() throws Exception {
        release();
    }

    /**
     * Deletes the claimed device through the API and clears the id, so a second call, or a test
     * that never called owner(), sends nothing.
     */
    static void release() throws Exception {
        if (ownerAdapter != null) {
            api("DELETE", "/adapter/" + ownerAdapter, ownerCookie, null, 200);
            ownerAdapter = null;
        }
    }

    @Test
    public void createsListsAndCancelsAShare() throws Exception {
        MoreActivity more = openMore(owner("secret1"), "secret1");
        click(more, R.id.layout_share);
        // The intent the more screen started is built into a controller, so the record screen can
        // be paused and resumed around the screens it opens.
        ActivityController<ShareRecordActivity> shares = Robolectric.buildActivity(
                ShareRecordActivity.class, shadowOf(more).getNextStartedActivity()).setup();
        ShareRecordActivity record = shares.get();
        // the layout starts with the count at 0, so wait for the notice the empty reply shows
        waitUntil("empty record", () -> shows(record.findViewById(R.id.tv_share_record), "暂无分享记录"));
        assertEquals("分享了0次", text(record, R.id.tv_share_record_num));

        click(record, R.id.iv_top_add);
        // Pausing here and resuming after the create screen finishes makes the record screen fetch
        // again on resume.
        shares.pause();
        ShareDeviceActivity create = next(record, ShareDeviceActivity.class);
        type(create, R.id.et_sharedevice_editname, "Family");
        // After these taps, the server must report for the new link a duration of 86400000 ms (24
        // hours) and exactly the rights Operate and View.
        click(create, R.id.iv_time_one);
        click(create, R.id.iv_history);
        click(create, R.id.bt_sharedevice);
        waitUntil("QR popup", () -> popup() != null);
        assertTrue(popup().isShowing());
        // The QR code in the popup must encode the id of the link the server just stored.
        String shareId = qr(popup().getContentView().findViewById(R.id.iv_share_popup));
        JsonObject link = JsonParser.parseString(api("GET", "/adapter/" + ownerAdapter + "/shareLinks", ownerCookie, null, 200))
                .getAsJsonArray().get(0).getAsJsonObject();
        assertEquals(shareId, link.get("id").getAsString());
        assertEquals(86400000L, link.get("duration").getAsLong());
        assertEquals("[\"Operate\",\"View\"]", link.get("authorizations").toString());

        create.finish();
        shares.resume();
        View row = row(record, 1, 0);
        // 86400000 ms is 24 hours, and some milliseconds have passed since the share was made, so
        // the row is expected to read 23 hours left.
        assertTrue(shows(row, "Family") && shows(row, "还剩23小时失效"));
        assertEquals("分享了1次", text(record, R.id.tv_share_record_num));
        shadowOf((ListView) record.findViewById(R.id.lv_share_record)).performItemClick(0);
        // Paused before next() takes the details screen, so the resume below triggers a fresh
        // fetch.
        shares.pause();
        ShareDetailsActivity details = next(record, ShareDetailsActivity.class);
        assertEquals(shareId, qr(details.findViewById(R.id.iv_share_details_code)));
        // Deleting from the details screen must show the expired-share toast and finish the
        // screen.
        click(details, R.id.bt_share_details_delete);
        waitForToast("该分享已失效");
        assertTrue(details.isFinishing());

        shares.resume();
        // After the resume refetch the count returns to zero, and row() with count 0 returns null
        // because the laid-out list has no child.
        waitUntil("empty record", () -> text(record, R.id.tv_share_record_num).equals("分享了0次"));
        assertNull(row(record, 0, 0));
        assertTrue(shows(record.findViewById(R.id.tv_share_record), "暂无分享记录"));
    }

    /**
     * Taps share and then back at once: the link is still created on the server, but the closed
     * screen must not open the QR popup.
     */
    @Test
    public void aShareMadeAfterItsScreenClosedOpensNoPopup() throws Exception {
        login(owner("secret1"), "secret1");
        ShareDeviceActivity create = start(ShareDeviceActivity.class, deviceIntent());
        click(create, R.id.bt_sharedevice);
        click(create, R.id.iv_top_back);
        settle(ShareDeviceActivity.class);
        assertTrue(create.isFinishing());
        assertNull(popup());
        assertEquals(1, JsonParser.parseString(api("GET", "/adapter/" + ownerAdapter + "/shareLinks", ownerCookie, null, 200))
                .getAsJsonArray().size());
    }

    @Test
    public void showsWhenEachShareExpiresAndDeletesARowBySliding() throws Exception {
        login(owner("secret1"), "secret1");
        // Four links of 1 ms, 10 min, 1.5 h and 3 days. Since each has lost a few milliseconds by
        // the time it is shown, the rows are expected to read expired, 9 minutes, 1 hour and 2
        // days.
        for (long duration : new long[] {1, 600000, 5400000, 3 * 86400000L}) {
            api("POST", "/adapter/" + ownerAdapter + "/shareLinks", ownerCookie,
                    "{\"name\":\"S" + duration + "\",\"duration\":" + duration + ",\"authorizations\":[\"View\"]}", 201);
        }
        Thread.sleep(5); // the 1 ms share has expired
        ShareRecordActivity record = start(ShareRecordActivity.class, deviceIntent());
        ListView list = record.findViewById(R.id.lv_share_record);
        String[] states = {"已经失效", "还剩9分钟失效", "还剩1小时失效", "还剩2天失效"};
        for (int i = 0; i < 4; i++) {
            assertTrue(states[i], shows(row(record, 4, i), states[i]));
        }
        // Tapping the expired row shows the expired toast and opens no details screen.
        shadowOf(list).performItemClick(0);
        waitForToast("该分享已失效");
        assertNull(shadowOf(record).getNextStartedActivity());

        View row = list.getChildAt(0);
        // y is the middle of the first row; the drag runs from 20 px to 400 px inside the right
        // edge.
        int y = row.getTop() + row.getHeight() / 2;
        int w = list.getWidth();
        touch(list, MotionEvent.ACTION_DOWN, w - 20, y);
        touch(list, MotionEvent.ACTION_MOVE, w - 200, y);
        touch(list, MotionEvent.ACTION_MOVE, w - 400, y);
        touch(list, MotionEvent.ACTION_UP, w - 400, y);
        // A scrollX above zero shows the row stayed swiped open after the finger lifted.
        assertTrue(row.getScrollX() > 0);
        // A tap 20 px from the right edge of the swiped row must delete it, as the success toast
        // confirms.
        touch(list, MotionEvent.ACTION_DOWN, w - 20, y);
        touch(list, MotionEvent.ACTION_UP, w - 20, y);
        waitForToast("删除成功");
        assertEquals("分享次数：3次", text(record, R.id.tv_share_record_num));
        // After the delete, the count label is expected in this form, and the adapter holds the
        // three remaining links.
        assertEquals(3, list.getAdapter().getCount());
        // A freshly opened screen fetches from the server, so finding the 10-minute link first
        // there shows the expired link is gone on the server too.
        ShareRecordActivity reopened = start(ShareRecordActivity.class, deviceIntent());
        assertTrue(shows(row(reopened, 3, 0), "还剩9分钟失效"));
    }

    @Test
    public void editsAFollowersRights() throws Exception {
        String owner = owner("secret1");
        // The follower holds all three rights.
        String follower = follower(link("Guest", "\"Operate\",\"View\",\"History\""));
        MoreActivity more = openMore(owner, "secret1");
        click(more, R.id.layout_share);
        ShareRecordActivity record = next(more, ShareRecordActivity.class);
        // This button opens the rights screen for the device's followers.
        click(record, R.id.bt_share_record_permissions);
        View row = row(next(record, SharePerActivity.class), 1, 0);
        // The row shows the link's name and the follower's user name, and each held right between
        // # marks.
        assertTrue(shows(row, "Guest") && shows(row, follower));
        assertTrue(shows(row, "#可操作设备#") && shows(row, "#可查看数据#") && shows(row, "#可查看历史#"));
        // In edit mode the row shows 完成 and the rights as plain toggles without # marks.
        row.findViewById(R.id.tv_item_edit).performClick();
        assertTrue(shows(row, "完成") && shows(row, "可查看数据") && !shows(row, "#可查看数据#"));
        // Turns View off, then taps edit again to finish, which sends the change and brings the
        // success toast.
        row.findViewById(R.id.tv_item_edit_view).performClick();
        row.findViewById(R.id.tv_item_edit).performClick();
        waitForToast("修改成功");

        click(record, R.id.bt_share_record_permissions);
        View again = row(next(record, SharePerActivity.class), 1, 0);
        assertTrue(shows(again, "#可操作设备#") && shows(again, "#可查看历史#"));
        assertFalse(shows(again, "#可查看数据#"));
        // Checked with the follower's own cookie: the server now lists only Operate and History
        // for the followed device.
        assertEquals("[\"Operate\",\"History\"]", JsonParser.parseString(api("GET", "/adapter", followerCookie, null, 200))
                .getAsJsonArray().get(0).getAsJsonObject().get("authorizations").toString());
    }

    @Test
    public void changesRightsOnlyWhenEditedAndLetsOnlyTheMasterShare() throws Exception {
        login(owner("secret1"), "secret1");
        // This follower holds Operate alone.
        follower(link("Bare", "\"Operate\""));
        SharePerActivity per = start(SharePerActivity.class, deviceIntent());
        waitUntil("operate shown", () -> shows(row(per, 1, 0), "#可操作设备#"));

        // Toast count before the edits; only the second round below may add one.
        int toasts = ShadowToast.shownToastCount();
        View edited = row(per, 1, 0);
        // a held right toggled off and on again sends nothing
        edited.findViewById(R.id.tv_item_edit).performClick();
        edited.findViewById(R.id.tv_item_edit_operate).performClick();
        edited.findViewById(R.id.tv_item_edit_operate).performClick();
        edited.findViewById(R.id.tv_item_edit).performClick();

        // Turning Operate off and finishing does send a change: the row falls back to the
        // no-rights text and exactly one toast appears.
        edited.findViewById(R.id.tv_item_edit).performClick();
        edited.findViewById(R.id.tv_item_edit_operate).performClick();
        edited.findViewById(R.id.tv_item_edit).performClick();
        waitUntil("rights dropped", () -> shows(row(per, 1, 0), "该分享设备暂无任何权限"));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());

        // The follower's own device list gives the followed device; its more screen must refuse to
        // share, with a toast and no started screen.
        String list = api("GET", "/adapter", followerCookie, null, 200);
        DeviceListBean followed = new Gson().fromJson(list, DeviceListBean[].class)[0];
        MoreActivity more = start(MoreActivity.class, new android.content.Intent().putExtra("device", followed));
        click(more, R.id.layout_share);
        assertEquals("别人的设备不可分享", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(more).getNextStartedActivity());
    }

    @Test
    public void editsOneFollowerAtATimeFromItsOwnRights() throws Exception {
        login(owner("secret1"), "secret1");
        follower(link("Full", "\"Operate\",\"View\",\"History\""));
        follower(link("Bare", ""));
        // the user info of the followers cannot be fetched: the rows fall back to the account ids
        ActivityController<SharePerActivity> screen = Robolectric.buildActivity(SharePerActivity.class, deviceIntent()).create();
        joinWorkers(SharePerActivity.class);
        offline();
        shadowOf(Looper.getMainLooper()).idle();
        joinWorkers(SharePerActivity.class);
        // Points the HTTP proxy port at the test server's port, so the requests from here on reach
        // the server again.
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        SharePerActivity per = screen.start().resume().visible().get();
        View full = row(per, 2, 0);
        View bare = row(per, 2, 1);
        assertTrue(shows(full, "Full") && shows(full, "用户") && shows(bare, "Bare") && shows(bare, "用户"));

        // Bare was bound last; editing Full starts from Full's rights, and Bare's edit tap waits
        full.findViewById(R.id.tv_item_edit).performClick();
        full.findViewById(R.id.tv_item_edit_history).performClick();
        bare.findViewById(R.id.tv_item_edit).performClick();
        // Finishing Full's edit sends Full's rights less History; Bare's earlier edit tap changed
        // nothing, so Bare still has no rights.
        full.findViewById(R.id.tv_item_edit).performClick();
        waitUntil("history dropped", () -> shows(row(per, 2, 0), "#可查看数据#") && !shows(row(per, 2, 0), "#可查看历史#"));
        assertTrue(shows(row(per, 2, 1), "该分享设备暂无任何权限"));

        // a follower with no rights has nothing selected: the first tap grants
        View none = row(per, 2, 1);
        none.findViewById(R.id.tv_item_edit).performClick();
        // Before the tap, the View toggle is drawn in the 666666 text colour of an unselected
        // right.
        assertEquals(per.getColor(R.color.text_color_666666), ((TextView) none.findViewById(R.id.tv_item_edit_view)).getCurrentTextColor());
        none.findViewById(R.id.tv_item_edit_view).performClick();
        none.findViewById(R.id.tv_item_edit).performClick();
        waitUntil("view granted", () -> shows(row(per, 2, 1), "#可查看数据#"));
        // followerCookie belongs to Bare, the last follower made, so the server reports Bare's
        // rights: View alone.
        assertEquals("[\"View\"]", JsonParser.parseString(api("GET", "/adapter", followerCookie, null, 200))
                .getAsJsonArray().get(0).getAsJsonObject().get("authorizations").toString());
    }

    // ---- helpers shared with MapTest

    /** A new user who owns DEVICE (claimed through the server API); returns the name. */
    static String owner(String password) throws Exception {
        // Creates a user, logs the API session in for its cookie and claims DEVICE by its code;
        // the id in the 201 reply is kept in ownerAdapter for the share calls and release(). A
        // second call without release() overwrites the id.
        String name = newUser(password);
        ownerCookie = cookie(name, password);
        String body = api("POST", "/adapter/byEncryption", ownerCookie,
                "{\"value\":\"" + server.deviceCode(DEVICE) + "\"}", 201);
        ownerAdapter = JsonParser.parseString(body).getAsJsonObject().get("id").getAsString();
        return name;
    }

    /**
     * Posts a 24-hour link (86400000 ms) whose rights text is inserted as-is between the array
     * brackets, so it must be quoted names joined by commas, or empty for none. It returns the
     * reply's value field, which follower() sends.
     */
    private static String link(String name, String rights) throws Exception {
        return JsonParser.parseString(api("POST", "/adapter/" + ownerAdapter + "/shareLinks", ownerCookie, "{\"name\":\""
                + name + "\",\"duration\":86400000,\"authorizations\":[" + rights + "]}", 201))
                .getAsJsonObject().get("value").getAsString();
    }

    /** A new user who follows the share link through the server API; returns the name. */
    private static String follower(String shareId) throws Exception {
        // Every follower uses the password secret2; the cookie of each new one replaces
        // followerCookie.
        String name = newUser("secret2");
        followerCookie = cookie(name, "secret2");
        api("POST", "/adapter/byShareLink", followerCookie, "{\"value\":\"" + shareId + "\"}", 201);
        return name;
    }

    /** Logs in, opens the one device from the device list and then its "more" screen. */
    private static MoreActivity openMore(String name, String password) {
        // The device list must already hold its one loaded row, so item 0 is the device to open.
        MainActivity main = deviceList(name, password);
        shadowOf((ListView) main.findViewById(R.id.listView)).performItemClick(0);
        waitUntil("device screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        DeviceActivity device = next(main, DeviceActivity.class);
        click(device, R.id.layout_more);
        return next(device, MoreActivity.class);
    }

    static MainActivity deviceList(String name, String password) {
        MainActivity main = login(name, password);
        ListView list = main.findViewById(R.id.listView);
        waitUntil("device list", () -> loaded(list));
        return main;
    }

    /** True once the device list holds its one row with a reading (the row shows as soon as the list arrives). */
    static boolean loaded(ListView list) {
        // getView is called with no recycled view, so a fresh row is built from the adapter's
        // current data; "--" in its reading field means no reading has arrived yet.
        return list.getAdapter() != null && list.getAdapter().getCount() == 1
                && !shows(list.getAdapter().getView(0, null, list).findViewById(R.id.tv_num), "--");
    }

    /**
     * Fetches the owner's device list and passes its first entry as the "device" extra.
     */
    private static android.content.Intent deviceIntent() throws Exception {
        String list = api("GET", "/adapter", ownerCookie, null, 200);
        DeviceListBean bean = new Gson().fromJson(list, DeviceListBean[].class)[0];
        return new android.content.Intent().putExtra("device", bean);
    }

    /** Waits for the list to hold count rows, lays it out and returns row i. */
    static View row(Activity activity, int count, int i) {
        // Uses the share list if the activity has one, else the rights list.
        ListView list = activity.findViewById(R.id.lv_share_record) != null
                ? activity.findViewById(R.id.lv_share_record) : activity.findViewById(R.id.lv_share_pre);
        // a reply sets a new adapter, and the share list fetches in onCreate and again in onResume:
        // wait until the list has held the same adapter for half a second
        ListAdapter[] last = {null};
        long[] since = {0};
        waitUntil(count + " rows", () -> {
            if (list.getAdapter() != last[0]) {
                last[0] = list.getAdapter();
                since[0] = System.currentTimeMillis();
            }
            return last[0] != null && last[0].getCount() == count && System.currentTimeMillis() - since[0] > 500;
        });
        // A ListView makes its child views only during layout, so the list is measured and laid
        // out at 1080×1920 before getChildAt. An index past the laid-out rows, such as row 0 of an
        // empty list, gives null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.getChildAt(i);
    }

    /**
     * The latest PopupWindow Robolectric recorded for the application; it may be one an earlier
     * step showed, so callers compare it with the one they saw before.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /**
     * Each event gets the current uptime as both its down and event time and is recycled once
     * dispatched; idling the main looper then runs what the touch posted before the caller checks.
     */
    static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * Copies the bitmap's pixels row by row (stride = width) and decodes them as a QR code. A
     * drawable that is not a BitmapDrawable fails the cast, and a code the reader cannot find
     * makes it throw.
     */
    static String qr(ImageView view) throws Exception {
        Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px)))).getText();
    }

}
