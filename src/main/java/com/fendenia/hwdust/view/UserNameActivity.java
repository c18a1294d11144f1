/*
 * Edits one profile field, chosen by the "key" extra as name, nickname, phone or email, and saves
 * it to the server and to local storage. onCreate prefills the input from the passed profile, and
 * onClick validates the entry and writes it into the profile bean. onClick then hands the value to
 * updateInfo, which sends it on a worker thread. The handler runs on the UI thread and turns the
 * status into a toast; on 200 it saves the profile as JSON locally before closing.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.UserInfoBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SQLiteUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

public class UserNameActivity extends BaseActivity implements View.OnClickListener{
    private String mKey;
    /**
     * Sent with the phone, email and name updates; the nickname request sends an empty string
     * instead.
     */
    private String mCode;
    private UserInfoBean mBean;
    private NetUtils netUtils;
    private TextView tv_prompt_information;
    private EditText et_username;
    private Button bt_username_update;
    private SQLiteUtils sqLiteUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_name);
        Intent intent = getIntent();
        mKey = intent.getStringExtra("key");
        mCode = intent.getStringExtra("code");
        mBean = (UserInfoBean) intent.getSerializableExtra("userInfo");
        netUtils = new NetUtils(this);
        sqLiteUtils = new SQLiteUtils(this);
        et_username = (EditText) findViewById(R.id.et_username);
        tv_prompt_information = (TextView) findViewById(R.id.tv_prompt_information);
        bt_username_update = (Button) findViewById(R.id.bt_username_update);
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("修改信息");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(this);

        bt_username_update.setOnClickListener(this);
        // Only the name key shows the 6 to 10 character hint; an unrecognized key leaves the field
        // empty.
        if (mKey.equals("name")){
            tv_prompt_information.setVisibility(View.VISIBLE);
            tv_prompt_information.setText("用户名长度为6-10位");
            et_username.setHint("用户名");
            et_username.setText(mBean.getAuthentication().getName());
        }else if (mKey.equals("nickname")){
            et_username.setText(mBean.getCustomize().getNickname());
            et_username.setHint("昵称");
        }else if (mKey.equals("phone")){
            et_username.setText(mBean.getAuthentication().getPhone());
            et_username.setHint("手机号");
        }else if (mKey.equals("email")){
            et_username.setText(mBean.getAuthentication().getEmail());
            et_username.setHint("邮箱");
        }
    }
    /**
     * Shared with the handler, which re-applies it to the bean when the server replies 200.
     */
    private String mValue;
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_username_update:
                //获取输入的用户名
                mValue= et_username.getText().toString().trim();
                //判断输入框类型
                if (mKey.equals("name")){
                    // Each failed check breaks out of the switch, so updateInfo is reached only
                    // with a valid entry; a key other than the four listed skips validation
                    // entirely.
                    if (StrUtils.isSpecialChar(mValue)){
                        ToastUtil.showShort(this,"用户名不可含有特殊字符！");
                        break;
                    }else if (mValue.length()<6){
                        ToastUtil.showShort(this,"用户名长度不可少于6位！");
                        break;
                    }else if (mValue.length()>10){
                        ToastUtil.showShort(this,"用户名长度不可超过10位！");
                        break;
                    }else{
                        // The bean is changed here, before the request; on a non-200 reply the
                        // activity closes without saving it locally.
                        mBean.getAuthentication().setName(mValue);
                    }

                }else if (mKey.equals("nickname")){
                    if (mValue.equals("")){
                        ToastUtil.showShort(this,"昵称不可为空！");
                        break;
                    }else{
                        mBean.getCustomize().setNickname(mValue);
                    }
                }else if (mKey.equals("phone")){
                    if (!StrUtils.isMobileNO(mValue)){
                        Toast.makeText(this, "请输入正确的手机号！", Toast.LENGTH_SHORT).show();
                        break;
                    }else {
                        mBean.getAuthentication().setPhone(mValue);
                    }
                }else if (mKey.equals("email")){
                    if (!StrUtils.isEmail(mValue)){
                        Toast.makeText(this, "请输入正确的邮箱！", Toast.LENGTH_SHORT).show();
                        break;
                    }else {
                        mBean.getAuthentication().setEmail(mValue);
                    }
                }
                updateInfo(mValue);
                break;
            case R.id.iv_top_back:
                finish();
                break;
        }
    }

    private void updateInfo(final String value) {
        if (!netUtils.isNetworkConnected()){
            Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
        }else {
            // Phone, email and name go to the verified update endpoint with mCode; "password" also
            // enters this branch but matches none of the three calls, and every other key,
            // nickname included, takes the nickname path below.
            if (mKey.equals("phone") || mKey.equals("email") || mKey.equals("name") || mKey.equals("password")) {
                new Thread(){
                    @Override
                    public void run() {
                        JsonObject jsonObject = new JsonObject();
                        // Body is e.g. {"value":"newname1"}.
                        jsonObject.addProperty("value", value);
                        int code = 0;
                        if (mKey.equals("phone")){
                            code = netUtils.updatePwd(UrlUtils.UPDATE_VERIFY+"/phone", mCode, jsonObject.toString());
                        }else if (mKey.equals("email")){
                            code = netUtils.updatePwd(UrlUtils.UPDATE_VERIFY+"/email", mCode, jsonObject.toString());
                        }else if (mKey.equals("name")){
                            code = netUtils.updatePwd(UrlUtils.UPDATE_VERIFY + "/name", mCode, jsonObject.toString());
                        }
                        // A code of 0 means no request was made; the handler treats it like any
                        // status other than 200 or 409.
                        handler.obtainMessage(0,code).sendToTarget();
                    }
                }.start();
            }else{
                //修改昵称
                new Thread(){
                    @Override
                    public void run() {
                        JsonObject jsonObject = new JsonObject();
                        jsonObject.addProperty("value", value);
                        // Nickname updates use the customize endpoint with an empty code string.
                        int code = netUtils.updatePwd(UrlUtils.BASE_USER + "/customize/nickname", "", jsonObject.toString());
                        handler.obtainMessage(0,code).sendToTarget();
                    }
                }.start();
            }
        }
    }

     /**
      * Created on the UI thread, so messages from the worker threads are handled there; only what
      * 0 is used.
      */
     Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int code = (int) msg.obj;
                    // 409 reports a conflict and keeps the screen open so another value can be
                    // tried; the toast names the field for name, phone or email and is generic
                    // otherwise.
                    if (code == 409){
                        if (mKey.equals("name")){
                            //该用户名已存在
                            ToastUtil.showShort(UserNameActivity.this,"该用户名已存在");
                        }else if (mKey.equals("phone")){
                            ToastUtil.showShort(UserNameActivity.this,"该手机号已被绑定");
                        }else if (mKey.equals("email")){
                            ToastUtil.showShort(UserNameActivity.this,"该邮箱已被绑定");
                        }else {
                            ToastUtil.showShort(UserNameActivity.this,"修改失败，请重试");
                        }
                    }else if (code == 200){
                        Toast.makeText(UserNameActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                        // Applies mValue again, matching what onClick already set, before the
                        // profile is serialized.
                        if (mKey.equals("phone")){
                            mBean.getAuthentication().setPhone(mValue);
                        }else if (mKey.equals("email")){
                            mBean.getAuthentication().setEmail(mValue);
                        }else if (mKey.equals("nickname")){
                            mBean.getCustomize().setNickname(mValue);
                        }else if (mKey.equals("name")){
                            mBean.getAuthentication().setName(mValue);
                        }
                        //更新本地数据
                        Gson gson = new Gson();
                        String stringUser = gson.toJson(mBean);
                        // Overwrites the local "user" entry with the full profile JSON.
                        sqLiteUtils.update(stringUser, "user");
                        finish();
                    }else {
                        ToastUtil.showShort(UserNameActivity.this,"修改失败，请重试");
                        // Any other status, including 0, closes the screen after the failure
                        // toast.
                        finish();
                    }
                    break;
            }
        }
    };

}
