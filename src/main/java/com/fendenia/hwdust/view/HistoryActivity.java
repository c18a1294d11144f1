/*
 * Shows a line chart of one measurement for one device over a chosen time range. onCreate reads
 * deviceId and deviceName from the intent and loads the hour range. Tapping a range row calls
 * getHistoryData, which fetches on a background thread and hands the parsed HistoryBean to the
 * handler. Tapping a measurement label redraws from the cached bean without fetching. Both paths
 * share key, the current range, and historyType, the current measurement: the handler drops
 * replies whose range is no longer key, and drawLine uses key to format time labels.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.HistoryBean;
import com.fendenia.hwdust.utils.CharUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.ArrayList;

/**
 * 历史记录界面
 */
public class HistoryActivity extends BaseActivity implements View.OnClickListener {

	private FrameLayout mLayoutHistory;
	private ImageView mIvHour;
	private ImageView mIvDay;
	private ImageView mIvWeek;
	private ImageView mIvMonth;
	private TextView mTvPm10;
	private TextView mTvPm2d5;
	private TextView mTvTemp;
	private TextView mTvHum;
	private TextView mTvHour;
	private TextView mTvDay;
	private TextView mTvWeek;
	private TextView mTvMonth;
	private String deviceName, deviceId;
	/**
	 * Last accepted fetch result; only the handler writes this field, so a measurement tap reuses
	 * it, and it stays null until the first accepted reply.
	 */
	private HistoryBean historyBean;
	/**
	 * Y values for whichever measurement is charted, not only PM; rebuilt on every drawLine call.
	 */
	private ArrayList<Double> PMList = new ArrayList<>();
	/**
	 * X labels, one per record, appended alongside each value.
	 */
	private ArrayList<String> timeList = new ArrayList<>();
	private NetUtils netUtils;
	private static final int HANDLER_DEVICE_HISTORY = 0;
	/**
	 * Range index: 0 hour, 1 day, 2 week, 3 month.
	 */
	private int key = 0;// 标记是哪个按钮被点击了的
	/**
	 * Measurement used when a fetch reply is drawn; starts at AirBean.PM10 and changes only on
	 * label clicks.
	 */
	private String historyType = AirBean.PM10;

	/**
	 * Runs on the UI thread; arg1 carries the range index the request was made for.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case HANDLER_DEVICE_HISTORY:
					// 丢弃用户已切换走的时间范围的返回
					if (msg.arg1 != key) {
						break;
					}
					historyBean = (HistoryBean) msg.obj;

					// An empty record list clears the chart instead of leaving the previous
					// range's lines.
					if (historyBean.getData().size() != 0) {
						historyBean.getData().get(0).getData();
						drawLine(historyType);
					} else {
						mLayoutHistory.removeAllViews();
						Toast.makeText(HistoryActivity.this, "设备无记录", Toast.LENGTH_SHORT).show();
					}
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_history);
		TextView tv_title = (TextView) findViewById(R.id.tv_title);
		tv_title.setText("历史记录");
		ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);

		mIvBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		netUtils = new NetUtils(this);
		Intent intent = getIntent();
		deviceId = intent.getStringExtra("deviceId");
		deviceName = intent.getStringExtra("deviceName");
		initView();
		// The hour range loads first, which matches the initial key of 0.
		getHistoryData(0);
	}

	private void initView() {
		LinearLayout mLayoutHour = (LinearLayout) findViewById(R.id.ll_hour);
		LinearLayout mLayoutDay = (LinearLayout) findViewById(R.id.ll_day);
		LinearLayout mLayoutWeek = (LinearLayout) findViewById(R.id.ll_week);
		LinearLayout mLayoutMonth = (LinearLayout) findViewById(R.id.ll_month);
		mLayoutHour.setOnClickListener(this);
		mLayoutDay.setOnClickListener(this);
		mLayoutWeek.setOnClickListener(this);
		mLayoutMonth.setOnClickListener(this);
		mTvHour = (TextView) findViewById(R.id.tv_hour);
		mTvDay = (TextView) findViewById(R.id.tv_day);
		mTvWeek = (TextView) findViewById(R.id.tv_week);
		mTvMonth = (TextView) findViewById(R.id.tv_month);
		mIvHour = (ImageView) findViewById(R.id.iv_hour);
		mIvDay = (ImageView) findViewById(R.id.iv_day);
		mIvWeek = (ImageView) findViewById(R.id.iv_week);
		mIvMonth = (ImageView) findViewById(R.id.iv_month);

		TextView mTvName = (TextView) findViewById(R.id.tv_history_name);
		mTvName.setText(deviceName);
		mTvPm10 = (TextView) findViewById(R.id.tv_history_pm10);
		mTvPm2d5 = (TextView) findViewById(R.id.tv_history_pm2d5);
		mTvTemp = (TextView) findViewById(R.id.tv_history_temp);
		mTvHum = (TextView) findViewById(R.id.tv_history_hum);
		mTvPm10.setOnClickListener(this);
		mTvPm2d5.setOnClickListener(this);
		mTvTemp.setOnClickListener(this);
		mTvHum.setOnClickListener(this);
		mLayoutHistory = (FrameLayout) findViewById(R.id.layout_history);
	}

	@Override
	public void onClick(View v) {
		// Range rows highlight their own icon and text and then refetch; measurement labels only
		// recolor and redraw from the cached data, so they cause no network request.
		switch (v.getId()) {
			case R.id.ll_hour:
				mIvHour.setImageResource(R.mipmap.map_select);
				mIvDay.setImageResource(R.mipmap.map_noselect);
				mIvWeek.setImageResource(R.mipmap.map_noselect);
				mIvMonth.setImageResource(R.mipmap.map_noselect);
				mTvHour.setTextColor(getResources().getColor(R.color.white));
				mTvDay.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvWeek.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvMonth.setTextColor(getResources().getColor(R.color.noselect_color));
				getHistoryData(0);
				break;

			case R.id.ll_day:
				mIvHour.setImageResource(R.mipmap.map_noselect);
				mIvDay.setImageResource(R.mipmap.map_select);
				mIvWeek.setImageResource(R.mipmap.map_noselect);
				mIvMonth.setImageResource(R.mipmap.map_noselect);
				mTvHour.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvDay.setTextColor(getResources().getColor(R.color.white));
				mTvWeek.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvMonth.setTextColor(getResources().getColor(R.color.noselect_color));
				getHistoryData(1);
				break;
			case R.id.ll_week:
				mIvHour.setImageResource(R.mipmap.map_noselect);
				mIvDay.setImageResource(R.mipmap.map_noselect);
				mIvWeek.setImageResource(R.mipmap.map_select);
				mIvMonth.setImageResource(R.mipmap.map_noselect);
				mTvHour.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvDay.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvWeek.setTextColor(getResources().getColor(R.color.white));
				mTvMonth.setTextColor(getResources().getColor(R.color.noselect_color));
				getHistoryData(2);
				break;
			case R.id.ll_month:
				mIvHour.setImageResource(R.mipmap.map_noselect);
				mIvDay.setImageResource(R.mipmap.map_noselect);
				mIvWeek.setImageResource(R.mipmap.map_noselect);
				mIvMonth.setImageResource(R.mipmap.map_select);
				mTvHour.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvDay.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvWeek.setTextColor(getResources().getColor(R.color.noselect_color));
				mTvMonth.setTextColor(getResources().getColor(R.color.white));
				getHistoryData(3);
				break;
			case R.id.tv_history_pm10:
				mTvPm10.setTextColor(getResources().getColor(R.color.main_blue));
				mTvPm2d5.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvTemp.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvHum.setTextColor(getResources().getColor(R.color.text_color_888888));
				// The new type is passed directly because historyType is updated only after the
				// call.
				drawLine(AirBean.PM10);
				historyType = AirBean.PM10;
				break;
			case R.id.tv_history_pm2d5:
				mTvPm10.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvPm2d5.setTextColor(getResources().getColor(R.color.main_blue));
				mTvTemp.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvHum.setTextColor(getResources().getColor(R.color.text_color_888888));
				drawLine(AirBean.PM2D5);
				historyType = AirBean.PM2D5;
				break;
			case R.id.tv_history_temp:
				mTvPm10.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvPm2d5.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvTemp.setTextColor(getResources().getColor(R.color.main_blue));
				mTvHum.setTextColor(getResources().getColor(R.color.text_color_888888));
				drawLine(AirBean.TEMP);
				historyType = AirBean.TEMP;
				break;
			case R.id.tv_history_hum:
				mTvPm10.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvPm2d5.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvTemp.setTextColor(getResources().getColor(R.color.text_color_888888));
				mTvHum.setTextColor(getResources().getColor(R.color.main_blue));
				drawLine(AirBean.HUM);
				historyType = AirBean.HUM;
				break;
		}
	}

	/**
	 * 获取历史数据
	 *
	 * @param mkey
	 *            传入的参数
	 */
	private void getHistoryData(final int mkey) {
		// Set on the UI thread before the worker starts, so a reply from an earlier range fails
		// the handler's arg1 check.
		key = mkey;
		new Thread() {
			@Override
			public void run() {
				super.run();
				String dataByGet = "";
				// Each request starts at now minus the range length, and its duration is that same
				// length in ms, so the window ends at the current time.
				long now = System.currentTimeMillis();
				// scale is 1, 2 and 3 for hour, day and week, and the month request reuses scale
				// 3.
				switch (mkey) {
					case 0:
						dataByGet = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId
								+ "/data/history?scale=1&start=" + (now - 60 * 60 * 1000)
								+ "&duration=3600000");
						break;
					case 1:
						dataByGet = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId
								+ "/data/history?scale=2&start=" + (now - 24 * 60 * 60 * 1000)
								+ "&duration=86400000");
						break;
					case 2:
						// 24*60*60*1000*7 = 604800000 still fits in an int, so no long literal is
						// needed here.
						dataByGet = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId
								+ "/data/history?scale=3&start=" + (now - 24 * 60 * 60 * 1000 * 7)
								+ "&duration=604800000");
						break;
					case 3:
						// The literal 30l makes the product long: 30*24*60*60*1000 = 2592000000
						// exceeds Integer.MAX_VALUE 2147483647, and int arithmetic would wrap to a
						// wrong start time.
						dataByGet = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId
								+ "/data/history?scale=3&start=" + (now - 30l * 24 * 60 * 60 * 1000)
								+ "&duration=2592000000");
						break;

				}

				// An empty reply sends no message, so the chart keeps its previous content and no
				// toast is shown.
				if (!dataByGet.equals("")) {
					Gson gson = new Gson();
					HistoryBean historyBean = gson.fromJson(dataByGet, HistoryBean.class);
					handler.obtainMessage(HANDLER_DEVICE_HISTORY, mkey, 0, historyBean).sendToTarget();
				}
			}
		}.start();
	}

	/**
	 * 绘制折线图
	 */
	private void drawLine(String type) {
		PMList.clear();
		timeList.clear();
		// Null only before the first accepted reply, for example when a measurement label is
		// tapped while the first fetch is still pending.
		if (historyBean != null) {
			for (HistoryBean.RecordBean record : historyBean.getData()) {
				// type is compared with these literal labels; a type matching none adds no values,
				// so PMList stays empty and the old chart is left in place.
				if (type.equals("PM2.5")) {
					PMList.add(StrUtils.changeDouble(record.getData().getPm2d5()));
				} else if (type.equals("温度")) {
					PMList.add(StrUtils.changeDouble(record.getData().getTemperature()));
				} else if (type.equals("湿度")) {
					PMList.add(StrUtils.changeDouble(record.getData().getHumidity()));
				} else if (type.equals("PM10")) {
					PMList.add(StrUtils.changeDouble(record.getData().getPm10()));
				}
				// The time label format follows key: minutes for the hour range, the hour plus 时
				// for the day range, and the day for the week and month ranges.
				if (key == 0) {
					timeList.add(StrUtils.toTimeByMin(record.getTimestamp()));
				} else if (key == 1) {
					timeList.add(StrUtils.toTimeByHour(record.getTimestamp()) + "时");
				} else if (key == 2) {
					timeList.add(StrUtils.toTimeByDay(record.getTimestamp()));
				} else if (key == 3) {
					timeList.add(StrUtils.toTimeByDay(record.getTimestamp()));
				}
			}
			// The chart view is replaced only when at least one value was collected.
			if (PMList.size() > 0) {
				View lineChartView = CharUtil.getLineChartView(HistoryActivity.this, PMList,
						timeList, deviceId);
				mLayoutHistory.removeAllViews();
				mLayoutHistory.addView(lineChartView);
			}
		} else {
			Toast.makeText(HistoryActivity.this, "设备无记录", Toast.LENGTH_SHORT).show();
		}
	}

}
