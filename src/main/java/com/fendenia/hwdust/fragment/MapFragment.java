/*
 * Shows monitoring devices on a Baidu map as coloured value badges and opens a reading popup when
 * a badge is tapped. onCreateView wires six metric tabs, and onActivityCreated takes the device
 * list from the fragment tagged "deviceFragment", builds the map and draws the first set of
 * badges. Each tab click stores the tab's label in type and starts a MapThread, which clears the
 * map and adds one marker per device, coloured by AirUtil level. Tapping a marker opens
 * showPopupWindow. Its detail link posts a visit time on a background thread, and only an HTTP 200
 * reply reaches the handler, which then opens DeviceActivity.
 */
package com.fendenia.hwdust.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BaiduMapOptions;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdate;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.DeviceDataBean;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.BitmapUtil;
import com.fendenia.hwdust.utils.GPSUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.view.DeviceActivity;
import com.fendenia.hwdust.view.MainActivity;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

/**
 * 地图
 */
public class MapFragment extends Fragment {
    /**
     * Message code sent from postVisitTime's worker thread to handler once the visit-time POST
     * returns HTTP 200.
     */
    private static final int HANDLER_DEVICE_VISITTIME = 0;  //设备点击

    /**
     * Cast from getActivity(), so this fragment can only be hosted by MainActivity, and
     * onActivityCreated depends on its fragment manager.
     */
    private MainActivity mActivity;
    private FrameLayout mFrameLayout; //地图容器
    private MapView mMapView;   //百度地图
    private BaiduMap map;   //百度地图
    /**
     * Overwritten for every marker MapThread adds, so it ends up holding only the last marker
     * drawn.
     */
    private Marker marker;   //百度图标
    private BaiduMapOptions mapOptions; //底图样式

    /**
     * Taken from DeviceFragment in onActivityCreated and read by MapThread and the recentre
     * button, so whatever that fragment holds in the list decides which devices get markers.
     */
    private ArrayList<DeviceListBean> mDeviceList;
    private ImageView mIvLocation;  //回到中心位置
    /**
     * Written on the UI thread by setMapDevice and read by MapThread, which compares it with the
     * tab labels "PM10", "PM2.5", "温度", "湿度", "风速" and "风向".
     */
    private String type;    //数据类型

    /**
     * These three lists run in parallel: index i in each is the same metric tab, so the order of
     * the add calls in initView must match across all three.
     */
    private ArrayList<LinearLayout> layoutList = new ArrayList<>();
    private ArrayList<TextView> tvList = new ArrayList<>();
    private ArrayList<ImageView> imageList = new ArrayList<>();
    /**
     * Created in onActivityCreated, so postVisitTime must not run before then.
     */
    private NetUtils netUtils;  //网络请求

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_map,container,false);
        initView(view);
        return view;
    }

    /**
     * 控件、数据初始化
     */
    private void initView(View view) {
        //1.获Activity，取控件
        mActivity = (MainActivity) getActivity();
        mFrameLayout = (FrameLayout) view.findViewById(R.id.framelayout);
        mIvLocation = (ImageView) view.findViewById(R.id.iv_location);

        // Order here fixes the index of each tab: 0 PM10, 1 PM2.5, 2 temperature, 3 humidity, 4
        // wind speed, 5 wind direction.
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_pm10));
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_pm2d5));
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_temp));
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_hum));
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_fs));
        layoutList.add((LinearLayout) view.findViewById(R.id.ll_fx));

        tvList.add((TextView) view.findViewById(R.id.tv_pm10));
        tvList.add((TextView) view.findViewById(R.id.tv_pm2d5));
        tvList.add((TextView) view.findViewById(R.id.tv_temp));
        tvList.add((TextView) view.findViewById(R.id.tv_hum));
        tvList.add((TextView) view.findViewById(R.id.tv_fs));
        tvList.add((TextView) view.findViewById(R.id.tv_fx));

        imageList.add((ImageView)view.findViewById(R.id.iv_pm10));
        imageList.add((ImageView)view.findViewById(R.id.iv_pm2d5));
        imageList.add((ImageView)view.findViewById(R.id.iv_temp));
        imageList.add((ImageView)view.findViewById(R.id.iv_hum));
        imageList.add((ImageView)view.findViewById(R.id.iv_fs));
        imageList.add((ImageView)view.findViewById(R.id.iv_fx));

        //2.点击事件、数据获取
        for (int i = 0; i < layoutList.size();i++){
            // Copied into a final local so the anonymous listener can capture this loop's index.
            final int finalI = i;
            // A click marks its own index as selected and the other five as unselected, both in
            // text colour and icon, and then redraws the map for that metric.
            layoutList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for (int j = 0 ; j < tvList.size();j++){    //角标一致高亮显示
                        if (finalI == j){
                            tvList.get(j).setTextColor(getResources().getColor(R.color.white));
                        } else {
                            tvList.get(j).setTextColor(getResources().getColor(R.color.noselect_color));
                        }
                    }
                    for (int j = 0 ; j < imageList.size();j++){    //角标一致高亮显示
                        if (finalI == j){
                            imageList.get(j).setImageResource(R.mipmap.map_select);
                        } else {
                            imageList.get(j).setImageResource(R.mipmap.map_noselect);
                        }
                    }
                    // The visible label text becomes the metric type. A label that matches none of
                    // MapThread's strings gives markers with no text and the drawable's default
                    // background.
                    setMapDevice(tvList.get(finalI).getText().toString().trim());//更新设备
                }
            });
        }
    }

    /**
     * 设置地图/数据类型
     */
    private void setMapDevice(String type) {
        // Set before the thread starts, so the new thread reads this value unless a later click
        // replaces it first.
        this.type = type;
        // Each call starts a fresh thread with no cancellation; overlapping runs are serialised by
        // the lock inside MapThread.run.
        MapThread mapThread = new MapThread();
        mapThread.start();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        //1.初始化网络工具类，获取DeviceFragment中设备列表
        netUtils = new NetUtils(mActivity);
        // Looked up by tag, so DeviceFragment must already be added under "deviceFragment" before
        // this runs, or the next line fails on null.
        DeviceFragment deviceFragment = (DeviceFragment)mActivity.getSupportFragmentManager().findFragmentByTag("deviceFragment");

        mDeviceList = deviceFragment.getDeviceList();
        //2.视图美化
        mapOptions = new BaiduMapOptions();
        // These switches must be set before the MapView is constructed, because the options object
        // is passed into its constructor.
        mapOptions.zoomControlsEnabled(false);
        mapOptions.compassEnabled(false);
        mapOptions.scaleControlEnabled(false);
        mapOptions.overlookingGesturesEnabled(false);

        //3.初始化地图，设置地图样式、中心点、部件等
        LatLng cenpt;
        // The map centres on the first device whenever the list holds one whose status has
        // arrived. Otherwise it uses this fixed coordinate. The recentre button repeats this logic, so keep
        // both in step.
        if (mDeviceList.size() > 0 && mDeviceList.get(0).getStatusBean() != null){
            // Index 0 of the converted pair is used as latitude and index 1 as longitude, matching
            // the argument order (latitude, longitude).
            double[] gps = GPSUtil.gps84_To_bd09(mDeviceList.get(0).getStatusBean().getLatitude().getData(),mDeviceList.get(0).getStatusBean().getLongitude().getData());    //84转bd09
            cenpt = new LatLng(gps[0], gps[1]);
        }else {
            cenpt = new LatLng(39.92,116.46);   //坐标
        }

        // Zoom 15 is applied both here at start-up and again by the recentre button.
        MapStatus mapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();      //定位
        mapOptions.mapStatus(mapStatus);
        // The map view is built in code rather than in the layout, so that it picks up the options
        // above, and it is then placed inside the framelayout container.
        mMapView = new MapView(mActivity, mapOptions);  //添加地图
        map = mMapView.getMap();
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        mFrameLayout.addView(mMapView);
        // Draws the first set of markers with the "PM10" branch of MapThread.
        setMapDevice("PM10");

        //4.回到中心点按钮处理
        mIvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recomputes the centre on every click, so a status that has arrived since
                // start-up moves the target onto the first device.
                LatLng cenpt;
                if (mDeviceList.size() > 0 && mDeviceList.get(0).getStatusBean() != null){
                    double[] gps = GPSUtil.gps84_To_bd09(mDeviceList.get(0).getStatusBean().getLatitude().getData(),mDeviceList.get(0).getStatusBean().getLongitude().getData());    //84转bd09
                    cenpt = new LatLng(gps[0], gps[1]);
                }else {
                    cenpt = new LatLng(39.92,116.46);   //坐标
                }
                MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(15).build();      //定位
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                // Replaces the whole map status, so any zoom the user applied is reset to 15.
                map.setMapStatus(mMapStatusUpdate);
            }
        });

        //5.地图mark点击事件
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The bundle is the one MapThread attached to the marker, holding the device under
                // the key "info".
                Bundle bundle = marker.getExtraInfo();

                DeviceListBean deviceListBean = (DeviceListBean)bundle.getSerializable("info");
                bundle.getString("type");

                showPopupWindow(deviceListBean);
                // Returning true marks the click as handled by this listener.
                return true;
            }
        });
    }

    /**
     * 显示PopupWindow
     */
    private void showPopupWindow(final DeviceListBean deviceListBean) {
        //1.PopupWindow、容器、样式设置
        PopupWindow popupWindow = new PopupWindow(mActivity);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View inflate = View.inflate(mActivity, R.layout.map_dialog, null);
        popupWindow.setContentView(inflate);

        //2.弹出框，所有控件获取
        TextView tv_dialog_location = (TextView)inflate.findViewById(R.id.tv_dialog_location);
        TextView tv_dialog_detail = (TextView)inflate.findViewById(R.id.tv_dialog_detail);

        ProgressBar pb_pm10 = (ProgressBar)inflate.findViewById(R.id.progress_pm10);
        ProgressBar pb_pm2d5 = (ProgressBar)inflate.findViewById(R.id.progress_pm2d5);
        ProgressBar pb_temp = (ProgressBar)inflate.findViewById(R.id.progress_temp);
        ProgressBar pb_hum = (ProgressBar)inflate.findViewById(R.id.progress_hum);

        TextView tv_num_pm10 = (TextView)inflate.findViewById(R.id.tv_num_pm10);
        TextView tv_num_pm2d5 = (TextView)inflate.findViewById(R.id.tv_num_pm2d5);
        TextView tv_num_temp = (TextView)inflate.findViewById(R.id.tv_num_temp);
        TextView tv_num_hum = (TextView)inflate.findViewById(R.id.tv_num_hum);
        TextView tv_num_fs  = (TextView)inflate.findViewById(R.id.tv_num_fs);
        TextView tv_num_fx  = (TextView)inflate.findViewById(R.id.tv_num_fx);

        //3.控件赋值，数值处理
        if (deviceListBean.getDeviceLocationBean() != null)
            tv_dialog_location.setText(deviceListBean.getDeviceLocationBean().getDescription());

        // Only the first entry of the device's reading list is shown. For example, 87.6 is shown
        // as "87", and the bar is set to 87, because the cast truncates.
        double pm10 = deviceListBean.getDeviceDataBean().getData().get(0).getData().getPm10();
        tv_num_pm10.setText("" + (int)pm10);
        pb_pm10.setProgress((int)pm10);
        // The level returned by AirUtil picks the bar drawable. PM values use levels 1 to 6, and
        // any other level leaves the layout's default drawable in place.
        int air_pm10 = AirUtil.getAirQuality(pm10, AirBean.PM10);

        switch (air_pm10){
            case 1:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                pb_pm10.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back6));
                break;
            default:
                break;
        }

        double pm2d5 = deviceListBean.getDeviceDataBean().getData().get(0).getData().getPm2d5();
        tv_num_pm2d5.setText("" + (int)pm2d5);
        pb_pm2d5.setProgress((int)pm2d5);
        int air_pm2d5 = AirUtil.getAirQuality(pm2d5, AirBean.PM2D5);

        switch (air_pm2d5){
            case 1:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back1));
                break;
            case 2:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back2));
                break;
            case 3:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back3));
                break;
            case 4:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back4));
                break;
            case 5:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back5));
                break;
            case 6:
                pb_pm2d5.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_back6));
                break;
            default:
                break;
        }

        // Temperature has five drawable levels. A reading such as -3.7 truncates to -3 in the
        // text, and ProgressBar limits the bar to its range, so the bar shows empty.
        double temp = deviceListBean.getDeviceDataBean().getData().get(0).getData().getTemperature();
        tv_num_temp.setText("" + (int)temp);
        pb_temp.setProgress((int)temp);
        int air_temp = AirUtil.getAirQuality(temp, AirBean.TEMP);

        switch (air_temp){
            case 1:
                pb_temp.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_temp1));
                break;
            case 2:
                pb_temp.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_temp2));
                break;
            case 3:
                pb_temp.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_temp3));
                break;
            case 4:
                pb_temp.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_temp4));
                break;
            case 5:
                pb_temp.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_temp5));
                break;
            default:
                break;
        }

        // Humidity has four drawable levels, so a fifth or higher level keeps the default bar.
        double hum = deviceListBean.getDeviceDataBean().getData().get(0).getData().getHumidity();
        tv_num_hum.setText("" + (int)hum);
        pb_hum.setProgress((int)hum);
        int air_hum = AirUtil.getAirQuality(hum, AirBean.HUM);

        switch (air_hum){
            case 1:
                pb_hum.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_hum1));
                break;
            case 2:
                pb_hum.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_hum2));
                break;
            case 3:
                pb_hum.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_hum3));
                break;
            case 4:
                pb_hum.setProgressDrawable(mActivity.getResources().getDrawable(R.drawable.progress_hum4));
                break;
            default:
                break;
        }

        // Wind speed and direction are text only, with no bar and no level colouring.
        double windSpeed = deviceListBean.getDeviceDataBean().getData().get(0).getData().getWindSpeed();
        tv_num_fs.setText("" + (int)windSpeed);

        double windDirection = deviceListBean.getDeviceDataBean().getData().get(0).getData().getWindDirection();
        // AirUtil turns the numeric direction into the display string.
        tv_num_fx.setText(AirUtil.getWindDirection(windDirection));

        //4.PopupWindow设置，显示
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Shown centred on the map container, so the popup sits over the map, not over the tab
        // strip.
        popupWindow.showAtLocation(mFrameLayout, Gravity.CENTER, 0 ,0);

        //5.查看详情处理-更新时间
        tv_dialog_detail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opening the detail screen waits for the visit-time POST to succeed. If the
                // request fails, the tap has no visible effect.
                postVisitTime(deviceListBean);
            }
        });
    }

    /**
     * 发送查看时间-数据更新
     */
    private void postVisitTime(final DeviceListBean deviceListBean) {
        // The POST runs off the UI thread because netUtils.getPost blocks until the server replies
        // and returns the HTTP status code.
        new Thread(){
            @Override
            public void run() {
                super.run();
                JsonObject jsonObject = new JsonObject();
                // The body is a JSON object whose "value" is the current time in epoch
                // milliseconds, sent to that device's visitTime endpoint.
                jsonObject.addProperty("value",System.currentTimeMillis());
                int result = netUtils.getPost(
                        UrlUtils.DEVICE_LIST_ALL + "/" + deviceListBean.getId() + "/customize/visitTime/now",
                        jsonObject.toString(),
                        true);
                // Any status other than 200, including failures that getPost reports as a code,
                // ends the thread silently.
                if (result == HttpURLConnection.HTTP_OK){
                    handler.obtainMessage(HANDLER_DEVICE_VISITTIME,deviceListBean).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Created without a Looper argument, so it delivers messages on the thread that constructs the
     * fragment. That lets handleMessage start an activity from a worker's message.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DEVICE_VISITTIME:
                    // A reply that arrives after the user has left the screen, when the fragment
                    // is no longer attached, opens nothing.
                    if (!isAdded()) {
                        break;
                    }
                    //对设备进行最后时间更新，跳转到单个设备界面
                    DeviceListBean deviceListBean = (DeviceListBean)msg.obj;
                    // The device bean travels as a Serializable extra under "device", which
                    // DeviceActivity reads.
                    Intent intent = new Intent(mActivity, DeviceActivity.class);
                    intent.putExtra("device", deviceListBean);
                    startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * -------------------------------------------------------------------------------------------
     * 地图和mark配置更新
     */
    class MapThread extends Thread{
        /**
         * Reassigned for each device in run. It is only a scratch value for the current marker's
         * level.
         */
        private int airQuality = 0;
        @Override
        public void run() {
            super.run();
            // Quick tab clicks start threads that overlap. They draw one at a time, so no clear
            // or marker of one falls among another's, and the last to draw reads the latest type.
            synchronized (map) {
                // Removes every overlay from the earlier drawing, including its markers and their
                // attached bundles, before the new set is added.
                map.clear();
                //1.初始化mark容器
                List<OverlayOptions> options = new ArrayList<>();

                // Iterates the list shared with DeviceFragment, so devices added there appear on
                // the next redraw.
                for (DeviceListBean deviceListBean : mDeviceList) {
                    // A device whose status or reading has not arrived, or failed, has no marker.
                    if (deviceListBean.getStatusBean() == null || deviceListBean.getDeviceDataBean() == null) {
                        continue;
                    }
                    //2.锚定经纬度
                    double[] gps = GPSUtil.gps84_To_bd09(deviceListBean.getStatusBean().getLatitude().getData(),deviceListBean.getStatusBean().getLongitude().getData());    //84转bd09
                    LatLng point = new LatLng(gps[0], gps[1]);

                    //3.设置view
                    //view 配置
                    TextView textView = new TextView(mActivity);
                    textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                    textView.setPadding((int) getResources().getDimension(R.dimen.ten),0,(int) getResources().getDimension(R.dimen.ten),0);
                    textView.setTextColor(getResources().getColor(R.color.white));
                    textView.setBackgroundResource(R.drawable.textview_border);

                    //数据
                    DeviceDataBean.DataBeanX.DataBean data = deviceListBean.getDeviceDataBean().getData().get(0).getData();
                    // The cast requires the textview_border drawable to be a shape drawable.
                    // Changing its colour below is what tints the badge for each level.
                    GradientDrawable myGrad = (GradientDrawable) textView.getBackground();  //修改文字背景颜色

                    // Each branch sets the badge text to the truncated value and a background
                    // chosen by level. For example, a PM10 of 120.9 shows "120" with the colour
                    // for whatever level AirUtil returns.
                    if (type.equals("PM10")){
                        textView.setText("" + (int) data.getPm10());
                        airQuality = AirUtil.getAirQuality(data.getPm10(), AirBean.PM10);
                        switch (airQuality){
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
                            default:
                                break;
                        }
                    } else if (type.equals("PM2.5")){
                        textView.setText("" + (int) data.getPm2d5());
                        airQuality = AirUtil.getAirQuality(data.getPm2d5(), AirBean.PM2D5);
                        switch (airQuality){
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
                            default:
                                break;
                        }
                    } else if (type.equals("温度")){
                        textView.setText("" + (int) data.getTemperature());
                        airQuality = AirUtil.getAirQuality(data.getTemperature(), AirBean.TEMP);
                        switch (airQuality){
                            case 1:
                                // Temperature and humidity levels use literal colour strings,
                                // unlike the PM branches, which use colour resources.
                                myGrad.setColor(Color.parseColor("#8FD4FB"));
                                break;
                            case 2:
                                myGrad.setColor(Color.parseColor("#BBE4FA"));
                                break;
                            case 3:
                                myGrad.setColor(Color.parseColor("#5DDA86"));
                                break;
                            case 4:
                                myGrad.setColor(Color.parseColor("#FCD27E"));
                                break;
                            case 5:
                                myGrad.setColor(Color.parseColor("#EE5C5F"));
                                break;
                            default:
                                break;
                        }
                    } else if (type.equals("湿度")){
                        textView.setText("" + (int) data.getHumidity());
                        airQuality = AirUtil.getAirQuality(data.getHumidity(), AirBean.HUM);
                        switch (airQuality){
                            case 1:
                                myGrad.setColor(Color.parseColor("#FCD27E"));
                                break;
                            case 2:
                                myGrad.setColor(Color.parseColor("#A9D84A"));
                                break;
                            case 3:
                                myGrad.setColor(Color.parseColor("#5DDB87"));
                                break;
                            case 4:
                                myGrad.setColor(Color.parseColor("#BBE4FA"));
                                break;
                            default:
                                break;
                        }
                    } else if (type.equals("风速")){
                        // Wind speed and direction have no levels, so every badge uses main_blue.
                        textView.setText("" + (int) data.getWindSpeed());
                        myGrad.setColor(getResources().getColor(R.color.main_blue));
                    }else if (type.equals("风向")){
                        textView.setText(AirUtil.getWindDirection(data.getWindDirection()));
                        myGrad.setColor(getResources().getColor(R.color.main_blue));
                    }

                    //view 转 bitmap
                    BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapUtil.getViewBitmap(textView));

                    OverlayOptions option = new MarkerOptions().position(point).icon(bitmap); //图标属性设置
                    options.add(option);

                    // addOverlay returns the created overlay, and the cast relies on MarkerOptions
                    // producing a Marker.
                    marker = (Marker) map.addOverlay(option);    //map 加载

                    // The bundle carries the device to onMarkerClick. Without it, showPopupWindow
                    // would receive no device for the tapped badge.
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("info", deviceListBean);
                    marker.setExtraInfo(bundle);
                }
            }
        }
    }

    /**
     * -------------------------------------------------------------------------------------------
     * 生命周期管理
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The MapView must receive the fragment's lifecycle events. It exists by then, because
        // onActivityCreated builds it before the fragment resumes.
        mMapView.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
    }
}
