/*
 * Shows the signed-in user's profile and sends edits and logout to other screens. onCreateView
 * binds the rows and labels. onActivityCreated then gets the hosting MainActivity and the storage
 * and network helpers. Each onResume reads the cached "user" JSON row from SQLite, parses it into
 * mUserBean and redraws, so changes made in the editing screens appear on return. setValue derives
 * the phone_check and email_check flags that onClick uses to pick an editing screen or refuse an
 * edit, and logout hands the server's status code from a worker thread to handler.
 */
package com.fendenia.hwdust.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;
import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.UserInfoBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SPUtil;
import com.fendenia.hwdust.utils.SQLiteUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;
import com.fendenia.hwdust.view.FaceImageActivity;
import com.fendenia.hwdust.view.LoginActivity;
import com.fendenia.hwdust.view.MainActivity;
import com.fendenia.hwdust.view.UserInfoCheckActivity;
import com.fendenia.hwdust.view.UserInfoValidActivity;
import com.fendenia.hwdust.view.UserNameActivity;
import com.fendenia.hwdust.wight.CircleImageView;

//个人中心Fragment实现类
public class UserFragment extends Fragment implements View.OnClickListener {
    /**
     * Message.what value posted by the logout worker thread and matched in handler.
     */
    private static final int HANDLER_LOGOUT = 0x00;

    private TextView mTvName;
    private TextView mTvNickName;
    private TextView mTvPhone;
    private TextView mTvEmail;
    private TextView mTvPhoneVer;
    private TextView mTvEmailVer;
    private CircleImageView mCivFace;
    private MainActivity mActivity;
    private UserInfoBean mUserBean;
    private SPUtil spUtil;
    private SQLiteUtils sqLiteUtils;
    private NetUtils netUtils;
    /**
     * True when the cached profile holds a non-null, non-empty verified phone or email; recomputed
     * in setValue and read by onClick to choose or block editing screens.
     */
    private boolean phone_check, email_check;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        initView(view);
        return view;
    }

    //初始化控件
    private void initView(View view) {
        LinearLayout mLayoutName = (LinearLayout) view.findViewById(R.id.ll_userinfo_name);
        mLayoutName.setOnClickListener(this);
        LinearLayout mLayoutNickName = (LinearLayout) view.findViewById(R.id.ll_userinfo_nickname);
        mLayoutNickName.setOnClickListener(this);
        LinearLayout mLayoutPhone = (LinearLayout) view.findViewById(R.id.ll_userinfo_phone);
        mLayoutPhone.setOnClickListener(this);
        LinearLayout mLayoutEmail = (LinearLayout) view.findViewById(R.id.ll_userinfo_email);
        mLayoutEmail.setOnClickListener(this);
        LinearLayout mLayoutPassWord = (LinearLayout) view.findViewById(R.id.ll_userinfo_password);
        mLayoutPassWord.setOnClickListener(this);
        TextView mTvLogout = (TextView) view.findViewById(R.id.tv_logout);
        mTvLogout.setOnClickListener(this);
        mTvName = (TextView) view.findViewById(R.id.tv_userinfo_name);
        mTvNickName = (TextView) view.findViewById(R.id.tv_userinfo_nickname);
        mTvPhone = (TextView) view.findViewById(R.id.tv_userinfo_phone);
        mTvEmail = (TextView) view.findViewById(R.id.tv_userinfo_email);
        mTvPhoneVer = (TextView) view.findViewById(R.id.tv_userinfo_phone_verified);
        mTvEmailVer = (TextView) view.findViewById(R.id.tv_userinfo_email_verified);
        mCivFace = (CircleImageView) view.findViewById(R.id.iv_userinfo_facepic);
        mCivFace.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView and before onResume, which needs sqLiteUtils, so the helpers
        // exist before any data is read; the cast throws ClassCastException if another activity
        // hosts this fragment.
        mActivity = (MainActivity) getActivity();
        sqLiteUtils = new SQLiteUtils(mActivity);
        spUtil = SPUtil.getInstance(mActivity);
        netUtils = new NetUtils(mActivity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reading again on every resume picks up a row that an editing screen may have rewritten;
        // if selectById yields null, Gson returns null and setValue leaves the views unchanged.
        String s = sqLiteUtils.selectById("user");
        Gson gson = new Gson();
        mUserBean = gson.fromJson(s, UserInfoBean.class);
        setValue();

    }

    @Override
    public void onClick(View v) {
        Intent intent;
        switch (v.getId()) {
            case R.id.iv_userinfo_facepic:
                intent = new Intent(mActivity, FaceImageActivity.class);
                // With no cached profile a null extra is sent, so the face screen gets no image
                // URL.
                intent.putExtra("image", mUserBean == null ? null : mUserBean.getCustomize().getAvatar());
                startActivity(intent);
                break;
            case R.id.ll_userinfo_name:
                // Renaming needs at least one verified contact; without one a toast is shown and
                // no screen opens.
                if (!phone_check && !email_check) {
                    ToastUtil.showShort(mActivity, "只有验证了手机或邮箱才可以修改用户名");
                    break;
                }
                intent = new Intent(mActivity, UserInfoCheckActivity.class);
                enterActivity(intent, "name");
                break;
            case R.id.ll_userinfo_nickname:
                intent = new Intent(mActivity, UserNameActivity.class);
                enterActivity(intent, "nickname");
                break;
            case R.id.ll_userinfo_phone:
                // With no verified contact the phone row opens UserInfoValidActivity; otherwise
                // UserInfoCheckActivity opens with the same "phone" key, and the email row below
                // follows the same rule.
                if (!phone_check && !email_check) {
                    intent = new Intent(mActivity, UserInfoValidActivity.class);
                    enterActivity(intent, "phone");
                    break;
                }
                intent = new Intent(mActivity, UserInfoCheckActivity.class);
                enterActivity(intent, "phone");
                break;
            case R.id.ll_userinfo_email:
                if (!phone_check && !email_check) {
                    intent = new Intent(mActivity, UserInfoValidActivity.class);
                    enterActivity(intent, "email");
                    break;
                }
                intent = new Intent(mActivity, UserInfoCheckActivity.class);
                enterActivity(intent, "email");
                break;
            case R.id.ll_userinfo_password:
                if (!phone_check && !email_check) {
                    Toast.makeText(mActivity, "只有验证了手机或邮箱才可以修改密码", Toast.LENGTH_SHORT).show();
                    break;
                }
                intent = new Intent(mActivity, UserInfoCheckActivity.class);
                enterActivity(intent, "password");
                break;
            case R.id.tv_logout:
                // Android does not allow network calls on the main thread, so the request runs
                // here and only posts its status code, boxed into msg.obj, back to handler.
                new Thread() {
                    @Override
                    public void run() {
                        int logout = netUtils.getLogout(UrlUtils.LOG_OUT);
                        handler.obtainMessage(HANDLER_LOGOUT, logout).sendToTarget();
                    }
                }.start();
                break;
        }
    }

    /**
     * 登出操作
     */
    Handler handler = new Handler() {
        // The no-argument Handler binds to the Looper of the thread that builds this fragment,
        // normally the main thread, so these toasts and activity switches run on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case HANDLER_LOGOUT:
                    // Unboxes the status code sent by the worker; only 200 counts as a successful
                    // logout, and any other code shows the error toast.
                    if ((int) msg.obj == 200) {
                        Toast.makeText(mActivity, "退出成功", Toast.LENGTH_SHORT).show();
                        // The cached user row is removed before LoginActivity opens, and finishing
                        // MainActivity takes it off the back stack so Back does not return to this
                        // profile.
                        sqLiteUtils.delete("user");
                        Intent intent = new Intent(mActivity, LoginActivity.class);
                        mActivity.startActivity(intent);
                        mActivity.finish();
                    } else {
                        Toast.makeText(mActivity, "出错了", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
        }
    };

    /**
     * 跳转Activity
     *
     * @param intent 需要跳转的Activity
     * @param key    设置信息的key
     */
    private void enterActivity(Intent intent, String key) {
        // Each editing screen learns which field to change from "key" and gets the whole profile
        // under "userInfo"; mUserBean may be null here if no row was cached.
        intent.putExtra("key", key);
        intent.putExtra("userInfo", mUserBean);
        startActivity(intent);
    }

    /**
     * 设置界面显示信息
     */
    private void setValue() {
        if (mUserBean != null) {
            // Without an avatar URL the bundled default picture is shown instead of a network
            // load.
            if (mUserBean.getCustomize().getAvatar() == null) {
                mCivFace.setImageResource(R.mipmap.userface);
            } else {
                // The stored session cookie is attached as a request header so the image is
                // fetched under the logged-in session; if no cookie is saved, SPUtil gives an
                // empty header value.
                GlideUrl cookie = new GlideUrl(mUserBean.getCustomize().getAvatar(), new LazyHeaders.
                        Builder().addHeader("Cookie", spUtil.getCookie()).build());
                Glide.with(mActivity).load(cookie).asBitmap().into(mCivFace);
            }
            // Both null and "" count as unverified, so any other string sets phone_check true; the
            // email check below works the same way.
            if (mUserBean.getVerified().getPhone() == null || mUserBean.getVerified().getPhone().equals("")) {
                phone_check = false;
            } else {
                phone_check = true;
            }
            if (mUserBean.getVerified().getEmail() == null || mUserBean.getVerified().getEmail().equals("")) {
                email_check = false;
            } else {
                email_check = true;
            }

            // Shown values come from getAuthentication while the flags come from getVerified, so
            // the email badge is hidden whenever no email is set, whatever email_check says.
            if (mUserBean.getAuthentication().getEmail() != null) {
                mTvEmailVer.setVisibility(View.VISIBLE);
                mTvEmail.setText(mUserBean.getAuthentication().getEmail());
            } else {
                // 去设置 ("go set") is the placeholder text shown for every unset field.
                mTvEmail.setText("去设置");
                mTvEmailVer.setVisibility(View.GONE);
            }
            if (mUserBean.getAuthentication().getName() != null) {
                mTvName.setText(mUserBean.getAuthentication().getName());
            } else {
                mTvName.setText("去设置");
            }
            if (mUserBean.getCustomize().getNickname() != null) {
                mTvNickName.setText(mUserBean.getCustomize().getNickname());
            } else {
                mTvNickName.setText("去设置");
            }
            if (mUserBean.getAuthentication().getPhone() != null) {
                mTvPhoneVer.setVisibility(View.VISIBLE);
                mTvPhone.setText(mUserBean.getAuthentication().getPhone());
            } else {
                mTvPhone.setText("去设置");
                mTvPhoneVer.setVisibility(View.GONE);
            }
            //手机验证标志
            if (phone_check) {
                mTvPhoneVer.setText("已验证");
                mTvPhoneVer.setBackgroundResource(R.drawable.textview_verified);
                mTvPhoneVer.setEnabled(false);
            } else {
                mTvPhoneVer.setText("未验证");
                mTvPhoneVer.setBackgroundResource(R.drawable.textview_noverified);
            }
            //邮箱验证标志
            if (email_check) {
                mTvEmailVer.setText("已验证");
                mTvEmailVer.setBackgroundResource(R.drawable.textview_verified);
                mTvEmailVer.setEnabled(false);
            } else {
                mTvEmailVer.setText("未验证");
                mTvEmailVer.setBackgroundResource(R.drawable.textview_noverified);
            }
        }
    }
}
