/*
 * Hosts three bottom tabs (device list, map and user centre) as fragments in layout_center. Each
 * fragment is added the first time its tab is chosen and is afterwards only hidden or shown, so it
 * keeps its state. mNowFragment tracks the visible fragment, and every tab click hides it before
 * showing the chosen one; each click also resets the title, the add button and all tab icons and
 * colours. getList fetches all devices on a worker thread, keeps those whose linked id contains Y1
 * in deviceList and signals a main-thread Handler; getDeviceList hands out that same list.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.fragment.DeviceFragment;
import com.fendenia.hwdust.fragment.MapFragment;
import com.fendenia.hwdust.fragment.UserFragment;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.ArrayList;

public class MainActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Values of Message.what sent from the getList thread to handler.
     */
    private static final int HANDLER_DEVICELIST_SUCCESS = 0;
    private static final int HANDLER_DEVICELIST_FAILURE = 1;
    private FrameLayout mLayoutCenter;
    private ImageView mIvAdd;
    private ImageView mIvDevice;
    private ImageView mIvMap;
    private ImageView mIvUser;
    private TextView mTvDevice;
    private TextView mTvMap;
    private TextView mTvUser;
    private TextView mTvTitle;
    /**
     * Each tab fragment is created once in initView and reused for the life of the activity;
     * onClick checks isAdded() on these same instances.
     */
    private DeviceFragment mDeviceFragment;
    private MapFragment mMapFragment;
    private UserFragment mUserFragment;
    // 当前显示的fragment
    private Fragment mNowFragment;
    //定义FragmentManager对象
    private FragmentManager mFragmentManager;
    private NetUtils netUtils;
    /**
     * Filled by the getList thread and read through getDeviceList; it is cleared before each
     * refill, so it holds only the latest fetch.
     */
    private ArrayList<DeviceListBean> deviceList = new ArrayList<DeviceListBean>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The tabs' fragments are not restored from saved state: this screen adds its own device
        // fragment below and the tab fields point at new instances, so restored ones would overlap.
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        // Has to come before the transaction below, because initView creates mDeviceFragment.
        initView();

        mFragmentManager = getSupportFragmentManager();
        netUtils = new NetUtils(this);
        // 开启一个Fragment事务
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        // The device fragment is added here so that mNowFragment is set before the first tab
        // click, because onClick always hides mNowFragment.
        // Neither this add nor a tab switch goes on the back stack, so Back leaves the activity.
        fragmentTransaction.add(R.id.layout_center, mDeviceFragment, "deviceFragment");
        fragmentTransaction.commit();
        mNowFragment = mDeviceFragment;
    }

    //获取设备列表
    private void getList() {
        //首先检查网络
        if (!netUtils.isNetworkConnected()) {
            Toast.makeText(MainActivity.this, "请检查网络是否连接！", Toast.LENGTH_SHORT)
                    .show();
        }
        //单开线程，使UI先呈现出来，并仍然允许用户交互
        else {
            // The request runs off the main thread; the result comes back only as a message to
            // handler.
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    //请求数据
                    String dataByGet = netUtils.doGet(UrlUtils.DEVICE_LIST_ALL);
                    // Both a null and an empty body count as failure.
                    if (dataByGet != null && !dataByGet.equals("")) {
                        //解析json数据
                        Gson gson = new Gson();
                        // The body must be a JSON array of device objects.
                        DeviceListBean[] deviceListBeans = gson.fromJson(dataByGet, DeviceListBean[].class);
                        deviceList.clear();
                        for (DeviceListBean deviceListBean : deviceListBeans) {
                            // Keeps a device only when its linked id contains Y1: an id ABY1-03 is
                            // kept and AB-03 is dropped.
                            if (deviceListBean.getLinked().getId().contains("Y1")) {
                                deviceList.add(deviceListBean);
                            }
                        }
                        // Sends only a signal; the data itself lives in deviceList.
                        handler.obtainMessage(HANDLER_DEVICELIST_SUCCESS).sendToTarget();//发送信息到主线程
                    } else {
                        handler.obtainMessage(HANDLER_DEVICELIST_FAILURE).sendToTarget();
                    }
                }
            }.start();
        }
    }

    //Handler更新UI
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DEVICELIST_SUCCESS:
                    //加载设备列表数据
                    FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
                    // Unlike the add in onCreate, this add goes on the back stack, so Back first
                    // reverses it before leaving the activity.
                    fragmentTransaction.add(R.id.layout_center, mDeviceFragment,"deviceFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                    mNowFragment = mDeviceFragment;
                    break;
            }
        }
    };

    //控件初始化
    private void initView() {
        mTvTitle = (TextView) findViewById(R.id.tv_title);
        // Matches the device tab, which is the one shown at start-up.
        mTvTitle.setText("设备列表");
        mLayoutCenter = (FrameLayout) findViewById(R.id.layout_center);
        mIvAdd = (ImageView) findViewById(R.id.iv_top_add);
        // The add button appears only on the device tab; the map and user branches of onClick hide
        // it again.
        mIvAdd.setVisibility(View.VISIBLE);
        mIvAdd.setOnClickListener(this);
        ImageView ivTopBack = (ImageView) findViewById(R.id.iv_top_back);
        ivTopBack.setVisibility(View.GONE);
        LinearLayout mLayoutDevice = (LinearLayout) findViewById(R.id.layout_device);
        LinearLayout mLayoutMap = (LinearLayout) findViewById(R.id.layout_map);
        LinearLayout mLayoutUser = (LinearLayout) findViewById(R.id.layout_user);
        mLayoutDevice.setOnClickListener(this);
        mLayoutMap.setOnClickListener(this);
        mLayoutUser.setOnClickListener(this);
        mIvDevice = (ImageView) findViewById(R.id.iv_device);
        mIvMap = (ImageView) findViewById(R.id.iv_map);
        mIvUser = (ImageView) findViewById(R.id.iv_user);
        mTvDevice = (TextView) findViewById(R.id.tv_device);
        mTvMap = (TextView) findViewById(R.id.tv_map);
        mTvUser = (TextView) findViewById(R.id.tv_user);
        //初始化fragment对象
        mDeviceFragment = new DeviceFragment();
        mMapFragment = new MapFragment();
        mUserFragment = new UserFragment();
    }

    //底部按钮响应事件
    @Override
    public void onClick(View v) {
        // One transaction per click; each tab branch sets it up and commits it.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        switch (v.getId()) {
            // 当点击了设备列表tab时，改变控件的图片和文字颜色
            case R.id.layout_device:
                // The first visit adds the fragment with its tag; later visits only show it.
                // Tapping the tab that is already shown hides and then shows the same fragment in
                // one transaction, so it stays visible.
                if (mDeviceFragment.isAdded()) {
                    fragmentTransaction.hide(mNowFragment).show(mDeviceFragment);
                } else {
                    fragmentTransaction.hide(mNowFragment).add(R.id.layout_center, mDeviceFragment, "deviceFragment");
                }
                // Updated before the commit so the next click hides this fragment.
                mNowFragment = mDeviceFragment;
                fragmentTransaction.commit();
                mTvTitle.setText("设备列表");
                mIvAdd.setVisibility(View.VISIBLE);
                // The selected tab gets its _s icon and main_blue text and the other two get _n
                // icons and grey text. Every branch sets all three tabs, so nothing from the
                // previous tab is left over.
                mIvDevice.setImageResource(R.mipmap.device_s);
                mTvDevice.setTextColor(getResources().getColor(R.color.main_blue));
                mIvMap.setImageResource(R.mipmap.map_n);
                mTvMap.setTextColor(getResources().getColor(R.color.text_color_999999));
                mIvUser.setImageResource(R.mipmap.user_n);
                mTvUser.setTextColor(getResources().getColor(R.color.text_color_999999));
                break;
            case R.id.layout_map:
                // Same pattern as the device tab, but the add button is hidden.
                if (mMapFragment.isAdded()) {
                    fragmentTransaction.hide(mNowFragment).show(mMapFragment);
                } else {
                    fragmentTransaction.hide(mNowFragment).add(R.id.layout_center, mMapFragment, "mapFragment");
                }
                mNowFragment = mMapFragment;
                fragmentTransaction.commit();
                mTvTitle.setText("地图检测");
                mIvAdd.setVisibility(View.GONE);
                mIvDevice.setImageResource(R.mipmap.device_n);
                mTvDevice.setTextColor(getResources().getColor(R.color.text_color_999999));
                mIvMap.setImageResource(R.mipmap.map_s);
                mTvMap.setTextColor(getResources().getColor(R.color.main_blue));
                mIvUser.setImageResource(R.mipmap.user_n);
                mTvUser.setTextColor(getResources().getColor(R.color.text_color_999999));
                break;
            case R.id.layout_user:
                // Same pattern again; this tab also hides the add button.
                if (mUserFragment.isAdded()) {
                    fragmentTransaction.hide(mNowFragment).show(mUserFragment);
                } else {
                    fragmentTransaction.hide(mNowFragment).add(R.id.layout_center, mUserFragment, "userFragment");
                }
                mNowFragment = mUserFragment;
                fragmentTransaction.commit();
                mTvTitle.setText("个人中心");
                mIvAdd.setVisibility(View.GONE);
                mIvDevice.setImageResource(R.mipmap.device_n);
                mTvDevice.setTextColor(getResources().getColor(R.color.text_color_999999));
                mIvMap.setImageResource(R.mipmap.map_n);
                mTvMap.setTextColor(getResources().getColor(R.color.text_color_999999));
                mIvUser.setImageResource(R.mipmap.user_s);
                mTvUser.setTextColor(getResources().getColor(R.color.main_blue));
                break;
            case R.id.iv_top_add:
                // Opens the add-device screen; control then falls into default, which does
                // nothing.
                Intent intent = new Intent(this, AddDeviceActivity.class);
                startActivity(intent);

            default:
                break;
        }
    }

    /**
     * Returns the list object itself, not a copy, so callers see every later refill made by the
     * getList thread.
     */
    public ArrayList<DeviceListBean> getDeviceList() {
        return deviceList;
    }
}
