/*
 * Shows one device's latest readings and a weather panel for the device's position, then keeps the
 * readings live. onCreate reads the device bean from the intent, fills the name, location and
 * readings from it, and starts two background threads. One thread fetches weather for the device's
 * longitude and latitude; the other fetches the server address used to open a STOMP connection
 * over WebSocket. Worker threads and the STOMP callback only post typed messages to the handler,
 * so all view updates happen in handleMessage, and pushed readings reuse the same setDeviceData
 * path as the initial ones.
 */
package com.fendenia.hwdust.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendenia.hwdust.AppContext;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.DeviceDataBean;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.BroadCastManager;
import com.fendenia.hwdust.utils.LogUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.HashMap;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

import ua.naiksoftware.stomp.LifecycleEvent;
import ua.naiksoftware.stomp.Stomp;
import ua.naiksoftware.stomp.client.StompClient;
import ua.naiksoftware.stomp.client.StompMessage;

public class DeviceActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Called only from the worker threads; the strings it returns are posted to the handler
     * unchanged.
     */
    private NetUtils netUtils;
    /**
     * Supplies the stored cookie that is sent with the WebSocket handshake.
     */
    private SPUtil spUtil;
    /**
     * Stays null until a HANDLER_START_WEBSOCKET reply parses, which is why startWebSocket and
     * onDestroy both check it first.
     */
    private StompClient mStompClient;
    /**
     * Set from the "device" intent extra. Its linked id names the STOMP topic and is passed to the
     * other screens, and its coordinates drive the weather query.
     */
    private DeviceListBean mDeviceBean;
    private DataReceiver mReceiver;

    /**
     * Message codes for the handler, each carrying its own obj type: the raw address reply as a
     * String, a DeviceDataBean, or a Weather.
     */
    private static final int HANDLER_START_WEBSOCKET = 0;
    private static final int HANDLER_DEVICE_DATA = 1;
    private static final int HANDLER_WEATHER = 2;

    private Weather weather;

    //  Weather Data
    private TextView mTvWeatherName;
    private TextView mTvWeatherTemp;
    private TextView mTvWeatherLevel;
    private TextView mTvWeatherNum;

    // Device Data
    private TextView mTvName;
    private TextView mTvTime;
    private TextView mTvLocation;
    private TextView mTvPm10;
    private TextView mTvPm10Level;
    private TextView mTvPm2d5;
    private TextView mTvPm2d5Level;
    private TextView mTvTemp;  // 温度
    private TextView mTvHum;  // 湿度
    private TextView mTvWinds;  // 风速
    private TextView mTvWindx;  // 风向


    /**
     * The no-argument Handler binds to the looper of the thread that creates it. This field
     * initialiser runs while the activity is constructed on the main thread, so handleMessage can
     * touch views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_START_WEBSOCKET:
                    String reply = (String) msg.obj;

                    try {
                        JSONObject jsonObject = new JSONObject(reply);
                        String webUrl = jsonObject.getString("value").replace("http", "ws");
                        String url = webUrl + "/websocket/websocket";
                        Map<String, String> headersSetup = new HashMap<String, String>();
                        headersSetup.put("Cookie", spUtil.getCookie());
                        mStompClient = Stomp.over(WebSocket.class, url, headersSetup);
                        mStompClient.connect();
                        // Lifecycle events are only logged; nothing here reconnects after ERROR or
                        // CLOSED.
                        mStompClient.lifecycle().subscribe(new Action1<LifecycleEvent>() {
                            @Override
                            public void call(LifecycleEvent lifecycleEvent) {
                                switch (lifecycleEvent.getType()) {

                                    case OPENED:
                                        LogUtil.e("Stomp connection opened");
                                        break;

                                    case ERROR:
                                        Log.e("way", "Stomp Error", lifecycleEvent.getException());
                                        break;

                                    case CLOSED:
                                        LogUtil.e("Stomp connection closed");
                                        break;

                                    default:
                                        break;
                                }
                            }
                        });
                    } catch (JSONException e) {
                        // A reply that is not JSON, or that lacks "value", ends here with nothing
                        // subscribed.
                        e.printStackTrace();
                    }


                    // the client is only set when the server reply could be parsed
                    if (mStompClient != null) {
                        // The topic subscription is made right after connect() is called, without
                        // waiting for an OPENED event.
                        startWebSocket();
                    }
                    break;
                case HANDLER_DEVICE_DATA:
                    // The payload was parsed in the STOMP callback; only the view update happens
                    // here.
                    DeviceDataBean deviceDataBean = (DeviceDataBean) msg.obj;
                    setDeviceData(deviceDataBean);
                    break;
                case HANDLER_WEATHER:
                    // Kept in a field so onClick can pass it to WeatherActivity. It stays null
                    // until a weather reply with content entries has been parsed.
                    weather = (Weather) msg.obj;
                    // Only the first content entry is shown. getWeather posts only when content is
                    // non-empty, so get(0) has an element.
                    mTvWeatherName.setText(weather.getContent()
                            .get(0).getName());

                    if (weather.getContent().get(0).getData().getWeather() != null) {
                        // The int cast truncates toward zero: 23.7 shows as "23°" and -1.5 as
                        // "-1°".
                        mTvWeatherTemp.setText(((int) weather.getContent().get(0).getData()
                                .getWeather().get(0).getData().getTemperature()) + "°");
                    }

                    if (weather.getContent().get(0).getData().getAir() != null) {
                        double pm10 = weather.getContent().get(0).getData()
                                .getAir().get(0).getData().getPm10();
                        // Truncated the same way, so 87.9 shows as "87".
                        mTvWeatherNum.setText((int) pm10 + "");
                        // setColor changes the badge's own background drawable, recolouring it in
                        // place.
                        GradientDrawable myGrad = (GradientDrawable)
                                mTvWeatherLevel.getBackground();

                        // getAirQuality maps a value and pollutant kind to a level from 1 (优,
                        // excellent) to 6 (严重污染, severe). Any other result leaves the badge's
                        // colour and text unchanged.
                        switch (AirUtil.getAirQuality(pm10, AirBean.PM10)) {
                            case 1:
                                myGrad.setColor(getResources().getColor(R.color.air_level1));
                                mTvWeatherLevel.setText("优");
                                break;
                            case 2:
                                myGrad.setColor(getResources().getColor(R.color.air_level2));
                                mTvWeatherLevel.setText("良");
                                break;
                            case 3:
                                myGrad.setColor(getResources().getColor(R.color.air_level3));
                                mTvWeatherLevel.setText("轻度污染");
                                break;
                            case 4:
                                myGrad.setColor(getResources().getColor(R.color.air_level4));
                                mTvWeatherLevel.setText("中度污染");
                                break;
                            case 5:
                                myGrad.setColor(getResources().getColor(R.color.air_level5));
                                mTvWeatherLevel.setText("重度污染");
                                break;
                            case 6:
                                myGrad.setColor(getResources().getColor(R.color.air_level6));
                                mTvWeatherLevel.setText("严重污染");
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device);
        // Adds this screen to the shared activity list kept by AppContext.
        AppContext.activities.add(this);

        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        Intent intent = getIntent();
        netUtils = new NetUtils(this);
        spUtil = SPUtil.getInstance(this);

        // Views must be bound before the name, location and setDeviceData calls below write into
        // them.
        initView();

        // The caller must put a DeviceListBean under "device"; it is used below without a null
        // check.
        mDeviceBean = (DeviceListBean) intent.getSerializableExtra("device");

        // Without a custom name, the linked id is abbreviated to its first dash-separated part
        // plus the last four characters of its second part, so "ABC-0011223344" shows as
        // "ABC-3344". This needs a dash and at least four characters after it.
        if (mDeviceBean.getCustomize().getName() == null) {
            String[] split = mDeviceBean.getLinked().getId().split("-");
            mTvName.setText(split[0] + "-" + split[1].substring(split[1].length() - 4));
        } else {
            mTvName.setText(mDeviceBean.getCustomize().getName());
        }

        if (mDeviceBean.getDeviceLocationBean() != null) {
            mTvLocation.setText(mDeviceBean.getDeviceLocationBean().getDescription());
        }

        // The bean's own readings are shown first; a null DeviceDataBean leaves the layout
        // defaults.
        setDeviceData(mDeviceBean.getDeviceDataBean());

        // Both calls return at once, and either reply may reach the handler first.
        getWeather();
        starWSPair();

        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("updName");
            mReceiver = new DataReceiver();
            // The "updName" broadcast lets another screen replace the displayed name while this
            // one stays open. onDestroy unregisters it.
            BroadCastManager.getInstance().registerReceiver(this, mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getWeather() {
        // The network call runs off the main thread; only the parsed result crosses to the
        // handler.
        new Thread() {
            @Override
            public void run() {
                super.run();
                // Asks for one city-level location (size=1) with air, weather and daily data at
                // "longitude,latitude". Longitude 116.4 and latitude 39.9 give point=116.4,39.9.
                String s = netUtils.getLocation(UrlUtils.WEATHER + "?locationTypes=city&" +
                        "locationInfo=true&size=1&dataTypes=air,weather,daily&point=" +
                        mDeviceBean.getStatusBean().getLongitude().getData() + "," +
                        mDeviceBean.getStatusBean().getLatitude().getData());
                // A null or empty reply, or one without content entries, posts nothing, so the
                // weather panel keeps its layout defaults.
                if (s != null && !s.equals("")) {
                    Gson gson = new Gson();
                    // This local shadows the field; the field is only assigned in handleMessage,
                    // on the main thread.
                    Weather weather = gson.fromJson(s, Weather.class);
                    if (weather.getContent() != null && !weather.getContent().isEmpty()) {
                        handler.obtainMessage(HANDLER_WEATHER, weather).sendToTarget();
                    }
                }
            }
        }.start();
    }

    private void starWSPair() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                // The reply is posted even when null or empty; handleMessage's parse decides
                // whether a client is built.
                String s = netUtils.byGet(UrlUtils.WEB_SOCKET);
                handler.obtainMessage(HANDLER_START_WEBSOCKET, s).sendToTarget();
            }
        }.start();
    }

    /**
     * 长连接
     */
    private void startWebSocket() {
        // Subscribes to "/device/data." plus the linked id, so id "ABC-0011223344" listens on
        // "/device/data.ABC-0011223344".
        mStompClient
                .topic("/device/data." + mDeviceBean.getLinked().getId())
                .subscribe(new Action1<StompMessage>() {
                    @Override
                    public void call(StompMessage stompMessage) {

                        Gson gson = new Gson();
                        // Each pushed payload is parsed into a fresh DeviceDataBean and forwarded,
                        // so views are written only in handleMessage.
                        DeviceDataBean deviceDataBean = gson.fromJson(
                                stompMessage.getPayload(), DeviceDataBean.class);
                        handler.obtainMessage(HANDLER_DEVICE_DATA, deviceDataBean).sendToTarget();
                    }
                });
    }

    /**
     * Binds every view field and makes this activity the click listener for the four tiles;
     * onClick tells them apart by view id.
     */
    private void initView() {

        mTvWeatherName = (TextView) findViewById(R.id.tv_weather_name);
        mTvWeatherTemp = (TextView) findViewById(R.id.tv_weather_temp);
        mTvWeatherLevel = (TextView) findViewById(R.id.tv_weather_level);
        mTvWeatherNum = (TextView) findViewById(R.id.tv_weather_num);

        mTvName = (TextView) findViewById(R.id.tv_name);
        mTvTime = (TextView) findViewById(R.id.tv_time);
        mTvLocation = (TextView) findViewById(R.id.tv_location);
        mTvPm10 = (TextView) findViewById(R.id.tv_pm10);
        mTvPm10Level = (TextView) findViewById(R.id.tv_pm10_level);
        mTvPm2d5 = (TextView) findViewById(R.id.tv_pm2d5);
        mTvPm2d5Level = (TextView) findViewById(R.id.tv_pm2d5_level);
        mTvTemp = (TextView) findViewById(R.id.tv_temp);
        mTvHum = (TextView) findViewById(R.id.tv_hum);
        mTvWinds = (TextView) findViewById(R.id.tv_winds);
        mTvWindx = (TextView) findViewById(R.id.tv_windx);

        LinearLayout mLayoutWeather = (LinearLayout) findViewById(R.id.layout_weather);
        LinearLayout mLayoutSetting = (LinearLayout) findViewById(R.id.layout_setting);
        LinearLayout mLayoutHistory = (LinearLayout) findViewById(R.id.layout_history);
        LinearLayout mLayoutMore = (LinearLayout) findViewById(R.id.layout_more);

        // The back arrow is handled by its own listener in onCreate, not by onClick.
        mLayoutSetting.setOnClickListener(this);
        mLayoutHistory.setOnClickListener(this);
        mLayoutMore.setOnClickListener(this);
        mLayoutWeather.setOnClickListener(this);
    }

    /**
     * Only the first data entry is used. A null bean changes nothing, and an entry whose inner
     * data is null updates only the time line.
     */
    private void setDeviceData(DeviceDataBean dataBean) {
        if (dataBean != null) {
            // The time is set before the inner-data check, so it refreshes even when the entry
            // carries no measurements. " 更新" means "updated".
            mTvTime.setText(StrUtils.toTimeMin(dataBean.getData()
                    .get(0).getTimestamp()) + " 更新");
            if (dataBean.getData().get(0).getData() != null) {
                double pm10 = dataBean.getData().get(0).getData().getPm10();
                mTvPm10.setText((int) pm10 + "");
                GradientDrawable myGrad = (GradientDrawable) mTvPm10Level.getBackground();
                // This uses the same level-to-colour mapping as the weather panel, on the PM10
                // scale.
                switch (AirUtil.getAirQuality(pm10, AirBean.PM10)) {
                    case 1:
                        myGrad.setColor(getResources().getColor(R.color.air_level1));
                        mTvPm10Level.setText("优");
                        break;
                    case 2:
                        myGrad.setColor(getResources().getColor(R.color.air_level2));
                        mTvPm10Level.setText("良");
                        break;
                    case 3:
                        myGrad.setColor(getResources().getColor(R.color.air_level3));
                        mTvPm10Level.setText("轻度污染");
                        break;
                    case 4:
                        myGrad.setColor(getResources().getColor(R.color.air_level4));
                        mTvPm10Level.setText("中度污染");
                        break;
                    case 5:
                        myGrad.setColor(getResources().getColor(R.color.air_level5));
                        mTvPm10Level.setText("重度污染");
                        break;
                    case 6:
                        myGrad.setColor(getResources().getColor(R.color.air_level6));
                        mTvPm10Level.setText("严重污染");
                        break;
                    default:
                        break;
                }

                double pm2d5 = dataBean.getData().get(0).getData().getPm2d5();
                mTvPm2d5.setText((int) pm2d5 + "");
                GradientDrawable myGrad1 = (GradientDrawable) mTvPm2d5Level.getBackground();
                // PM2.5 is rated on its own scale through AirBean.PM2D5, so the same number can
                // fall into a different level than PM10 would.
                switch (AirUtil.getAirQuality(pm2d5, AirBean.PM2D5)) {
                    case 1:
                        myGrad1.setColor(getResources().getColor(R.color.air_level1));
                        mTvPm2d5Level.setText("优");
                        break;
                    case 2:
                        myGrad1.setColor(getResources().getColor(R.color.air_level2));
                        mTvPm2d5Level.setText("良");
                        break;
                    case 3:
                        myGrad1.setColor(getResources().getColor(R.color.air_level3));
                        mTvPm2d5Level.setText("轻度污染");
                        break;
                    case 4:
                        myGrad1.setColor(getResources().getColor(R.color.air_level4));
                        mTvPm2d5Level.setText("中度污染");
                        break;
                    case 5:
                        myGrad1.setColor(getResources().getColor(R.color.air_level5));
                        mTvPm2d5Level.setText("重度污染");
                        break;
                    case 6:
                        myGrad1.setColor(getResources().getColor(R.color.air_level6));
                        mTvPm2d5Level.setText("严重污染");
                        break;
                    default:
                        break;
                }

                // Temperature and humidity are formatted with changeDouble2 and wind speed with
                // changeDouble. Wind direction is turned into text by AirUtil.getWindDirection.
                mTvTemp.setText(StrUtils.changeDouble2(
                        dataBean.getData().get(0).getData().getTemperature()) + "");
                mTvHum.setText(StrUtils.changeDouble2(
                        dataBean.getData().get(0).getData().getHumidity()) + "");
                mTvWinds.setText(StrUtils.changeDouble(
                        dataBean.getData().get(0).getData().getWindSpeed()) + "");
                mTvWindx.setText(AirUtil.getWindDirection(
                        dataBean.getData().get(0).getData().getWindDirection()));
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.layout_weather:
                Intent intent_weather = new Intent(this, WeatherActivity.class);
                // Passes whatever weather has been parsed so far, or nothing yet.
                intent_weather.putExtra("weather", weather);
                startActivity(intent_weather);
                break;
            case R.id.layout_setting:
                Intent intent_setting = new Intent(this, SettingActivity.class);
                intent_setting.putExtra("deviceId", mDeviceBean.getLinked().getId());
                startActivity(intent_setting);
                break;
            case R.id.layout_history:
                Intent intent_history = new Intent(this, HistoryActivity.class);
                intent_history.putExtra("deviceId", mDeviceBean.getLinked().getId());
                // Sends the name as currently shown, including any "updName" update or the
                // abbreviated id.
                intent_history.putExtra("deviceName", mTvName.getText().toString().trim());
                startActivity(intent_history);
                break;
            case R.id.layout_more:
                Intent intent_more = new Intent(this, MoreActivity.class);
                intent_more.putExtra("deviceId", mDeviceBean.getLinked().getId());
                intent_more.putExtra("deviceName", mTvName.getText().toString().trim());
                // The bean's own id goes out as "adapterId", separately from its linked id under
                // "deviceId", and the whole bean is also attached.
                intent_more.putExtra("adapterId", mDeviceBean.getId());
                intent_more.putExtra("device", mDeviceBean);
                startActivity(intent_more);
                break;
            default:
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver registered in onCreate.
        BroadCastManager.getInstance().unregisterReceiver(this, mReceiver);
        // The live readings end with the screen.
        if (mStompClient != null) {
            mStompClient.disconnect();
        }
    }

    /**
     * An inner class, so onReceive can write straight into this activity's name view.
     */
    class DataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The new name is read from the "deviceName" extra and replaces the displayed name
            // until another update arrives.
            if (intent.getAction().equals("updName")) {
                mTvName.setText(intent.getStringExtra("deviceName"));
            }
        }
    }
}
