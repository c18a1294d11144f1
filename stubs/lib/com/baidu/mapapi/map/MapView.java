/*
 * Stand-in for the Baidu map SDK's MapView: a FrameLayout whose one child draws a plain background
 * and each marker's icon, its bottom centre at the marker's point. Projection: the status target
 * sits at the centre of the view, and one degree of latitude or longitude spans
 * 2^zoom * 256 / 360 pixels (north up, east right). A tap (touch up) on an icon calls the
 * OnMarkerClickListener with that marker, the topmost first. A shown InfoWindow is a second child,
 * an ImageView of its bitmap; a click on it calls the window's listener.
 */
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.baidu.mapapi.model.LatLng;

public class MapView extends FrameLayout {
    private final BaiduMap map;
    private final MapSurface surface;
    private ImageView infoView;
    private InfoWindow infoWindow;

    public MapView(Context context, BaiduMapOptions options) {
        super(context);
        MapStatus status = options.mapStatus != null ? options.mapStatus : new MapStatus.Builder().build();
        map = new BaiduMap(this, status);
        surface = new MapSurface(context);
        addView(surface, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public BaiduMap getMap() {
        return map;
    }

    // The stand-in keeps no render thread, so the lifecycle calls have nothing to pause or free.
    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    /** Screen position of a point under the current map status. */
    PointF toScreen(LatLng point) {
        MapStatus status = map.getMapStatus();
        double pixelsPerDegree = Math.pow(2, status.zoom) * 256 / 360;
        float x = (float) (getWidth() / 2.0 + (point.longitude - status.target.longitude) * pixelsPerDegree);
        float y = (float) (getHeight() / 2.0 - (point.latitude - status.target.latitude) * pixelsPerDegree);
        return new PointF(x, y);
    }

    /** Safe from any thread. */
    void invalidateMap() {
        surface.postInvalidate();
    }

    void showInfoView(final InfoWindow window) {
        infoWindow = window;
        infoView = new ImageView(getContext());
        infoView.setImageBitmap(window.bitmap.bitmap);
        infoView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (window.listener != null) {
                    window.listener.onInfoWindowClick();
                }
            }
        });
        addView(infoView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    void hideInfoView() {
        if (infoView != null) {
            removeView(infoView);
            infoView = null;
            infoWindow = null;
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (infoView != null) {
            PointF p = toScreen(infoWindow.position);
            int w = infoView.getMeasuredWidth();
            int h = infoView.getMeasuredHeight();
            int l = Math.round(p.x - w / 2f);
            int b = Math.round(p.y) + infoWindow.yOffset;
            infoView.layout(l, b - h, l + w, b);
        }
    }

    /** The one child: draws the markers and takes the taps. */
    private class MapSurface extends View {

        MapSurface(Context context) {
            super(context);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawColor(Color.rgb(0xf2, 0xef, 0xe9));
            for (Marker marker : map.markers) {
                Bitmap icon = marker.icon.bitmap;
                PointF p = toScreen(marker.position);
                canvas.drawBitmap(icon, p.x - icon.getWidth() / 2f, p.y - icon.getHeight(), null);
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                Marker hit = markerAt(event.getX(), event.getY());
                if (hit != null) {
                    map.onMarkerTapped(hit);
                }
            }
            return true;
        }

        private Marker markerAt(float x, float y) {
            Marker hit = null;
            for (Marker marker : map.markers) {
                Bitmap icon = marker.icon.bitmap;
                PointF p = toScreen(marker.position);
                float left = p.x - icon.getWidth() / 2f;
                float top = p.y - icon.getHeight();
                if (x >= left && x <= left + icon.getWidth() && y >= top && y <= p.y) {
                    // later markers are drawn on top
                    hit = marker;
                }
            }
            return hit;
        }
    }
}
