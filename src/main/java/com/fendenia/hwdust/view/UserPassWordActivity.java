/*
 * Changes the account password: the user types it twice, and once both entries match and are at
 * least 6 characters the MD5 hash is sent with the code passed in by the caller. The request runs
 * on a worker thread and reports to a UI-thread handler, using what 1 for status 200 and what 2
 * otherwise.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.UserInfoBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

public class UserPassWordActivity extends BaseActivity implements View.OnClickListener{
    private EditText et_pwd1;
    private EditText et_pwd2;
    /**
     * Code from the starting intent, sent along with the password update.
     */
    private String mCode;
    private boolean mKey;
    private UserInfoBean mBean;
    private Button bt_username_update;
    private NetUtils netUtils;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pass_word);
        netUtils = new NetUtils(this);
        Intent intent = getIntent();
        mCode = intent.getStringExtra("code");
        mKey = intent.getBooleanExtra("key", true);
        mBean = (UserInfoBean) intent.getSerializableExtra("userInfo");

        TextView mTvTitle = (TextView) findViewById(R.id.tv_title);
        mTvTitle.setText("修改密码");
        ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
        mIvBack.setOnClickListener(this);

        et_pwd1 = (EditText) findViewById(R.id.et_pwd1);
        et_pwd2 = (EditText) findViewById(R.id.et_pwd2);
        bt_username_update = (Button) findViewById(R.id.bt_username_update);
        bt_username_update.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_username_update:
                String pwd1 = et_pwd1.getText().toString().trim();
                String pwd2 = et_pwd2.getText().toString().trim();
                // Both fields must be non-empty after trimming; spaces alone count as empty.
                if (!TextUtils.isEmpty(pwd1) && !TextUtils.isEmpty(pwd2)){
                    // Only pwd1's length is checked; the equality test that follows forces pwd2 to
                    // the same length, so "abc12" is rejected and "abc123" typed twice passes.
                    if (pwd1.length()<6){
                        Toast.makeText(this, "密码长度不可少于6位", Toast.LENGTH_SHORT).show();
                        et_pwd1.requestFocus();
                    }else if (pwd1.equals(pwd2)){
                        // Hashing happens on the UI thread; only the hash goes into the body, e.g.
                        // {"value":"<hash>"}.
                        final String md5Str = StrUtils.MD5(pwd1);
                        new Thread(){
                            @Override
                            public void run() {
                                JsonObject jsonObject = new JsonObject();
                                jsonObject.addProperty("value", md5Str);
                                int code = netUtils.updatePwd(UrlUtils.UPDATE_VERIFY + "/password", mCode, jsonObject.toString());
                                // Only 200 counts as success; any other status sends what 2.
                                if (code == 200){
                                    handler.obtainMessage(1).sendToTarget();
                                }else{
                                    handler.obtainMessage(2).sendToTarget();
                                }
                            }
                        }.start();
                    }else {
                        Toast.makeText(this, "两次输入不相同，请重新输入", Toast.LENGTH_SHORT).show();
                        // Focus moves to the confirm field, leaving both entries in place.
                        et_pwd2.requestFocus();
                    }
                }else {
                    Toast.makeText(this, "密码不能为空", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_top_back:
                finish();
                break;
        }
    }

    /**
     * Runs on the UI thread; what 1 closes the screen, while what 2 keeps it open so the user can
     * retry.
     */
    Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    Toast.makeText(UserPassWordActivity.this, "修改成功！", Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case 2:
                    ToastUtil.showShort(UserPassWordActivity.this,"修改失败，请重试");
                    break;
            }
        }
    };
}
