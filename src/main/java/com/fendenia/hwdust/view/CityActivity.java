/*
 * Lets the user pick a city and then opens the weather screen for it. Typing in the search field
 * starts a background request whose reply comes back to the main-thread handler, which fills the
 * suggestion list. Tapping a suggestion, a hot city or the current-city label shows a progress
 * dialog and starts a second background request for weather data. The handler then either opens
 * WeatherActivity and closes this screen, or dismisses the dialog and shows a toast. The handler
 * is the only place that changes the list the adapters read, so both threads hand their results
 * over by message.
 */
package com.fendenia.hwdust.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.CityBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Dialog, network helper and both city lists are created once per screen and shared by the
 * listeners, worker threads and handler below.
 */
public class CityActivity extends BaseActivity {

    private EditText editText;
    private TextView tv_now_city;
    private ProgressDialog progressDialog;
    private NetUtils netUtils;

    /**
     * Grid positions index this list directly, so the order of the adds in onCreate is the order
     * shown and the city picked.
     */
    private ArrayList<String> hotCitys = new ArrayList<>();
    /**
     * Holds the current suggestions. It is written only in handleMessage on the main thread and
     * read by SelectCityadapter, so row positions and clicks always refer to the last accepted
     * reply.
     */
    private ArrayList<CityBean> cityList = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city);

        // Must exist before any listener can fire, because both request threads call it.
        netUtils = new NetUtils(this);

        hotCitys.add("北京");
        hotCitys.add("上海");
        hotCitys.add("广州");
        hotCitys.add("深圳");
        hotCitys.add("成都");
        hotCitys.add("重庆");
        hotCitys.add("天津");
        hotCitys.add("杭州");
        hotCitys.add("南京");
        hotCitys.add("苏州");
        hotCitys.add("西安");
        hotCitys.add("武汉");

        TextView tv = (TextView) findViewById(R.id.tv_title);
        tv.setText("切换城市");
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CityActivity.this.finish();
            }
        });


        tv_now_city = (TextView) findViewById(R.id.tv_now_city);
        tv_now_city.requestFocus();
        tv_now_city.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the request starts, so it already exists when the
                // handler dismisses it on reply code 1 or 3.
                showDialog();
                String cityName = tv_now_city.getText().toString().trim();
                getLocaMP(cityName);
            }
        });
        GridView city_gridview = (GridView) findViewById(R.id.city_gridview);
        city_gridview.setAdapter(new HotCityAdapter());
        editText = (EditText) findViewById(R.id.searchview);

        //下拉列表
        city_listview = (ListView) findViewById(R.id.city_listview);
        adapter = new SelectCityadapter();

        city_listview.setAdapter(adapter);
        city_listview.setTextFilterEnabled(true);
        editText.addTextChangedListener(mTextWatcher);

        //下拉列表item点击监听
        city_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                showDialog();
                // Position indexes cityList, which matches the rows SelectCityadapter drew from
                // the same list.
                String cityName = cityList.get(position).getName();
                getLocaMP(cityName);
            }
        });
        //热门城市点击监听
        city_gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showDialog();
                String cityName = hotCitys.get(position);
                getLocaMP(cityName);
            }
        });

    }


    /**
     * Suggestion rows are plain text views built fresh on each call, without reusing convertView,
     * showing only each bean's name.
     */
    class SelectCityadapter extends BaseAdapter {

        @Override
        public int getCount() {
            return cityList.size();

        }

        @Override
        public Object getItem(int position) {
            return cityList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            TextView textView = new TextView(CityActivity.this);
            textView.setPadding(10, 5, 0, 5);
            textView.setText(cityList.get(position).getName());
            return textView;
        }
    }

    /**
     * Each grid cell is inflated from city_grid_item and labelled with the hot city at that
     * position.
     */
    class HotCityAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return hotCitys.size();
        }

        @Override
        public Object getItem(int position) {
            return hotCitys.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View view = View.inflate(CityActivity.this, R.layout.city_grid_item, null);
            TextView tv = (TextView) view.findViewById(R.id.tv_hot_city);
            tv.setText(hotCitys.get(position));
            return view;
        }
    }

    private ListView city_listview;
    private SelectCityadapter adapter;

    /**
     * 输入框监听，下拉列表显示
     */
    TextWatcher mTextWatcher = new TextWatcher() {

        // 输入文本之后调用
        @Override
        public void afterTextChanged(Editable s) {
            //这里送null或空的时候会不显示提示列表
            if (TextUtils.isEmpty(s)) {
                // Hides the suggestions when the field is cleared, but cityList keeps its last
                // contents until the next accepted reply.
                city_listview.setVisibility(View.GONE);
            } else {
                city_listview.setVisibility(View.VISIBLE);
                //输入的文字
                selectCity(String.valueOf(s), true);
            }

        }

        // 输入之前调用
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        //输入之中调用
        private CharSequence temp;

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            temp = s;
        }
    };

    /**
     * 根据输入的城市信息查询城市列表
     */
    public void selectCity(final String keyword, final boolean isSearch) {
        // Every text change starts its own request thread. A reply replaces the list when it
        // arrives, if its keyword is still the typed text.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    String encode = URLEncoder.encode(keyword, "UTF-8");
                    // The keyword is URL-encoded first, so Chinese names and spaces travel safely
                    // as the partial query value.
                    String url = UrlUtils.BASE_WEATHER + "search?partial=" + encode;
                    String result = netUtils.doGet(url);
                    // An empty reply sends no message, so the list keeps its previous rows.
                    if (!result.equals("")) {
                        Gson gson = new Gson();
                        CityBean[] cityBean = gson.fromJson(result, CityBean[].class);
                        if (isSearch) {
                            // The keyword rides in the message bundle so the handler can compare
                            // it with the field's text when the reply arrives.
                            Message message = handler.obtainMessage(0, cityBean);
                            message.getData().putString("keyword", keyword);
                            message.sendToTarget();
                        } else {
                            handler.obtainMessage(2, cityBean).sendToTarget();
                        }

                    }

                } catch (UnsupportedEncodingException | JsonSyntaxException e) {
                    e.printStackTrace();
                }

            }
        }.start();
    }


    /**
     * Created on the main thread with the no-argument constructor, so handleMessage runs there and
     * may touch views. Message codes: 0 search results, 1 weather data, 2 other search results, 3
     * weather failure.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A reply for a keyword that is no longer the typed text is dropped.
            if (msg.what == 0 && msg.getData().getString("keyword").equals(editText.getText().toString())) {
                // For example, typing "北" and then "北京" starts two threads. If the reply for "北"
                // arrives last, the field no longer equals "北", so that reply is skipped and the
                // list stays on "北京". The comparison uses the untrimmed field text.
                CityBean[] cityBean = (CityBean[]) msg.obj;
                cityList.clear();
                for (CityBean bean : cityBean) {
                    //去除没有point字段的城市
                    if (bean.getPoint() != null) {
                        cityList.add(bean);
                    }
                }
                // Tells the list to redraw from the rebuilt cityList. The clear and the refill
                // happen in one main-thread call, so the adapter never sees a half-filled list.
                adapter.notifyDataSetChanged();
            } else if (msg.what == 1) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                Weather weather = (Weather) msg.obj;
                //根据是否有值来判断是否有数据
                if (weather.getContent().size() > 0 && weather.getContent().get(0).getData().getAir().size() > 0 && weather.getContent().get(0).getData().getWeather().size() > 0) {
                    Intent intent = new Intent(CityActivity.this, WeatherActivity.class);
                    // Passing the whole Weather object as an extra requires it to be Serializable
                    // or Parcelable.
                    intent.putExtra("weather", weather);
                    startActivity(intent);
                    // Closing this screen after starting the next one returns the user to whatever
                    // was below it, not to the city picker.
                    CityActivity.this.finish();
                } else {

                    ToastUtil.showShort(CityActivity.this, "暂不支持该地区天气");

                }
            } else if (msg.what == 2) {

            } else if (msg.what == 3) {
                // Unlike code 1, no object is attached, so only the dialog and the toast are
                // handled.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                ToastUtil.showShort(CityActivity.this, "暂不支持该地区天气");
            }

        }
    };

    /**
     * 根据输入的城市查询天气信息
     */
    private void getLocaMP(final String cityName) {

        new Thread() {
            @Override
            public void run() {
                super.run();
                // If encoding throws, the empty default leaves locationNames blank in the URL and
                // the request still goes out.
                String encodedName = "";
                try {
                    encodedName = URLEncoder.encode(cityName, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // Asks for city-level air, weather and daily data together; the handler's code 1
                // check later requires the air and weather lists to be non-empty.
                String url = UrlUtils.BASE_WEATHER + "data?locationTypes=city&locationInfo=true&dataTypes=air,weather,daily&locationNames=" + encodedName;

                // An empty string here takes the failure path (code 3), the same as unparseable
                // JSON.
                String strLocation = netUtils.getLocation(url);
                if (!strLocation.equals("")) {
                    Gson gson = new Gson();
                    try {
                        Weather weather = gson.fromJson(strLocation, Weather.class);
                        handler.obtainMessage(1, weather).sendToTarget();
                    } catch (JsonSyntaxException e) {
                        // A reply that is not the expected JSON, such as an error page, counts as
                        // an empty one.
                        handler.obtainMessage(3).sendToTarget();
                    }
                } else {
                    handler.obtainMessage(3).sendToTarget();
                }
            }
        }.start();
    }

    private void showDialog() {
        // A new dialog replaces the field on every tap, and the handler dismisses only the one the
        // field currently points to.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("正在切换城市。。。");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }
}
