/*
 * Shows the users a device is shared with and lets each share's permissions be changed. onCreate
 * reads the device from the intent and calls getSharePerList. That method's thread fetches and
 * parses the shares, the handler stores them in mPerBeans, and getUserInfo then looks up each user
 * on another thread before the handler creates or refreshes the adapter. In the list, a row's edit
 * tap opens its permission bar, toggles record grants in addArray and revocations in delArray, and
 * the done tap sends them, converting a non-"share" entry through updateShare first. Each network
 * call runs on a new thread and reports back only through handler messages; a saved change reloads
 * the whole list.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.DeviceListBean;
import com.fendenia.hwdust.bean.SharePerBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import java.util.ArrayList;
import java.util.List;

public class SharePerActivity extends BaseActivity {

    /**
     * Codes the handler dispatches on; each worker thread posts one of them, with the payload in
     * obj for the list load (a SharePerBean array) and for the share conversion (the adapter id).
     */
    private static final int HANDLER_GETLIST_SUCCESS = 0;
    private static final int HANDLER_UPDATESHARE_SUCCESS = 1;
    private static final int HANDLER_UPDATEPER_SUCCESS = 2;
    private static final int HANDLER_UPDATE_FAILURE = 3;
    private static final int HANDLER_GET_USERINFO = 4;

    /**
     * Rows of the list in server order, refilled in place on each load; the adapter reads this
     * list directly, so notifyDataSetChanged is enough to show new contents.
     */
    private ArrayList<SharePerBean> mPerBeans = new ArrayList<>();
    private DeviceListBean mDevice;
    private NetUtils netUtils;
    private ListView mListView;
    private PerBeansAdapter mAdapter;

    /**
     * Built with the no-argument constructor while the activity is created, so it runs its
     * messages on the main thread; the worker threads reach views and toasts only through it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_GETLIST_SUCCESS:
                    // The list is filled here but not shown yet: the adapter is created or
                    // refreshed only after getUserInfo reports back, so rows first appear with
                    // their user lookups done.
                    SharePerBean[] beans = (SharePerBean[]) msg.obj;
                    mPerBeans.clear();
                    for (SharePerBean bean : beans) {
                        mPerBeans.add(bean);
                    }
                    getUserInfo();
                    break;
                case HANDLER_UPDATESHARE_SUCCESS:
                    // The conversion succeeded, so the changes still held in addArray and delArray
                    // are now sent for the same adapter id.
                    String id = (String) msg.obj;
                    updateSharePer(id);
                    break;
                case HANDLER_UPDATEPER_SUCCESS:
                    ToastUtil.showShort(SharePerActivity.this, "修改成功");
                    // Reloading rebuilds every bean from the server, so the rows show the saved
                    // permissions rather than the edited state.
                    getSharePerList();
                    break;
                case HANDLER_UPDATE_FAILURE:
                    ToastUtil.showShort(SharePerActivity.this, "修改失败，请重试");
                    break;
                case HANDLER_GET_USERINFO:
                    // The first non-empty load creates and attaches the adapter; later loads only
                    // notify it.
                    if (mPerBeans.size() > 0) {
                        if (mAdapter == null) {
                            mAdapter = new PerBeansAdapter();
                            mListView.setAdapter(mAdapter);
                        } else {
                            mAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    /**
     * True while no row is in edit mode; a row's edit tap clears it and the done tap of that same
     * row sets it again.
     */
    private boolean flag = true;
    /** The row in edit mode while flag is false. */
    private int editPosition;
    /**
     * Whether each permission is currently selected in the edit bar. These fields are shared by
     * all rows, and setEdit overwrites them from whichever row it last bound; entering edit mode
     * binds the edited row again.
     */
    private boolean EDIT_OPERATE = true, EDIT_VIEW = true, EDIT_HISTORY = true;

    /**
     * Permission names as they appear in each bean's authorizations and as sent in the JSON arrays
     * to the authorizations endpoint.
     */
    private static final String OPERATE = "Operate";
    private static final String VIEW = "View";
    private static final String HISTORY = "History";
    /**
     * Permissions to grant and to revoke for the row being edited. Both are emptied when edit mode
     * starts and read by updateSharePer when it ends. The toggles keep each name at most once and
     * take it out of one list when they put it in the other.
     */
    private ArrayList<String> addArray = new ArrayList<>();
    private ArrayList<String> delArray = new ArrayList<>();


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_per);
        mListView = (ListView) findViewById(R.id.lv_share_pre);
        // The caller must pass a DeviceListBean under the "device" extra; its id is used in the
        // share-list URL.
        mDevice = (DeviceListBean) getIntent().getSerializableExtra("device");
        netUtils = new NetUtils(this);
        TextView tv_title = (TextView) findViewById(R.id.tv_title);
        tv_title.setText("分享权限管理");

        ImageView iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
        iv_top_back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SharePerActivity.this.finish();
            }
        });

        // First load; nothing is shown until the list and its user lookups have both come back.
        getSharePerList();
    }

    /**
     * Fetches the shares of mDevice on a new thread and hands the parsed array to the handler.
     */
    public void getSharePerList() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                String s = netUtils.byGet(UrlUtils.DEVICE_LIST_ALL + "/" + mDevice.getId() + "/shareAdapters");
                // An empty response posts nothing, so after a failed load the current rows stay
                // and no toast is shown.
                if (!s.equals("")) {
                    Gson gson = new Gson();
                    SharePerBean[] sharePerBeens = gson.fromJson(s, SharePerBean[].class);
                    handler.obtainMessage(HANDLER_GETLIST_SUCCESS, sharePerBeens).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * POSTs to the entry's convertToShare path. On status 200 the handler goes on to
     * updateSharePer with the same id; on any other status it shows the failure toast and the
     * recorded changes are not sent.
     */
    public void updateShare(final String adapterId) {
        new Thread() {
            @Override
            public void run() {
                super.run();
                if (netUtils.doNetType(UrlUtils.DEVICE_LIST_ALL + "/" + adapterId + "/convertToShare", "POST") == 200) {
                    handler.obtainMessage(HANDLER_UPDATESHARE_SUCCESS, adapterId).sendToTarget();
                } else {
                    handler.obtainMessage(HANDLER_UPDATE_FAILURE).sendToTarget();
                }
            }
        }.start();
    }

    public void updateSharePer(final String adapterId) {
        new Thread() {
            // Both statuses start at 0, so a request skipped because its list is empty never
            // counts as a success.
            int post, delete;

            @Override
            public void run() {
                super.run();
                Gson gson = new Gson();
                // Each list goes to the same authorizations URL as a JSON array of names, for
                // example ["View","History"]: POST for grants, DELETE for revocations.
                if (addArray.size() > 0) {
                    String s = gson.toJson(addArray);
                    post = netUtils.updateShare(UrlUtils.DEVICE_LIST_ALL + "/" + adapterId + "/authorizations", s, "POST");
                }
                if (delArray.size() > 0) {
                    String s = gson.toJson(delArray);
                    delete = netUtils.updateShare(UrlUtils.DEVICE_LIST_ALL + "/" + adapterId + "/authorizations", s, "DELETE");
                }
                // One 200 is enough: grants answered 200 and revocations answered 500 still give
                // the success toast and a reload. With only revocations, post stays 0 and the
                // result rests on delete alone.
                if (post == 200 || delete == 200) {
                    handler.obtainMessage(HANDLER_UPDATEPER_SUCCESS).sendToTarget();
                } else {
                    handler.obtainMessage(HANDLER_UPDATE_FAILURE).sendToTarget();
                }
            }
        }.start();
    }

    /**
     * Looks up each row's user by account id, one request per row, on a new thread, then signals
     * the handler once.
     */
    private void getUserInfo() {
        new Thread() {
            @Override
            public void run() {
                super.run();
                for (int i = 0; i < mPerBeans.size(); i++) {
                    String s = netUtils.doGet(UrlUtils.BASE_USER + "/info?accountIds=" + mPerBeans.get(i).getAccountId());
                    Gson gson = new Gson();
                    SharePerBean.UserInfoBean[] userInfoBean = gson.fromJson(s, SharePerBean.UserInfoBean[].class);
                    // Only the first returned user is used. When nothing is returned (a failed
                    // request gives an empty body) the bean keeps no user info, and the row falls
                    // back to the account id.
                    if (userInfoBean != null && userInfoBean.length > 0) {
                        mPerBeans.get(i).setUserInfoBean(userInfoBean[0]);
                        mPerBeans.get(i).getUserInfoBean().setName(userInfoBean[0].getName());
                        mPerBeans.get(i).getUserInfoBean().setNickname(userInfoBean[0].getNickname());
                    }
                    // The signal goes out only after the last row's lookup, so the handler sees
                    // all of them finished; with an empty list the loop never runs and no signal
                    // is sent.
                    if (i == mPerBeans.size() - 1) {
                        handler.obtainMessage(HANDLER_GET_USERINFO).sendToTarget();
                    }
                }
            }
        }.start();
    }

    /**
     * Binds mPerBeans to rows; it reads the activity's list and edit state directly rather than
     * holding copies.
     */
    class PerBeansAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPerBeans.size();
        }

        @Override
        public Object getItem(int i) {
            return mPerBeans.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * Rebinds one row without a full refresh. The bean is removed and put back at the same
         * index, so the list contents stay as they were. The row's view is found by subtracting
         * the first visible position: index 7 with position 5 first on screen is child 2. A row
         * that is off screen gives null and is skipped.
         */
        public void updateItem(int Index) {
            SharePerBean sharePerBean = mPerBeans.get(Index);
            mPerBeans.remove(Index);
            mPerBeans.add(Index, sharePerBean);
            //得到要更新的item的view
            View mView = mListView.getChildAt(Index - mListView.getFirstVisiblePosition());
            if (mView != null) {
                ViewHolder mViewHolder = (ViewHolder) mView.getTag();
                setEdit(Index, mViewHolder);
            }
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;

            // A new row view is inflated and its child views cached in a ViewHolder tag; a
            // recycled view reuses its holder.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = View.inflate(SharePerActivity.this, R.layout.share_per_list_item, null);
                viewHolder.tv_item_name = (TextView) view.findViewById(R.id.tv_item_name);
                viewHolder.tv_item_edit = (TextView) view.findViewById(R.id.tv_item_edit);
                viewHolder.tv_item_body = (TextView) view.findViewById(R.id.tv_item_body);
                viewHolder.tv_item_time = (TextView) view.findViewById(R.id.tv_item_time);

                viewHolder.ll_item_normal = (LinearLayout) view.findViewById(R.id.ll_item_normal);
                viewHolder.tv_item_normal_operate = (TextView) view.findViewById(R.id.tv_item_normal_operate);
                viewHolder.tv_item_normal_view = (TextView) view.findViewById(R.id.tv_item_normal_view);
                viewHolder.tv_item_normal_history = (TextView) view.findViewById(R.id.tv_item_normal_history);

                viewHolder.ll_item_edit = (LinearLayout) view.findViewById(R.id.ll_item_edit);
                viewHolder.tv_item_edit_operate = (TextView) view.findViewById(R.id.tv_item_edit_operate);
                viewHolder.tv_item_edit_view = (TextView) view.findViewById(R.id.tv_item_edit_view);
                viewHolder.tv_item_edit_history = (TextView) view.findViewById(R.id.tv_item_edit_history);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // With no custom name, the title is built from the linked id: the part before the
            // first dash, a dash, and the last four characters of the next dash-separated part, so
            // "ab-123456" shows "ab-3456". The id needs a dash and at least four characters after
            // it.
            if (null != mPerBeans.get(i).getCustomize().getName() && !mPerBeans.get(i).getCustomize().getName().equals("")) {
                viewHolder.tv_item_name.setText(mPerBeans.get(i).getCustomize().getName());
            } else {
                String[] split = mPerBeans.get(i).getLinked().getId().split("-");
                viewHolder.tv_item_name.setText(split[0] + "-" + split[1].substring(split[1].length() - 4));
            }
            // The body prefers the nickname, then the name, then the user prefix with the last
            // four characters of the account id. Account "10023456" with neither name shows the
            // prefix followed by "3456"; the account id needs at least four characters.
            String accountId = mPerBeans.get(i).getAccountId();
            if (null != mPerBeans.get(i).getUserInfoBean()) {
                if (null != mPerBeans.get(i).getUserInfoBean().getNickname() && !mPerBeans.get(i).getUserInfoBean().getNickname().equals("")) {
                    viewHolder.tv_item_body.setText(mPerBeans.get(i).getUserInfoBean().getNickname());
                } else if (null != mPerBeans.get(i).getUserInfoBean().getName() && !mPerBeans.get(i).getUserInfoBean().getName().equals("")) {
                    viewHolder.tv_item_body.setText(mPerBeans.get(i).getUserInfoBean().getName());
                } else {
                    viewHolder.tv_item_body.setText("用户" + accountId.substring(accountId.length() - 4));
                }
            } else {
                viewHolder.tv_item_body.setText("用户" + accountId.substring(accountId.length() - 4));
            }
            // createTime is parsed with Long.valueOf, so it must be a numeric string.
            viewHolder.tv_item_time.setText(StrUtils.toTimeByYear(Long.valueOf(mPerBeans.get(i).getCreateTime())));

            // Sets this row's permission labels and edit bar and, along the way, the shared EDIT_*
            // flags.
            setEdit(i, viewHolder);

            // Final copies for the listeners below; the listeners are set again on every bind, so
            // a recycled view's listeners act on the row it currently shows.
            final ViewHolder finalViewHolder = viewHolder;
            final int position = i;

            viewHolder.tv_item_edit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // flag is shared by all rows, so only one row is edited at a time: while it
                    // is, the edit tap of any other row does nothing. Entering edit mode starts
                    // with empty add and delete lists and the selection flags of this row.
                    if (flag) {
                        flag = false;
                        editPosition = position;
                        setEdit(position, finalViewHolder);
                        finalViewHolder.tv_item_edit.setText("完成");
                        finalViewHolder.ll_item_edit.setVisibility(View.VISIBLE);
                        finalViewHolder.ll_item_normal.setVisibility(View.GONE);
                        addArray.clear();
                        delArray.clear();
                    } else if (position == editPosition) {
                        flag = true;
                        finalViewHolder.tv_item_edit.setText("编辑");
                        finalViewHolder.ll_item_edit.setVisibility(View.GONE);
                        finalViewHolder.ll_item_normal.setVisibility(View.VISIBLE);
                        // Nothing is sent when both lists are empty. An entry of type "share" has
                        // its permissions changed directly; any other entry is first converted
                        // through updateShare, which then applies the same changes.
                        if (addArray.size() != 0 || delArray.size() != 0) {
                            if (mPerBeans.get(position).getType().equals("share")) {
                                updateSharePer(mPerBeans.get(position).getId());
                            } else {
                                updateShare(mPerBeans.get(position).getId());
                            }
                        }
                    }
                }
            });

            // Each tap flips the shared flag for this permission. Turning it off puts the name in
            // delArray, whether or not the bean holds it. Turning it on takes the name out of
            // delArray and adds it to addArray only if the bean lacks it. For a bean holding
            // Operate, off then on leaves both lists empty, so done sends nothing.
            viewHolder.tv_item_edit_operate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (EDIT_OPERATE) {
                        EDIT_OPERATE = false;
                        finalViewHolder.tv_item_edit_operate.setTextColor(getResources().getColor(R.color.text_color_666666));
                        finalViewHolder.tv_item_edit_operate.setBackgroundResource(R.drawable.share_border_normal);

                        if (addArray.contains(OPERATE)) {
                            addArray.remove(OPERATE);
                        }
                        if (!delArray.contains(OPERATE)) {
                            delArray.add(OPERATE);
                        }
                    } else {
                        EDIT_OPERATE = true;
                        finalViewHolder.tv_item_edit_operate.setTextColor(getResources().getColor(R.color.main_blue));
                        finalViewHolder.tv_item_edit_operate.setBackgroundResource(R.drawable.share_border_select);

                        if (delArray.contains(OPERATE)) {
                            delArray.remove(OPERATE);
                        }
                        if (!mPerBeans.get(position).getAuthorizations().contains(OPERATE) && !addArray.contains(OPERATE)) {
                            addArray.add(OPERATE);
                        }
                    }
                }
            });
            // Same toggle rules as operate, applied to View.
            viewHolder.tv_item_edit_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (EDIT_VIEW) {
                        EDIT_VIEW = false;
                        finalViewHolder.tv_item_edit_view.setTextColor(getResources().getColor(R.color.text_color_666666));
                        finalViewHolder.tv_item_edit_view.setBackgroundResource(R.drawable.share_border_normal);

                        if (addArray.contains(VIEW)) {
                            addArray.remove(VIEW);
                        }
                        if (!delArray.contains(VIEW)) {
                            delArray.add(VIEW);
                        }
                    } else {
                        EDIT_VIEW = true;
                        finalViewHolder.tv_item_edit_view.setTextColor(getResources().getColor(R.color.main_blue));
                        finalViewHolder.tv_item_edit_view.setBackgroundResource(R.drawable.share_border_select);

                        if (delArray.contains(VIEW)) {
                            delArray.remove(VIEW);
                        }
                        if (!mPerBeans.get(position).getAuthorizations().contains(VIEW) && !addArray.contains(VIEW)) {
                            addArray.add(VIEW);
                        }
                    }
                }
            });
            // Same toggle rules as operate, applied to History.
            viewHolder.tv_item_edit_history.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (EDIT_HISTORY) {
                        EDIT_HISTORY = false;
                        finalViewHolder.tv_item_edit_history.setTextColor(getResources().getColor(R.color.text_color_666666));
                        finalViewHolder.tv_item_edit_history.setBackgroundResource(R.drawable.share_border_normal);

                        if (addArray.contains(HISTORY)) {
                            addArray.remove(HISTORY);
                        }
                        if (!delArray.contains(HISTORY)) {
                            delArray.add(HISTORY);
                        }
                    } else {
                        EDIT_HISTORY = true;
                        finalViewHolder.tv_item_edit_history.setTextColor(getResources().getColor(R.color.main_blue));
                        finalViewHolder.tv_item_edit_history.setBackgroundResource(R.drawable.share_border_select);

                        if (delArray.contains(HISTORY)) {
                            delArray.remove(HISTORY);
                        }
                        if (!mPerBeans.get(position).getAuthorizations().contains(HISTORY) && !addArray.contains(HISTORY)) {
                            addArray.add(HISTORY);
                        }
                    }
                }
            });
            return view;
        }

        /**
         * Cached child views of one row: the title, edit button, body and time, the normal bar
         * with one label per permission, and the edit bar with one toggle per permission.
         */
        class ViewHolder {
            TextView tv_item_name, tv_item_edit, tv_item_body, tv_item_time;
            LinearLayout ll_item_normal;
            TextView tv_item_normal_operate;
            TextView tv_item_normal_view;
            TextView tv_item_normal_history;
            LinearLayout ll_item_edit;
            TextView tv_item_edit_operate;
            TextView tv_item_edit_view;
            TextView tv_item_edit_history;
        }

        /**
         * Shows the row's permissions and sets the shared EDIT_* flags to match. A held permission
         * gets a visible label and selected styling; a missing one gets a hidden label and plain
         * styling.
         */
        private void setEdit(int i, ViewHolder viewHolder) {
            List<String> authorizations = mPerBeans.get(i).getAuthorizations();
            // With no known permission, only the operate label is shown, and it carries the
            // no-permission text instead; nothing is selected in the edit bar.
            if (!authorizations.contains(OPERATE) && !authorizations.contains(VIEW) && !authorizations.contains(HISTORY)) {
                viewHolder.tv_item_normal_operate.setVisibility(View.VISIBLE);
                viewHolder.tv_item_normal_view.setVisibility(View.GONE);
                viewHolder.tv_item_normal_history.setVisibility(View.GONE);

                viewHolder.tv_item_normal_operate.setText("该分享设备暂无任何权限");
                EDIT_OPERATE = EDIT_VIEW = EDIT_HISTORY = false;
                viewHolder.tv_item_edit_operate.setTextColor(getResources().getColor(R.color.text_color_666666));
                viewHolder.tv_item_edit_operate.setBackgroundResource(R.drawable.share_border_normal);
                viewHolder.tv_item_edit_view.setTextColor(getResources().getColor(R.color.text_color_666666));
                viewHolder.tv_item_edit_view.setBackgroundResource(R.drawable.share_border_normal);
                viewHolder.tv_item_edit_history.setTextColor(getResources().getColor(R.color.text_color_666666));
                viewHolder.tv_item_edit_history.setBackgroundResource(R.drawable.share_border_normal);
            } else {
                if (authorizations.contains(OPERATE)) {
                    EDIT_OPERATE = true;
                    viewHolder.tv_item_normal_operate.setVisibility(View.VISIBLE);
                    // The operate label's text is set again here because the no-permission case
                    // writes other text into the same view, and a recycled row may still hold it.
                    viewHolder.tv_item_normal_operate.setText("#可操作设备#");
                    viewHolder.tv_item_edit_operate.setTextColor(getResources().getColor(R.color.main_blue));
                    viewHolder.tv_item_edit_operate.setBackgroundResource(R.drawable.share_border_select);
                } else {
                    EDIT_OPERATE = false;
                    viewHolder.tv_item_normal_operate.setVisibility(View.GONE);
                    viewHolder.tv_item_edit_operate.setTextColor(getResources().getColor(R.color.text_color_666666));
                    viewHolder.tv_item_edit_operate.setBackgroundResource(R.drawable.share_border_normal);
                }
                if (authorizations.contains(VIEW)) {
                    EDIT_VIEW = true;
                    viewHolder.tv_item_normal_view.setVisibility(View.VISIBLE);
                    viewHolder.tv_item_edit_view.setTextColor(getResources().getColor(R.color.main_blue));
                    viewHolder.tv_item_edit_view.setBackgroundResource(R.drawable.share_border_select);
                } else {
                    EDIT_VIEW = false;
                    viewHolder.tv_item_normal_view.setVisibility(View.GONE);
                    viewHolder.tv_item_edit_view.setTextColor(getResources().getColor(R.color.text_color_666666));
                    viewHolder.tv_item_edit_view.setBackgroundResource(R.drawable.share_border_normal);
                }
                if (authorizations.contains(HISTORY)) {
                    EDIT_HISTORY = true;
                    viewHolder.tv_item_normal_history.setVisibility(View.VISIBLE);
                    viewHolder.tv_item_edit_history.setTextColor(getResources().getColor(R.color.main_blue));
                    viewHolder.tv_item_edit_history.setBackgroundResource(R.drawable.share_border_select);
                } else {
                    EDIT_HISTORY = false;
                    viewHolder.tv_item_normal_history.setVisibility(View.GONE);
                    viewHolder.tv_item_edit_history.setTextColor(getResources().getColor(R.color.text_color_666666));
                    viewHolder.tv_item_edit_history.setBackgroundResource(R.drawable.share_border_normal);
                }
            }
        }
    }
}
