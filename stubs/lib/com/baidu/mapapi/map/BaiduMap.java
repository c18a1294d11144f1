/*
 * Stand-in for the Baidu map SDK's BaiduMap: the map status, the markers and the info window that
 * its MapView draws. clear() and addOverlay() may be called from any thread.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the status, markers and info window that its MapView draws, asking the view to redraw
 * after each change and passing marker taps and status changes on to the listeners that are set.
 */
public class BaiduMap {
    public static final int MAP_TYPE_NORMAL = 1;

    private final MapView mapView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    final List<Marker> markers = new CopyOnWriteArrayList<>();
    private volatile MapStatus status;
    private int mapType = MAP_TYPE_NORMAL;
    private InfoWindow infoWindow;
    private OnMarkerClickListener markerClickListener;
    private OnMapStatusChangeListener statusChangeListener;

    BaiduMap(MapView mapView, MapStatus status) {
        this.mapView = mapView;
        this.status = status;
    }

    /**
     * The type is only stored: this stub always draws the same plain background, unlike the Baidu
     * SDK, where a satellite type changes what the map shows.
     */
    public void setMapType(int mapType) {
        this.mapType = mapType;
    }

    public MapStatus getMapStatus() {
        return status;
    }

    public void setMapStatus(MapStatusUpdate update) {
        status = update.status;
        mapView.requestLayout();
        mapView.invalidateMap();
        if (statusChangeListener != null) {
            statusChangeListener.onMapStatusChangeStart(status);
            statusChangeListener.onMapStatusChange(status);
            statusChangeListener.onMapStatusChangeFinish(status);
        }
    }

    /** Removes every marker and the info window. */
    public void clear() {
        markers.clear();
        mapView.invalidateMap();
        final InfoWindow shown = infoWindow;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (infoWindow == shown) {
                    hideInfoWindow();
                }
            }
        });
    }

    public Overlay addOverlay(OverlayOptions options) {
        Overlay overlay = options.createOverlay();
        if (overlay instanceof Marker) {
            markers.add((Marker) overlay);
        }
        mapView.invalidateMap();
        return overlay;
    }

    /** Shows the window over the map (as a child view of the MapView); a tap on it calls its listener. */
    public void showInfoWindow(InfoWindow window) {
        hideInfoWindow();
        infoWindow = window;
        mapView.showInfoView(window);
    }

    public void hideInfoWindow() {
        infoWindow = null;
        mapView.hideInfoView();
    }

    public void snapshot(SnapshotReadyCallback callback) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mapView.getWidth()), Math.max(1, mapView.getHeight()),
                Bitmap.Config.ARGB_8888);
        mapView.draw(new Canvas(bitmap));
        callback.onSnapshotReady(bitmap);
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        this.markerClickListener = listener;
    }

    public void setOnMapStatusChangeListener(OnMapStatusChangeListener listener) {
        this.statusChangeListener = listener;
    }

    /** Called by the MapView when a tap lands on a marker's icon. */
    void onMarkerTapped(Marker marker) {
        if (markerClickListener != null) {
            markerClickListener.onMarkerClick(marker);
        }
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapStatusChangeListener {
        void onMapStatusChangeStart(MapStatus status);

        void onMapStatusChange(MapStatus status);

        void onMapStatusChangeFinish(MapStatus status);
    }

    public interface SnapshotReadyCallback {
        void onSnapshotReady(Bitmap snapshot);
    }
}
