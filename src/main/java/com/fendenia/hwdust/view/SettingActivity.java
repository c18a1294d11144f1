/*
 * Shows and edits a device's settings: PM2.5, temperature and humidity values, a power switch, an
 * indicator light and a sampling interval, stored under the keys settings_00 to settings_05.
 * onCreate builds the option lists and then fetches the status. getDeviceStatus parses the
 * response into a StatusBean on a worker thread, and the handler passes it to setStatus, which
 * maps the stored numbers back onto those lists. A click either toggles a switch or opens a
 * picker; the new value goes into settingJson and updateSetting posts the pending keys as a
 * command. On code 201 the status is fetched again; on any other code the last StatusBean is
 * redrawn, which undoes the local change.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bigkoo.pickerview.OptionsPickerView;
import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.StatusBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 常用设置界面：提供部分常用的配置
 */
public class SettingActivity extends BaseActivity implements View.OnClickListener {
    private static final int GET_STATUS_SUCCESS = 0;    // 获取设备当前设置状态成功
    private static final int UPDATE_RESULT = 1;         // 更新配置返回标志
    /**
     * Picker type tags. Their values overlap the message codes above, but they are used only in
     * the switch inside initNoLinkOptionsPicker.
     */
    private static final int PARTICLES = 0;             // 初始化PM2.5数据
    private static final int TEMP = 1;                  // 初始化温度数据
    private static final int HUM = 2;                   // 初始化湿度数据
    private static final int INTERVAL = 3;              // 初始化时间间隔数据
    private TextView mTvSettingParticles, mTvSettingTemp, mTvSettingHum, mTvSettingInterval; // 显示PM2.5、温度、湿度、采集频率
    private ImageView mIvSwitch, mIvLed;                // 设备开关、指示灯
    private String deviceId;                            // 设备ID
    private NetUtils netUtils;                          // 网络请求工具类
    /**
     * Holds only the keys changed since the last upload; updateSetting swaps it for an empty
     * object on every call.
     */
    private JSONObject settingJson = new JSONObject();  // 用于上传的配置参数
    /**
     * true matches a stored value of 1 and is drawn with the setting_off image; false matches 0
     * and setting_on.
     */
    private boolean device_switch = false;              // 设备开关状态标志
    private boolean led_switch = false;                 // 指示灯开关状态标志
    /**
     * setStatus and the picker treat settings_00 to settings_02 as positions in these lists, not
     * as values. Reordering or resizing a list therefore changes what a stored number means.
     */
    private ArrayList<Double> particlesList = new ArrayList<>();    // pm2.5列表
    private ArrayList<Double> tempList = new ArrayList<>();         // 温度列表
    private ArrayList<Integer> humList = new ArrayList<>();         // 湿度列表
    /**
     * Runs parallel to intervalStringList entry by entry; each seconds value is stored as seconds
     * / 5 - 1.
     */
    private ArrayList<Integer> intervalIntList = new ArrayList<>(); // 时间间隔列表（整形）：用于上传数据
    private ArrayList<String> intervalStringList = new ArrayList<>();  // 时间间隔列表（字符串型）显示数据
    /**
     * Filler for the picker's first and third columns, so that only the middle column shows data.
     */
    private ArrayList<String> blankOptions1 = new ArrayList<>();
    private ArrayList<String> blankOptions3 = new ArrayList<>();
    /**
     * 设备当前的状态：StatusBean
     */
    private StatusBean statusBean;
    /**
     * Runs on the main thread, where it was created; the worker threads only post to it.
     */
    Handler handler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case GET_STATUS_SUCCESS:   // 获取当前设备状态成功
                    statusBean = (StatusBean) msg.obj;
                    setStatus(statusBean);
                    break;
                case UPDATE_RESULT:   // 更新数据返回结果
                    int code = (int) msg.obj;
                    // On success the screen is reloaded from the server rather than keeping the
                    // local edits.
                    if (code == 201) {
                        ToastUtil.showShort(SettingActivity.this, "应用成功");
                        getDeviceStatus();
                    } else {
                        ToastUtil.showShort(SettingActivity.this, "应用失败，请重试");
                        // Redrawing from the last fetched bean reverts the switch images, texts
                        // and flags changed by the failed edit. If no status was ever fetched,
                        // setStatus returns early and the local change stays on screen.
                        setStatus(statusBean);
                    }
                    break;
            }
        }
    };
    private OptionsPickerView pvNoLinkOptions;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        deviceId = getIntent().getStringExtra("deviceId");
        netUtils = new NetUtils(this);
        // 初始化控件
        initView();
        // 获取当前设备状态
        getDeviceStatus();
    }

    /**
     * 根据deviceId获取当前设备状态
     */
    private void getDeviceStatus() {
        new Thread() {
            public void run() {
                super.run();
                // Sends GET {BASE_DEVICE}/{deviceId}/status. An empty-string result posts nothing,
                // so the screen keeps its previous values.
                String result = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/status");
                if (!result.equals("")) {
                    Gson gson = new Gson();
                    StatusBean statusBean = gson.fromJson(result, StatusBean.class);
                    handler.obtainMessage(GET_STATUS_SUCCESS, statusBean).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        // 标题栏初始化
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("常用设置");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // 控件初始化
        mIvSwitch = (ImageView) findViewById(R.id.iv_setting_switch);
        mIvLed = (ImageView) findViewById(R.id.iv_setting_led);
        LinearLayout mLayoutInterval = (LinearLayout) findViewById(R.id.layout_interval);
        mTvSettingInterval = (TextView) findViewById(R.id.tv_setting_interval);
        LinearLayout mLayoutParticles = (LinearLayout) findViewById(R.id.layout_particles);
        mTvSettingParticles = (TextView) findViewById(R.id.tv_setting_particles);
        LinearLayout mLayoutTemp = (LinearLayout) findViewById(R.id.layout_temp);
        mTvSettingTemp = (TextView) findViewById(R.id.tv_setting_temp);
        LinearLayout mLayoutHum = (LinearLayout) findViewById(R.id.layout_hum);
        mTvSettingHum = (TextView) findViewById(R.id.tv_setting_hum);

        // 添加设置控件点击事件
        mIvSwitch.setOnClickListener(this);
        mIvLed.setOnClickListener(this);
        mLayoutInterval.setOnClickListener(this);
        mLayoutParticles.setOnClickListener(this);
        mLayoutTemp.setOnClickListener(this);
        mLayoutHum.setOnClickListener(this);

        // pm2.5、温度、湿度、时间间隔NoLinkOptions填充
        for (double partilces = 0.4; partilces < 1.6; partilces += 0.05) {
            particlesList.add(Double.valueOf(StrUtils.changeDouble2(partilces)));
        }
        // Steps of 0.5 are exact in binary: 21 values from -5.0 to 5.0, so index 10 is 0.0.
        for (double temp = -5; temp < 5.5; temp += 0.5) {
            tempList.add(temp);
        }
        // 21 values from -50 to 50, so index 10 is 0.
        for (int hum = -50; hum < 55; hum += 5) {
            humList.add(hum);
        }
        // Every entry is a multiple of 5, so seconds / 5 - 1 gives the stored indices 0, 2, 5, 11,
        // 59, 119 and 179.
        intervalIntList.add(5);
        intervalIntList.add(15);
        intervalIntList.add(30);
        intervalIntList.add(60);
        intervalIntList.add(300);
        intervalIntList.add(600);
        intervalIntList.add(900);
        intervalStringList.add("5s");
        intervalStringList.add("15s");
        intervalStringList.add("30s");
        intervalStringList.add("1min");
        intervalStringList.add("5min");
        intervalStringList.add("10min");
        intervalStringList.add("15min");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 设备开关
            case R.id.iv_setting_switch:
                // Flips the flag and uploads at once: going from true to false sends 0, going from
                // false to true sends 1.
                if (device_switch) {
                    device_switch = false;
                    mIvSwitch.setImageResource(R.mipmap.setting_on);
                    try {
                        settingJson.put("settings_03", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    device_switch = true;
                    mIvSwitch.setImageResource(R.mipmap.setting_off);
                    try {
                        settingJson.put("settings_03", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                updateSetting();
                break;
            // 指示灯开关
            case R.id.iv_setting_led:
                if (led_switch) {
                    led_switch = false;
                    mIvLed.setImageResource(R.mipmap.setting_on);
                    try {
                        settingJson.put("settings_04", 0);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    led_switch = true;
                    mIvLed.setImageResource(R.mipmap.setting_off);
                    try {
                        settingJson.put("settings_04", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                updateSetting();
                break;
            // PM2.5
            case R.id.layout_particles:
                String particles = mTvSettingParticles.getText().toString().trim();
                // The current position comes from parsing the shown text. indexOf uses
                // Double.equals, so the text must parse to exactly the stored value.
                int index_particles = particlesList.indexOf(Double.parseDouble(particles));
                initNoLinkOptionsPicker(particlesList, PARTICLES, index_particles);
                pvNoLinkOptions.show();
                break;
            // 温度
            case R.id.layout_temp:
                String temp = mTvSettingTemp.getText().toString().trim();
                int index_temp = tempList.indexOf(Double.parseDouble(temp));
                initNoLinkOptionsPicker(tempList, TEMP, index_temp);
                pvNoLinkOptions.show();
                break;
            // 湿度
            case R.id.layout_hum:
                String hum = mTvSettingHum.getText().toString().trim();
                int index_hum = humList.indexOf(Integer.parseInt(hum));
                initNoLinkOptionsPicker(humList, HUM, index_hum);
                pvNoLinkOptions.show();
                break;
            // 时间间隔
            case R.id.layout_interval:
                String interval = mTvSettingInterval.getText().toString().trim();
                // Matched by label text; for example "1min" is index 3.
                int index_interval = intervalStringList.indexOf(interval);
                initNoLinkOptionsPicker(intervalStringList, INTERVAL, index_interval);
                pvNoLinkOptions.show();
                break;
        }

    }

    /**
     * 根据当前状态初始化设置控件
     *
     * @param statusBean
     */
    private void setStatus(StatusBean statusBean) {
        if (statusBean == null) {
            return;
        }
        // PM2.5
        int particles_data = statusBean.getSettings_00().getData();
        // The stored data is an index into the list, so 0 selects its first entry.
        mTvSettingParticles.setText("" + StrUtils.changeDouble2(particlesList.get(particles_data)));
        // 温度
        int temp_data = statusBean.getSettings_01().getData();
        mTvSettingTemp.setText("" + String.valueOf(tempList.get(temp_data)));
        // 湿度
        int hum_data = statusBean.getSettings_02().getData();
        mTvSettingHum.setText("" + String.valueOf(humList.get(hum_data)));
        // 开关
        int switch_data = statusBean.getSettings_03().getData();
        // Only 0 and 1 are handled; any other value leaves both the image and the flag unchanged.
        switch (switch_data) {
            case 0:
                // 关
                mIvSwitch.setImageResource(R.mipmap.setting_on);
                device_switch = false;
                break;
            case 1:
                // 开
                mIvSwitch.setImageResource(R.mipmap.setting_off);
                device_switch = true;
                break;
        }
        // 指示灯
        int led_data = statusBean.getSettings_04().getData();
        switch (led_data) {
            case 0:
                // 关
                mIvLed.setImageResource(R.mipmap.setting_on);
                led_switch = false;
                break;
            case 1:
                // 开
                mIvLed.setImageResource(R.mipmap.setting_off);
                led_switch = true;
                break;
        }
        // 时间间隔
        int interval_data = statusBean.getSettings_05().getData();
        // Inverse of the upload formula: data 11 gives (11 + 1) * 5 = 60 seconds, shown by integer
        // division as "1min"; data 2 gives 15, shown as "15s".
        int time = (interval_data + 1) * 5;
        if (time < 60) {
            mTvSettingInterval.setText(time + "s");
        } else {
            mTvSettingInterval.setText(time / 60 + "min");
        }
    }

    /**
     * 初始化OptionsPicker
     *
     * @param array 显示的数据
     * @param type  类型：PM2.5、温度、湿度等类型
     * @param index 初始项
     */
    private void initNoLinkOptionsPicker(final ArrayList<?> array, final int type, int index) {// 不联动的多级选项
        // A new picker is built on every click, so its listener captures the list and type of that
        // click.
        pvNoLinkOptions = new OptionsPickerView.Builder(this, new OptionsPickerView.OnOptionsSelectListener() {
            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {

                try {
                    switch (type) {
                        case PARTICLES:
                            // option2 is the position in the middle column, and that position is
                            // what gets stored; for example picking temperature 0.0 sends 10.
                            settingJson.put("settings_00", option2);
                            double particles = (Double) array.get(option2);
                            mTvSettingParticles.setText("" + particles);
                            break;
                        case TEMP:
                            settingJson.put("settings_01", option2);
                            double temp = (Double) array.get(option2);
                            mTvSettingTemp.setText("" + temp);
                            break;
                        case HUM:
                            settingJson.put("settings_02", option2);
                            int hum = (Integer) array.get(option2);
                            mTvSettingHum.setText("" + hum);
                            break;
                        case INTERVAL:
                            // Turns seconds back into the stored index: 60 / 5 - 1 = 11.
                            settingJson.put("settings_05", intervalIntList.get(option2) / 5 - 1);
                            String interval = (String) array.get(option2);
                            mTvSettingInterval.setText(interval);
                            break;
                        default:
                            break;
                    }
                    // Uploads right after any selection. The JSON write and the upload share one
                    // try block, so a failed put skips the upload.
                    updateSetting();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).setSelectOptions(0, index).build();

        // Adds blank strings to the outer columns for each data item, so the three-column picker
        // shows values only in the middle column.
        for (int i = 0; i < array.size(); i++) {
            blankOptions1.add("");
            blankOptions3.add("");
        }
        pvNoLinkOptions.setNPicker(blankOptions1, array, blankOptions3);
    }

    /**
     * 上传设置数据
     */
    private void updateSetting() {
        // 在主线程取走并重置待上传的配置，之后的修改写入新对象，不会丢失
        final JSONObject data = settingJson;
        settingJson = new JSONObject();
        new Thread() {
            public void run() {
                super.run();
                // The body has the shape {"data": {changed keys}, "delayed": 0, "By": "user"} and
                // is posted to {BASE_DEVICE}/{deviceId}/commands.
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("data", data);
                    jsonObject.put("delayed", 0);
                    jsonObject.put("By", "user");
                    int result = netUtils.getPost(UrlUtils.BASE_DEVICE + "/" + deviceId + "/commands", jsonObject.toString(), true);
                    // The int result goes to the handler, where only 201 counts as success.
                    handler.obtainMessage(UPDATE_RESULT, result).sendToTarget();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
}
