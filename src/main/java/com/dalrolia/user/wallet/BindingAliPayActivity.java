/*
 * Binds a withdrawal account made of an email address or a phone number, a real name and a
 * six-character verification code. The intent's type extra picks the kind of account: 1 for email,
 * 2 for phone. Three text watchers run after every edit to decide whether the get-code and confirm
 * buttons are enabled, and each one reads the other two fields directly. clickGetcode checks the
 * account, starts a countdown and posts the account on a worker thread to request a code, while
 * clickQd checks all three fields and posts them to bind. A response code of "100" counts as
 * success, and a successful bind ends the screen with result 107.
 */
package com.dalrolia.user.wallet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.TimeCount;
import com.dalrolia.util.CommonUtil;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 绑定支付宝页面
 */
public class BindingAliPayActivity extends BaseActivity {
	private EditText nameET, accountNameET, codeET;
	private Button btnQd;
	private Button getcodeBtn;
	protected String messageId ;
	private TextView nameTv;
	/**
	 * The value 1 makes the account field an email field and 2 makes it a phone field; any other
	 * value skips every account check in the watchers, in both click handlers and in onFinish.
	 */
	private int type;
	/**
	 * Created on the first code request and reused for later ones, so only one listener is ever
	 * attached to it.
	 */
	private TimeCount timeCount;

	/**
	 * Called when the activity is first created.
	 */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 传过来的值：type：1，绑定邮箱 2，绑定手机；
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("绑定支付宝");

		// Defaults to 0 when the extra is missing, and then neither branch below changes the
		// account field's label, hint, input type or length.
		type = getIntent().getIntExtra("type", 0);
		nameET = (EditText) findViewById(R.id.nameET);
		codeET = (EditText) findViewById(R.id.codeET);
		nameTv = (TextView) findViewById(R.id.icon);
		accountNameET = (EditText) findViewById(R.id.accountNameET);
		btnQd = (Button) findViewById(R.id.btn_qd);
		getcodeBtn = (Button) findViewById(R.id.getcodeBtn);
		if (type == 1) {
			nameTv.setText("邮箱账号");
			nameET.setHint("请输入邮箱账号");
			nameET.setInputType(InputType.TYPE_CLASS_TEXT);
			// Email input is capped at 21 characters, and the phone branch below caps input at 11
			// digits.
			nameET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					21) });
		} else if (type == 2) {
			nameTv.setText("手机号码");
			nameET.setHint("请输入手机号码");
			nameET.setInputType(InputType.TYPE_CLASS_NUMBER);
			nameET.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
					11) });
		}

		nameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The account watcher drives both buttons. A valid account enables get-code, and
			// confirm is enabled only if the name is also non-empty and the code has exactly 6
			// characters. For example, a valid phone, a filled-in name and the code "12345" leave
			// confirm disabled.
			@Override
			public void afterTextChanged(Editable et) {
				String username = et.toString();
				String accountName = accountNameET.getText().toString().trim();
				String code = codeET.getText().toString().trim();
				if (type == 1) {
					if (CommonUtil.isEmail(username)) {
						getcodeBtn
								.setBackgroundResource(R.drawable.btn_round_arenge_bg_select);
						getcodeBtn.setEnabled(true);
						// In the email branch, confirm is checked only after the email passes, and
						// an invalid email disables both buttons below.
						if (code.length() == 6 && !accountName.equals("")) {
							btnQd.setEnabled(true);
						} else {
							btnQd.setEnabled(false);
						}
					} else {
						getcodeBtn
								.setBackgroundResource(R.drawable.btn_round_arenge_bg);
						getcodeBtn.setEnabled(false);
						btnQd.setEnabled(false);
					}
				} else if (type == 2) {
					if (CommonUtil.checkPhoneNum(username)) {
						getcodeBtn.setEnabled(true);
						getcodeBtn
								.setBackgroundResource(R.drawable.btn_round_arenge_bg_select);
					} else {
						getcodeBtn
								.setBackgroundResource(R.drawable.btn_round_arenge_bg);
						getcodeBtn.setEnabled(false);
					}
					if (CommonUtil.checkPhoneNum(username)
							&& !accountName.equals("")
							&& code.length() == 6) {
						btnQd.setEnabled(true);
					} else {
						btnQd.setEnabled(false);
					}
				}
			}
		});
		// The code and name watchers only toggle confirm, using the same three conditions as the
		// account watcher, and never touch get-code, which depends on the account alone.
		codeET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String code = et.toString();
				String accountName = accountNameET.getText().toString().trim();
				String username = nameET.getText().toString().trim();
				if (type == 1) {
					if (CommonUtil.isEmail(username) && !accountName.equals("")
							&& code.length() == 6) {
						btnQd.setEnabled(true);
					} else {
						btnQd.setEnabled(false);
					}
				} else if (type == 2) {
					if (CommonUtil.checkPhoneNum(username)
							&& !accountName.equals("")
							&& code.length() == 6) {
						btnQd.setEnabled(true);
					} else {
						btnQd.setEnabled(false);
					}
				}
			}
		});
		// This is the same check as the code watcher, with the name coming from the edited text
		// instead of the field.
		accountNameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String accountName = et.toString();
				String code = codeET.getText().toString().trim();
				String username = nameET.getText().toString().trim();
				if (type == 1) {
					if (CommonUtil.isEmail(username) && !accountName.equals("")
							&& code.length() == 6) {
						btnQd.setEnabled(true);
					} else {
						btnQd.setEnabled(false);
					}
				} else if (type == 2) {
					if (CommonUtil.checkPhoneNum(username)
							&& !accountName.equals("")
							&& code.length() == 6) {
						btnQd.setEnabled(true);
					} else {
						btnQd.setEnabled(false);
					}
				}
			}
		});
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_binding_alipay;
	}

	/**
	 * Takes a View and is not registered in this class, so it is invoked by a click bound
	 * elsewhere. It repeats the watcher rules and shows a toast for the first field that fails, so
	 * nothing is sent for invalid input.
	 */
	public void clickQd(View v) {
		final String username = nameET.getText().toString().trim();
		if (type == 1) {
			// 邮箱
			if (!CommonUtil.isEmail(username)) {
				ToastUtils.show(this, "请输入正确的邮箱账号");
				return;
			}
		} else if (type == 2) {
			if (!CommonUtil.checkPhoneNum(username)) {
				ToastUtils.show(this, "请输入正确的手机");
				return;
			}
		}
		final String accountName = accountNameET.getText().toString().trim();
		if (accountName == null || accountName.equals("")) {
			ToastUtils.show(this, "请输入真实姓名");
			return;
		}
		final String code = codeET.getText().toString().trim();
		// Only the length is checked, so any six characters pass to the server.
		if (code.length() != 6) {
			ToastUtils.show(this, "请输入验证码");
			return;
		}
		// The request runs on a new thread because Android does not allow network calls on the
		// main thread.
		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_POST_BIND_ACCOUNT);
					JSONObject obj = new JSONObject();
					obj.put("FAccount", username);
					obj.put("FCode", code); 
					obj.put("FAccountName", accountName); 
					StringEntity se = new StringEntity(obj
							.toString(), HTTP.UTF_8);
					httpRequest.setEntity(se);
					Log.d("test", "obj.toString() = " + obj.toString());
					HttpClient client = new DefaultHttpClient();
					// The token is read from the "account" preferences and is an empty string if
					// none is stored.
					SharedPreferences sp = getSharedPreferences("account",
							Context.MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					// Both the connect and the read timeout are 5000 ms, so a server that takes
					// longer throws into the catch below and shows the failure toast.
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000); // 超时设置
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);// 读取超时
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "result = " + result);
					// A body that is not JSON, or that lacks "code" or "msg", throws a
					// JSONException and is handled by the same catch as a network error.
					JSONObject o = new JSONObject(result);
					if(o.getString("code").equals("100")){ 
						// The success dialog is posted through ThreadUtils.runOnUiThread because
						// this code runs on the worker thread. Result 107 and finish happen only
						// once the dialog is dismissed.
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialogMsg("绑定成功",new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										setResult(107);
										finish();
									}
								});
							}
						});
					}else{ 
						ToastUtils.show(BindingAliPayActivity.this, o.getString("msg")); 
					}
				}catch (Exception e) {
					MyLog.e("test", e.getMessage());
					ToastUtils.show(BindingAliPayActivity.this, "支付宝绑定失败");
				}
			}
		}.start();
	}

	/**
	 * Also takes a View and is not registered in this class. It checks only the account, because
	 * the code does not exist yet and the name is not sent.
	 */
	public void clickGetcode(View v) {
		final String username = nameET.getText().toString().trim();
		if (type == 1) {
			// 邮箱
			if (!CommonUtil.isEmail(username)) {
				ToastUtils.show(this, "请输入正确的邮箱账号");
				return;
			}
		} else if (type == 2) {
			if (!CommonUtil.checkPhoneNum(username)) {
				ToastUtils.show(this, "请输入正确的手机");
				return;
			}
		}
		if (timeCount == null) {
			// Built with 60000 and 1000, the same values as the countdown's total and step in
			// milliseconds.
			timeCount = new TimeCount(60000, 1000);
			timeCount.setTimeCountListener(timeCountListener);
		}
		// The countdown starts and the button is disabled before the request is sent, so the
		// button stays locked for the whole countdown even if the request fails.
		timeCount.start();
		getcodeBtn.setBackgroundResource(R.drawable.btn_round_arenge_bg);
		getcodeBtn.setEnabled(false);
		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(
							HttpURL.URL_POST_SEND_VERIFYCODE);
					JSONObject obj = new JSONObject();
					obj.put("FAccount", username);
					StringEntity se = new StringEntity(obj
							.toString(), HTTP.UTF_8);
					httpRequest.setEntity(se);
					Log.d("test", "obj.toString() = " + obj.toString());
					HttpClient client = new DefaultHttpClient();
					SharedPreferences sp = getSharedPreferences("account",
							Context.MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(
							client.getParams(), 5000); // 超时设置
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);// 读取超时
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "result = " + result);
					JSONObject o = new JSONObject(result);
					if(o.getString("code").equals("100")){ 
						ToastUtils.show(BindingAliPayActivity.this, "验证码已发送成功"); 
					}else{ 
						ToastUtils.show(BindingAliPayActivity.this, o.getString("msg")); 
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					ToastUtils.show(BindingAliPayActivity.this, "获取验证码失败");
				}
			}
		}.start();
	}

	private TimeCount.ITimeCountListener timeCountListener = new TimeCount.ITimeCountListener() {
		@Override
		public void onTick(long millisUntilFinished) {
			// Runs on every tick and re-disables the button, which undoes any enabling by the
			// account watcher while the countdown runs.
			getcodeBtn.setClickable(false);
			getcodeBtn.setEnabled(false);
			// Shows whole seconds left by integer division: 59999 ms and 59000 ms both display 59.
			getcodeBtn.setText("重新获取" + millisUntilFinished / 1000);
		}

		@Override
		public void onFinish() {
			// Once the countdown ends, the button is enabled again only if the account field still
			// holds a valid value. Otherwise only the label resets, and the button stays disabled
			// until the account watcher sees a valid entry.
			String username = nameET.getText().toString().trim();
			if (type == 1 && CommonUtil.isEmail(username)) {
				getcodeBtn.setClickable(true);
				getcodeBtn.setEnabled(true);
				getcodeBtn.setText("获取验证码");
				getcodeBtn
						.setBackgroundResource(R.drawable.btn_round_arenge_bg_select);
			} else if (type == 2 && CommonUtil.checkPhoneNum(username)) {
				getcodeBtn
						.setBackgroundResource(R.drawable.btn_round_arenge_bg_select);
				getcodeBtn.setClickable(true);
				getcodeBtn.setEnabled(true);
				getcodeBtn.setText("获取验证码");
			} else {
				getcodeBtn.setText("获取验证码");
			}
		}
	};
}
