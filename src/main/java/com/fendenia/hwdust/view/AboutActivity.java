/*
 * Shows a device's id, firmware and hardware versions, and how long it has been online. onCreate
 * starts two background threads that GET the device record and its history length, using the
 * deviceId intent extra. Each thread posts its parsed result to the handler, which runs on the
 * main thread and fills the text views. The two requests are independent, so either field can
 * appear first, or not at all.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceInfoBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity {

    private final static int HANDLER_DEVICE_INFO = 0;
    private final static int HANDLER_DEVICE_ONLINE = 1;

    private TextView mTvAboutId;
    private TextView mTvAboutFireware;
    private TextView mTvAboutHardware;
    private TextView mTvAboutOnline;

    private NetUtils netUtils;
    private String deviceId;

    /**
     * Created with the no-argument constructor while the activity is built on the main thread, so
     * it is bound to the main looper and may update views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case HANDLER_DEVICE_INFO:
                    DeviceInfoBean deviceInfoBean = (DeviceInfoBean) msg.obj;
                    setData(deviceInfoBean);
                    break;
                case HANDLER_DEVICE_ONLINE:
                    // The second worker thread boxes this value as a Long, and it is unboxed here.
                    long onlineTime = (long) msg.obj;

                    if (onlineTime != 0) {

                        // The value is read as seconds, and the unit switches at one hour, one day
                        // and 30 days. For example, 90,000 s is 25 h, so the day branch shows
                        // "1天1小时", while 3,000,000 s is 34 days and shows "1月4天". Anything under
                        // 60 s shows "0分钟".
                        if (onlineTime < 60 * 60) {
                            mTvAboutOnline.setText(onlineTime / 60 + "分钟");
                        } else if (onlineTime / 3600 < 24) {
                            mTvAboutOnline.setText(onlineTime / 3600 + "小时" + onlineTime % 3600 / 60 + "分钟");
                        } else if (onlineTime / 3600 / 24 < 30) {
                            mTvAboutOnline.setText(onlineTime / 3600 / 24 + "天" + onlineTime / 3600 % 24 + "小时");
                        } else {

                            mTvAboutOnline.setText(onlineTime / 3600 / 24 / 30 + "月" + onlineTime / 3600 / 24 % 30 + "天");
                        }
                    } else {
                        // Zero clears the field instead of showing "0分钟".
                        mTvAboutOnline.setText("");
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
        setContentView(R.layout.activity_about);

        deviceId = getIntent().getStringExtra("deviceId");

        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("关于设备");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mTvAboutId = (TextView) findViewById(R.id.tv_about_id);
        mTvAboutOnline = (TextView) findViewById(R.id.tv_about_online);
        mTvAboutFireware = (TextView) findViewById(R.id.tv_about_firmware);
        mTvAboutHardware = (TextView) findViewById(R.id.tv_about_hardware);


        netUtils = new NetUtils(this);

        new Thread() {
            @Override
            public void run() {
                super.run();
                String result = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId);
                if (!TextUtils.isEmpty(result)) {
                    Gson gson = new Gson();
                    DeviceInfoBean deviceInfoBean = gson.fromJson(result, DeviceInfoBean.class);

                    // Posts to the handler because views may only be changed on the main thread.
                    // An empty body sends nothing, so the fields keep their layout text.
                    handler.obtainMessage(HANDLER_DEVICE_INFO, deviceInfoBean).sendToTarget();
                }
            }
        }.start();

        new Thread() {
            @Override
            public void run() {
                super.run();
                String result = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/data/history/length");
                try {
                    // A body that is not a JSON object with a numeric value field throws
                    // JSONException, which is only logged, so no online time is shown.
                    JSONObject jsonObject = new JSONObject(result);
                    long value = jsonObject.getLong("value");
                    handler.obtainMessage(HANDLER_DEVICE_ONLINE, value).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private void setData(DeviceInfoBean deviceInfoBean) {
        String id = deviceInfoBean.getId();
        // Ids of 40 or more characters drop to 11sp text instead of 14sp.
        if (id.length() < 40) {
            mTvAboutId.setTextSize(14);
        } else {
            mTvAboutId.setTextSize(11);
        }
        mTvAboutId.setText(id);
        mTvAboutFireware.setText(deviceInfoBean.getMversion().getFirmware());
        mTvAboutHardware.setText(deviceInfoBean.getMversion().getHardware());
    }
}
