/*
 * Guides the user to scan a code that adds either their own device or someone else's, chosen by
 * the "type" extra, then acts on the scanner's result. onCreate registers this activity in
 * AppContext.activities and sets the texts for the "my" case or the other case. The button calls
 * enterScan, which starts MipcaActivityCapture for a result. onActivityResult takes the scanned
 * string and posts it on a worker thread to one of two endpoints, then hands the returned int code
 * to the handler, which shows the outcome on the main thread. On success the handler finishes
 * every activity in AppContext.activities, this one included.
 */
package com.fendenia.hwdust.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.fendenia.hwdust.AppContext;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

/**
 * 扫描引导界面：引导用户操作扫码界面
 */
public class ScanGuideActivity extends BaseActivity {
    /**
     * Compared only against "my"; any other value takes the other-device path, both for the texts
     * shown and for the endpoint called.
     */
    private String mType;      // 类型：我的设备或别人的设备
    private NetUtils netUtils; // 网络请求工具类
    /**
     * Created during construction on the main thread, so it delivers on the main looper. Message 0
     * carries the own-device result code, 1 a rejected scan and 2 the other-device code.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                int code = (int) msg.obj;
                // Only 201 counts as success for an own device; every other code is reported as
                // device not found.
                if (code == 201) {
                    Toast.makeText(ScanGuideActivity.this, "添加成功！", Toast.LENGTH_SHORT).show();
                    // Closes the whole add flow, this screen included, because onCreate registered
                    // it in the same list.
                    for (Activity activity : AppContext.activities)
                        activity.finish();
                } else {
                    Toast.makeText(ScanGuideActivity.this, "设备未找到！", Toast.LENGTH_SHORT).show();
                }
            } else if (msg.what == 1) {
                ToastUtil.showShort(ScanGuideActivity.this, "二维码有误，请重试");
            } else if (msg.what == 2) {
                int code = (int) msg.obj;
                if (code == 201) {
                    ToastUtil.showShort(ScanGuideActivity.this, "添加成功");
                    for (Activity activity : AppContext.activities) {
                        activity.finish();
                    }
                } else if (code == 204) {
                    ToastUtil.showShort(ScanGuideActivity.this, "该设备已关注过！");
                } else if (code == 409) {
                    ToastUtil.showShort(ScanGuideActivity.this, "不能关注自己的设备");
                } else {
                    ToastUtil.showShort(ScanGuideActivity.this, "关注失败，请确认邀请码是否正确");
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_guide);

        // 添加到容器：方便退出所有界面
        AppContext.activities.add(this);
        // 获取启动类型
        mType = getIntent().getStringExtra("type");
        netUtils = new NetUtils(this);
        // 控件初始化
        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        ImageView iv_scan_guide = (ImageView) findViewById(R.id.iv_scan_guide);
        TextView tv_scan_guide1 = (TextView) findViewById(R.id.tv_scan_guide1);

        // 根据启动类型区分文字显示
        if (mType.equals("my")) {
            tv_title.setText("添加设备");
            tv_scan_guide1.setText("找到设备上的二维码\n点击蓝色框“扫描二维码添加设备”\n添加设备");
        } else {
            tv_title.setText("添加别人的设备");
            tv_scan_guide1.setText("扫描设备分享码\n点击蓝色框“扫描二维码添加设备”\n添加他人的设备");
            iv_scan_guide.setImageResource(R.mipmap.scan_other_launch);
        }

        Button bt_scan_guide = (Button) findViewById(R.id.bt_scan_guide);
        bt_scan_guide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enterScan();
            }
        });
    }

    // 进入扫码界面
    private void enterScan() {
        Intent startIntent = new Intent();
        startIntent.setClass(ScanGuideActivity.this, MipcaActivityCapture.class);
        // With CLEAR_TOP, if a scanner instance is already on the task stack, the activities above
        // it are cleared instead of a second scanner being stacked.
        startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // onActivityResult never checks request code 1; only the result code decides what happens.
        startActivityForResult(startIntent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 后续处理：根据关注类型请求不同网络接口
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan returns quietly, with no toast and no request.
        if (resultCode == RESULT_OK) {
            final Bundle bundle = data.getExtras();
            // The check runs before the thread starts, so an offline phone gets a toast and no
            // request is made.
            if (!netUtils.isNetworkConnected()) {
                ToastUtil.showShort(ScanGuideActivity.this, "请检查网络是否连接");
            } else {
                new Thread() {
                    public void run() {
                        super.run();
                        // Read under the "result" key of the extras returned by the scanner.
                        String result = bundle.getString("result");
                        if (mType.equals("my")) {
                            // Own-device codes must start with "Y1-". Anything else is rejected
                            // locally with message 1 and is never sent.
                            if (result.startsWith("Y1-")) {
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("value", result);
                                // The whole scanned string, prefix included, is sent as the
                                // "value" field, for example {"value":"Y1-..."}.
                                int code = netUtils.getPost(UrlUtils.CONFIG_DEVICE, jsonObject.toString(), true);
                                handler.obtainMessage(0, code).sendToTarget();
                            } else {
                                handler.obtainMessage(1).sendToTarget();
                            }
                        } else {
                            // There is no prefix check on this path: whatever was scanned is sent
                            // as the share code.
                            JsonObject jsonObject = new JsonObject();
                            jsonObject.addProperty("value", result);
                            int code = netUtils.getPost(UrlUtils.ADD_OTHER_DEVICE, jsonObject.toString(), true);
                            handler.obtainMessage(2, code).sendToTarget();
                        }
                    }
                }.start();
            }

        }
    }
}
