/*
 * Signs a user in: the entered name and password are checked on the spot, sent as an HTTP Basic
 * Authorization header to the user endpoint on a background thread, and the result is passed back
 * to the main thread through a Handler. On success the stored user table is emptied, the returned
 * record is saved as JSON, MainActivity is started and this screen finishes. A null response shows
 * an error toast instead. A local broadcast with action register fills the user name field, and
 * the receiver registered in onCreate is unregistered in onDestroy, so those two calls must stay
 * paired.
 */
package com.fendenia.hwdust.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.UserInfoBean;
import com.fendenia.hwdust.utils.BroadCastManager;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.SQLiteUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.UrlUtils;

public class LoginActivity extends BaseActivity implements View.OnClickListener {
    //是否显示密码的标记，默认显示
    private boolean pwd_v_g = true;
    private EditText mEtPwd;
    private EditText mEtUser;
    private String username;
    private String password;
    private ImageView mIvPwd;
    /**
     * Created in onCreate and used only from the main-thread handler to replace the saved user
     * record.
     */
    private SQLiteUtils sqLiteUtils;
    /**
     * Shared by the UI thread, which checks connectivity, and the request thread, which performs
     * the GET.
     */
    private NetUtils netUtils;
    /**
     * Kept in a field so onDestroy unregisters the same instance that onCreate registered.
     */
    private LocalReceiver mReceiver;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // Must run first, because the click handlers and LocalReceiver write to the view fields it
        // sets.
        initView();
        //打开或创建数据库
        sqLiteUtils = new SQLiteUtils(LoginActivity.this);
        //实例化网络工具类
        netUtils = new NetUtils(LoginActivity.this);
        /*接收注册界面发送的广播*/
        try {
            IntentFilter filter = new IntentFilter();
            // The same action string is checked again in LocalReceiver.onReceive.
            filter.addAction("register");
            mReceiver = new LocalReceiver();
            BroadCastManager.getInstance().registerReceiver(LoginActivity.this, mReceiver, filter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BroadCastManager.getInstance().unregisterReceiver(this, mReceiver);
    }

    //初始化view
    private void initView() {
        mEtUser = (EditText) findViewById(R.id.et_username);
        mEtPwd = (EditText) findViewById(R.id.et_password);
        mIvPwd = (ImageView) findViewById(R.id.iv_pwd1);
        TextView mTvForgetPwd = (TextView) findViewById(R.id.tv_forget_pwd);
        Button mBtLogin = (Button) findViewById(R.id.bt_login);
        TextView mTvRegister = (TextView) findViewById(R.id.tv_register);
        mTvForgetPwd.setOnClickListener(this);
        mBtLogin.setOnClickListener(this);
        mTvRegister.setOnClickListener(this);
        mIvPwd.setOnClickListener(this);
    }

    //按钮点击事件监听
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_pwd1:
                // pwd_v_g starts true, so the first tap switches to masked input with the pwd_v
                // icon and the next tap switches back to visible text with the pwd_g icon.
                if (pwd_v_g) {
                    pwd_v_g = false;
                    mIvPwd.setImageResource(R.mipmap.pwd_v);
                    //隐藏密码
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                } else {
                    pwd_v_g = true;
                    mIvPwd.setImageResource(R.mipmap.pwd_g);
                    //显示密码
                    mEtPwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                }
                break;
            case R.id.bt_login:
                login();
                break;
            case R.id.tv_forget_pwd://忘记密码
                Intent intent = new Intent(LoginActivity.this, ForgotPWDActivity.class);
                startActivity(intent);
                break;
            case R.id.tv_register:
                Intent intent1 = new Intent(LoginActivity.this, RegisterActivity.class);
                startActivity(intent1);
                break;
        }
    }

    //登录
    private void login() {
        // Both fields are trimmed, so outer spaces never reach the credentials, and a password
        // made only of spaces counts as empty.
        username = mEtUser.getText().toString().trim();
        password = mEtPwd.getText().toString().trim();
        String username_post;
        //判断用户名是否为空
        if (TextUtils.isEmpty(username)) {
            Toast.makeText(LoginActivity.this, "用户名不能为空！", Toast.LENGTH_SHORT).show();
            mEtUser.requestFocus();
        } else {
            // Sorts the input into three kinds: a mobile number gets the prefix phone, an email
            // gets email, and anything else is converted by StrUtils.string2Unicode and prefixed
            // with name.
            if (StrUtils.isMobileNO(username)) { //手机号码登录
                username_post = "phone " + username;
            } else if (StrUtils.isEmail(username)) {//邮箱登录
                username_post = "email " + username;
            } else {//用户名登录
                String unicode = StrUtils.string2Unicode(username);
                username_post = "name " + unicode;
            }

            //判断用户名是否合法-即是否不少于6位
            if (username.length() < 6) {
                Toast.makeText(LoginActivity.this, "用户名不能少于6位！", Toast.LENGTH_SHORT).show();
                mEtUser.requestFocus();
            }
            //判断密码是否为空
            else if (TextUtils.isEmpty(password)) {
                Toast.makeText(LoginActivity.this, "密码不能为空！", Toast.LENGTH_SHORT).show();
                mEtPwd.requestFocus();
            }
            //登录信息合法，登录
            else {
                // Builds a Basic header: for user abcdef and password 123, the text abcdef:123 is
                // Base64-encoded with NO_WRAP so the header value stays on one line. getBytes uses
                // the platform default charset.
                String credentials = username + ":" + password;
                String userInfoBase64 = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                String userInfo = "Basic " + userInfoBase64;
                getNetByGet(UrlUtils.BASE_USER, userInfo);
            }
        }
    }

    //get方式请求服务器返回的用户信息数据
    public void getNetByGet(String path, String authorization) {
        //首先检查网络
        if (!netUtils.isNetworkConnected()) {
            Toast.makeText(LoginActivity.this, "请检查网络是否连接！", Toast.LENGTH_SHORT)
                    .show();
        }
        //单开线程，使UI先呈现出来，并仍然允许用户交互
        else {
            new Thread() {
                @Override
                public void run() {
                    //进行数据请求，验证用户名密码是否正确
                    String jsonStr = netUtils.getDataByGet(path, "Authorization", authorization, true);
                    // A null body is treated as wrong credentials; any other body is parsed into a
                    // UserInfoBean.
                    if (jsonStr != null) {
                        //帐号密码正确，解析返回的用户信息
                        Gson gson = new Gson();
                        UserInfoBean userInfoBean = gson.fromJson(jsonStr, UserInfoBean.class);
                        // Views and the database are touched only inside handler, which was
                        // created on the main thread when the activity was built, so its messages
                        // run there.
                        handler.obtainMessage(0, userInfoBean).sendToTarget();//发送信息到主线程
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }.start();
        }
    }

    //使用Handler更新UI
    Handler handler = new Handler() {
        // what 0 carries the parsed bean in obj; what 1 carries nothing and only shows the error
        // toast.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0://成功
                    UserInfoBean bean = (UserInfoBean) msg.obj;
                    // Emptying the table first leaves only the user who just signed in.
                    sqLiteUtils.delete("user");//先删除全部数据
                    //序列化为json格式字符串
                    Gson gson = new Gson();
                    // The bean is serialized again instead of storing the raw response, so only
                    // the fields UserInfoBean maps are saved.
                    String data = gson.toJson(bean);
                    insertSQL(data); //插入数据到数据库
                    break;
                case 1:
                    Toast.makeText(LoginActivity.this, "用户名、密码有误！", Toast.LENGTH_SHORT).show();
                    break;

            }
        }

    };

    //插入数据到数据库，并转入主界面
    private void insertSQL(String data) {
        // An insert result above zero counts as success. finish() removes this screen so Back from
        // MainActivity does not return here; otherwise login() rereads the fields and repeats the
        // whole request.
        if (sqLiteUtils.insert("user", data) > 0) {
            Intent intent = new Intent(LoginActivity.this, MainActivity.class);
            startActivity(intent);
            finish();
        } else {
            login(); //插入数据库出错，重试
        }
    }

    //本地广播，用于得到注册后的帐号，并在编辑框中显示
    class LocalReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("register")) {
                String username = intent.getStringExtra("username");
                // Only the user name field is filled from the extra; the password field keeps
                // whatever it held.
                mEtUser.setText(username);
            }
        }
    }

}
