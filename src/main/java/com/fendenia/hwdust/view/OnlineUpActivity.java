/*
 * Checks whether a device's firmware can be upgraded, asks the user to confirm, then follows the
 * upgrade until the device reports it finished. onCreate starts getDeviceConfig, whose worker
 * thread fetches the device config, the suitable firmware list and the device info in turn, then
 * posts HANDLER_LOAD. The handler compares versions on the main thread and shows one of three
 * panels: up to date (mLlNew), confirm (mLlSure) or upgrading (mLlUp). The confirm button runs
 * doUpgrade, which stores the chosen version as the device's pending upgrade. The upgrading state
 * starts a timer that calls getConfig every minute until the pending version is cleared, which
 * leads to HANDLER_SUCCESS.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.ConfigBean;
import com.fendenia.hwdust.bean.DeviceInfoBean;
import com.fendenia.hwdust.bean.FirmWareBean;
import com.fendenia.hwdust.utils.LogUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.Timer;
import java.util.TimerTask;

public class OnlineUpActivity extends BaseActivity{
    /**
     * Message codes for handler: LOAD chooses a state, while NEW, SURE, UP and SUCCESS each show
     * one.
     */
    private static final int HANDLER_NEW = 0;
    private static final int HANDLER_UP = 1;
    private static final int HANDLER_SURE = 2;
    private static final int HANDLER_LOAD = 3;
    private static final int HANDLER_SUCCESS = 4;

    private LinearLayout mLlNew;
    private LinearLayout mLlSure;
    private LinearLayout mLlUp;
    private ImageView mIvNew;
    private ImageView mIvUp;
    private TextView mTvNew;
    private TextView mTvFirmwareNow;
    private TextView mTvFirmwareNew;
    /**
     * Read from the launching intent; it goes into every request path and decides whether the two
     * extra hint texts appear.
     */
    private String deviceId;
    /**
     * Created by HANDLER_UP, cancelled by getConfig once the upgrade is done and by onDestroy.
     */
    private Timer mTimer;
    private Animation animation;
    private NetUtils netUtils;
    private ConfigBean configBean;
    /**
     * These four are filled by getDeviceConfig's worker thread before HANDLER_LOAD is posted, so
     * they stay null until the first load completes and the handler cases must not run before it.
     */
    private FirmWareBean[] firmWareBeens;
    private DeviceInfoBean deviceInfoBean;
    private String nowVersion;
    /**
     * Set in HANDLER_LOAD from the last firmware entry; doUpgrade sends it and HANDLER_SUCCESS
     * shows it as the current version.
     */
    private String newVersion;

    /**
     * Created during field initialisation on the main thread, so every view change runs here while
     * worker threads only post codes.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                // Up-to-date state, showing the firmware version the device itself reports.
                case HANDLER_NEW:
                    mLlNew.setVisibility(View.VISIBLE);
                    mLlSure.setVisibility(View.GONE);
                    mLlUp.setVisibility(View.GONE);
                    mTvNew.setText("当前固件版本号："+deviceInfoBean.getMversion().getFirmware());
                    deviceInfoBean.getId().split("-");
                    mIvNew.setImageResource(R.mipmap.y1);
                    break;
                case HANDLER_UP:
                    mLlNew.setVisibility(View.GONE);
                    mLlSure.setVisibility(View.GONE);
                    mLlUp.setVisibility(View.VISIBLE);
                    animation.start();
                    // poll the device config every minute until the upgrade is done; a second
                    // confirmation replaces the running poll
                    if (mTimer!=null){
                        mTimer.cancel();
                    }
                    mTimer = new Timer();
                    // First run after 60 s, then every 60 s; each tick runs on the timer's thread
                    // and getConfig starts one more thread per request.
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            getConfig();
                        }
                    },60*1000,60*1000);
                    break;
                // Confirm state; newVersion must already have been set by HANDLER_LOAD.
                case HANDLER_SURE:
                    mLlNew.setVisibility(View.GONE);
                    mLlSure.setVisibility(View.VISIBLE);
                    mLlUp.setVisibility(View.GONE);
                    mTvFirmwareNow.setText("当前固件版本号:"+deviceInfoBean.getMversion().getFirmware());
                    mTvFirmwareNew.setText("最新固件版本号:"+newVersion);
                    break;
                case HANDLER_LOAD:
                    nowVersion = deviceInfoBean.getMversion().getFirmware();
                    int nows[] = splitVersion(nowVersion);
                    // An empty suitable-firmware list counts as up to date.
                    if (firmWareBeens.length>0){
                        // The last entry of the list is taken as the candidate version.
                        newVersion = firmWareBeens[firmWareBeens.length-1].getVersion();
                        int news[] = splitVersion(newVersion);
                        // a lower part counts only when the parts before it are equal
                        if (nows[0]<=news[0]){
                            if (nows[0]<news[0]||nows[1]<=news[1]){
                                // Example: now 1.2.9, new 1.3.0 gives equal first parts, 2<=3 and
                                // 2<3, so an upgrade is offered; equal versions fail all three
                                // strict tests and end in HANDLER_NEW.
                                if (nows[0]<news[0]||nows[1]<news[1]||nows[2]<news[2]){
                                    // No pending upgrade is recorded on the device, so the user is
                                    // asked to confirm.
                                    if (configBean.getUpgradeVersion()==null||configBean.getUpgradeVersion().equals("")){
                                        handler.obtainMessage(HANDLER_SURE).sendToTarget();
                                    }else {
                                        String upString = configBean.getUpgradeVersion();
                                        int ups[] = splitVersion(upString);
                                        // The pending version is compared with the candidate part
                                        // by part; if it is older the user is asked again,
                                        // otherwise, e.g. pending 1.3.0 and new 1.3.0, the upgrade
                                        // is treated as under way and polling restarts through
                                        // HANDLER_UP.
                                        if (ups[0]<news[0]){
                                            handler.obtainMessage(HANDLER_SURE).sendToTarget();
                                        }else {
                                            if (ups[0]==news[0]&&ups[1]<news[1]){
                                                handler.obtainMessage(HANDLER_SURE).sendToTarget();
                                            }else {
                                                if (ups[0]==news[0]&&ups[1]==news[1]&&ups[2]<news[2]){
                                                    handler.obtainMessage(HANDLER_SURE).sendToTarget();
                                                }else {
                                                    handler.obtainMessage(HANDLER_UP).sendToTarget();
                                                }
                                            }
                                        }
                                    }
                                }else {
                                    handler.obtainMessage(HANDLER_NEW).sendToTarget();
                                }
                            }else {
                                handler.obtainMessage(HANDLER_NEW).sendToTarget();
                            }
                        }else {
                            handler.obtainMessage(HANDLER_NEW).sendToTarget();
                        }
                    }else {
                        handler.obtainMessage(HANDLER_NEW).sendToTarget();
                    }
                    break;
                // Device info is not fetched again, so the version just installed is taken from
                // newVersion.
                case HANDLER_SUCCESS:
                    mLlNew.setVisibility(View.VISIBLE);
                    mLlSure.setVisibility(View.GONE);
                    mLlUp.setVisibility(View.GONE);
                    mTvNew.setText("当前固件版本号："+newVersion);
                    deviceInfoBean.getId().split("-");
                    mIvNew.setImageResource(R.mipmap.y1);
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_online_up);
        // Must be present: initView calls contains on it right away.
        deviceId = getIntent().getStringExtra("deviceId");
        netUtils = new NetUtils(this);
        // Views and the animation are bound before the load thread starts, so they exist by the
        // time its message reaches the handler.
        initView();
        getDeviceConfig();
    }

    private void initView() {
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("检查固件升级");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mLlNew = (LinearLayout) findViewById(R.id.ll_new);
        mLlUp = (LinearLayout) findViewById(R.id.ll_up);
        mLlSure = (LinearLayout) findViewById(R.id.ll_sure);
        mIvNew = (ImageView) findViewById(R.id.iv_new);
        mTvNew = (TextView) findViewById(R.id.tv_new);
        mTvFirmwareNow = (TextView) findViewById(R.id.tv_firmware_now);
        mTvFirmwareNew = (TextView) findViewById(R.id.tv_firmware_new);
        mIvUp = (ImageView) findViewById(R.id.iv_up);
        animation = AnimationUtils.loadAnimation(this,R.anim.rotate_anim);
        mIvUp.setAnimation(animation);
        Button mBtSure = (Button) findViewById(R.id.bt_sure);
        mBtSure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doUpgrade();
            }
        });
        TextView mTv1 = (TextView) findViewById(R.id.tv1);
        TextView mTv2 = (TextView) findViewById(R.id.tv2);
        // The two hint texts are shown only for device ids containing "M3".
        if (deviceId.contains("M3")){
            mTv1.setVisibility(View.VISIBLE);
            mTv2.setVisibility(View.VISIBLE);
        }else {
            mTv1.setVisibility(View.GONE);
            mTv2.setVisibility(View.GONE);
        }
    }

    /**
     * Sends a PUT with body {"value": newVersion} on its own thread, since Android forbids network
     * calls on the main thread; only status 200 moves to the upgrading state, any other status
     * leaves the confirm panel as it is.
     */
    private void doUpgrade() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("value",newVersion);
                int status = netUtils.updateShare(UrlUtils.BASE_DEVICE+"/"+deviceId+"/config/upgradeVersion",jsonObject.toString(),"PUT");
                if (status==200){
                    handler.obtainMessage(HANDLER_UP).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Three GETs run one after another, each only if the previous one returned a non-empty body;
     * any empty reply stops the chain and no panel is shown.
     */
    private void getDeviceConfig() {
        new Thread(){
            @Override
            public void run() {
                super.run();
                String json = netUtils.doGet(UrlUtils.BASE_DEVICE+"/"+deviceId+"/config");
                if (!json.equals("")){
                    Gson gson = new Gson();
                    // Kept for its pending upgrade version, which HANDLER_LOAD checks.
                    configBean = gson.fromJson(json,ConfigBean.class);
                    String firmware = netUtils.doGet(UrlUtils.BASE_DEVICE+"/firmware/"+deviceId+"/suitable");
                    LogUtil.e("firmware:\n"+firmware);
                    if (!firmware.equals("")){
                        firmWareBeens = gson.fromJson(firmware,FirmWareBean[].class);
                        String info = netUtils.doGet(UrlUtils.BASE_DEVICE+"/"+deviceId);
                        LogUtil.e("info:\n"+info);
                        if (!TextUtils.isEmpty(info)){
                            deviceInfoBean = gson.fromJson(info,DeviceInfoBean.class);
                            handler.obtainMessage(HANDLER_LOAD).sendToTarget();
                        }
                    }
                }
            }
        }.start();
    }

    /**
     * Fetches the config again on each timer tick into a local bean, leaving configBean unchanged.
     */
    private void getConfig(){
        new Thread(){
            @Override
            public void run() {
                super.run();
                String json = netUtils.doGet(UrlUtils.BASE_DEVICE+"/"+deviceId+"/config");
                if (!json.equals("")){
                    Gson gson = new Gson();
                    ConfigBean configBean1 = gson.fromJson(json,ConfigBean.class);
                    // an empty upgrade version means the device has finished upgrading
                    if (configBean1.getUpgradeVersion()==null||configBean1.getUpgradeVersion().equals("")){
                        // onDestroy may have cancelled the timer and cleared the field meanwhile
                        Timer timer = mTimer;
                        if (timer!=null){
                            timer.cancel();
                        }
                        // Stops the spinning icon before the success state replaces the upgrading
                        // panel.
                        animation.cancel();
                        handler.obtainMessage(HANDLER_SUCCESS).sendToTarget();
                    }
                }
            }
        }.start();
    }

    // parses the "x.y.z" part after the first space of a version string
    public int[] splitVersion(String version){
        String[] split1 = version.split(" ");
        // Uses the token after the first space, e.g. "v 1.2.3" gives {1,2,3}; fewer than three
        // parts leave the rest 0, so "v 1.2" gives {1,2,0}.
        String[] split = split1[1].split("\\.");
        int parts[] = new int[3];
        for (int i=0;i<split.length;i++){
            parts[i] = Integer.parseInt(split[i]);
        }
        return parts;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling and clearing the field lets a getConfig still in flight find null and skip
        // its own cancel.
        if (mTimer!=null){
            mTimer.cancel();
            mTimer = null;
        }
    }
}
