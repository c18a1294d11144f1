/*
 * Lists cities by air quality index and marks the current city given by the cityId extra. onCreate
 * starts a background GET of the ranking and then sets up the views. The worker parses the JSON
 * array and hands it to the handler, which fills rankList, finds the city's position and attaches
 * AirListAdapter. The order button reverses rankList in place, and the location button scrolls
 * back to the city's row. Both rely on cityPosition, which the handler and the order button keep
 * in step with the list.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.RankingBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.ArrayList;
import java.util.Collections;

public class AirRankingActivity extends BaseActivity {

    private ListView lv_air_ranking;
    private LinearLayout ll_share;
    /**
     * Shared by the handler, the order toggle and the adapter, all of which touch it only on the
     * main thread.
     */
    private ArrayList<RankingBean> rankList = new ArrayList<>();
    private AirListAdapter airListAdapter;
    private String cityId;
    private Weather weather;
    private NetUtils netUtils;
    /**
     * Index of the cityId row in rankList. It stays 0 until the ranking arrives, and also when the
     * city is absent from it.
     */
    private int cityPosition = 0;
    private PopupWindow popupWindow;
    private LinearLayout activity_air_ranking;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_air_ranking);
        Intent intent = getIntent();
        cityId = intent.getStringExtra("cityId");
        weather = (Weather) intent.getSerializableExtra("weather");
        netUtils = new NetUtils(this);
        // The request starts before the views are looked up, which still works. The handler's
        // message is processed on the main thread only after onCreate returns, so lv_air_ranking
        // is set by then.
        getAirRank();
        activity_air_ranking = (LinearLayout) findViewById(R.id.activity_air_ranking);
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("城市空气质量排行榜");
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        lv_air_ranking = (ListView) findViewById(R.id.lv_air_ranking);
        ll_share = (LinearLayout) findViewById(R.id.ll_share);

        ImageView mIvLocation = (ImageView) findViewById(R.id.iv_air_ranking_location);
        mIvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lv_air_ranking.smoothScrollToPosition(cityPosition);
            }
        });
        TextView tv_air_ranking_time = (TextView) findViewById(R.id.tv_air_ranking_time);
        long timRefresh = System.currentTimeMillis();
        StrUtils.toTimeByDay(timRefresh);
        // Needs the weather extra with at least one content entry and one weather entry. The time
        // shown is that entry's timestamp, not the time the ranking was fetched.
        String updateTime = StrUtils.toTimeMin(weather.getContent().get(0).getData().getWeather().get(0).getTimestamp());
        tv_air_ranking_time.setText(updateTime + "更新");
        TextView tv_air_ranking_order = (TextView) findViewById(R.id.tv_air_ranking_order);
        tv_air_ranking_order.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Reversing in place flips between the original order and its reverse. Row numbers
                // come from list positions, so after a flip the top row is numbered 1 again.
                Collections.reverse(rankList);
                // Before the ranking has arrived there is no adapter, and the list is still empty.
                if (airListAdapter != null) {
                    airListAdapter.notifyDataSetChanged();
                }
                // The city's index changes with the reversal, so it is searched for again. For
                // example, index 2 in a list of 10 becomes index 7.
                for (int i = 0; i < rankList.size(); i++) {
                    if (rankList.get(i).getId().equals(cityId)) {
                        cityPosition = i;
                    }
                }
                lv_air_ranking.setSelection(cityPosition);

            }
        });


    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case 0:
                    RankingBean[] rankingBeen = (RankingBean[]) msg.obj;
                    // Rows are appended rather than replacing earlier ones. This runs once per
                    // activity, because getAirRank is called only from onCreate.
                    for (RankingBean bean : rankingBeen) {
                        rankList.add(bean);
                    }

                    // The loop has no break, so if cityId appears more than once, the last match
                    // is used.
                    for (int i = 0; i < rankList.size(); i++) {
                        if (rankList.get(i).getId().equals(cityId)) {
                            cityPosition = i;
                        }
                    }
                    // The adapter is created only at this point, which is why the order toggle
                    // checks it for null.
                    airListAdapter = new AirListAdapter();
                    lv_air_ranking.setAdapter(airListAdapter);
                    lv_air_ranking.setSelection(cityPosition);
                    break;

                default:
                    break;
            }

        }
    };

    private void getAirRank() {

        new Thread() {
            @Override
            public void run() {
                super.run();
                String result = netUtils.doGet(UrlUtils.AIR_RANKING);
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    try {
                        // Expects a top-level JSON array. Malformed JSON is logged and nothing is
                        // posted, so the list stays empty.
                        RankingBean[] rankingBeen = gson.fromJson(result, RankingBean[].class);
                        handler.obtainMessage(0, rankingBeen).sendToTarget();
                    } catch (JsonSyntaxException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
    }

    /**
     * Reads rankList directly, so any change to that list must be followed by
     * notifyDataSetChanged.
     */
    class AirListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return rankList.size();
        }

        @Override
        public Object getItem(int position) {
            return rankList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Views are inflated and looked up once per row view, then reused from the tag when
            // the ListView recycles that row.
            if (convertView == null) {
                convertView = View.inflate(AirRankingActivity.this, R.layout.air_ranking_list_item, null);
                viewHolder = new ViewHolder();
                viewHolder.tv_item_ranking = (TextView) convertView.findViewById(R.id.tv_item_ranking);
                viewHolder.tv_item_city = (TextView) convertView.findViewById(R.id.tv_item_city);
                viewHolder.tv_item_aqi = (TextView) convertView.findViewById(R.id.tv_item_aqi);
                viewHolder.tv_item_level = (TextView) convertView.findViewById(R.id.tv_item_level);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Both branches set a colour because a recycled row may still carry the current city's
            // highlight.
            if (rankList.get(position).getId().equals(cityId)) {
                convertView.setBackgroundColor(Color.parseColor("#efefef"));
            } else {
                convertView.setBackgroundColor(Color.parseColor("#00000000"));
            }

            viewHolder.tv_item_ranking.setText((position + 1) + "");
            viewHolder.tv_item_city.setText(rankList.get(position).getName());
            viewHolder.tv_item_aqi.setText(rankList.get(position).getAqi() + "");
            int aqi = rankList.get(position).getAqi();

            // AirUtil maps the AQI to a level, and cases 1 to 6 choose the badge colour and label.
            // Any other value matches no case, so the recycled label keeps what it showed before.
            int airQuality = AirUtil.getAirQuality(aqi, AirBean.AQI);

            // The level text view's background must be a GradientDrawable, or this cast throws.
            // Its fill colour is changed rather than swapping drawables.
            GradientDrawable myGrad = (GradientDrawable) viewHolder.tv_item_level.getBackground();
            switch (airQuality) {
                case 1:
                    myGrad.setColor(getResources().getColor(R.color.air_level1));
                    viewHolder.tv_item_level.setText("优");
                    break;
                case 2:
                    myGrad.setColor(getResources().getColor(R.color.air_level2));
                    viewHolder.tv_item_level.setText("良");
                    break;
                case 3:
                    myGrad.setColor(getResources().getColor(R.color.air_level3));
                    viewHolder.tv_item_level.setText("轻度");
                    break;
                case 4:
                    myGrad.setColor(getResources().getColor(R.color.air_level4));
                    viewHolder.tv_item_level.setText("中度");
                    break;
                case 5:
                    myGrad.setColor(getResources().getColor(R.color.air_level5));
                    viewHolder.tv_item_level.setText("重度");
                    break;
                case 6:
                    myGrad.setColor(getResources().getColor(R.color.air_level6));
                    viewHolder.tv_item_level.setText("严重");
                    break;

            }

            return convertView;
        }

        class ViewHolder {
            TextView tv_item_ranking;
            TextView tv_item_pro;
            TextView tv_item_city;
            TextView tv_item_aqi;
            TextView tv_item_level;
            ImageView iv_item_level;
        }
    }

}
