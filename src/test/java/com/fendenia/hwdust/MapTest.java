/*
 * Checks the device map end to end. The owner logs in and the device list loads, then the map tab
 * must show the one device as a marker near its location. Tapping the marker opens a popup with
 * its readings, each reading tab redraws the marker, and the popup's detail link opens the device
 * screen. Markers and their icons are read from the map's private fields by reflection. Screen
 * points come from the map status with a flat projection of 2^zoom·256/360 pixels per degree.
 * ShareTest's helpers claim the device, send the touches and, after each test, release the device.
 */
package com.fendenia.hwdust;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.fendenia.hwdust.fragment.MapFragment;
import com.fendenia.hwdust.view.DeviceActivity;
import com.fendenia.hwdust.view.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class MapTest extends AppTestBase {

    @After
    public void releaseDevice() throws Exception {
        ShareTest.release();
    }

    @Test
    public void showsDevicesAsMarkersWhosePopupOpensTheDevice() throws Exception {
        // owner() creates the user with this password and claims the device, so login must use the
        // same password.
        login(ShareTest.owner("secret1"), "secret1");
        // a main screen of its own, so that the test can close it at the end
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = screen.get();
        ListView devices = main.findViewById(R.id.listView);
        // loaded() waits for a reading, not just the row, so the map has data to put on its
        // marker.
        waitUntil("device list", () -> ShareTest.loaded(devices));
        click(main, R.id.layout_map);
        // Runs the work the tab click queued on the main looper before the map fragment is looked
        // up by its tag.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View map = main.getSupportFragmentManager().findFragmentByTag("mapFragment").getView();
        MapView mapView = (MapView) ((ViewGroup) map.findViewById(R.id.framelayout)).getChildAt(0);
        View decor = main.getWindow().getDecorView();
        // Measuring and laying out the decor at a fixed 1080×1920 gives the map view a known size,
        // which point() needs for its centre and the bounds check below needs for the surface.
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 1080, 1920);
        // Waits for exactly one marker that already carries its extra info, which the tab redraws
        // below also expect.
        waitUntil("marker", () -> markers(mapView).size() == 1 && markers(mapView).get(0).getExtraInfo() != null);
        Marker marker = markers(mapView).get(0);
        assertEquals(31.192, marker.getPosition().latitude, 0.02);
        assertEquals(121.441, marker.getPosition().longitude, 0.02);
        View surface = mapView.getChildAt(0);
        PointF p = point(mapView, marker);
        // The point must lie on the map surface, or the tap below would miss the marker.
        assertTrue("marker off screen at " + p, p.x >= 0 && p.x < surface.getWidth() && p.y > 0 && p.y <= surface.getHeight());

        PopupWindow popup = tap(surface, p);
        assertTrue(shows(popup.getContentView(), "上海"));
        // The popup's six reading fields, in the same order as the tab and label arrays below, so
        // values[i] is the text tab i should put on the marker.
        int[] nums = {R.id.tv_num_pm10, R.id.tv_num_pm2d5, R.id.tv_num_temp, R.id.tv_num_hum, R.id.tv_num_fs, R.id.tv_num_fx};
        String[] values = new String[6];
        for (int i = 0; i < 6; i++) {
            values[i] = ((TextView) popup.getContentView().findViewById(nums[i])).getText().toString();
        }
        assertTrue(values[0].matches("\\d+"));
        // The popup is dismissed before the tabs change; the later tap must then open a new one.
        popup.dismiss();

        int[] tabs = {R.id.ll_pm10, R.id.ll_pm2d5, R.id.ll_temp, R.id.ll_hum, R.id.ll_fs, R.id.ll_fx};
        int[] labels = {R.id.tv_pm10, R.id.tv_pm2d5, R.id.tv_temp, R.id.tv_hum, R.id.tv_fs, R.id.tv_fx};
        // Each marker icon is expected to be the measured text width plus this padding, twice the
        // "ten" dimension.
        int padding = 2 * (int) main.getResources().getDimension(R.dimen.ten);
        // Each click picks a different tab from the one before, and tab 0 comes last so the run
        // also returns to it.
        for (int i : new int[] {1, 2, 3, 4, 5, 0}) {
            // Kept so the wait can tell a redrawn marker from the old one: it needs a different
            // Marker object, not just one marker.
            Marker before = markers(mapView).get(0);
            assertTrue(map.findViewById(tabs[i]).performClick());
            waitUntil("redrawn markers", () -> {
                List<Marker> now = markers(mapView);
                return now.size() == 1 && now.get(0) != before && now.get(0).getExtraInfo() != null;
            });
            // legacy graphics draw no text, so the icon's width tells the marker's text
            int text = (int) Math.ceil(new TextView(main).getPaint().measureText(values[i]));
            // Worked case: if values[i] is "35", the icon must be padding + ceil(width of "35" in
            // a TextView's default paint) pixels wide.
            assertEquals("marker of tab " + i, padding + text, icon(markers(mapView).get(0)).getWidth());
            for (int j = 0; j < 6; j++) {
                // Only the selected tab's label is white; the other five keep 0xFFBBDEFB.
                assertEquals(i == j ? Color.WHITE : 0xFFBBDEFB, ((TextView) map.findViewById(labels[j])).getCurrentTextColor());
            }
        }

        // The tabs replaced the marker, so its point is computed again from the current one.
        PopupWindow again = tap(surface, point(mapView, markers(mapView).get(0)));
        // Each tap builds a new popup window rather than reusing the first.
        assertNotSame(popup, again);
        assertTrue(again.getContentView().findViewById(R.id.tv_dialog_detail).performClick());
        // The device screen opens only after a reply, hence the wait on the next started activity.
        waitUntil("device screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        DeviceActivity device = next(main, DeviceActivity.class);
        assertEquals("Y1-E5F6", text(device, R.id.tv_name));
        assertTrue(text(device, R.id.tv_location).contains("上海"));

        // a reply that comes after the user has closed the screen opens nothing
        assertTrue(again.getContentView().findViewById(R.id.tv_dialog_detail).performClick());
        // The screen is destroyed before the second tap's reply is handled, and
        // settle(MapFragment.class) comes before the check that no activity was started.
        screen.pause().stop().destroy();
        settle(MapFragment.class);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /** The marker's screen point under the stand-in's projection. */
    private static PointF point(MapView mapView, Marker m) {
        // Worked case: at zoom 10 there are 2^10·256/360 ≈ 728 px per degree, so a marker 0.01°
        // east of the centre lands about 7.3 px right of mid-width. Latitude is subtracted because
        // screen y grows downward.
        MapStatus st = mapView.getMap().getMapStatus();
        double ppd = Math.pow(2, st.zoom) * 256 / 360;
        return new PointF((float) (mapView.getWidth() / 2.0 + (m.getPosition().longitude - st.target.longitude) * ppd),
                (float) (mapView.getHeight() / 2.0 - (m.getPosition().latitude - st.target.latitude) * ppd));
    }

    /**
     * Remembers the latest popup first so one left from an earlier tap cannot pass; down and up
     * land 2 px above the point, and the new popup must be a different object that is showing.
     */
    private static PopupWindow tap(View surface, PointF p) {
        PopupWindow before = ShareTest.popup();
        ShareTest.touch(surface, MotionEvent.ACTION_DOWN, p.x, p.y - 2);
        ShareTest.touch(surface, MotionEvent.ACTION_UP, p.x, p.y - 2);
        PopupWindow popup = ShareTest.popup();
        assertTrue(popup != null && popup != before && popup.isShowing());
        return popup;
    }

    /**
     * Copies the map's private markers list into a new list, so the result stays as it was when
     * read; reflection failures become an AssertionError so the waitUntil lambdas need not declare
     * checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static List<Marker> markers(MapView view) {
        try {
            Field f = BaiduMap.class.getDeclaredField("markers");
            f.setAccessible(true);
            return new ArrayList<>((List<Marker>) f.get(view.getMap()));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Reads the marker's private icon field, then the bitmap field of the object stored there; if
     * either field name changes, this throws NoSuchFieldException.
     */
    private static Bitmap icon(Marker m) throws ReflectiveOperationException {
        Field f = Marker.class.getDeclaredField("icon");
        f.setAccessible(true);
        Object d = f.get(m);
        Field b = d.getClass().getDeclaredField("bitmap");
        b.setAccessible(true);
        return (Bitmap) b.get(d);
    }
}
