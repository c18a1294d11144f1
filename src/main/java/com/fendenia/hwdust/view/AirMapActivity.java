/*
 * Shows a map of monitoring points whose markers are coloured pills carrying the reading of one
 * chosen pollutant, with data from the "status" and optional "citys" Weather extras. onCreate
 * builds a seven-tab pollutant bar, centres the map on the first station at zoom 12 and registers
 * the tab, location, marker and map-status listeners. Every redraw goes through setMapStation,
 * which stores the pollutant key and list in the type and airs fields and starts a MapThread that
 * clears the map and adds one marker per usable entry. Zooming to 10 or below swaps the station
 * list for the city list, and zooming back in swaps it back, tracked by mZoom. Tapping a marker
 * opens an info window with its name and level, and showStationInfo drops a panel under the title
 * with every pollutant's reading, level and a bar scaled to that level's band.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.InfoWindow;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.RankingBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.BitmapUtil;

import java.util.ArrayList;
import java.util.List;

public class AirMapActivity extends BaseActivity {
    private FrameLayout map_framelayout;
    private BaiduMapOptions mapOptions;
    private BaiduMap map;
    /**
     * Pollutant key currently drawn. It starts from the intent and is overwritten by every
     * setMapStation call; MapThread and the map-status listener both read it.
     */
    private String type;
    private Weather weather;
    private MapView mapView;
    /**
     * Holds the marker most recently added by a MapThread, only long enough to attach its
     * extra-info bundle.
     */
    private Marker marker;
    private RankingBean[] rankingBeans;
    /**
     * True while the map shows the city list, meaning zoom is at or below 10. It flips only when
     * that threshold is crossed, so each crossing triggers exactly one redraw.
     */
    private boolean mZoom = false;
    private RelativeLayout rl_map;
    private List<Weather.ContentBean> citys = new ArrayList<>();
    /**
     * Entries of the "status" payload, drawn whenever zoom is above 10.
     */
    private List<Weather.ContentBean> stations;
    /**
     * The list the next MapThread iterates. setMapStation writes it immediately before starting
     * the thread.
     */
    private List<Weather.ContentBean> airs;
    /**
     * The seven pollutant keys. Index j here, in mapLinList, in mapImageList and in mapTextList
     * all refer to the same tab, so the four lists must stay in the same order.
     */
    private ArrayList<String> spList = new ArrayList<>();
    private ArrayList<LinearLayout> mapLinList = new ArrayList<>();
    private ArrayList<TextView> mapTextList = new ArrayList<>();
    private ArrayList<ImageView> mapImageList = new ArrayList<>();
    private TextView tv_title;
    private ImageView iv_map_locatin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_map);
        map_framelayout = (FrameLayout) findViewById(R.id.map_framelayout);
        rl_map = (RelativeLayout) findViewById(R.id.rl_map);
        Intent intent = getIntent();
        // The status payload is required: its content is read without a null check, and its first
        // entry is used to centre the map.
        weather = (Weather) intent.getSerializableExtra("status");
        Weather weather_city = (Weather) intent.getSerializableExtra("citys");
        stations = weather.getContent();
        // When the city payload is missing (the map was opened before the city list arrived) or
        // has no content, citys stays empty. That is the list used once the map is zoomed to 10 or
        // below.
        if (weather_city != null && weather_city.getContent() != null) {
            citys = weather_city.getContent();
        }
        // The incoming key must be non-null, because the tab loop below calls equals on it.
        type = intent.getStringExtra("type");
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setVisibility(View.GONE);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("空气质量地图");
        ImageView iv_back = (ImageView) findViewById(R.id.iv_back);
        iv_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        iv_map_locatin = (ImageView) findViewById(R.id.iv_map_location);

        // Keys are added in the order AQI, PM2.5, PM10, NO2, SO2, O3, CO, which is the same order
        // the layout views are added below; reordering one list without the others would pair a
        // tab with the wrong pollutant.
        spList.add(AirBean.AQI);
        spList.add(AirBean.PM2D5);
        spList.add(AirBean.PM10);
        spList.add(AirBean.NO2);
        spList.add(AirBean.SO2);
        spList.add(AirBean.O3);
        spList.add(AirBean.CO);
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_aqi));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_pm2d5));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_pm10));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_no2));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_so2));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_o3));
        mapLinList.add((LinearLayout) findViewById(R.id.ll_map_co));

        mapImageList.add((ImageView) findViewById(R.id.iv_map_aqi));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_pm2d5));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_pm10));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_no2));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_so2));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_o3));
        mapImageList.add((ImageView) findViewById(R.id.iv_map_co));

        mapTextList.add((TextView) findViewById(R.id.tv_map_aqi));
        mapTextList.add((TextView) findViewById(R.id.tv_map_pm2d5));
        mapTextList.add((TextView) findViewById(R.id.tv_map_pm10));
        mapTextList.add((TextView) findViewById(R.id.tv_map_no2));
        mapTextList.add((TextView) findViewById(R.id.tv_map_so2));
        mapTextList.add((TextView) findViewById(R.id.tv_map_o3));
        mapTextList.add((TextView) findViewById(R.id.tv_map_co));

        // Highlights the tab whose key equals the incoming type, with white text and a visible
        // indicator, and greys out the rest. If the key matches none of them, every tab is shown
        // grey.
        for (int j = 0; j < spList.size(); j++) {
            if (type.equals(spList.get(j))) {
                mapTextList.get(j).setTextColor(getResources().getColor(R.color.white));
                mapImageList.get(j).setVisibility(View.VISIBLE);
            } else {
                mapTextList.get(j).setTextColor(getResources().getColor(R.color.text_color_666666));
                mapImageList.get(j).setVisibility(View.GONE);
            }
        }
        for (int i = 0; i < mapLinList.size(); i++) {
            // A copy of the loop index is needed because the anonymous listener can only capture
            // an effectively final variable.
            final int finalI = i;
            mapLinList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restyles all tabs on every tap but redraws the map only for the tapped one.
                    // The list is chosen by mZoom, so switching pollutant keeps the city or
                    // station level the map is currently showing.
                    for (int i = 0; i < mapImageList.size(); i++) {
                        if (finalI == i) {
                            mapTextList.get(i).setTextColor(getResources().getColor(R.color.white));
                            mapImageList.get(i).setVisibility(View.VISIBLE);
                            if (mZoom) {
                                setMapStation(spList.get(i), citys);
                            } else {
                                setMapStation(spList.get(i), stations);
                            }
                        } else {
                            mapTextList.get(i).setTextColor(getResources().getColor(R.color.text_color_666666));
                            mapImageList.get(i).setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        // These options switch off the built-in zoom buttons, compass, scale bar and tilt
        // gestures. They must be set before the MapView is constructed, because the options are
        // passed to its constructor.
        mapOptions = new BaiduMapOptions();
        mapOptions.zoomControlsEnabled(false);
        mapOptions.compassEnabled(false);
        mapOptions.scaleControlEnabled(false);
        mapOptions.overlookingGesturesEnabled(false);
        // LatLng takes latitude first, so the point's Y is latitude and X is longitude: a point
        // with x 116.4 and y 39.9 becomes LatLng(39.9, 116.4).
        LatLng cenpt = new LatLng(weather.getContent().get(0).getPoint().getY(),
                weather.getContent().get(0).getPoint().getX());
        MapStatus mapStatus = new MapStatus.Builder().target(cenpt).zoom(12).build();
        mapOptions.mapStatus(mapStatus);
        // The map view is created in code so the options apply, then it is placed inside the frame
        // layout from the XML.
        mapView = new MapView(this, mapOptions);
        map = mapView.getMap();
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);//设置为标准地图
        map_framelayout.addView(mapView);

        // The first draw uses the station list, which matches mZoom starting false at zoom 12.
        setMapStation(type, stations);

        // Re-centres on the first station at zoom 12. Because 12 is above the threshold of 10 used
        // by the status listener, this view belongs to the station list.
        iv_map_locatin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LatLng cenpt = new LatLng(weather.getContent().get(0).getPoint().getY(),
                        weather.getContent().get(0).getPoint().getX());
                MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(12).build();
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                map.setMapStatus(mMapStatusUpdate);
            }
        });


        // Reads back the entry and pollutant key that MapThread stored in the marker's bundle. The
        // key is the one in force when the marker was drawn, not necessarily the current type
        // field.
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // 获得marker中的数据
                final Bundle bundle = marker.getExtraInfo();
                final Weather.ContentBean stationsBean = (Weather.ContentBean) bundle.getSerializable("info");
                String type = bundle.getString("type");

                View inflate = View.inflate(AirMapActivity.this, R.layout.map_marker_dialog, null);
                TextView tv_marker_station = (TextView) inflate.findViewById(R.id.tv_marker_station);
                TextView tv_marker_air = (TextView) inflate.findViewById(R.id.tv_marker_air);
                // Stays 0 if the stored key matches none of the seven, in which case the switch
                // below sets no level text.
                int airQuality = 0;
                if (type.equals(AirBean.AQI)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getAqi(), AirBean.AQI);
                } else if (type.equals(AirBean.PM2D5)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getPm25(), AirBean.PM2D5);
                } else if (type.equals(AirBean.PM10)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getPm10(), AirBean.PM10);
                } else if (type.equals(AirBean.SO2)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getSo2(), AirBean.SO2);
                } else if (type.equals(AirBean.NO2)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getNo2(), AirBean.NO2);
                } else if (type.equals(AirBean.CO)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getCo(), AirBean.CO);
                } else if (type.equals(AirBean.O3)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).
                            getData().getO3(), AirBean.O3);
                }
                // Levels 1 to 6 map to six level labels. Any other value leaves the layout's
                // default text in place.
                switch (airQuality) {
                    case 1:
                        tv_marker_air.setText("优");
                        break;
                    case 2:
                        tv_marker_air.setText("良");
                        break;
                    case 3:
                        tv_marker_air.setText("轻度污染");
                        break;
                    case 4:
                        tv_marker_air.setText("中度污染");
                        break;
                    case 5:
                        tv_marker_air.setText("重度污染");
                        break;
                    case 6:
                        tv_marker_air.setText("严重污染");
                        break;
                }
                float zoom = map.getMapStatus().zoom;
                tv_marker_station.setText(stationsBean.getName());
                // Same Y-as-latitude, X-as-longitude order as the map centre, so the window sits
                // on the marker.
                final LatLng pt = new LatLng(stationsBean.getPoint().getY(), stationsBean.getPoint().getX());
                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                    public void onInfoWindowClick() {
                        map.hideInfoWindow();
                    }
                };
                // The inflated view is rendered into a bitmap. -47 is the vertical offset passed
                // to InfoWindow, and the negative value lifts the bubble above the marker's point.
                // Clicking the window hides it.
                InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(inflate), pt, -47, listener);

                map.showInfoWindow(mInfoWindow);
                // The detail panel opens alongside the info window, so one tap shows both the
                // bubble and the full readings.
                showStationInfo(stationsBean);
                // Returning true marks the click as handled.
                return true;
            }
        });

        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {
                // Any pan or zoom hides the open info window, because its position and contents
                // belong to a marker that may be redrawn.
                map.hideInfoWindow();
            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // Zoom above 10 uses stations, and zoom at or below 10 uses citys, keeping the
                // current pollutant. The mZoom check makes only crossings redraw. For example,
                // going from 12 to 11 does nothing, going from 11 to 10 switches to cities, and
                // going from 10 to 10.5 switches back to stations.
                if (mapStatus.zoom > 10) {
                    if (mZoom) {
                        mZoom = false;
                        setMapStation(type, stations);
                    }
                } else {
                    if (!mZoom) {
                        mZoom = true;
                        setMapStation(type, citys);
                    }
                }
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
    }

    /**
     * Takes the pollutant key and list to draw. The thread reads type and airs from the fields
     * rather than from parameters, so it draws whatever the latest call has stored.
     */
    private void setMapStation(String type, List<Weather.ContentBean> stations) {
        this.type = type;
        this.airs = stations;
        MapThread mapThread = new MapThread();
        mapThread.start();
    }

    /**
     * One full redraw pass: it builds a coloured text pill for each usable entry, turns it into a
     * marker icon and attaches the entry and key to the marker.
     */
    class MapThread extends Thread {
        /**
         * Level from AirUtil for the entry being drawn. It is reused across the loop and chooses
         * the pill colour.
         */
        private int airQuality;
        /**
         * Background of the pill currently being built, tinted by level.
         */
        private GradientDrawable myGrad;

        @Override
        public void run() {
            super.run();
            // Quick tab taps or zoom crossings start threads that overlap. They draw one at a
            // time, so no clear or marker of one falls among another's.
            synchronized (map) {
                // Removes the previous pass's overlays so that only this pass's markers remain.
                map.clear();
                OverlayOptions option;
                List<OverlayOptions> options = new ArrayList<>();
                // Entries without a point, data or at least one air reading are skipped, so a
                // partial list still draws every complete entry.
                for (Weather.ContentBean contentBean : airs) {
                    if (contentBean.getPoint() == null || contentBean.getData() == null
                            || contentBean.getData().getAir() == null || contentBean.getData().getAir().isEmpty()) {
                        continue;
                    }
                    LatLng point = new LatLng(contentBean.getPoint().getY(), contentBean.getPoint().getX());
                    // A fresh view is built for each entry because it is turned into a bitmap once
                    // and not kept. Its horizontal padding comes from the ten dimension on each
                    // side.
                    TextView textView = new TextView(AirMapActivity.this);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));
                    textView.setPadding((int) getResources().getDimension(R.dimen.ten), 0,
                            (int) getResources().getDimension(R.dimen.ten), 0);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    textView.setBackgroundResource(R.drawable.textview_border);
                    // The cast requires textview_border to inflate as a GradientDrawable. setColor
                    // then changes only this pill's fill.
                    myGrad = (GradientDrawable) textView.getBackground();
                    // Only the first air reading of an entry is used, both for the label and for
                    // the level.
                    Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX data =
                            contentBean.getData().getAir().get(0).getData();
                    if (type.equals(AirBean.AQI)) {
                        // The reading is truncated to an int for the label, so 57.8 shows as "57",
                        // while the unrounded value is what gets graded.
                        textView.setText("" + (int) data.getAqi());
                        airQuality = AirUtil.getAirQuality(data.getAqi(), AirBean.AQI);
                    } else if (type.equals(AirBean.PM2D5)) {
                        textView.setText("" + (int) data.getPm25());
                        airQuality = AirUtil.getAirQuality(data.getPm25(), AirBean.PM2D5);
                    } else if (type.equals(AirBean.PM10)) {
                        textView.setText("" + (int) data.getPm10());
                        airQuality = AirUtil.getAirQuality(data.getPm10(), AirBean.PM10);
                    } else if (type.equals(AirBean.SO2)) {
                        textView.setText("" + (int) data.getSo2());
                        airQuality = AirUtil.getAirQuality(data.getSo2(), AirBean.SO2);
                    } else if (type.equals(AirBean.NO2)) {
                        textView.setText("" + (int) data.getNo2());
                        airQuality = AirUtil.getAirQuality(data.getNo2(), AirBean.NO2);
                    } else if (type.equals(AirBean.CO)) {
                        textView.setText("" + (int) data.getCo());
                        airQuality = AirUtil.getAirQuality(data.getCo(), AirBean.CO);
                    } else if (type.equals(AirBean.O3)) {
                        textView.setText("" + (int) data.getO3());
                        airQuality = AirUtil.getAirQuality(data.getO3(), AirBean.O3);
                    }
                    // Levels 1 to 6 pick air_level1 to air_level6. Any other value leaves the
                    // drawable's own colour.
                    switch (airQuality) {
                        case 1:
                            myGrad.setColor(getResources().getColor(R.color.air_level1));
                            break;
                        case 2:
                            myGrad.setColor(getResources().getColor(R.color.air_level2));
                            break;
                        case 3:
                            myGrad.setColor(getResources().getColor(R.color.air_level3));
                            break;
                        case 4:
                            myGrad.setColor(getResources().getColor(R.color.air_level4));
                            break;
                        case 5:
                            myGrad.setColor(getResources().getColor(R.color.air_level5));
                            break;
                        case 6:
                            myGrad.setColor(getResources().getColor(R.color.air_level6));
                            break;
                    }

                    // BitmapUtil renders the finished TextView to a bitmap, which becomes the
                    // marker icon.
                    BitmapDescriptor mBitmap = BitmapDescriptorFactory.fromBitmap(BitmapUtil.getViewBitmap(textView));
                    //在地图上添加Marker，并显示
                    option = new MarkerOptions()
                            .position(point)
                            .icon(mBitmap);
                    options.add(option);
                    marker = (Marker) (map.addOverlay(option));
                    //使用marker携带info信息，当点击事件的时候可以通过marker获得info信息
                    Bundle bundle = new Bundle();
                    //info必须实现序列化接口
                    bundle.putSerializable("info", contentBean);
                    // Storing the key with each marker lets the click handler grade the same
                    // pollutant this pass drew.
                    bundle.putString("type", type);
                    marker.setExtraInfo(bundle);
                }
            }
        }
    }

    /**
     * Builds a full-width panel for one entry. For each of the seven pollutants it reads the first
     * air reading, grades it with AirUtil, and shows the truncated value with a short level label.
     * For the six pollutants other than AQI it also sets a bar whose max is that level's band top
     * and whose drawable matches the level.
     */
    public void showStationInfo(Weather.ContentBean stationsBean) {
        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(AirMapActivity.this, R.layout.map_popupwindow, null);

        TextView tvMapName = (TextView) view.findViewById(R.id.tv_map_popup_name);
        tvMapName.setText(stationsBean.getName());
        TextView tvMapAqi = (TextView) view.findViewById(R.id.tv_map_popup_aqi);
        double aqi = stationsBean.getData().getAir().get(0).
                getData().getAqi();
        // AQI gets only the value and label; it has no bar.
        switch (AirUtil.getAirQuality(aqi, AirBean.AQI)) {
            case 1:
                tvMapAqi.setText((int) aqi + " " + "优");
                break;
            case 2:
                tvMapAqi.setText((int) aqi + " " + "良");
                break;
            case 3:
                tvMapAqi.setText((int) aqi + " " + "轻度");
                break;
            case 4:
                tvMapAqi.setText((int) aqi + " " + "中度");
                break;
            case 5:
                tvMapAqi.setText((int) aqi + " " + "重度");
                break;
            case 6:
                tvMapAqi.setText((int) aqi + " " + "严重");
                break;
        }
        TextView tvMapPm2d5 = (TextView) view.findViewById(R.id.tv_map_popup_pm2d5);
        ProgressBar pbMapPm2d5 = (ProgressBar) view.findViewById(R.id.pb_map_popup_pm2d5);
        double pm25 = stationsBean.getData().getAir().get(0).
                getData().getPm25();
        // Example: if AirUtil grades a PM2.5 of 60 as level 2, the bar gets max 75 and progress
        // 60, so it is 80 percent full.
        switch (AirUtil.getAirQuality(pm25, AirBean.PM2D5)) {
            case 1:
                tvMapPm2d5.setText((int) pm25 + " " + "优");
                pbMapPm2d5.setMax(35);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapPm2d5.setText((int) pm25 + " " + "良");
                pbMapPm2d5.setMax(75);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapPm2d5.setText((int) pm25 + " " + "轻度");
                pbMapPm2d5.setMax(115);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapPm2d5.setText((int) pm25 + " " + "中度");
                pbMapPm2d5.setMax(150);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapPm2d5.setText((int) pm25 + " " + "重度");
                pbMapPm2d5.setMax(250);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapPm2d5.setText((int) pm25 + " " + "严重");
                pbMapPm2d5.setMax(500);
                pbMapPm2d5.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        // Progress is set after the max so it is measured against the band chosen above. If the
        // level is outside 1 to 6, the max stays at the layout's value.
        pbMapPm2d5.setProgress((int) pm25);

        TextView tvMapPm10 = (TextView) view.findViewById(R.id.tv_map_popup_pm10);
        ProgressBar pbMapPm10 = (ProgressBar) view.findViewById(R.id.pb_map_popup_pm10);
        double pm10 = stationsBean.getData().getAir().get(0).
                getData().getPm10();
        // PM10 band tops are 50, 150, 250, 350, 420 and 600, one per level, matched to
        // progress_back1 to progress_back6.
        switch (AirUtil.getAirQuality(pm10, AirBean.PM10)) {
            case 1:
                tvMapPm10.setText((int) pm10 + " " + "优");
                pbMapPm10.setMax(50);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapPm10.setText((int) pm10 + " " + "良");
                pbMapPm10.setMax(150);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapPm10.setText((int) pm10 + " " + "轻度");
                pbMapPm10.setMax(250);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapPm10.setText((int) pm10 + " " + "中度");
                pbMapPm10.setMax(350);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapPm10.setText((int) pm10 + " " + "重度");
                pbMapPm10.setMax(420);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapPm10.setText((int) pm10 + " " + "严重");
                pbMapPm10.setMax(600);
                pbMapPm10.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        pbMapPm10.setProgress((int) pm10);

        TextView tvMapNo2 = (TextView) view.findViewById(R.id.tv_map_popup_no2);
        ProgressBar pbMapNo2 = (ProgressBar) view.findViewById(R.id.pb_map_popup_no2);
        double no2 = stationsBean.getData().getAir().get(0).
                getData().getNo2();
        // NO2 band tops run 100, 200, 700, 1200, 2340 and 3000, so a reading fills its bar only
        // relative to its own level's band.
        switch (AirUtil.getAirQuality(no2, AirBean.NO2)) {
            case 1:
                tvMapNo2.setText((int) no2 + " " + "优");
                pbMapNo2.setMax(100);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapNo2.setText((int) no2 + " " + "良");
                pbMapNo2.setMax(200);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapNo2.setText((int) no2 + " " + "轻度");
                pbMapNo2.setMax(700);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapNo2.setText((int) no2 + " " + "中度");
                pbMapNo2.setMax(1200);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapNo2.setText((int) no2 + " " + "重度");
                pbMapNo2.setMax(2340);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapNo2.setText((int) no2 + " " + "严重");
                pbMapNo2.setMax(3000);
                pbMapNo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        pbMapNo2.setProgress((int) no2);

        TextView tvMapSo2 = (TextView) view.findViewById(R.id.tv_map_popup_so2);
        ProgressBar pbMapSo2 = (ProgressBar) view.findViewById(R.id.pb_map_popup_so2);
        double so2 = stationsBean.getData().getAir().get(0).
                getData().getSo2();
        // SO2 follows the same pattern with band tops 150, 500, 650, 800, 1600 and 3000.
        switch (AirUtil.getAirQuality(so2, AirBean.SO2)) {
            case 1:
                tvMapSo2.setText((int) so2 + " " + "优");
                pbMapSo2.setMax(150);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapSo2.setText((int) so2 + " " + "良");
                pbMapSo2.setMax(500);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapSo2.setText((int) so2 + " " + "轻度");
                pbMapSo2.setMax(650);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapSo2.setText((int) so2 + " " + "中度");
                pbMapSo2.setMax(800);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapSo2.setText((int) so2 + " " + "重度");
                pbMapSo2.setMax(1600);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapSo2.setText((int) so2 + " " + "严重");
                pbMapSo2.setMax(3000);
                pbMapSo2.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        pbMapSo2.setProgress((int) so2);

        TextView tvMapO3 = (TextView) view.findViewById(R.id.tv_map_popup_o3);
        ProgressBar pbMapO3 = (ProgressBar) view.findViewById(R.id.pb_map_popup_o3);
        double o3 = stationsBean.getData().getAir().get(0).
                getData().getO3();
        // O3 uses band tops 160, 200, 300, 400, 800 and 1000.
        switch (AirUtil.getAirQuality(o3, AirBean.O3)) {
            case 1:
                tvMapO3.setText((int) o3 + " " + "优");
                pbMapO3.setMax(160);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapO3.setText((int) o3 + " " + "良");
                pbMapO3.setMax(200);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapO3.setText((int) o3 + " " + "轻度");
                pbMapO3.setMax(300);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapO3.setText((int) o3 + " " + "中度");
                pbMapO3.setMax(400);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapO3.setText((int) o3 + " " + "重度");
                pbMapO3.setMax(800);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapO3.setText((int) o3 + " " + "严重");
                pbMapO3.setMax(1000);
                pbMapO3.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        pbMapO3.setProgress((int) o3);

        TextView tvMapCo = (TextView) view.findViewById(R.id.tv_map_popup_co);
        ProgressBar pbMapCo = (ProgressBar) view.findViewById(R.id.pb_map_popup_co);
        double co = stationsBean.getData().getAir().get(0).
                getData().getCo();
        // CO band tops are small (5 up to 120). A value such as 0.8 truncates to progress 0, so
        // its bar shows empty even though the label reads level 1.
        switch (AirUtil.getAirQuality(co, AirBean.CO)) {
            case 1:
                tvMapCo.setText((int) co + " " + "优");
                pbMapCo.setMax(5);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                tvMapCo.setText((int) co + " " + "良");
                pbMapCo.setMax(10);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                tvMapCo.setText((int) co + " " + "轻度");
                pbMapCo.setMax(35);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                tvMapCo.setText((int) co + " " + "中度");
                pbMapCo.setMax(60);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                tvMapCo.setText((int) co + " " + "重度");
                pbMapCo.setMax(90);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                tvMapCo.setText((int) co + " " + "严重");
                pbMapCo.setMax(120);
                pbMapCo.setProgressDrawable(getResources().getDrawable(R.drawable.progress_back6));
                break;
        }
        pbMapCo.setProgress((int) co);

        popupWindow.setContentView(view);
        // The transparent background, together with focusable and outside-touchable, lets a tap
        // outside the panel or the back key dismiss it.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Anchored directly under the title with no offset, so the panel spans the screen width
        // just below the title bar.
        popupWindow.showAsDropDown(tv_title, 0, 0);
    }

    /**
     * The map view gets the screen's resume, pause and destroy, so it draws only while the screen
     * shows and releases its resources when the screen closes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
    }
}
