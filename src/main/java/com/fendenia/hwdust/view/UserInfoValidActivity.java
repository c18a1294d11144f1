/*
 * Verifies the phone number or email address from the user's profile: the server sends a code to
 * it, then checks the code the user types. Tapping send validates the address, starts a 60-second
 * countdown on the button and posts the send request on a worker thread. The handler runs on the
 * UI thread and attaches the code watcher only after a 202 reply. Six typed characters trigger a
 * check through the same handler; on success the verified field is set, the profile is saved
 * locally as JSON and the screen closes.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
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
import com.fendenia.hwdust.utils.TimeCountUtil;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoValidActivity extends BaseActivity implements View.OnClickListener{
    private EditText et_type;
    private Button bt_vaild_get;
    /**
     * Channel chosen by the caller: exactly "phone" selects the phone flow, and any other value,
     * including "email", falls through to the email branches everywhere in this class.
     */
    private String mKeys;
    private String code;
    /**
     * email and phone are captured when send is tapped; the watcher and the check thread read them
     * later, and the watcher is only attached after a send, so they are set by then.
     */
    private String email;
    private String phone;
    private NetUtils netUtils;
    private SQLiteUtils sqLiteUtils;
    private TextView tv_type_infor;
    private EditText et_code;
    private UserInfoBean mBean;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info_valid);
        Intent intent = getIntent();
        mKeys = intent.getStringExtra("key");
        // The profile bean must carry authentication data for onCreate and verified data for the
        // success branch, since both are dereferenced directly.
        mBean = (UserInfoBean) intent.getSerializableExtra("userInfo");
        netUtils = new NetUtils(this);
        sqLiteUtils = new SQLiteUtils(this);
        et_type = (EditText) findViewById(R.id.et_type);
        tv_type_infor = (TextView) findViewById(R.id.tv_type_infor);
        et_code = (EditText) findViewById(R.id.et_code);
        bt_vaild_get = (Button) findViewById(R.id.bt_vaild_get);

        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("验证");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(this);
        if (mKeys.equals("phone")){
            et_type.setText(mBean.getAuthentication().getPhone());//手机号
            tv_type_infor.setText("验证码将会发送到该手机");
        }else {
            et_type.setText(mBean.getAuthentication().getEmail());//邮箱
            tv_type_infor.setText("验证码将会发送到该邮箱");
        }
        bt_vaild_get.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_vaild_get:
                if (mKeys.equals("phone")){
                    phone = et_type.getText().toString().trim();
                    if (TextUtils.isEmpty(phone)){
                        ToastUtil.showShort(this,"请输入手机号");
                    }else if (StrUtils.isMobileNO(phone)){
                        // 60000 ms total at 1000 ms ticks gives a 60-step countdown on the button;
                        // it starts before getNetCode, so it runs even when getNetCode only shows
                        // the offline toast.
                        TimeCountUtil timeCountUtil = new TimeCountUtil(this,60000,1000,bt_vaild_get,"获取验证码");
                        timeCountUtil.start();
                        getNetCode(UrlUtils.BASE_VERIFY,phone);
                    }else {
                        ToastUtil.showShort(this,"请输入正确的手机号！");
                    }
                }else {
                    email = et_type.getText().toString().trim();
                    if (TextUtils.isEmpty(email)){
                        ToastUtil.showShort(this,"请输入邮箱");
                    }else if (StrUtils.isEmail(email)){
                        TimeCountUtil timeCountUtil = new TimeCountUtil(this,60000,1000,bt_vaild_get,"获取验证码");
                        timeCountUtil.start();
                        getNetCode(UrlUtils.BASE_VERIFY,email);
                    }else {
                        ToastUtil.showShort(this,"请输入正确的邮箱！");
                    }
                }
                break;
            case R.id.iv_top_back:
                finish();
                break;
        }
    }

    /**
     * Attached to et_code only after a code has been sent, so typing before then triggers nothing.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        private CharSequence temp;
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            temp = s;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Fires on any edit that leaves exactly six characters: typing the sixth triggers a
            // check, a seventh does not, and deleting back to six triggers another.
            if (temp.length() == 6){
                code = et_code.getText().toString().trim();
                if (mKeys.equals("phone")){
                    getNetCheckCode(UrlUtils.CHECK_CODE,"X-Verification",phone+":"+code );
                }else {
                    getNetCheckCode(UrlUtils.CHECK_CODE,"X-Verification",email+":"+code );
                }
            }
        }
    };
    /**
     * Created on the UI thread, so handleMessage runs there; worker threads send what 0 with the
     * send status and what 1 with the check result string.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    int code = (int) msg.obj;
                    // Only status 202 counts as sent; any other status shows the failure toast and
                    // attaches no watcher.
                    if (code == 202){
                        Toast.makeText(UserInfoValidActivity.this, "验证码发送成功，请查收", Toast.LENGTH_SHORT).show();
                        // Removing first keeps a single watcher when a code is requested again
                        // after the countdown; adding it twice would run each check twice.
                        et_code.removeTextChangedListener(mTextWatcher);
                        et_code.addTextChangedListener(mTextWatcher);
                    }else {
                        Toast.makeText(UserInfoValidActivity.this, "发送失败，请稍候再试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case 1:
                    String value = (String) msg.obj;
                    // A non-empty string means the second request returned 200; the empty string
                    // covers both a failed check and a failed add.
                    if (!"".equals(value)){
                        if (mKeys.equals("phone")){
                            mBean.getVerified().setPhone(phone);
                        }else{
                            mBean.getVerified().setEmail(email);
                        }
                        ToastUtil.showShort(UserInfoValidActivity.this,"验证成功");
                        Gson gson = new Gson();
                        String jsonStr = gson.toJson(mBean);
                        sqLiteUtils.update(jsonStr,"user");
                        finish();
                    }else {
                        Toast.makeText(UserInfoValidActivity.this, "验证码有误，请重新输入", Toast.LENGTH_SHORT).show();
                        // Clearing leaves zero characters, so the watcher does not fire again
                        // until six new characters are typed.
                        et_code.setText("");
                        et_code.requestFocus();
                    }
                    break;
            }
        }
    };
    /*
    请求发送验证码
     */
    private void getNetCode(final String path,final  String value) {
        if (!netUtils.isNetworkConnected()){
            Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
        }else {
            new Thread(){
                @Override
                public void run() {
                    JsonObject jsonObject = new JsonObject();
                    if (mKeys.equals("phone")){
                        jsonObject.addProperty("key","phone");
                    }else {
                        jsonObject.addProperty("key","email");
                    }
                    jsonObject.addProperty("value", value);
                    int code = netUtils.getPost(path,jsonObject.toString(),true);
                    handler.obtainMessage(0,code).sendToTarget();
                }
            }.start();
        }
    }

    private void getNetCheckCode(final String path,final String kay,final String value) {
        if (!netUtils.isNetworkConnected()){
            Toast.makeText(this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
        }else {
            new Thread(){
                @Override
                public void run() {
                    String data = netUtils.getDataByPost(path,kay,value);
                    if (!data.equals("")){
                        String values = "";
                        try {
                            // Reads the value field of the JSON reply; if parsing throws, values
                            // stays empty and the second request still goes out with the address
                            // and a bare colon.
                            values = new JSONObject(data).getString("value");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        int verify;
                        if (mKeys.equals("phone")){
                            // The second request sends the address joined with the returned value;
                            // only status 200 from it marks success.
                            verify = netUtils.postByHeader(UrlUtils.ADD_VERIFY, kay, phone+":"+values );
                        }else{
                            verify = netUtils.postByHeader(UrlUtils.ADD_VERIFY, kay, email+":"+values );
                        }
                        // "11" is just a non-empty marker; the handler checks only that the string
                        // is not empty.
                        handler.obtainMessage(1,verify == 200 ? "11" : "").sendToTarget();
                    }else {
                        handler.obtainMessage(1,data).sendToTarget();
                    }
                }
            }.start();
        }
    }
}
