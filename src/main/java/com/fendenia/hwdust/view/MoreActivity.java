/*
 * Backs a per-device menu screen. It shows the device name, opens the related screens for
 * settings, sharing, help, about and firmware upgrade, and lets the user rename the device, delete
 * it or upload a new position for it. Network calls run on short-lived background threads that
 * touch no views. Each thread posts its result to the handler as a message whose what field is one
 * of the code constants, and the handler then shows toasts, updates views and sends broadcasts on
 * the main thread. The location flow passes state through fields: the listener stores latitude and
 * longitude, the upload thread reports only a status, and the handler reads those same fields to
 * build its broadcast.
 */
package com.fendenia.hwdust.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fendenia.hwdust.AppContext;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.ConfigBean;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.bean.Weather;
import com.fendenia.hwdust.utils.BroadCastManager;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.ScreenUtil;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.wight.ProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is the per-device "more" screen. It expects the extras deviceId, deviceName, adapterId and
 * a serialized DeviceListBean under "device".
 */
public class MoreActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Root layout of the screen; the popups use it as the anchor view for showAtLocation.
     */
    private LinearLayout mActivityMore;
    /**
     * Message codes for the handler. UPDATE_NAME carries the new name as a String, while
     * UPDATE_LOCATION and DELETE_DEVICE carry the int status from the network helper, which is
     * autoboxed into obj and unboxed again by the (int) cast.
     */
    private static final int UPDATE_NAME = 0;
    private static final int UPDATE_OUT_INFO = 1;
    private static final int UPDATE_LOCATION = 2;
    private static final int DELETE_DEVICE = 3;
    /**
     * The three ids go to different places: deviceId feeds the about screen, the upgrade screen
     * and the location URL, adapterId builds the rename URL, and the delete request and the
     * settings screen take their ids from mDeviceBean instead.
     */
    private String deviceId;
    private String deviceName;
    private String adapterId;
    private TextView mTvMoreName;
    /**
     * A new client is created on each getlocation call, and the listener stops it after the first
     * fix arrives.
     */
    private LocationClient mLocationClient;
    /**
     * Written by the location listener and read later by the handler. The UPDATE_LOCATION message
     * therefore needs only the status code and not the coordinates.
     */
    private double latitude;
    private double longitude;
    private NetUtils netUtils;
    /**
     * Loading dialog shown while a position is being fetched; the handler cancels it once the
     * upload status arrives.
     */
    private Dialog dialog;

    /**
     * The settings, share and delete actions read this bean without a null check, so the "device"
     * extra must be present for them to work.
     */
    private DeviceListBean mDeviceBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more);
        // Registers this screen in the app-wide list, so that a successful delete finishes every
        // screen in that list, this one included.
        AppContext.activities.add(this);
        Intent intent = getIntent();
        deviceId = intent.getStringExtra("deviceId");
        deviceName = intent.getStringExtra("deviceName");
        adapterId = intent.getStringExtra("adapterId");
        mDeviceBean = (DeviceListBean) intent.getSerializableExtra("device");
        netUtils = new NetUtils(this);
        // Runs after the extras are read because it writes deviceName into the name label.
        initView();
    }

    /**
     * Created on the main thread with the default Looper, so handleMessage runs on the UI thread.
     * Worker threads hand it their results with obtainMessage(...).sendToTarget(). The annotation
     * silences the lint warning about an inner handler that holds the activity.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_NAME:
                    // The server has already accepted the name at this point. The "updName"
                    // broadcast carries it as deviceName so that other registered receivers can
                    // refresh their own copy.
                    String name = (String) msg.obj;
                    mTvMoreName.setText(name);
                    Intent intent = new Intent();
                    intent.setAction("updName");
                    intent.putExtra("deviceName", name);
                    BroadCastManager.getInstance().sendBroadCast(MoreActivity.this, intent);
                    ToastUtil.showShort(MoreActivity.this, "修改成功");
                    break;
                case UPDATE_LOCATION:
                    // Only 200 counts as success.
                    int n = (int) msg.obj;
                    // For example, status 200 cancels the loading dialog, shows a toast and
                    // broadcasts "locManager" with the doubles stored by the listener; a status
                    // such as 500 shows the retry toast instead.
                    if (n == 200) {
                        if (dialog != null) {
                            dialog.cancel();
                        }
                        ToastUtil.showShort(MoreActivity.this, "定位成功");
                        Intent intent1 = new Intent();
                        intent1.setAction("locManager");
                        intent1.putExtra("lat", latitude);
                        intent1.putExtra("lng", longitude);
                        BroadCastManager.getInstance().sendBroadCast(MoreActivity.this, intent1);
                    } else {
                        dialog.cancel();
                        ToastUtil.showShort(MoreActivity.this, "定位失败，请重试");
                    }
                    break;
                case DELETE_DEVICE:
                    // Status of the DELETE request. A value of 200 closes the device screens; any
                    // other value, such as 404, shows the retry toast and keeps this screen open.
                    int i = (int) msg.obj;
                    if (i == 200) {
                        ToastUtil.showShort(MoreActivity.this, "删除成功");
                        // Finishing every registered activity takes the user out of the whole
                        // device flow, not just this screen.
                        for (Activity activity : AppContext.activities) {
                            activity.finish();
                        }
                    } else {
                        ToastUtil.showShort(MoreActivity.this, "删除失败，请重试");
                    }
                    break;
            }
        }
    };

    /**
     * Binds the views, sets the title and routes every menu row and the delete button to this
     * activity's onClick.
     */
    private void initView() {
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("更多");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow only finishes this screen and returns no result.
                finish();
            }
        });
        mActivityMore = (LinearLayout) findViewById(R.id.activity_more);
        //名称层
        LinearLayout mLayoutName = (LinearLayout) findViewById(R.id.layout_name);
        //分享层
        LinearLayout mLayoutShare = (LinearLayout) findViewById(R.id.layout_share);
        //使用说明层
        LinearLayout mLayoutInstructions = (LinearLayout) findViewById(R.id.layout_instructions);
        //使用问题层
        LinearLayout mLayoutProblem = (LinearLayout) findViewById(R.id.layout_problem);
        //关于我们层
        LinearLayout mLayoutAbout = (LinearLayout) findViewById(R.id.layout_about);
        //固件升级层
        LinearLayout mLayoutUpdate = (LinearLayout) findViewById(R.id.layout_update);
        //设置层
        LinearLayout mLayoutSetting = findViewById(R.id.layout_setting);
        //删除按钮
        TextView mTvDelete = (TextView) findViewById(R.id.tv_delete);
        //add Listener
        mLayoutName.setOnClickListener(this);
        mLayoutShare.setOnClickListener(this);
        mLayoutInstructions.setOnClickListener(this);
        mLayoutProblem.setOnClickListener(this);
        mLayoutAbout.setOnClickListener(this);
        mLayoutUpdate.setOnClickListener(this);
        mLayoutSetting.setOnClickListener(this);
        mTvDelete.setOnClickListener(this);
        // Filled from the intent extra here and replaced by the UPDATE_NAME handler after a
        // successful rename.
        mTvMoreName = (TextView) findViewById(R.id.tv_more_name);
        mTvMoreName.setText(deviceName);

    }

    @Override
    public void onClick(View v) {
        // Dispatches on the id of the tapped view; ids not listed here are ignored.
        switch (v.getId()) {
            case R.id.layout_setting:
                Intent intent_setting = new Intent(MoreActivity.this, SettingActivity.class);
                // The settings screen receives the id of the bean's linked object, not the
                // deviceId extra.
                intent_setting.putExtra("deviceId", mDeviceBean.getLinked().getId());
                startActivity(intent_setting);
                break;
            case R.id.layout_name:
                showUpdateNameWindow();
                break;
            case R.id.layout_share:
                // Sharing opens only when the device's authorization data contains "Master";
                // otherwise a toast explains that the device cannot be shared.
                if (mDeviceBean.getAuthorizations().contains("Master")) {
                    Intent intent = new Intent(MoreActivity.this, ShareRecordActivity.class);
                    intent.putExtra("device", mDeviceBean);
                    startActivity(intent);
                } else {
                    ToastUtil.showShort(this, "别人的设备不可分享");
                }
                break;
            case R.id.layout_instructions:
                Intent intent_instructions = new Intent(MoreActivity.this, InstructionsActivity.class);
                startActivity(intent_instructions);
                break;
            case R.id.layout_problem:
                Intent intent_problem = new Intent(MoreActivity.this, ProblemActivity.class);
                startActivity(intent_problem);
                break;
            case R.id.layout_about:
                Intent intent_about = new Intent(MoreActivity.this, AboutActivity.class);
                // The about and upgrade screens both receive the deviceId extra.
                intent_about.putExtra("deviceId", deviceId);
                startActivity(intent_about);
                break;
            case R.id.layout_update:
                Intent intent = new Intent(MoreActivity.this, OnlineUpActivity.class);
                intent.putExtra("deviceId", deviceId);
                startActivity(intent);
                break;
            case R.id.tv_delete:
                popupDelete();
                break;
        }
    }

    /**
     * 删除设备
     */
    private void popupDelete() {
        // Confirmation step: the negative button has a null listener and so only closes the
        // dialog, and the request is sent only when the user confirms.
        new AlertDialog.Builder(this).setMessage("确认删除设备？").setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Sends an HTTP DELETE to the device-list URL followed by "/" and
                                // the bean's id. This has to run off the main thread because
                                // Android rejects network calls there, and the int result is
                                // passed on as DELETE_DEVICE.
                                int delete = netUtils.getHead(UrlUtils.DEVICE_LIST_ALL + "/" + mDeviceBean.getId(), "DELETE");
                                handler.obtainMessage(DELETE_DEVICE, delete).sendToTarget();
                            }
                        }.start();
                    }
                }
                ).show();
    }

    private void popupUpdateOutdoor() {
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.popup_update_outdoor, null);
        Button btOther = (Button) view.findViewById(R.id.bt_outdoor_other);
        Button btSure = (Button) view.findViewById(R.id.bt_outdoor_sure);
        popupWindow.setContentView(view);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ScreenUtil.setBackgroundAlpha(1f, MoreActivity.this);
            }
        });
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        popupWindow.setFocusable(true);
        ScreenUtil.setBackgroundAlpha(0.7f, this);
        popupWindow.showAtLocation(mActivityMore, Gravity.CENTER, 0, 0);
        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
                ScreenUtil.setBackgroundAlpha(1f, MoreActivity.this);
                getlocation();
                dialog = ProgressBar.createLoadingDialog(MoreActivity.this, "正在重新获取位置。。。");
                dialog.show();
            }
        });
        btOther.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
    }

    /**
     * Builds a fresh client, applies the options, registers the listener and starts it. The fix
     * arrives later in MyLocationListener.onReceiveLocation rather than being returned here.
     */
    public void getlocation() {
        // 声明LocationClient类
        mLocationClient = new LocationClient(getApplicationContext());

        // The options must be set before start so that the first request already uses them.
        initLocation();
        // 注册监听函数
        mLocationClient.registerLocationListener(new MyLocationListener());
        // 启动可定位
        mLocationClient.start();
    }

    private void initLocation() {
        LocationClientOption option = new LocationClientOption();
        // 设置定位模式为高精度
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);
        // 设置返回经纬度坐标类型
        option.setCoorType("bd09ll");
        // 设置发起定位请求的间隔，int类型，单位ms
        // 设置为0代表单次定位
        option.setScanSpan(0);
        // 需要地址信息
        option.setIsNeedAddress(true);

        // 使用gps
        option.setOpenGps(true);

        mLocationClient.setLocOption(option);
    }

    /**
     * If there is no connection, a toast is shown and no UPDATE_LOCATION message is posted.
     * Otherwise the position is uploaded on a new thread.
     */
    public void setLocation(final String url, final double lat, final double lng) {
        if (!netUtils.isNetworkConnected()) {
            Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    JSONArray jsonArray = new JSONArray();
                    try {
                        // The array puts longitude first, then latitude, then 0. For example, lat
                        // 31.2 and lng 121.5 give
                        // {"locationShape":[121.5,31.2,0],"description":""}.
                        jsonArray.put(lng);
                        jsonArray.put(lat);
                        jsonArray.put(0);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("locationShape", jsonArray);
                        jsonObject.put("description", "");
                        // Sends the JSON body to the given URL with an empty second argument and
                        // forwards the int result to the handler.
                        int i = netUtils.updatePwd(url, "", jsonObject.toString());
                        handler.obtainMessage(UPDATE_LOCATION, i).sendToTarget();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
    }

    private void getDeviceConfig() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/config");
                if (!s.equals("")) {
                    Gson gson = new Gson();
                    ConfigBean configBean = gson.fromJson(s, ConfigBean.class);
                    String weatherId = configBean.getWeatherId();
                    if (weatherId != null) {
                        String[] split = weatherId.split(":");
                        if (split.length > 1) {
                            // 传字符串
                            handler.obtainMessage(UPDATE_OUT_INFO, split[1]).sendToTarget();
                        } else {
                            String string = netUtils.doGet(UrlUtils.BASE_WEATHER + "data?locationInfo=true&cityId=" + split[0]);
                            if (!string.equals("")) {
                                Weather weather = gson.fromJson(string, Weather.class);
                                handler.obtainMessage(UPDATE_OUT_INFO, weather.getContent().get(0).getName()).sendToTarget();
                            }
                        }

                    }
                }
            }
        }.start();
    }

    /**
     * Receives the fix, stores the coordinates in the shared fields, stops the client and uploads
     * the position to BASE_DEVICE/deviceId/location.
     */
    public class MyLocationListener implements BDLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            // Stopping before the upload keeps later callbacks from starting a second upload for
            // the same request.
            mLocationClient.stop();
            setLocation(UrlUtils.BASE_DEVICE + "/" + deviceId + "/location", latitude, longitude);
        }
    }

    /**
     * 弹出修改名称窗口
     */
    private void showUpdateNameWindow() {
        // Rename popup: the input is checked on the UI thread, and only a valid name with a
        // connection starts the PUT thread.
        final PopupWindow popupWindow = new PopupWindow(this);
        popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        View view = View.inflate(this, R.layout.update_name_window, null);
        Button btSure = (Button) view.findViewById(R.id.bt_sure);
        Button btCancel = (Button) view.findViewById(R.id.bt_cancel);
        final EditText etNewName = (EditText) view.findViewById(R.id.et_new_name);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });
        btSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The input is trimmed before it is checked. For example, "  Lab 1 " becomes "Lab
                // 1" with length 5 and passes, an input of only spaces becomes empty and is
                // rejected, and 11 characters are rejected.
                final String newName = etNewName.getText().toString().trim();
                if (TextUtils.isEmpty(newName)) {
                    ToastUtil.showShort(MoreActivity.this, "设备名称不能为空");
                } else if (newName.length() > 10) {
                    ToastUtil.showShort(MoreActivity.this, "设备名称不能超过10位");
                } else {
                    // Builds the request body as {"value": newName} with Gson.
                    final JsonObject jsonObject = new JsonObject();
                    jsonObject.addProperty("value", newName);
                    if (!netUtils.isNetworkConnected()) {
                        ToastUtil.showShort(MoreActivity.this, "请检查网络是否连接");
                    } else {
                        new Thread() {
                            @Override
                            public void run() {
                                super.run();
                                // Sends a PUT to the adapter's customize/name URL with "1" as the
                                // third argument. Only the exact reply "updateSuccessful" counts
                                // as success; any other reply posts nothing and leaves the popup
                                // open.
                                String put = netUtils.getPut(UrlUtils.DEVICE_LIST_ALL + "/" + adapterId + "/customize/name", jsonObject.toString(), "1");
                                if (put.equals("updateSuccessful")) {
                                    handler.obtainMessage(UPDATE_NAME, newName).sendToTarget();
                                    // The dismiss is posted to the handler because the popup
                                    // belongs to the UI thread. It is queued after the UPDATE_NAME
                                    // message on the same queue, so the label updates first.
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            popupWindow.dismiss();
                                        }
                                    });
                                }
                            }
                        }.start();
                    }
                }
            }
        });
        popupWindow.setContentView(view);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(android.R.color.transparent));
        // Focusable so that the EditText receives keyboard input; touches outside the popup do not
        // close it.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.setSoftInputMode(PopupWindow.INPUT_METHOD_NEEDED);
        popupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Dims the activity to 0.7 while the popup is shown; the dismiss listener below restores
        // full opacity however the popup closes.
        ScreenUtil.setBackgroundAlpha(0.7f, this);
        popupWindow.showAtLocation(mActivityMore, Gravity.CENTER_HORIZONTAL, 0, 0);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ScreenUtil.setBackgroundAlpha(1f, MoreActivity.this);
            }
        });
    }
}
