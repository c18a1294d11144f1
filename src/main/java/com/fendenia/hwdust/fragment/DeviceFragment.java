/*
 * Shows the user's devices as a pull-to-refresh list, each row with a name, a place, the latest
 * PM10 reading, an air-quality badge and an update time, and opens a detail screen when a row is
 * tapped. Every network call runs on its own worker thread and reports back through one Handler.
 * Only that handler replaces mDeviceList's contents, on the UI thread, while worker threads fill
 * fields of the beans they captured. A refresh fetches the device list and keeps the matching
 * devices sorted by visit time. It then starts one status-and-location thread per device and, once
 * the last index reports, one latest-data thread per device. A tap first posts a visit time and
 * opens the detail screen only if that post succeeds.
 */
package com.fendenia.hwdust.fragment;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.AirBean;
import com.fendenia.hwdust.bean.DeviceDataBean;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.bean.DeviceLocationBean;
import com.fendenia.hwdust.bean.LocatonInfoBean;
import com.fendenia.hwdust.bean.StatusBean;
import com.fendenia.hwdust.utils.AirUtil;
import com.fendenia.hwdust.utils.GPSUtil;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.view.DeviceActivity;
import com.fendenia.hwdust.view.MainActivity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener{

    /**
     * Message what codes for the handler; LOCATION_FINISH carries the device's list index in arg1,
     * and DEVICELIST_SUCCESS carries the filtered, sorted list in obj.
     */
    private static final int HANDLER_LOCATION_FINISH = 0;
    private static final int HANDLER_DEVICE_DATA_FINISH = 1;
    private static final int HANDLER_DEVICELIST_SUCCESS = 2;
    private static final int HANDLER_DEVICE_VISITTIME = 3;
    private static final int HANDLER_DEVICELIST_FAIL = 4;
    private SwipeRefreshLayout mRefreshLayout;
    private ListView mListView;
    private LinearLayout mLayoutNodevice;
    /**
     * The list the adapter reads; its contents are cleared and refilled only in the handler, and
     * getDeviceList hands out this same instance.
     */
    private ArrayList<DeviceListBean> mDeviceList = new ArrayList<>();
    private MainActivity mActivity;
    private NetUtils netUtils;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        initView(view);
        return view;
    }
    private void initView(View view) {
        mRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        mListView = (ListView) view.findViewById(R.id.listView);
        // The fragment is its own refresh listener, so a swipe-down runs onRefresh, the same entry
        // point onResume uses.
        mRefreshLayout.setOnRefreshListener(this);
        mLayoutNodevice = (LinearLayout) view.findViewById(R.id.layout_nodevice);

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // These are set here, and onResume runs after this callback, so getList always finds
        // netUtils and mActivity ready.
        mActivity = (MainActivity) getActivity();
        netUtils = new NetUtils(mActivity);
        BMapManager mapManager = new BMapManager();
        // A tap does not open the detail screen itself; it starts postVisitTime, and the handler's
        // VISITTIME case opens the screen.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                postVisitTime(position);
            }
        });
    }

    private void postVisitTime(final int position) {
        // The tapped bean is kept, as a refresh may refill the list before the post returns.
        final DeviceListBean device = mDeviceList.get(position);
        new Thread(){
            @Override
            public void run() {
                super.run();

                JsonObject jsonObject = new JsonObject();
                jsonObject.addProperty("value",System.currentTimeMillis());
                int responseCode = netUtils.getPost(UrlUtils.DEVICE_LIST_ALL + "/" + device.getId() + "/customize/visitTime/now", jsonObject.toString(),true);
                // Any response code other than 200 ends the thread without a message, so such a
                // tap has no visible result.
                if(responseCode == 200){
                    handler.obtainMessage(HANDLER_DEVICE_VISITTIME,device).sendToTarget();
                }

            }
        }.start();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the return from DeviceActivity, so the list is reloaded
        // and each device's location and data are fetched again.
        onRefresh();
    }
    @Override
    public void onRefresh() {
        getList();
    }

    private void getList() {
        // When offline, only a toast is shown, the spinner is stopped and no request thread is
        // started.
        if (!netUtils.isNetworkConnected()) {
            Toast.makeText(mActivity, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
            mRefreshLayout.setRefreshing(false);
        } else {
            new Thread() {
                @Override
                public void run() {
                    super.run();
                    // A null or empty body sends DEVICELIST_FAIL, which only stops the spinner and
                    // leaves the current rows as they are.
                    String dataByGet = netUtils.doGet(UrlUtils.DEVICE_LIST_ALL);
                    if (dataByGet != null && !dataByGet.equals("")) {
                        Gson gson = new Gson();
                        DeviceListBean[] deviceListBeens = gson.fromJson(dataByGet, DeviceListBean[].class);
                        // The new list is built on this worker thread and handed to the handler,
                        // which puts it into mDeviceList on the UI thread.
                        ArrayList<DeviceListBean> deviceList = new ArrayList<>();
                        for (DeviceListBean deviceListBean : deviceListBeens) {
                            // Only devices whose linked id contains "Y1" are kept; the adapter
                            // later splits this same id to build a fallback name.
                            if(deviceListBean.getLinked().getId().contains("Y1")){
                                deviceList.add(deviceListBean);
                            }
                        }
                        // The list is sorted here on the worker, so the handler only swaps
                        // contents; the order comparator puts the most recently visited device
                        // first.
                        Collections.sort(deviceList,new order());
                        handler.obtainMessage(HANDLER_DEVICELIST_SUCCESS,deviceList).sendToTarget();
                    } else {
                        handler.obtainMessage(HANDLER_DEVICELIST_FAIL).sendToTarget();
                    }

                }
            }.start();
        }
    }

    /**
     * The messages run as a chain: list loaded and the adapter set, then locations, then latest
     * data per device. Each location and data reply refreshes the adapter, so every row fills in
     * as its own replies land. Visit-time messages carry the tapped bean in obj.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_DEVICELIST_SUCCESS:
                    // The list is refilled here on the UI thread, and a new adapter shows it.
                    mDeviceList.clear();
                    mDeviceList.addAll((ArrayList<DeviceListBean>) msg.obj);
                    DeviceListAdapter mAdapter = new DeviceListAdapter();
                    mListView.setAdapter(mAdapter);
                    // An empty list shows the no-device layout, stops the spinner and returns
                    // before any per-device requests are started.
                    if (mDeviceList.size() > 0) {
                        mRefreshLayout.setVisibility(View.VISIBLE);
                        mLayoutNodevice.setVisibility(View.GONE);
                    } else {
                        mRefreshLayout.setVisibility(View.GONE);
                        mLayoutNodevice.setVisibility(View.VISIBLE);
                        mRefreshLayout.setRefreshing(false);
                        return;
                    }
                    getListItemInfo();
                    break;
                case HANDLER_DEVICELIST_FAIL:
                    mRefreshLayout.setRefreshing(false);
                    break;
                case HANDLER_LOCATION_FINISH:
                    // Each location reply refreshes the rows; the one for the last index starts
                    // the data step, which does not need the other locations.
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    if (msg.arg1 == mDeviceList.size() - 1) {
                        for (int i = 0; i < mDeviceList.size(); i++) {
                            getDeviceData(mDeviceList.get(i).getLinked().getId(),i);
                        }
                    }
                    break;
                case HANDLER_DEVICE_DATA_FINISH:
                    // The spinner is stopped by the first data reply; each reply refreshes the
                    // rows.
                    mRefreshLayout.setRefreshing(false);
                    ((BaseAdapter) mListView.getAdapter()).notifyDataSetChanged();
                    break;
                case HANDLER_DEVICE_VISITTIME:
                    // A reply that arrives after the user has left the screen, when the fragment
                    // is no longer attached, opens nothing.
                    if (!isAdded()) {
                        break;
                    }
                    // The bean sent by postVisitTime is passed whole as a Serializable extra under
                    // the key "device".
                    Intent intent = new Intent(mActivity,DeviceActivity.class);
                    intent.putExtra("device",(Serializable)msg.obj);
                    startActivity(intent);
                    break;
            }
        }
    };

    /**
     * Loads one device's latest readings into its captured bean; an empty body leaves the data
     * bean unset, so that row keeps showing "--".
     */
    private void getDeviceData(final String deviceId, final int postion) {
        // The bean is taken here on the UI thread, as a refresh may refill the list meanwhile.
        final DeviceListBean device = mDeviceList.get(postion);
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/data/latest");
                if (!s.equals("")) {
                    Gson gson = new Gson();
                    DeviceDataBean deviceDataBean = gson.fromJson(s, DeviceDataBean.class);
                    device.setDeviceDataBean(deviceDataBean);
                }
                // Every thread sends DEVICE_DATA_FINISH, which refreshes the rows.
                handler.obtainMessage(HANDLER_DEVICE_DATA_FINISH).sendToTarget();
            }
        }.start();

    }

    /**
     * Starts one location thread per row, indexed by position; each reply's index lets the handler
     * spot the reply for the last row.
     */
    private void getListItemInfo() {
        for (int i = 0; i < mDeviceList.size(); i++) {
            getDeviceLocation(mDeviceList.get(i).getLinked().getId(),i);
        }

    }

    /**
     * Finds the place text for one device. The status gives its reported coordinates and the
     * stored location is compared with them. When the stored one is missing, has no description or
     * differs, the address is looked up again and written back with locationAgain.
     */
    private void getDeviceLocation(final String deviceId, final int i) {
        // The bean is taken here on the UI thread, as a refresh may refill the list meanwhile.
        final DeviceListBean device = mDeviceList.get(i);
        new Thread() {
            @Override
            public void run() {
                super.run();
                Gson gson = new Gson();
                // Status is fetched first, because both the "NotFound" and the moved-device
                // branches fill the location from its coordinates. A failed request gives a null
                // bean, and without coordinates no branch below sets a location.
                String status = netUtils.doGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/status");
                StatusBean statusBean = gson.fromJson(status, StatusBean.class);
                device.setStatusBean(statusBean);
                boolean located = statusBean != null && statusBean.getLongitude() != null && statusBean.getLatitude() != null;

                // The reply is handled in three cases below: an empty string, "NotFound", or a
                // stored location parsed as JSON.
                String location = netUtils.byGet(UrlUtils.BASE_DEVICE + "/" + deviceId + "/location");
                // Only a stored location is parsed; "NotFound" and "" start from an empty bean.
                DeviceLocationBean deviceLocationBean = location.equals("") || location.equals("NotFound") ? new DeviceLocationBean() : gson.fromJson(location, DeviceLocationBean.class);
                if (!location.equals("")) {

                    // With nothing stored, the reported position is geocoded, shown at once
                    // through the bean and saved to the server.
                    if (location.equals("NotFound") && located) {
                        String addressInfo = getAddressInfo(statusBean.getLongitude().getData(), statusBean.getLatitude().getData());
                        deviceLocationBean.setDescription(addressInfo);
                        deviceLocationBean.getLocation().getCenter().setX(statusBean.getLatitude().getData());
                        deviceLocationBean.getLocation().getCenter().setY(statusBean.getLongitude().getData());
                        device.setDeviceLocationBean(deviceLocationBean);
                        locationAgain(statusBean.getLatitude().getData(),statusBean.getLongitude().getData(),deviceId,addressInfo);
                    } else if (located) {
                        // Center X holds latitude and Y longitude, the same order locationAgain
                        // writes, so x and y are compared with their own stored axis.
                        double x = statusBean.getLatitude().getData();
                        double y = statusBean.getLongitude().getData();
                        double lx = deviceLocationBean.getLocation().getCenter().getX();
                        double ly = deviceLocationBean.getLocation().getCenter().getY();

                        // stored location still matches the reported position
                        if (Math.abs(x - lx) <= 0.00001 && Math.abs(y - ly) <= 0.00001) {
                            // Example: a reported latitude of 30.000005 against a stored 30.000000
                            // differs by 0.000005, within 0.00001, so a stored description is
                            // reused without a lookup.
                            String description = deviceLocationBean.getDescription();
                            // A matching position with a null or empty description is geocoded and
                            // saved again; an earlier lookup that failed would have saved "" as
                            // the description.
                            if (description == null || description.equals("")) {
                                String addressInfo = getAddressInfo(y, x);
                                deviceLocationBean.setDescription(addressInfo);
                                deviceLocationBean.getLocation().getCenter().setX(x);
                                deviceLocationBean.getLocation().getCenter().setY(y);
                                device.setDeviceLocationBean(deviceLocationBean);
                                locationAgain(x,y,deviceId,addressInfo);
                            } else {
                                device.setDeviceLocationBean(deviceLocationBean);
                            }
                        } else {
                            // The device moved beyond the tolerance on at least one axis, so the
                            // stored description is replaced by a fresh lookup for the new
                            // position.
                            String addressInfo = getAddressInfo(y, x);
                            deviceLocationBean.setDescription(addressInfo);
                            deviceLocationBean.getLocation().getCenter().setX(x);
                            deviceLocationBean.getLocation().getCenter().setY(y);
                            device.setDeviceLocationBean(deviceLocationBean);
                            locationAgain(x,y,deviceId,addressInfo);
                        }
                    }
                } else if (located) {
                    String addressInfo = getAddressInfo(statusBean.getLongitude().getData(), statusBean.getLatitude().getData());
                    deviceLocationBean.setDescription(addressInfo);
                    deviceLocationBean.getLocation().getCenter().setX(statusBean.getLatitude().getData());
                    deviceLocationBean.getLocation().getCenter().setY(statusBean.getLongitude().getData());
                    device.setDeviceLocationBean(deviceLocationBean);
                    locationAgain(statusBean.getLatitude().getData(),statusBean.getLongitude().getData(),deviceId,addressInfo);
                }
                // Every thread sends LOCATION_FINISH with its index, which refreshes the rows.
                handler.obtainMessage(HANDLER_LOCATION_FINISH, i, 0).sendToTarget();
            }
        }.start();
    }

    /**
     * Writes a location back as {"locationShape": [x, y, 0], "description": address}, where
     * callers pass latitude as x and longitude as y. The reply of updatePwd is not checked, and a
     * JSON error is only printed.
     */
    private void locationAgain(double x, double y, String deviceId,String addressInfo) {
        JSONArray jsonArray = new JSONArray();
        try {
            jsonArray.put(x);
            jsonArray.put(y);
            jsonArray.put(0);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("locationShape",jsonArray);
            jsonObject.put("description",addressInfo);
            netUtils.updatePwd(UrlUtils.BASE_DEVICE + "/" + deviceId + "/location","",jsonObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    private void getLocationInfo(DeviceLocationBean bean) {

    }

    /**
     * Returns the field itself, the list the adapter shows, so its contents change whenever a list
     * load succeeds.
     */
    public ArrayList<DeviceListBean> getDeviceList() {
        return mDeviceList;
    }


    /**
     * Callers pass longitude first and latitude second. A nonzero geocoder status, or a failed
     * request, gives "", and the location branch above treats that as a missing description.
     */
    private String getAddressInfo(double x, double y) {
        // The coordinates are converted with GPSUtil before the lookup, and the query lists the
        // result's second element before its first.
        double[] gps = GPSUtil.gps84_To_bd09(x, y);
        String address = netUtils.getAddress("http://api.map.baidu.com/geocoder/v2/?location=" + gps[1] + "," + gps[0] + "&output=json&ak=YOUR_BAIDU_AK&mcode=YOUR_BAIDU_MCODE");
        Gson gson = new Gson();
        LocatonInfoBean infoBean = gson.fromJson(address, LocatonInfoBean.class);
        int status = infoBean == null ? -1 : infoBean.getStatus();
        if (status == 0) {
            return infoBean.getResult().getFormatted_address();
        } else {
            return "";
        }
    }

    //=====================适配器=========================
    class DeviceListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // The row count follows mDeviceList directly, so notifyDataSetChanged after a bean
            // update redraws the rows with the new fields.
            return mDeviceList.size();
        }

        @Override
        public Object getItem(int i) {
            return mDeviceList.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position serves as the id; a device's own id is not used here.
            return i;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // A row view is inflated only when no recycled view is offered; otherwise the holder
            // kept in its tag gives the five text views without another lookup.
            if (convertView == null) {
                convertView = View.inflate(mActivity, R.layout.device_list_item, null);
                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
                holder.tvlevel = (TextView) convertView.findViewById(R.id.tv_level);
                holder.tvNum = (TextView) convertView.findViewById(R.id.tv_num);
                holder.tvLocation = (TextView) convertView.findViewById(R.id.tv_location);
                holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // With no custom name, the name is built from the linked id. For "Y1-ABCD12345678" it
            // splits on "-" and shows "Y1-5678", the first part plus the last four characters of
            // the second, so the id needs a "-" with at least four characters after it.
            if (mDeviceList.get(i).getCustomize().getName() == null) {
                String deviceId = mDeviceList.get(i).getLinked().getId();
                String[] split = deviceId.split("-");
                String s = split[1].substring(split[1].length() - 4);
                holder.tvName.setText(split[0] + "-" + s);
            } else {
                holder.tvName.setText(mDeviceList.get(i).getCustomize().getName());
            }

            // Rows without a location or data bean are cleared, so a recycled view shows nothing
            // of another device.
            if (mDeviceList.get(i).getDeviceLocationBean() != null) {
                holder.tvLocation.setText(mDeviceList.get(i).getDeviceLocationBean().getDescription());
            } else {
                holder.tvLocation.setText("");
            }
            if (mDeviceList.get(i).getDeviceDataBean() != null) {
                // Only the first entry of the latest data is read. A PM10 of 100 or more is
                // truncated to an integer, so 123.7 shows "123", while smaller values go through
                // StrUtils.changeDouble.
                double num = mDeviceList.get(i).getDeviceDataBean().getData().get(0).getData().getPm10();
                if (num >= 100) {
                    holder.tvNum.setText((int) num + "");
                } else {
                    holder.tvNum.setText(StrUtils.changeDouble(num) + "");
                }
                // The badge is mutated first, as rows' drawables share their state otherwise.
                GradientDrawable myGrad = (GradientDrawable) holder.tvlevel.getBackground().mutate();
                // AirUtil grades the PM10 value, and each of the six grades sets its own color and
                // label on the badge.
                switch (AirUtil.getAirQuality(num, AirBean.PM10)) {
                    case 1:
                        myGrad.setColor(getResources().getColor(R.color.air_level1));
                        holder.tvlevel.setText("优");
                        break;
                    case 2:
                        myGrad.setColor(getResources().getColor(R.color.air_level2));
                        holder.tvlevel.setText("良");
                        break;
                    case 3:
                        myGrad.setColor(getResources().getColor(R.color.air_level3));
                        holder.tvlevel.setText("轻度污染");
                        break;
                    case 4:
                        myGrad.setColor(getResources().getColor(R.color.air_level4));
                        holder.tvlevel.setText("中度污染");
                        break;
                    case 5:
                        myGrad.setColor(getResources().getColor(R.color.air_level5));
                        holder.tvlevel.setText("重度污染");
                        break;
                    case 6:
                        myGrad.setColor(getResources().getColor(R.color.air_level6));
                        holder.tvlevel.setText("严重污染");
                        break;
                }
                // The number and the time both come from data entry 0, so they always describe the
                // same reading.
                long timestamp = mDeviceList.get(i).getDeviceDataBean().getData().get(0).getTimestamp();
                holder.tvTime.setText(StrUtils.toTimeMin(timestamp)+"更新");
            } else {
                // Without a data bean, as before the data step replies or after an empty reply,
                // the number and badge text show "--" and the time is blank.
                holder.tvNum.setText("--");
                holder.tvlevel.setText("--");
                holder.tvTime.setText("");
            }
            return convertView;
        }

        /**
         * Holds the five text views of one row view; it is stored as the view's tag when that view
         * is inflated.
         */
        class ViewHolder {
            TextView tvName;
            TextView tvNum;
            TextView tvlevel;
            TextView tvLocation;
            TextView tvTime;
        }
    }

    public class order implements Comparator<DeviceListBean> {

        @Override
        public int compare(DeviceListBean o1, DeviceListBean o2) {
            // Sorts newest visit first by whole seconds. Visit times of 9000 and 5000 ms give 9 -
            // 5 = 4, so the 9000 device comes first, while 9100 and 9900 both become 9 and compare
            // equal.
            return (int)(o2.getCustomize().getVisitTime()/1000 - o1.getCustomize().getVisitTime()/1000);
        }
    }
}
