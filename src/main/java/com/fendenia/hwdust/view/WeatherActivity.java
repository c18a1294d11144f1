/*
 * Builds a detail screen for one city from a Weather object passed in the starting intent. The
 * screen shows current conditions, an eight-day forecast with a temperature chart, the city's air
 * readings, a bar chart of the past week, station tabs with per-pollutant rows, and a map with
 * markers coloured by air level. onCreate reads the forecast, builds every view in initView, then
 * starts four background loaders. Three of the loaders post results to the handler by message code
 * (0 stations, 1 history, 2 rank), which fills the views on the UI thread; the fourth writes the
 * city list straight into fields. Map markers are redrawn by MapThread from the shared type and
 * airs fields, which setMapStation sets. The mZoom flag chooses between the station list and the
 * city list, according to whether the map zoom is above 10.
 */
package com.fendenia.hwdust.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.OutdoorHistoryBean;
import com.fendenia.hwdust.bean.RankingBean;
import com.fendenia.hwdust.bean.StationDataBean;
import com.fendenia.hwdust.bean.ViewBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.BitmapUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.wight.BarCharts;
import com.fendenia.hwdust.wight.MyListView;
import com.fendenia.hwdust.wight.ObservableScrollView;
import com.fendenia.hwdust.wight.WeatherChartView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Expects the starting intent to carry a Serializable Weather under "weather". Nearly every view
 * reads the first content entry of that object, so that entry must hold a name, id, point, current
 * weather and at least eight daily forecasts.
 */
public class WeatherActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Holds the row of station tabs. A tapped tab is scrolled toward the centre of this view.
     */
    private HorizontalScrollView hs_outdoor_station;
    private LinearLayout ll_outdoor_station;
    private MyListView lv_outdoor_station;
    /**
     * Created on the first station fill and only notified after that, because it holds the same
     * stationList that later fills rewrite.
     */
    private OutdoorStationAdapter stationListAdapter;
    private TextView tv_title, tv_outdoor_map;

    private LinearLayout ll_outdoor_map;

    private String mKey;
    /**
     * The pollutant the map last drew. setMapStation sets it; MapThread, the zoom listener and the
     * big-map button read it. It stays null until the first station response reaches the handler.
     */
    private String type;//空气类型

    /**
     * Seven pollutant keys in a fixed order. The map tabs, the popup list and drawTable all turn a
     * position into a key through this list, so their orders must match it.
     */
    private ArrayList<String> spList = new ArrayList<String>();

    private TextView tv_outdoor_history_type;
    private BarCharts barChart;
    /**
     * Filled together with timeList by drawTable, one value per history reading, so the bar at
     * index i belongs to the label at index i.
     */
    private ArrayList<Double> dataList = new ArrayList<>();
    private ArrayList<String> timeList = new ArrayList<>();
    /**
     * The pollutant the history chart shows. The popup changes it, and the handler redraws with it
     * when the history arrives.
     */
    private String historyType = "AQI";

    /**
     * Null until message 1 arrives. drawTable returns early while it is null.
     */
    private List<OutdoorHistoryBean.ContentBean.DataBeanX.AirBean> airList;
    private BarChart spreadBarChart;

    private ImageView iv_top_back;
    private ImageView iv_top_share;


    /**
     * Daily highs and lows for the eight forecast days, truncated to int in onCreate, so 23.8
     * becomes 23. WeatherChartView draws them.
     */
    private int[] highTemp;
    private int[] lowTemp;
    private BaiduMap map;
    private MapView mapView;
    private FrameLayout layout_bmapView;
    private BaiduMapOptions mapOptions;

    private ImageView iv_map_screenshots;
    private ImageView iv_map_big;

    private LinearLayout activity_weather;
    private RelativeLayout ll_outdoor_air_map;

    private TextView mTvRank, mTvAir;
    private ImageView mIvAir;
    /**
     * A drawable resource id for the screen background: one of the weather mipmaps, or the
     * main_blue colour when the code falls in no range.
     */
    private int backbitmap;
    /**
     * True while the map zoom is 10 or less and city markers are shown; false while station
     * markers are shown. It starts false to match the initial zoom of 12.
     */
    private boolean mZoom = false;


    /**
     * Set by getCityAir on its worker thread. It is passed to AirMapActivity as "citys", and stays
     * null until the response is parsed.
     */
    private Weather weather_city;
    /**
     * mCitys is the city-wide list and stations is this city's station list. airs is whichever of
     * the two setMapStation last handed to MapThread.
     */
    private List<Weather.ContentBean> mCitys, stations, airs;
    private MapThread mapThread;
    /**
     * Overwritten for every marker MapThread adds, so it ends up holding the last marker drawn.
     */
    private Marker marker;

    private PopupWindow popupWindow;
    /**
     * The daily forecast entries read in onCreate. The forecast row, the labels and the
     * temperature arrays index it from 0 to 7.
     */
    private List<Weather.ContentBean.DataBeanXXXX.DailyBeanX.DataBeanX.DailyBean> dailys;
    /**
     * The city passed in the intent. Loaders read its id, and the views read its name, point,
     * weather and air readings.
     */
    private Weather weather;

    /**
     * The seven map tabs and, in the next two lists, their texts and underline images. All three
     * are in spList order, so tab i selects pollutant spList.get(i).
     */
    private ArrayList<LinearLayout> mapLinList = new ArrayList<LinearLayout>();
    private ArrayList<TextView> mapTextList = new ArrayList<TextView>();
    private ArrayList<ImageView> mapImageList = new ArrayList<ImageView>();

    private NetUtils netUtils;

    private RankingBean[] ranks;
    /**
     * The full station response, kept so the big-map button can pass it to AirMapActivity.
     */
    private Weather stationWeather;


    /**
     * Fills spList before initView, because the tab and popup listeners index it. The forecast
     * arrays are read before initView too, since the chart gets them there.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        spList.add(AirBean.AQI);
        spList.add(AirBean.PM2D5);
        spList.add(AirBean.PM10);
        spList.add(AirBean.NO2);
        spList.add(AirBean.SO2);
        spList.add(AirBean.O3);
        spList.add(AirBean.CO);
        weather = (Weather) getIntent().getSerializableExtra("weather");
        netUtils = new NetUtils(this);
        // Walks from the first content entry down to the daily list. Any missing level throws
        // here, before any view is built.
        dailys = weather.getContent().get(0).getData().getDaily().get(0).getData().getDaily();
        highTemp = new int[8];
        lowTemp = new int[8];
        // Needs at least eight daily entries; with fewer, get(i) throws and the activity fails to
        // start.
        for (int i = 0; i < 8; i++) {
            highTemp[i] = (int) dailys.get(i).getData().getHigh();
            lowTemp[i] = (int) dailys.get(i).getData().getLow();
        }
        // Views must exist before the loaders start, because the handler fills views that initView
        // looks up and stores in fields.
        initView();
        // The four loaders run at the same time on their own threads, so their results can reach
        // the handler in any order.
        getData();
        getHistory();
        getCityRank();
        getCityAir();
    }

    /**
     * Created with no Looper while the activity is built, so it binds to the main thread's looper
     * and handleMessage runs on the UI thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message codes: 0 carries the station Weather from getData, 1 the OutdoorHistoryBean
            // from getHistory, and 2 the Integer rank from getCityRank.
            switch (msg.what) {
                case 0:
                    //获取当前城市空气站数据
                    stationWeather = (Weather) msg.obj;
                    // A response whose content is null leaves the station tabs and the map as they
                    // were.
                    stations = stationWeather.getContent();
                    if (stations != null) {
                        setStation();
                        // The first draw always uses AQI. This also sets the type field that later
                        // zoom crossings and the big-map button use.
                        setMapStation(AirBean.AQI, stations);
                    }
                    break;
                case 1:
                    //获取城市历史
                    OutdoorHistoryBean outdoorHistoryBean = (OutdoorHistoryBean) msg.obj;
                    // Only the first content entry's air list is kept; each element becomes one
                    // bar in drawTable.
                    airList = outdoorHistoryBean.getContent().get(0).getData().getAir();
                    drawTable(historyType);
                    break;
                case 2:
                    // Unboxes the Integer that getCityRank posted.
                    int value = (int) msg.obj;
                    mTvRank.setText("排名" + value + "位");
                    // Without air readings for the city, the air text stays as it is.
                    if (weather.getContent().get(0).getData().getAir() == null || weather.getContent().get(0).getData().getAir().isEmpty()) {
                        break;
                    }
                    // tv_weather_air and mTvAir are the same view. When the rank arrives, this
                    // replaces the PM2.5 text set in initView with the AQI label and value.
                    double aqi = weather.getContent().get(0).getData().getAir().get(0).getData().getAqi();
                    int airQuality = AirUtil.getAirQuality(aqi, AirBean.AQI);
                    // Levels other than 1 to 6 leave the text unchanged.
                    switch (airQuality) {
                        case 1:
                            mTvAir.setText("优  " + (int) aqi);
                            break;
                        case 2:
                            mTvAir.setText("良  " + (int) aqi);
                            break;
                        case 3:
                            mTvAir.setText("轻度污染  " + (int) aqi);
                            break;
                        case 4:
                            mTvAir.setText("中度污染  " + (int) aqi);
                            break;
                        case 5:
                            mTvAir.setText("重度污染  " + (int) aqi);
                            break;
                        case 6:
                            mTvAir.setText("严重污染  " + (int) aqi);
                            break;
                    }
                    break;
            }
        }
    };
    /**
     * The list OutdoorStationAdapter holds by reference. setStationList clears and refills it,
     * then only notifies the adapter.
     */
    private ArrayList<StationDataBean> stationList = new ArrayList<>();
    private ObservableScrollView scrollView;

    /**
     * Looks up and fills every view from the intent's Weather, wires the click listeners, and
     * creates the map view in code. Results that arrive later are drawn by the handler, not here.
     */
    private void initView() {
        tv_title = (TextView) findViewById(R.id.tv_title);
        iv_top_back = (ImageView) findViewById(R.id.iv_back);
        iv_top_share = (ImageView) findViewById(R.id.iv_top_more);
        iv_top_share.setVisibility(View.VISIBLE);
        iv_top_share.setImageResource(R.mipmap.top_search);
        iv_top_share.setOnClickListener(this);
        scrollView = (ObservableScrollView) findViewById(R.id.scrollView);
        // The title and the location line both show the city name from the first content entry.
        tv_title.setText(weather.getContent().get(0).getName());
        activity_weather = (LinearLayout) findViewById(R.id.activity_weather);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_weather_air = (TextView) findViewById(R.id.tv_weather_air);
        LinearLayout ll_weather_air = (LinearLayout) findViewById(R.id.ll_weather_air);
        ImageView iv_weather_air = (ImageView) findViewById(R.id.iv_weather_air);
        // The PM2.5 badge and its link to AirRankingActivity are set only when the city has air
        // readings. Otherwise the layout's default text stays and the row does nothing on tap.
        if (weather.getContent().get(0).getData().getAir() != null && weather.getContent().get(0).getData().getAir().size() > 0) {
            double pm25 = weather.getContent().get(0).getData().getAir().get(0).getData().getPm25();
            // The level is from the PM2.5 scale, so the badge icon and word can differ from the
            // AQI level shown below.
            switch (AirUtil.getAirQuality(pm25, AirBean.PM2D5)) {
                case 1:
                    iv_weather_air.setImageResource(R.mipmap.icon_exc);
                    tv_weather_air.setText((int) pm25 + " 优 >");
                    break;
                case 2:
                    iv_weather_air.setImageResource(R.mipmap.icon_good);
                    tv_weather_air.setText((int) pm25 + " 良 >");
                    break;
                case 3:
                    iv_weather_air.setImageResource(R.mipmap.icon_slight);
                    tv_weather_air.setText((int) pm25 + " 轻度污染 >");
                    break;
                case 4:
                    iv_weather_air.setImageResource(R.mipmap.icon_mid);
                    tv_weather_air.setText((int) pm25 + " 中度污染 >");
                    break;
                case 5:
                    iv_weather_air.setImageResource(R.mipmap.icon_severe);
                    tv_weather_air.setText((int) pm25 + " 重度污染 >");
                    break;
                case 6:
                    iv_weather_air.setImageResource(R.mipmap.icon_serious);
                    tv_weather_air.setText((int) pm25 + " 严重污染 >");
                    break;
            }
            // The click hands AirRankingActivity the ranks field, the city id and the whole city
            // Weather.
            ll_weather_air.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(WeatherActivity.this, AirRankingActivity.class);
                    intent.putExtra("airList", ranks);
                    intent.putExtra("cityId", weather.getContent().get(0).getId());
                    intent.putExtra("weather", weather);
                    startActivity(intent);
                }
            });

        }
        // These look up the same ids as the air badge above, so mTvAir and mIvAir point at the
        // badge views.
        mTvRank = (TextView) findViewById(R.id.tv_weather_rank);
        mIvAir = (ImageView) findViewById(R.id.iv_weather_air);
        mTvAir = (TextView) findViewById(R.id.tv_weather_air);
        TextView mTvWeatherLocation = (TextView) findViewById(R.id.tv_weather_location);
        mTvWeatherLocation.setText(weather.getContent().get(0).getName());
        // The update time comes from the first current-weather entry, formatted to minutes by
        // StrUtils.toTimeMin.
        long timestamp = weather.getContent().get(0).getData().getWeather().get(0).getTimestamp();
        TextView tv_weather_time = (TextView) findViewById(R.id.tv_weather_time);
        tv_weather_time.setText(StrUtils.toTimeMin(timestamp) + "更新");
        ImageView iv_weather_now = (ImageView) findViewById(R.id.iv_weather_now);
        int code = weather.getContent().get(0).getData().getWeather().get(0).getData().getCode();
        // The ranges do not overlap, so the order of the checks does not matter. For example, code
        // 15 picks the rain background, code 27 haze and code 40 the plain colour.
        if (code >= 0 && code <= 3) {
            backbitmap = R.mipmap.weather_sunny;
        } else if (code >= 4 && code <= 9) {
            backbitmap = R.mipmap.weather_cloudy;
        } else if (code >= 10 && code <= 20) {
            backbitmap = R.mipmap.weather_rain;
        } else if (code >= 26 && code <= 31) {
            backbitmap = R.mipmap.waether_haze;
        } else if (code >= 21 && code <= 25) {
            backbitmap = R.mipmap.weather_snow;
        } else {
            backbitmap = R.color.main_blue;
        }
        // Sets the background on the root layout, which popups also use as their anchor.
        activity_weather.setBackgroundResource(backbitmap);
        try {
            // The weather code names the icon asset, so code 4 opens "4.png". If the asset is
            // missing, the trace is printed and the image stays empty.
            InputStream ims = getResources().getAssets().open(code + ".png");
            Bitmap bitmap = BitmapFactory.decodeStream(ims, null, new BitmapFactory.Options());
            ims.close();
            iv_weather_now.setImageBitmap(bitmap);
        } catch (IOException e) {
            e.printStackTrace();
        }
        TextView tv_weather_1 = (TextView) findViewById(R.id.tv_weather_1);
        tv_weather_1.setText(weather.getContent().get(0).getData().getWeather().get(0).getData().getText() + " " + (int) weather.getContent().get(0).getData().getWeather().get(0).getData().getTemperature() + "℃");
        TextView tv_weather_2 = (TextView) findViewById(R.id.tv_weather_2);
        tv_weather_2.setText("湿度" + (int) weather.getContent().get(0).getData().getWeather().get(0).getData().getHumidity() + "% " + weather.getContent().get(0).getData().getWeather().get(0).getData().getWind_direction() + "风" + (int) weather.getContent().get(0).getData().getWeather().get(0).getData().getWind_scale() + "级");
        LinearLayout ll_weather_forecast = (LinearLayout) findViewById(R.id.ll_weather_forecast);
        LinearLayout ll_weather_forecast_night = (LinearLayout) findViewById(R.id.ll_weather_forecast_night);
        // Cleared first, so the loop always leaves exactly eight columns in each row.
        ll_weather_forecast.removeAllViews();
        ll_weather_forecast_night.removeAllViews();
        // Each pass builds one day column and one night column, both from dailys.get(i).
        for (int i = 0; i < 8; i++) {
            View view = View.inflate(this, R.layout.day_weather, null);
            LinearLayout linearLayout = new LinearLayout(this);
            // One params object with weight 1 is shared by the day and night wrappers, so all
            // eight columns split each row evenly.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            layoutParams.gravity = Gravity.CENTER;
            linearLayout.setGravity(Gravity.CENTER);
            linearLayout.setLayoutParams(layoutParams);
            linearLayout.addView(view);
            ll_weather_forecast.addView(linearLayout);
            View view1 = View.inflate(this, R.layout.night_weather, null);
            LinearLayout linearLayout1 = new LinearLayout(this);
            linearLayout1.setLayoutParams(layoutParams);
            linearLayout1.addView(view1);
            ll_weather_forecast_night.addView(linearLayout1);
            TextView tv_forecast_week1 = (TextView) view.findViewById(R.id.tv_forecast_week1);
            // Both sides go through toTimeByDay, so the labels compare days as that format prints
            // them, not as exact timestamps.
            String day = StrUtils.toTimeByDay(dailys.get(i).getTimestamp());
            String today = StrUtils.toTimeByDay(System.currentTimeMillis());
            // The entry's toTimeByDay string is compared with those of now, now minus a day and
            // now plus a day. Any other entry is labelled through changeWeek.
            String yesterday = StrUtils.toTimeByDay(System.currentTimeMillis() - 24 * 60 * 60 * 1000);
            String tomorrow = StrUtils.toTimeByDay(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
            if (day.equals(today)) {
                tv_forecast_week1.setText("今天");
            } else if (day.equals(yesterday)) {
                tv_forecast_week1.setText("昨天");
            } else if (day.equals(tomorrow)) {
                tv_forecast_week1.setText("明天");
            } else {
                // Days that are not adjacent to today get a weekday from changeWeek, fed by the
                // year-formatted timestamp.
                tv_forecast_week1.setText(StrUtils.changeWeek(StrUtils.toTimeByYear(dailys.get(i).getTimestamp())));
            }
            TextView tv_forecast_day1 = (TextView) view.findViewById(R.id.tv_forecast_day1);
            // The date line uses the same day string that was compared above.
            tv_forecast_day1.setText(StrUtils.toTimeByDay(dailys.get(i).getTimestamp()));
            ImageView iv_forecast_1 = (ImageView) view.findViewById(R.id.iv_forecast_1);
            try {
                // code_day is cast to int to form the file name, so 7.0 opens "7.png". Night icons
                // use code_night in the same way.
                InputStream ims = getResources().getAssets().open((int) dailys.get(i).getData().getCode_day() + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(ims, null, new BitmapFactory.Options());
                ims.close();
                iv_forecast_1.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            TextView tv_forecast_weather1 = (TextView) view.findViewById(R.id.tv_forecast_weather1);
            tv_forecast_weather1.setText(dailys.get(i).getData().getText_day());
            ImageView iv_forecast_night1 = (ImageView) view1.findViewById(R.id.iv_forecast_night1);
            try {
                InputStream ims = getResources().getAssets().open((int) dailys.get(i).getData().getCode_night() + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(ims, null, new BitmapFactory.Options());
                ims.close();
                iv_forecast_night1.setImageBitmap(bitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
            TextView tv_forecast_night1 = (TextView) view1.findViewById(R.id.tv_forecast_night1);
            tv_forecast_night1.setText(dailys.get(i).getData().getText_night());
            TextView tv_night_wind = (TextView) view1.findViewById(R.id.tv_night_wind);
            // The night column shows the daily wind direction and the wind scale truncated to int,
            // followed by the wind and level characters.
            tv_night_wind.setText(dailys.get(i).getData().getWind_direction() + "风" + (int) dailys.get(i).getData().getWind_scale() + "级");
        }
        // The chart draws from the two arrays filled in onCreate; invalidate makes it redraw with
        // them.
        WeatherChartView wcv = (WeatherChartView) findViewById(R.id.wcv);
        wcv.setTempDay(highTemp);
        wcv.setTempNight(lowTemp);
        wcv.invalidate();
        // The pollutant panel is filled only when air readings exist; otherwise its texts stay as
        // the layout set them.
        if (weather.getContent().get(0).getData().getAir() != null && weather.getContent().get(0).getData().getAir().size() > 0) {
            Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX data = weather.getContent().get(0).getData().getAir().get(0).getData();
            TextView tv_outdoor_air_air = (TextView) findViewById(R.id.tv_outdoor_air_air);
            TextView tv_outdoor_air_aqi = (TextView) findViewById(R.id.tv_outdoor_air_aqi);
            double aqi = data.getAqi();
            // Uses the AQI scale; a level outside 1 to 6 leaves the word empty.
            switch (AirUtil.getAirQuality(aqi, AirBean.AQI)) {
                case 1:
                    tv_outdoor_air_air.setText("优");
                    break;
                case 2:
                    tv_outdoor_air_air.setText("良");
                    break;
                case 3:
                    tv_outdoor_air_air.setText("轻度污染");
                    break;
                case 4:
                    tv_outdoor_air_air.setText("中度污染");
                    break;
                case 5:
                    tv_outdoor_air_air.setText("重度污染");
                    break;
                case 6:
                    tv_outdoor_air_air.setText("严重污染");
                    break;
            }
            // Every value but CO is truncated to int, so an AQI of 87.6 shows 87.
            tv_outdoor_air_aqi.setText((int) aqi + "");
            TextView tv_outdoor_air_pm2d5 = (TextView) findViewById(R.id.tv_outdoor_air_pm2d5);
            double pm25 = data.getPm25();
            tv_outdoor_air_pm2d5.setText((int) pm25 + "");
            TextView tv_outdoor_air_pm10 = (TextView) findViewById(R.id.tv_outdoor_air_pm10);
            double pm10 = data.getPm10();
            tv_outdoor_air_pm10.setText((int) pm10 + "");
            TextView tv_outdoor_air_so2 = (TextView) findViewById(R.id.tv_outdoor_air_so2);
            double so2 = data.getSo2();
            tv_outdoor_air_so2.setText((int) so2 + "");
            TextView tv_outdoor_air_no2 = (TextView) findViewById(R.id.tv_outdoor_air_no2);
            double no2 = data.getNo2();
            tv_outdoor_air_no2.setText((int) no2 + "");
            TextView tv_outdoor_air_co = (TextView) findViewById(R.id.tv_outdoor_air_co);
            double co = data.getCo();
            // CO goes through StrUtils.changeDouble instead of the int cast used for the others.
            tv_outdoor_air_co.setText(StrUtils.changeDouble(co) + "");
            TextView tv_outdoor_air_o3 = (TextView) findViewById(R.id.tv_outdoor_air_o3);
            double o3 = data.getO3();
            tv_outdoor_air_o3.setText((int) o3 + "");
            ImageView iv_pro_aqi = (ImageView) findViewById(R.id.iv_pro_aqi);
            ImageView iv_pro_pm2d5 = (ImageView) findViewById(R.id.iv_pro_pm2d5);
            ImageView iv_pro_pm10 = (ImageView) findViewById(R.id.iv_pro_pm10);
            // Only the AQI, PM2.5 and PM10 info icons are wired. proPopupWindow has text only for
            // these three.
            iv_pro_aqi.setOnClickListener(this);
            iv_pro_pm2d5.setOnClickListener(this);
            iv_pro_pm10.setOnClickListener(this);
        }
        tv_outdoor_history_type = (TextView) findViewById(R.id.tv_outdoor_history_type);
        LinearLayout ll_outdoor_history_type = (LinearLayout) findViewById(R.id.ll_outdoor_history_type);
        // BarCharts draws onto the spreadBarChart view that drawTable passes to it on each redraw.
        barChart = new BarCharts();
        spreadBarChart = (BarChart) findViewById(R.id.spreadBarChart);
        // Opens the pollutant popup for the history chart; showPopuw tells this case apart by the
        // TextView it receives.
        ll_outdoor_history_type.setOnClickListener(this);

        LinearLayout ll_weather_map_aqi = (LinearLayout) findViewById(R.id.ll_weather_map_aqi);
        LinearLayout ll_weather_map_pm2d5 = (LinearLayout) findViewById(R.id.ll_weather_map_pm2d5);
        LinearLayout ll_weather_map_pm10 = (LinearLayout) findViewById(R.id.ll_weather_map_pm10);
        LinearLayout ll_weather_map_no2 = (LinearLayout) findViewById(R.id.ll_weather_map_no2);
        LinearLayout ll_weather_map_so2 = (LinearLayout) findViewById(R.id.ll_weather_map_so2);
        LinearLayout ll_weather_map_o3 = (LinearLayout) findViewById(R.id.ll_weather_map_o3);
        LinearLayout ll_weather_map_co = (LinearLayout) findViewById(R.id.ll_weather_map_co);
        mapLinList.add(ll_weather_map_aqi);
        mapLinList.add(ll_weather_map_pm2d5);
        mapLinList.add(ll_weather_map_pm10);
        mapLinList.add(ll_weather_map_no2);
        mapLinList.add(ll_weather_map_so2);
        mapLinList.add(ll_weather_map_o3);
        mapLinList.add(ll_weather_map_co);
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_aqi));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_pm2d5));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_pm10));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_no2));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_so2));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_o3));
        mapTextList.add((TextView) findViewById(R.id.tv_weather_map_co));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_aqi));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_pm2d5));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_pm10));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_no2));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_so2));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_o3));
        mapImageList.add((ImageView) findViewById(R.id.iv_weather_map_co));

        // finalI copies the loop index so each listener keeps its own tab position.
        for (int i = 0; i < mapLinList.size(); i++) {
            int finalI = i;
            mapLinList.get(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Highlights the tapped tab, greys the rest, and redraws the map for that
                    // tab's pollutant.
                    for (int j = 0; j < mapTextList.size(); j++) {
                        if (finalI == j) {
                            mapTextList.get(j).setTextColor(getResources().getColor(R.color.white));
                            mapImageList.get(j).setVisibility(View.VISIBLE);
                            // Draws the cities when zoomed out and the stations when zoomed in,
                            // which keeps the marker set matched to the current zoom.
                            if (mZoom) {
                                setMapStation(spList.get(j), mCitys);
                            } else {
                                setMapStation(spList.get(j), stations);
                            }
                        } else {
                            mapTextList.get(j).setTextColor(getResources().getColor(R.color.text_color_666666));
                            mapImageList.get(j).setVisibility(View.GONE);
                        }
                    }
                }
            });
        }
        iv_map_screenshots = (ImageView) findViewById(R.id.iv_map_screenshots);
        layout_bmapView = (FrameLayout) findViewById(R.id.layout_bmapView);
        // The zoom controls, compass, scale bar and overlooking gestures are off; the map starts
        // centred on the city at zoom 12.
        mapOptions = new BaiduMapOptions();
        mapOptions.zoomControlsEnabled(false);
        mapOptions.compassEnabled(false);
        mapOptions.scaleControlEnabled(false);
        mapOptions.overlookingGesturesEnabled(false);
        // The point's y is used as latitude and x as longitude, the order LatLng takes. The marker
        // code follows the same order.
        LatLng cenpt = new LatLng(weather.getContent().get(0).getPoint().getY(), weather.getContent().get(0).getPoint().getX());
        MapStatus mapStatus = new MapStatus.Builder().target(cenpt).zoom(12).build();
        mapOptions.mapStatus(mapStatus);
        // The MapView is built in code from these options and added to layout_bmapView below, not
        // inflated from the layout.
        mapView = new MapView(this, mapOptions);
        map = mapView.getMap();
        map.setMapType(BaiduMap.MAP_TYPE_NORMAL);
        // Child 0 of the MapView is the surface that receives touches, so the listener goes on it.
        View view = mapView.getChildAt(0);
        // 触摸地图时阻止外层ScrollView拦截事件
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch event but ACTION_UP keeps the scroll view from taking over, so drags
                // pan the map; lifting the finger hands scrolling back.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollView.requestDisallowInterceptTouchEvent(false);
                } else {
                    scrollView.requestDisallowInterceptTouchEvent(true);
                }
                // Returning false lets the map still handle the event itself.
                return false;
            }
        });
        layout_bmapView.addView(mapView);
        ImageView iv_map_location = (ImageView) findViewById(R.id.iv_map_location);
        ll_outdoor_map = (LinearLayout) findViewById(R.id.ll_outdoor_map);
        tv_outdoor_map = (TextView) findViewById(R.id.tv_outdoor_map);
        iv_map_big = (ImageView) findViewById(R.id.iv_map_big);
        ll_outdoor_air_map = (RelativeLayout) findViewById(R.id.ll_outdoor_air_map);
        iv_map_location.setOnClickListener(this);
        ll_outdoor_map.setOnClickListener(this);
        iv_map_big.setOnClickListener(this);
        // Each marker carries a Bundle from MapThread with "info", the station or city entry, and
        // "type", the pollutant it was drawn with.
        map.setOnMarkerClickListener(new BaiduMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                Bundle bundle = marker.getExtraInfo();
                // The bundle's own type is used, so the popup level matches the number on the
                // marker even if the tab has changed since.
                Weather.ContentBean stationsBean = (Weather.ContentBean) bundle.getSerializable("info");
                String type = bundle.getString("type");
                View inflate = View.inflate(WeatherActivity.this, R.layout.map_marker_dialog, null);
                TextView tv_marker_station = (TextView) inflate.findViewById(R.id.tv_marker_station);
                TextView tv_marker_air = (TextView) inflate.findViewById(R.id.tv_marker_air);
                TextView tv_marker_provinces = (TextView) inflate.findViewById(R.id.tv_marker_provinces);
                int airQuality = 0;
                // airQuality stays 0 when the type matches no key, and then no level text is set.
                if (type.equals(AirBean.AQI)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getAqi(), AirBean.AQI);
                } else if (type.equals(AirBean.PM2D5)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getPm25(), AirBean.PM2D5);
                } else if (type.equals(AirBean.PM10)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getPm10(), AirBean.PM10);
                } else if (type.equals(AirBean.SO2)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getSo2(), AirBean.SO2);
                } else if (type.equals(AirBean.NO2)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getNo2(), AirBean.NO2);
                } else if (type.equals(AirBean.CO)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getCo(), AirBean.CO);
                } else if (type.equals(AirBean.O3)) {
                    airQuality = AirUtil.getAirQuality(stationsBean.getData().getAir().get(0).getData().getO3(), AirBean.O3);
                }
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
                tv_marker_station.setText(stationsBean.getName());
                tv_marker_provinces.setText(stationsBean.getProvince());
                // The info window is placed at the entry's own point, with y as latitude.
                LatLng pt = new LatLng(stationsBean.getPoint().getY(), stationsBean.getPoint().getX());
                //初始化InfoWindow
                InfoWindow.OnInfoWindowClickListener listener = new InfoWindow.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick() {
                        //隐藏InfoWindow
                        map.hideInfoWindow();
                    }
                };
                // Renders the inflated layout to a bitmap, places it at the point with a y offset
                // of -47, and hides it again on click.
                InfoWindow mInfoWindow = new InfoWindow(BitmapDescriptorFactory.fromView(inflate), pt, -47, listener);
                //显示InfoWindow
                map.showInfoWindow(mInfoWindow);
                // Returning true marks the click as handled.
                return true;
            }
        });

        //地图状态改变相关监听
        map.setOnMapStatusChangeListener(new BaiduMap.OnMapStatusChangeListener() {
            @Override
            public void onMapStatusChangeStart(MapStatus mapStatus) {

            }

            @Override
            public void onMapStatusChange(MapStatus mapStatus) {
                // The station list is drawn above zoom 10 and the city list at 10 or below. mZoom
                // makes this redraw only on a crossing: zooming from 12 to 9 redraws once with the
                // cities, and further zooming out does nothing.
                if (mapStatus.zoom > 10) {
                    if (mZoom) {
                        mZoom = false;
                        // Redraws with the type field, so the pollutant in use carries across the
                        // switch between lists.
                        setMapStation(type, stations);
                    }
                } else {
                    if (!mZoom) {
                        mZoom = true;
                        setMapStation(type, mCitys);
                    }
                }
            }

            @Override
            public void onMapStatusChangeFinish(MapStatus mapStatus) {

            }
        });
        // The station views are looked up here and filled by setStation once message 0 arrives.
        ll_outdoor_station = (LinearLayout) findViewById(R.id.ll_outdoor_station);
        hs_outdoor_station = (HorizontalScrollView) findViewById(R.id.hs_outdoor_station);
        lv_outdoor_station = (MyListView) findViewById(R.id.lv_outdoor_station);
    }

    /**
     * Handles the clicks of the views wired to this activity in initView.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_map_location:
                // Recentres on the city at zoom 12, the same status the map started with. If this
                // crosses zoom 10, the zoom listener also swaps the markers.
                LatLng cenpt = new LatLng(weather.getContent().get(0).getPoint().getY(), weather.getContent().get(0).getPoint().getX());
                MapStatus mMapStatus = new MapStatus.Builder().target(cenpt).zoom(12).build();
                //定义MapStatusUpdate对象，以便描述地图状态将要发生的变化
                MapStatusUpdate mMapStatusUpdate = MapStatusUpdateFactory.newMapStatus(mMapStatus);
                map.setMapStatus(mMapStatusUpdate);
                break;
            case R.id.iv_top_more:
                // Opens the city picker and finishes this screen, so Back does not return here.
                Intent intent = new Intent(this, CityActivity.class);
                startActivity(intent);
                finish();
                break;
            case R.id.iv_pro_aqi:
                // Each info icon opens the explanation popup for its own pollutant.
                proPopupWindow(AirBean.AQI);
                break;
            case R.id.iv_pro_pm2d5:
                proPopupWindow(AirBean.PM2D5);
                break;
            case R.id.iv_pro_pm10:
                proPopupWindow(AirBean.PM10);
                break;
            case R.id.ll_outdoor_history_type:
                // Both rows open the same pollutant list; the TextView passed tells showPopuw
                // which chart or map to update.
                showPopuw(tv_outdoor_history_type);
                break;
            case R.id.ll_outdoor_map:
                showPopuw(tv_outdoor_map);
                break;
            case R.id.iv_map_big:
                // The big map opens on the first station, so it waits for the station readings.
                if (stations == null) {
                    break;
                }
                Intent it = new Intent(this, AirMapActivity.class);
                it.putExtra("status", stationWeather);
                // weather_city is null until getCityAir has parsed its response, and it is passed
                // as it is.
                it.putExtra("citys", weather_city);
                it.putExtra("type", type);
                startActivity(it);
                break;
        }
    }

    private int scene;

    private void share(int scene) {
        this.scene = scene;
        map.snapshot(new BaiduMap.SnapshotReadyCallback() {
            @Override
            public void onSnapshotReady(Bitmap snapshot) {
                iv_map_screenshots.setVisibility(View.VISIBLE);
                ll_outdoor_air_map.setVisibility(View.GONE);
                iv_map_screenshots.setImageBitmap(snapshot);
                new Thread() {
                    @Override
                    public void run() {
                        super.run();
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        handler.obtainMessage(3).sendToTarget();
                    }
                }.start();
            }
        });
    }

    private String buildTransaction(final String type) {
        return type == null ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }


    /**
     * Shows a centred popup with the title and text for AQI, PM2.5 or PM10. Other types leave the
     * layout's own texts.
     */
    public void proPopupWindow(String type) {
        // The local popup shadows the field of the same name; the button's listener dismisses this
        // local one.
        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.outdoor_pro_popup, null);
        TextView tv_pro_popup_title = (TextView) view.findViewById(R.id.tv_pro_popup_title);
        TextView tv_pro_popup_data = (TextView) view.findViewById(R.id.tv_pro_popup_data);
        Button bt_pro_popup = (Button) view.findViewById(R.id.bt_pro_popup);
        if (type.equals(AirBean.AQI)) {
            tv_pro_popup_title.setText(getString(R.string.aqi));
            tv_pro_popup_data.setText(getString(R.string.aqi_introduce));
        } else if (type.equals(AirBean.PM2D5)) {
            tv_pro_popup_title.setText(getString(R.string.pm2d5));
            tv_pro_popup_data.setText(getString(R.string.pm2d5_introduce));
        } else if (type.equals(AirBean.PM10)) {
            tv_pro_popup_title.setText(getString(R.string.pm10));
            tv_pro_popup_data.setText(getString(R.string.pm10_introduce));
        }
        bt_pro_popup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        popupWindow.setContentView(view);
        // A background drawable is set, and the popup is focusable and touchable outside, so a tap
        // outside it or Back dismisses it.
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Anchored to the root layout and centred on the screen.
        popupWindow.showAtLocation(activity_weather, Gravity.CENTER, 0, 0);
    }

    /**
     * Fetches the city's air history on a worker thread and posts it as message 1.
     */
    private void getHistory() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                long nowTime = System.currentTimeMillis();
                // The request covers the week that ends now.
                long time = 1000 * 60 * 60 * 24 * 7;
                // start is now minus 604,800,000 ms and duration is the same span, so the window
                // ends at now.
                String dataByGet = netUtils.doGet(UrlUtils.BASE_HEAD + "/weather/data?locationTypes=city&locationInfo=true&dataTypes=air&cityId=" + weather.getContent().get(0).getId() + "&start=" + (nowTime - time) + "&duration=" + time);
                Gson gson = new Gson();
                // Gson gives null for an empty body, which the next check relies on.
                OutdoorHistoryBean outdoorHistoryBean = gson.fromJson(dataByGet, OutdoorHistoryBean.class);
                // A failed request gives an empty body and no bean, and then nothing is posted.
                if (outdoorHistoryBean != null) {
                    handler.obtainMessage(1, outdoorHistoryBean).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Shows the seven pollutant keys as a drop-down under tv. The chosen key updates either the
     * history chart or the map, then labels tv.
     */
    private void showPopuw(final TextView tv) {
        PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.popupwindow_outdoor, null);
        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        ListView listView = (ListView) view.findViewById(R.id.listview_popup);
        // Positions in TypeListAdapter are indexes into spList, so position turns back into the
        // same key below.
        listView.setAdapter(new TypeListAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Compares by identity with the history TextView; any other TextView is taken to
                // be the map selector.
                if (tv.equals(tv_outdoor_history_type)) {
                    // Stored before drawing, so if the history has not arrived yet, the handler
                    // later draws this choice.
                    historyType = spList.get(position);
                    drawTable(historyType);
                    tv.setText(spList.get(position));
                } else {
                    // Picks the list that matches the current zoom, as the map tabs do.
                    if (mZoom) {
                        setMapStation(spList.get(position), mCitys);
                    } else {
                        setMapStation(spList.get(position), stations);
                    }
                    tv.setText(spList.get(position));
                }
                popupWindow.dismiss();
            }
        });
        popupWindow.setFocusable(true);
        // Focusable so Back or a tap outside closes it; AnimTools gives the open and close
        // animation.
        popupWindow.setAnimationStyle(R.style.AnimTools);
        popupWindow.showAsDropDown(tv, 0, 0);
    }

    /**
     * Rebuilds timeList and dataList from airList for one pollutant and redraws spreadBarChart.
     */
    private void drawTable(String type) {
        // Until the history has arrived there is nothing to draw. The handler draws the type
        // picked by then.
        if (airList == null) {
            return;
        }
        // Both lists are cleared so a redraw never keeps the bars of the previous pollutant.
        timeList.clear();
        dataList.clear();
        for (OutdoorHistoryBean.ContentBean.DataBeanX.AirBean bean : airList) {
            // Each label is the day string with the day character, then the hour string with the
            // hour character, both from the same timestamp.
            String time = StrUtils.toTimeByDay(bean.getTimestamp()) + "日" + StrUtils.toTimeByHour(bean.getTimestamp()) + "时";
            timeList.add(time);
            // An unknown type adds labels but no values, which leaves the chart with labels and no
            // bars.
            if (type.equals(AirBean.AQI)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getAqi())));
            } else if (type.equals(AirBean.PM2D5)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getPm25())));
            } else if (type.equals(AirBean.PM10)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getPm10())));
            } else if (type.equals(AirBean.SO2)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getSo2())));
            } else if (type.equals(AirBean.NO2)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getNo2())));
            } else if (type.equals(AirBean.CO)) {
                // CO uses StrUtils.changeDouble while the other pollutants use changeDouble3, and
                // the result is parsed back to a Double.
                dataList.add(Double.valueOf(StrUtils.changeDouble(bean.getData().getCo())));
            } else if (type.equals(AirBean.O3)) {
                dataList.add(Double.valueOf(StrUtils.changeDouble3(bean.getData().getO3())));
            }
        }
        // The flag passed to showBarChart depends only on the count: 16 readings pass true and 15
        // pass false.
        if (dataList.size() > 15) {
            barChart.showBarChart(spreadBarChart, getBarData(timeList, dataList, type), true);
        } else {
            barChart.showBarChart(spreadBarChart, getBarData(timeList, dataList, type), false);
        }
    }


    /**
     * X轴的Data、Y轴的数值
     */
    public BarData getBarData(ArrayList<String> bottomDate, ArrayList<Double> data, String type) {
        //创建Y轴的对象
        ArrayList<BarEntry> yValues = new ArrayList<BarEntry>();

        // One entry per value, with x index i, so bar i lines up with label i of bottomDate.
        for (int i = 0; i < data.size(); i++) {
            //将Y轴的数据放入
            float val = Float.parseFloat(data.get(i).toString());
            // The Double goes to float through its string form, so 87.25 becomes 87.25f.
            yValues.add(new BarEntry(val, i));
        }
        BarDataSet barDataSet = new BarDataSet(yValues, "测试图");

        //柱子的颜色
        ArrayList<Integer> colors = new ArrayList<Integer>();
        // Each bar's colour is picked from its own level on the scale of the chosen type.
        for (int i = 0; i < data.size(); i++) {
            Double num = data.get(i);
            // A level outside 1 to 6 adds no colour, so the colour list is then shorter than the
            // list of entries.
            int airQuality = AirUtil.getAirQuality(num, type);
            switch (airQuality) {
                case 1:
                    colors.add(getResources().getColor(R.color.air_level1));
                    break;
                case 2:
                    colors.add(getResources().getColor(R.color.air_level2));
                    break;
                case 3:
                    colors.add(getResources().getColor(R.color.air_level3));
                    break;
                case 4:
                    colors.add(getResources().getColor(R.color.air_level4));
                    break;
                case 5:
                    colors.add(getResources().getColor(R.color.air_level5));
                    break;
                case 6:
                    colors.add(getResources().getColor(R.color.air_level6));
                    break;
            }
        }
        // setColors gets one colour per bar, in bar order.
        barDataSet.setColors(colors);
        //阴影颜色
        barDataSet.setBarShadowColor(Color.parseColor("#01000000"));
        //把所有要显示的柱子数据放在BarDataSet对象中，可以包含多个BarDataSet
        ArrayList<BarDataSet> dataSets = new ArrayList<BarDataSet>();
        dataSets.add(barDataSet);

        //设置柱子上数值的颜色
        barDataSet.setValueTextColor(Color.parseColor("#ffffff"));
        //竖线选择时候透明度
        barDataSet.setHighLightAlpha(0);
        //所有Y轴数字是否显示
        barDataSet.setDrawValues(true);


        // The label list gives the x-axis texts and the one data set gives the bars.
        BarData barData = new BarData(bottomDate, dataSets);
        return barData;
    }

    /**
     * Backs the pollutant drop-down, with one row per spList key in spList order.
     */
    class TypeListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return spList.size();
        }

        @Override
        public Object getItem(int position) {
            return spList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new TextView is built on every call; convertView is not reused.
            TextView textView = new TextView(WeatherActivity.this);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(12);
            textView.setText(spList.get(position));
            return textView;
        }
    }

    /**
     * Loads this city's stations on a worker thread and posts them as message 0. Without a
     * connection it only shows a toast, and the station tabs and map stay empty.
     */
    private void getData() {
        if (!netUtils.isNetworkConnected()) {
            Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // Asks for station locations in this city with their air data, using the city
                    // id from the intent.
                    String strLocation = netUtils.getLocation(UrlUtils.BASE_HEAD + "/weather/data?locationTypes=station&locationInfo=true&&dataTypes=air&cityId=" + weather.getContent().get(0).getId());
                    // A null or empty reply posts nothing, so the handler never sees it.
                    if (strLocation != null && !strLocation.equals("")) {
                        Gson gson = new Gson();
                        // This local weather shadows the field, so the city from the intent is
                        // left unchanged.
                        Weather weather = gson.fromJson(strLocation, Weather.class);
                        handler.obtainMessage(0, weather).sendToTarget();
                    }
                }
            }.start();
        }
    }

    /**
     * Builds one tab per station, highlights the first, and shows its readings. It expects
     * stations to hold at least one entry, since it ends by showing index 0.
     */
    private void setStation() {
        // Cleared first, so a second station response replaces the tabs instead of adding to them.
        ll_outdoor_station.removeAllViews();
        // Each ViewBean keeps a tab's root, text and underline, so a click can restyle every tab.
        final ArrayList<ViewBean> viewList = new ArrayList<>();
        for (int i = 0; i < stations.size(); i++) {
            final View view = View.inflate(this, R.layout.horizontal_scroll_view, null);
            TextView tv_outdoor_hs = (TextView) view.findViewById(R.id.tv_outdoor_hs);
            View view_outdoor_hs = view.findViewById(R.id.view_outdoor_hs);
            tv_outdoor_hs.setText(stations.get(i).getName());
            // Only the first tab starts highlighted, matching setStationList(0) below.
            if (i == 0) {
                tv_outdoor_hs.setTextColor(getResources().getColor(R.color.white));
                view_outdoor_hs.setVisibility(View.VISIBLE);
            } else {
                tv_outdoor_hs.setTextColor(getResources().getColor(R.color.text_color_666666));
                view_outdoor_hs.setVisibility(View.GONE);
            }
            viewList.add(new ViewBean(view, tv_outdoor_hs, view_outdoor_hs));
            ll_outdoor_station.addView(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tab whose root equals the clicked view is highlighted and shows its
                    // station; every other tab is greyed.
                    for (int j = 0; j < viewList.size(); j++) {
                        if (v.equals(viewList.get(j).view)) {
                            viewList.get(j).textView.setTextColor(getResources().getColor(R.color.white));
                            viewList.get(j).lineView.setVisibility(View.VISIBLE);
                            setStationList(j);
                        } else {
                            viewList.get(j).textView.setTextColor(getResources().getColor(R.color.text_color_666666));
                            viewList.get(j).lineView.setVisibility(View.GONE);
                        }
                    }
                    //控制滚动
                    int scrollViewWidth = hs_outdoor_station.getWidth();
                    // Centres the tapped tab. With a scroll view 360 px wide and a tab at x 500
                    // that is 100 px wide, the centre is 550 and the scroll goes to 550 − 180 =
                    // 370.
                    int rb_px = (int) view.getX() + view.getWidth() / 2;
                    hs_outdoor_station.scrollTo(rb_px - scrollViewWidth / 2, 0);
                }
            });
        }
        // Shows the first station's rows before any tab is tapped.
        setStationList(0);
    }

    /**
     * Fills the seven pollutant rows for station i. A station without air readings leaves the rows
     * of the station shown before.
     */
    private void setStationList(int i) {
        if (stations.get(i).getData().getAir() != null && stations.get(i).getData().getAir().size() > 0) {
            Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX data = stations.get(i).getData().getAir().get(0).getData();
            // Clearing and refilling the same list lets the adapter, which holds this list, see
            // the new rows.
            stationList.clear();
            // The third argument is the progress bar maximum per pollutant: 400 for AQI, 350
            // PM2.5, 500 PM10, 650 SO2, 700 NO2, 35 CO and 300 O3.
            stationList.add(new StationDataBean(AirBean.AQI, data.getAqi(), 400));
            stationList.add(new StationDataBean(AirBean.PM2D5, data.getPm25(), 350));
            stationList.add(new StationDataBean(AirBean.PM10, data.getPm10(), 500));
            stationList.add(new StationDataBean(AirBean.SO2, data.getSo2(), 650));
            stationList.add(new StationDataBean(AirBean.NO2, data.getNo2(), 700));
            stationList.add(new StationDataBean(AirBean.CO, data.getCo(), 35));
            stationList.add(new StationDataBean(AirBean.O3, data.getO3(), 300));

            // The adapter is created once, on the first fill; later fills only notify it.
            if (stationListAdapter == null) {
                stationListAdapter = new OutdoorStationAdapter(this, stationList);
                lv_outdoor_station.setAdapter(stationListAdapter);
            } else {
                stationListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Fetches the city's rank on a worker thread and posts the int "value" as message 2.
     */
    private void getCityRank() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = netUtils.doGet(UrlUtils.AIR_RANKING + "/" + weather.getContent().get(0).getId());
                // An empty reply posts nothing, and a reply without an int "value" prints a trace
                // and also posts nothing.
                if (!TextUtils.isEmpty(s)) {
                    try {
                        JSONObject jsonObject = new JSONObject(s);
                        int value = jsonObject.getInt("value");
                        handler.obtainMessage(2, value).sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();

    }

    /**
     * Stores the pollutant and list in fields and starts a new MapThread. Each thread reads the
     * fields when it runs, so the values from the latest call are the ones drawn.
     */
    private void setMapStation(String type, List<Weather.ContentBean> stations) {
        this.type = type;
        this.airs = stations;
        mapThread = new MapThread();
        mapThread.start();
    }

    /**
     * Loads the city-wide air list, size 500, on a worker thread. It sets weather_city and mCitys
     * directly instead of posting a message.
     */
    private void getCityAir() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = netUtils.doGet(UrlUtils.BASE_WEATHER + "data?locationTypes=city&locationInfo=true&dataTypes=air&size=500");
                if (!s.equals("")) {
                    Gson gson = new Gson();
                    // Until these are set, a zoomed-out redraw gets a null list, and MapThread
                    // only clears the map.
                    weather_city = gson.fromJson(s, Weather.class);
                    mCitys = weather_city.getContent();
                }
            }
        }.start();
    }

    /**
     * Shows one row per pollutant, with the reading, a level word, and a progress bar whose
     * drawable matches the level.
     */
    class OutdoorStationAdapter extends BaseAdapter {
        private ArrayList<StationDataBean> stationList;
        private Context mContext;

        /**
         * Keeps the list reference it is given, so changes the activity makes to that list show
         * after notifyDataSetChanged.
         */
        public OutdoorStationAdapter(Context mContext, ArrayList<StationDataBean> stationList) {
            this.mContext = mContext;
            this.stationList = stationList;
        }

        @Override
        public int getCount() {
            return stationList.size();
        }

        @Override
        public Object getItem(int position) {
            return stationList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // A new row is inflated only when no recycled view is given; otherwise the ViewHolder
            // in its tag gives the views back without lookups.
            if (convertView == null) {
                convertView = View.inflate(mContext, R.layout.outdoor_statin_item, null);
                viewHolder = new ViewHolder();
                viewHolder.progressBar = (ProgressBar) convertView.findViewById(R.id.progress);
                viewHolder.tv_level = (TextView) convertView.findViewById(R.id.tv_outdoor_level);
                viewHolder.tv_num = (TextView) convertView.findViewById(R.id.tv_outdoor_num);
                viewHolder.tv_type = (TextView) convertView.findViewById(R.id.tv_outdoor_type);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            String type = stationList.get(position).type;
            double num = stationList.get(position).num;

            viewHolder.tv_type.setText(type);
            // CO shows the full double, for example 0.8; every other pollutant is truncated, so
            // 87.6 shows 87.
            if (type.equals(AirBean.CO)) {
                viewHolder.tv_num.setText(num + "");
            } else {
                viewHolder.tv_num.setText((int) num + "");
            }
            // The maximum comes from the row's bean, as set in setStationList.
            viewHolder.progressBar.setMax(stationList.get(position).max);
            // Adds 5 to the truncated value, so a reading of 0 still fills 5 units; for example,
            // AQI 72 shows 77 of 400.
            viewHolder.progressBar.setProgress((int) num + 5);

            // Because rows are recycled, a type that matches no branch keeps the level text and
            // drawable of whatever row used this view before.
            if (type.equals(AirBean.AQI)) {
                // Each type has its own thresholds, checked in rising order with ≤. For example,
                // AQI 120 fails 50 and 100, passes 150, and shows the third level with
                // progress_back3.
                if (num <= 50) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 100) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 150) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 200) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 300) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.PM2D5)) {
                // For PM2.5, a reading of 80 is above 75 and at most 115, so it gets the third
                // level.
                if (num <= 35) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 75) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 115) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 150) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 250) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.PM10)) {
                if (num <= 50) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 150) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 250) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 350) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 420) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.SO2)) {
                // For SO2 the steps are 150, 500, 650, 800 and 1600, and anything above 1600 is
                // the sixth level.
                if (num <= 150) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 500) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 650) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 800) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 1600) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.NO2)) {
                if (num <= 100) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 200) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 700) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 1200) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 2340) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.CO)) {
                // For CO the steps are 5, 10, 35, 60 and 90, checked against the untruncated
                // double.
                if (num <= 5) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 10) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 35) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 60) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 90) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            } else if (type.equals(AirBean.O3)) {
                // For O3 the steps are 160, 200, 300, 400 and 800.
                if (num <= 160) {
                    viewHolder.tv_level.setText("优");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back1));
                } else if (num <= 200) {
                    viewHolder.tv_level.setText("良");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back2));
                } else if (num <= 300) {
                    viewHolder.tv_level.setText("轻度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back3));
                } else if (num <= 400) {
                    viewHolder.tv_level.setText("中度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back4));
                } else if (num <= 800) {
                    viewHolder.tv_level.setText("重度污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back5));
                } else {
                    viewHolder.tv_level.setText("严重污染");
                    viewHolder.progressBar.setProgressDrawable(mContext.getResources().getDrawable(R.drawable.progress_back6));
                }
            }
            return convertView;
        }

        /**
         * Together with isEnabled, this makes every row not selectable or clickable, so the list
         * only displays data.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Caches the row's four child views in its tag.
         */
        class ViewHolder {
            ProgressBar progressBar;
            TextView tv_level, tv_num, tv_type;
        }
    }

    /**
     * Rebuilds the map markers from the airs and type fields. Entries without a point or air
     * readings are skipped. Each marker is a TextView rendered to a bitmap and coloured by its air
     * level.
     */
    class MapThread extends Thread {
        /**
         * Kept across the loop, so a type that matches no key reuses the previous entry's level
         * for the colour.
         */
        private int airQuality;
        /**
         * The GradientDrawable behind the current marker's TextView; its colour is set from the
         * level.
         */
        private GradientDrawable myGrad;

        @Override
        public void run() {
            super.run();
            // Quick tab taps or zoom crossings start threads that overlap. They draw one at a
            // time, so no clear or marker of one falls among another's.
            synchronized (map) {
                // Cleared before the null check, so a redraw without a list still removes the old
                // markers.
                map.clear();
                // Before the stations or the city list have arrived there is nothing to draw.
                if (airs == null) {
                    return;
                }
                List<OverlayOptions> options = new ArrayList<>();
                for (Weather.ContentBean contentBean : airs) {
                    // Entries without a point, or without at least one air reading, are skipped
                    // and get no marker.
                    if (contentBean.getPoint() != null) {
                        if (contentBean.getData() != null && contentBean.getData().getAir() != null && contentBean.getData().getAir().size() > 0) {
                            // As elsewhere, the point's y is latitude and x is longitude.
                            LatLng point = new LatLng(contentBean.getPoint().getY(), contentBean.getPoint().getX());
                            TextView textView = new TextView(WeatherActivity.this);
                            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            textView.setPadding((int) getResources().getDimension(R.dimen.ten), 0, (int) getResources().getDimension(R.dimen.ten), 0);
                            textView.setTextColor(getResources().getColor(R.color.white));
                            textView.setBackgroundResource(R.drawable.textview_border);
                            // The textview_border background is cast to GradientDrawable, so its
                            // fill can be recoloured per marker.
                            myGrad = (GradientDrawable) textView.getBackground();
                            Weather.ContentBean.DataBeanXXXX.AirBean.DataBeanXXX data = contentBean.getData().getAir().get(0).getData();
                            if (type.equals(AirBean.AQI)) {
                                // Marker text is the reading truncated to int, so a CO of 1.4
                                // shows "1".
                                textView.setText((int) data.getAqi() + "");
                                airQuality = AirUtil.getAirQuality(data.getAqi(), AirBean.AQI);
                            } else if (type.equals(AirBean.PM2D5)) {
                                textView.setText((int) data.getPm25() + "");
                                airQuality = AirUtil.getAirQuality(data.getPm25(), AirBean.PM2D5);
                            } else if (type.equals(AirBean.PM10)) {
                                textView.setText((int) data.getPm10() + "");
                                airQuality = AirUtil.getAirQuality(data.getPm10(), AirBean.PM10);
                            } else if (type.equals(AirBean.SO2)) {
                                textView.setText((int) data.getSo2() + "");
                                airQuality = AirUtil.getAirQuality(data.getSo2(), AirBean.SO2);
                            } else if (type.equals(AirBean.NO2)) {
                                textView.setText((int) data.getNo2() + "");
                                airQuality = AirUtil.getAirQuality(data.getNo2(), AirBean.NO2);
                            } else if (type.equals(AirBean.CO)) {
                                textView.setText((int) data.getCo() + "");
                                airQuality = AirUtil.getAirQuality(data.getCo(), AirBean.CO);
                            } else if (type.equals(AirBean.O3)) {
                                textView.setText((int) data.getO3() + "");
                                airQuality = AirUtil.getAirQuality(data.getO3(), AirBean.O3);
                            }
                            // Colours the marker with the same six level colours as the history
                            // bars; a level outside 1 to 6 keeps the drawable's own colour.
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
                            // The styled TextView becomes the marker icon bitmap.
                            BitmapDescriptor bitmap = BitmapDescriptorFactory.fromBitmap(BitmapUtil.getViewBitmap(textView));
                            OverlayOptions option = new MarkerOptions().position(point).icon(bitmap);
                            options.add(option);
                            // Each marker is added to the map at once rather than in a batch.
                            marker = (Marker) map.addOverlay(option);
                            //将信息展示到气泡
                            Bundle bundle = new Bundle();
                            // The marker click listener reads back these two keys, "info" and
                            // "type".
                            bundle.putSerializable("info", contentBean);
                            bundle.putString("type", type);
                            marker.setExtraInfo(bundle);
                        }
                    }
                }
            }
        }
    }


}
