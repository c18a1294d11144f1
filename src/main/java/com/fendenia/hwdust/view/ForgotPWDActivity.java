/*
 * Resets an account password in two network steps: getCode sends the typed phone number or email
 * to the verification endpoint so a code is issued, and confirm checks the typed code and then
 * uploads the hashed new password. Both requests run on background threads. They report back only
 * through the shared handler, which turns message what 0, 1 and 2 into the send-result,
 * update-result and bad-code toasts. confirm does not depend on getCode having run and works from
 * whatever is in the name and code fields when it is called.
 */
package com.fendenia.hwdust.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.StrUtils;
import com.fendenia.hwdust.utils.TimeCountUtil;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgotPWDActivity extends BaseActivity {

	private static final int STYLE_PHONE = 1;// 手机
	private static final int STYLE_EMAIL = 2;// 邮箱
	private EditText et_forgot_name;
	private EditText et_forgot_code;
	private EditText et_forgot_pwd;
	private Button bt_forgot_getcode;
	private TextView tv_title;
	private ImageView iv_top_back;
	private NetUtils netUtils;

	private int style = 0;

	/**
	 * Runs on the thread that created the activity, so the worker threads post results here
	 * instead of touching views; for what 0 and 1, msg.obj carries the integer status returned by
	 * NetUtils.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				// Only status 202 counts as a sent code; any other status gives the retry toast.
				if ((Integer) msg.obj == 202) {
					ToastUtil.showShort(ForgotPWDActivity.this, "验证码发送成功，请查收");

				} else {
					ToastUtil.showShort(ForgotPWDActivity.this, "发送失败，请稍候再试");
				}
			} else if (msg.what == 1) {

				// Status 200 finishes the activity; any other status leaves the form open with its
				// entries.
				if ((Integer) msg.obj == 200) {
					ToastUtil.showShort(ForgotPWDActivity.this, "修改成功");
					finish();
				} else {
					ToastUtil.showShort(ForgotPWDActivity.this, "修改失败");
				}

			} else if (msg.what == 2) {
				ToastUtil.showShort(ForgotPWDActivity.this, "验证码有误");
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forgot_pwd);

		initView();
		netUtils = new NetUtils(this);
		tv_title.setText("修改密码");
		iv_top_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initView() {
		et_forgot_name = (EditText) findViewById(R.id.et_forgot_name);
		et_forgot_code = (EditText) findViewById(R.id.et_forgot_code);
		et_forgot_pwd = (EditText) findViewById(R.id.et_forgot_pwd);
		bt_forgot_getcode = (Button) findViewById(R.id.bt_forgot_getcode);
		tv_title = (TextView) findViewById(R.id.tv_title);
		iv_top_back = (ImageView) findViewById(R.id.iv_top_back);
	}

	public void getCode(View view) {
		String name = et_forgot_name.getText().toString().trim();
		// The trimmed entry decides the channel, and email is tested before mobile number, so a
		// value that matches both is sent as email.
		if (!TextUtils.isEmpty(name)) {
			// The countdown is started on the code button before the format check and is cancelled
			// in the else branch when the entry is neither format.
			TimeCountUtil time = new TimeCountUtil(ForgotPWDActivity.this, 60000, 1000,
					bt_forgot_getcode, "获取验证码");
			time.start();
			if (StrUtils.isEmail(name)) {
				// 邮箱
				style = STYLE_EMAIL;
				getNetCode(UrlUtils.BASE_VERIFY, "email", name);
			} else if (StrUtils.isMobileNO(name)) {
				// 手机号
				getNetCode(UrlUtils.BASE_VERIFY, "phone", name);
				style = STYLE_PHONE;
			} else {
				time.cancel();
				ToastUtil.showShort(this, "请输入正确的手机号或邮箱!");
			}
		} else {
			ToastUtil.showShort(this, "请输入手机号或邮箱!");
		}
	}

	private void getNetCode(final String path, final String type, final String value) {

		// Without a connection no thread is started, so no handler message arrives for this
		// request.
		if (!netUtils.isNetworkConnected()) {
			ToastUtil.showShort(this, "请检查网络是否连接！");
		}else {
			new Thread() {

				@Override
				public void run() {
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("key", type);
					jsonObject.addProperty("value", value);
					// The body is {"key": type, "value": value}, for example key "phone", and the
					// returned status reaches the handler as what 0.
					int status = netUtils.getPost(path, jsonObject.toString(), true);
					handler.obtainMessage(0, status).sendToTarget();
				}
			}.start();
		}

	}

	public void confirm(View view) {
		final String name = et_forgot_name.getText().toString().trim();
		final String code = et_forgot_code.getText().toString().trim();
		final String pwd = et_forgot_pwd.getText().toString().trim();

		// Checks run in order, so a wrong code length is reported before a short password; the
		// name field is not checked here.
		if (code.length() != 6) {
			ToastUtil.showShort(this, "请输入正确位数的验证码");
			et_forgot_code.requestFocus();
		} else if (pwd.length() < 6) {
			ToastUtil.showShort(this, "密码长度不可少于6位");
			et_forgot_pwd.requestFocus();
		} else {
			// Hashed on the UI thread before the worker starts, and only the hash goes into the
			// update body.
			final String md5Str = StrUtils.MD5(pwd);
			new Thread() {

				@Override
				public void run() {
					// Step one sends name and code joined as name:code with X-Verification; an
					// empty reply is treated as a rejected code (what 2).
					String str = netUtils.getDataByPost(UrlUtils.CHECK_CODE, "X-Verification", name
							+ ":" + code);

					if (!str.equals("")) {
						String value = "";
						try {
							// The reply's value field becomes the credential for step two; a reply
							// without it is also reported as a bad code.
							value = new JSONObject(str).getString("value");
						} catch (JSONException e) {
							e.printStackTrace();
							handler.obtainMessage(2).sendToTarget();
							return;
						}
						JsonObject jsonObject = new JsonObject();
						jsonObject.addProperty("value", md5Str);
						String urlC = "";

						// Chooses the query parameter the same way getCode chose the channel; a
						// name that matches neither leaves urlC empty.
						if (StrUtils.isEmail(name)) {
							urlC = "?email=" + name;
						} else if (StrUtils.isMobileNO(name)) {
							urlC = "?phone=" + name;
						}
						// Step two sends name:value together with the JSON body {"value": hash} to
						// the password path plus the email or phone query.
						int updatePassword = netUtils.updatepassword(UrlUtils.UPDATE_VERIFY
								+ "/password" + urlC, name + ":" + value, jsonObject.toString());

						handler.obtainMessage(1, updatePassword).sendToTarget();
					} else {
						handler.obtainMessage(2).sendToTarget();
					}
				}
			}.start();
		}
	}
}
