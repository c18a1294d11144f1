/*
 * Registers a new account. The register button validates the form on the main thread, then
 * getNetByHead asks the server on a worker thread whether the username is taken, using a phone,
 * email or name query chosen by the username's form. If it is free, getNetByPost sends the
 * registration with an MD5 hash of the password. Results return to handler as codes 0 (exists), 1
 * (created) and 2 (failed); on success a "register" broadcast carries the username and the screen
 * closes.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.BroadCastManager;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener {

    private EditText mEtUser;
    private EditText mEtPwd;
    private EditText mEtPwd2;
    private ImageView mIvPwd;
    /**
     * Flips on each click of mIvPwd; while true, the next click switches both password fields to
     * masked input.
     */
    private boolean pwd_v_g = true;
    private NetUtils netUtils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        netUtils = new NetUtils(this);
        initView();
    }

    /**
     * Code 0 means the account exists, 1 means it was created, 2 covers a failed request or an
     * unreadable reply.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    Toast.makeText(RegisterActivity.this,"该账号已存在",Toast.LENGTH_SHORT).show();
                    break;
                // The username is read again from the field and sent to receivers of the
                // "register" action before this screen closes.
                case 1:
                    Toast.makeText(RegisterActivity.this,"注册成功",Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("username",mEtUser.getText().toString().trim());
                    intent.setAction("register");
                    BroadCastManager.getInstance().sendBroadCast(RegisterActivity.this,intent);
                    finish();
                    break;
                case 2:
                    Toast.makeText(RegisterActivity.this,"注册失败",Toast.LENGTH_SHORT).show();
                    break;
            }
        }
    };

    private void initView() {
        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("注册");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setVisibility(View.VISIBLE);
        mIvBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mEtUser = (EditText) findViewById(R.id.et_username);
        mEtPwd = (EditText) findViewById(R.id.et_password);
        mEtPwd2 = (EditText) findViewById(R.id.et_password2);
        mIvPwd = (ImageView) findViewById(R.id.iv_pwd1);
        mIvPwd.setOnClickListener(this);
        Button mBtRegister = (Button) findViewById(R.id.bt_register);
        mBtRegister.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.iv_pwd1:
                // Both password fields always change together, and the icon follows the flag.
                if (pwd_v_g){
                    pwd_v_g = false;
                    mIvPwd.setImageResource(R.mipmap.pwd_v);
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mEtPwd2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                }else {
                    pwd_v_g = true;
                    mIvPwd.setImageResource(R.mipmap.pwd_g);
                    mEtPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mEtPwd2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.bt_register:
                register();
                break;
        }
    }

    /**
     * Checks run in this order and only the first failure is reported, focusing its field; a
     * username must be 6 to 32 characters after trimming and a password at least 6.
     */
    private void register() {
        String username = mEtUser.getText().toString().trim();
        String password = mEtPwd.getText().toString().trim();
        String password2 = mEtPwd2.getText().toString().trim();
        if (TextUtils.isEmpty(username)){
            Toast.makeText(this,"用户名不能为空！",Toast.LENGTH_SHORT).show();
            mEtUser.requestFocus();
        }else if (TextUtils.isEmpty(password)){
            Toast.makeText(this,"密码不能为空！",Toast.LENGTH_SHORT).show();
            mEtPwd.requestFocus();
        }else if (username.length()<6){
            Toast.makeText(this,"用户名长度不可少于6位！",Toast.LENGTH_SHORT).show();
            mEtUser.requestFocus();
        }else if (username.length()>32){
            Toast.makeText(this,"用户名长度过长！",Toast.LENGTH_SHORT).show();
            mEtUser.requestFocus();
        }else if (StrUtils.isSpecialChar(username)){
            Toast.makeText(this,"用户名不可含有特殊字符！",Toast.LENGTH_SHORT).show();
            mEtUser.requestFocus();
        }else if (password.length()<6){
            Toast.makeText(this,"密码长度不可少于6位！",Toast.LENGTH_SHORT).show();
            mEtPwd.requestFocus();
        }else if (!password.equals(password2)){
            Toast.makeText(this,"两次输入密码不一致！",Toast.LENGTH_SHORT).show();
            mEtPwd2.requestFocus();
        }else if (StrUtils.isMobileNO(username)){
            getNetByHead(UrlUtils.CHECK_USER_EXISTS+"?phone="+username,username,password);
        }else if (StrUtils.isEmail(username)){
            getNetByHead(UrlUtils.CHECK_USER_EXISTS+"?email="+username,username,password);
        }else {
            try {
                getNetByHead(UrlUtils.CHECK_USER_EXISTS+"?name="+ URLEncoder.encode(username,"UTF-8"),username,password);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    private void getNetByHead(final String path,final String username, final String password) {
        // Offline, a toast is shown and no request is made.
        if (!netUtils.isNetworkConnected()){
            Toast.makeText(this,"请检查网络是否连接！",Toast.LENGTH_SHORT).show();
        }else {
            new Thread(){
                @Override
                public void run() {
                    String json = netUtils.byGet(path);
                    try {
                        JSONObject jsonObject = new JSONObject(json);
                        // The reply must hold a boolean "value"; true means the username is taken.
                        boolean exists = (boolean) jsonObject.get("value");
                        if (exists){
                            handler.obtainMessage(0).sendToTarget();
                        }else {
                            JsonObject json1 = new JsonObject();
                            // Only the MD5 hash of the trimmed password is sent.
                            String md5Strring = StrUtils.MD5(password);
                            json1.addProperty("password",md5Strring);
                            // The same classification as in register picks the body key, so it
                            // matches the field used in the existence query.
                            if (StrUtils.isMobileNO(username)){
                                json1.addProperty("phone",username);
                            }else if (StrUtils.isEmail(username)){
                                json1.addProperty("email",username);
                            }else {
                                json1.addProperty("name",username);
                            }
                            getNetByPost(UrlUtils.BASE_USER+"/register",json1.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        handler.obtainMessage(2).sendToTarget();
                    }
                }
            }.start();
        }
    }

    private void getNetByPost(final String path, final String json) {
        new Thread(){
            @Override
            public void run() {
                int status= netUtils.rigest(path,json,true);
                // Only status 201 counts as created; any other status gives code 2.
                if (status==201){
                    handler.obtainMessage(1).sendToTarget();
                }else {
                    handler.obtainMessage(2).sendToTarget();
                }
            }
        }.start();
    }
}
