/*
 * Confirms the user's identity by a code sent to their verified phone or email before opening a
 * name or password change screen. Tapping a send button starts a countdown on that button and
 * posts the contact to the verification endpoint. phone_email records which channel was used. A
 * 202 reply attaches the text watcher. Once six characters are typed, the watcher posts
 * "contact:code" in an X-Verification header. The "key" extra decides which handler case receives
 * the reply: "password" leads to UserPassWordActivity, and any other value leads to
 * UserNameActivity. In both cases the next screen gets the server's "value" paired with the
 * contact.
 */
package com.fendenia.hwdust.view;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.fendenia.hwdust.R;
import com.fendenia.hwdust.bean.UserInfoBean;
import com.fendenia.hwdust.utils.NetUtils;
import com.fendenia.hwdust.utils.TimeCountUtil;
import com.fendenia.hwdust.utils.ToastUtil;
import com.fendenia.hwdust.utils.UrlUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoCheckActivity extends BaseActivity implements OnClickListener {

	private UserInfoBean mBean;
	private String mKey;
	private NetUtils netUtils;
	private String mCode;
	private Button bt_userinfo_check_email;
	private Button bt_userinfo_check_phone;
	private EditText et_userinfo_check;
	/**
	 * True for phone, false for email. It is set when a code is requested and read later by the
	 * watcher and the handler, so it follows the channel of the most recent request.
	 */
	private boolean phone_email = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_info_check);
		Intent intent = getIntent();
		mKey = intent.getStringExtra("key");
		mBean = (UserInfoBean) intent.getSerializableExtra("userInfo");
		netUtils = new NetUtils(this);
		et_userinfo_check = (EditText) findViewById(R.id.et_userinfo_check);
		bt_userinfo_check_email = (Button) findViewById(R.id.bt_userinfo_check_email);
		bt_userinfo_check_phone = (Button) findViewById(R.id.bt_userinfo_check_phone);
		bt_userinfo_check_phone.setOnClickListener(this);
		bt_userinfo_check_email.setOnClickListener(this);
		TextView mTitle = (TextView) findViewById(R.id.tv_title);
		mTitle.setText("验证");

		ImageView mIvBack = (ImageView) findViewById(R.id.iv_top_back);
		mIvBack.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.bt_userinfo_check_phone:
			// 若绑定就发送验证码否则提示请先绑定
			if (mBean.getVerified().getPhone() != null) {
				// The countdown starts before the network check in getNetCode, so it runs even
				// when that call only shows the no-network toast.
				TimeCountUtil timeCountUtil = new TimeCountUtil(UserInfoCheckActivity.this, 60000, 1000, bt_userinfo_check_phone, "手机接收");
				timeCountUtil.start();
				phone_email = true;
				getNetCode(UrlUtils.BASE_VERIFY, "phone", mBean.getAuthentication().getPhone());
			} else {
				Toast.makeText(UserInfoCheckActivity.this, "您的手机号还没有验证，先去验证吧", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bt_userinfo_check_email:
			if (mBean.getVerified().getEmail() != null) {
				TimeCountUtil timeCountUtil1 = new TimeCountUtil(UserInfoCheckActivity.this, 60000, 1000, bt_userinfo_check_email, "邮箱接收");
				timeCountUtil1.start();
				phone_email = false;
				getNetCode(UrlUtils.BASE_VERIFY, "email", mBean.getAuthentication().getEmail());
			} else {
				ToastUtil.showShort(UserInfoCheckActivity.this, "您的邮箱还没有验证，先去验证吧");
			}
			break;
		case R.id.iv_top_back:
			finish();
			break;
		}
	}

	TextWatcher mTextWatcher = new TextWatcher() {
		private CharSequence temp;

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			temp = s;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// temp holds the text from the last onTextChanged. The check fires each time an edit
			// leaves exactly six characters, e.g. typing "123456"; a later edit back to six
			// characters fires it again.
			if (temp.length() == 6) {
				mCode = et_userinfo_check.getText().toString().trim();
				if (phone_email) {
					// The header value is the contact, a colon, then the trimmed input.
					getNetCheckCode(UrlUtils.CHECK_CODE, "X-Verification", mBean.getAuthentication().getPhone() + ":" + mCode);
				} else {
					getNetCheckCode(UrlUtils.CHECK_CODE, "X-Verification", mBean.getAuthentication().getEmail() + ":" + mCode);
				}
			}
		}
	};

	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				int i = ((Integer) msg.obj).intValue();
				// Only status 202 counts as sent. The watcher is removed and re-added so that
				// repeated sends leave a single listener attached.
				if (i == 202) {
					Toast.makeText(UserInfoCheckActivity.this, "验证码发送成功，请查收", Toast.LENGTH_SHORT).show();
					// 避免多次发送验证码后重复注册监听
					et_userinfo_check.removeTextChangedListener(mTextWatcher);
					et_userinfo_check.addTextChangedListener(mTextWatcher);
				} else {
					Toast.makeText(UserInfoCheckActivity.this, "发送失败，请稍候再试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 1:
				String josn = (String) msg.obj;
				if (!"".equals(josn)) {
					try {
						JSONObject jsonObject = new JSONObject(josn);
						// The server's "value" field replaces the typed code in the contact-colon
						// pair passed to the next screen. A response without that field throws
						// JSONException, which is only printed.
						String string = jsonObject.getString("value");
						String s;
						if (phone_email) {
							s = mBean.getAuthentication().getPhone() + ":" + string;
						} else {
							s = mBean.getAuthentication().getEmail() + ":" + string;
						}

						Intent intent = new Intent(UserInfoCheckActivity.this, UserNameActivity.class);
						intent.putExtra("key", mKey);
						intent.putExtra("userInfo", mBean);
						intent.putExtra("code", s);
						startActivity(intent);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(UserInfoCheckActivity.this, "验证码有误，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			case 2:
				String json = (String) msg.obj;
				if (!"".equals(json)) {
					try {
						JSONObject jsonObject = new JSONObject(json);
						String string = jsonObject.getString("value");
						String s;
						if (phone_email) {
							s = mBean.getAuthentication().getPhone() + ":" + string;
						} else {
							s = mBean.getAuthentication().getEmail() + ":" + string;
						}

						Intent intent = new Intent(UserInfoCheckActivity.this, UserPassWordActivity.class);
						// Here "key" carries the boolean channel flag, whereas the name branch
						// forwards the original mKey string.
						intent.putExtra("key", phone_email);
						intent.putExtra("userInfo", mBean);
						intent.putExtra("code", s);
						startActivity(intent);
						// Only the password branch closes this screen; after the name branch,
						// going back returns here.
						finish();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(UserInfoCheckActivity.this, "验证码有误，请重试", Toast.LENGTH_SHORT).show();
				}
				break;
			}

		}
	};

	private void getNetCode(final String path, final String type, final String value) {
		if (!netUtils.isNetworkConnected()) {
			Toast.makeText(UserInfoCheckActivity.this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				public void run() {
					JsonObject jsonObject = new JsonObject();
					jsonObject.addProperty("key", type);
					jsonObject.addProperty("value", value);
					// getPost returns an int status, which is forwarded boxed to handler case 0.
					int i = netUtils.getPost(path, jsonObject.toString(), true);
					handler.obtainMessage(0, i).sendToTarget();
				};
			}.start();
		}
	}

	private void getNetCheckCode(final String path, final String key, final String value) {
		if (!netUtils.isNetworkConnected()) {
			Toast.makeText(UserInfoCheckActivity.this, "请检查网络是否连接！", Toast.LENGTH_SHORT).show();
		} else {
			new Thread() {
				public void run() {
					String json = netUtils.getDataByPost(path, key, value);
					// mKey comes from the intent and must be non-null here; only the exact value
					// "password" routes the reply to case 2.
					if (mKey.equals("password")) {
						handler.obtainMessage(2, json).sendToTarget();
					} else {
						handler.obtainMessage(1, json).sendToTarget();
					}

				};
			}.start();
		}
	}

}
