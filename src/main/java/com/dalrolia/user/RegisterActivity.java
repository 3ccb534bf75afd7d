/*
 * Drives phone-number sign-up. Text watchers enable the code and register buttons based on field
 * lengths. clickGetcode starts a 60-second button countdown and posts the number on a background
 * thread, storing the messageId it gets back. clickRegister validates the fields and hands them to
 * doRegister, which posts them with that messageId and, on server code 100, returns the number and
 * password to the caller with result 999. Both requests send the token from the "account"
 * preferences, and failures reach the user through toast helpers that also dismiss the progress
 * dialog.
 */
package com.dalrolia.user;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity {

	private EditText nameET;
	private EditText codeET;
	private EditText passwordET;
	private EditText refereesET;
	private Button getcodeBtn;
	private Button btnRegister;

	/**
	 * Written by the code-request thread and read by the register thread; it stays null until a
	 * code request succeeds.
	 */
	private String messageId;
	private SharedPreferences sp;
	private ProgressDialog pd;
	/**
	 * Created on the first code request and reused, so later clicks restart the same countdown;
	 * cancelled in onDestroy.
	 */
	private TimeCount timeCount;

	/**
	 * Locks the get-code button while counting and shows the whole seconds left, e.g. 42,500 ms
	 * left gives 42,500 / 1000 = 42, shown as 重新获取42; onFinish unlocks it.
	 */
	private TimeCount.ITimeCountListener timeCountListener = new TimeCount.ITimeCountListener() {
		@Override
		public void onTick(long millisUntilFinished) {
			getcodeBtn.setClickable(false);
			getcodeBtn.setEnabled(false);
			getcodeBtn.setText("重新获取" + (millisUntilFinished / 1000));
		}

		@Override
		public void onFinish() {
			getcodeBtn.setClickable(true);
			getcodeBtn.setEnabled(true);
			getcodeBtn.setText("获取验证码");
		}
	};

	@Override
	public int getLayoutId() {
		return R.layout.activity_register;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("注册账号");

		// The same preferences file supplies the token header for both network requests.
		sp = getSharedPreferences("account", Context.MODE_PRIVATE);
		pd = new ProgressDialog(this);
		pd.setMessage("网络请求中...");

		nameET = (EditText) findViewById(R.id.nameET);
		codeET = (EditText) findViewById(R.id.codeET);
		passwordET = (EditText) findViewById(R.id.passwordET);
		refereesET = (EditText) findViewById(R.id.refereesET);
		getcodeBtn = (Button) findViewById(R.id.getcodeBtn);
		btnRegister = (Button) findViewById(R.id.btn_register);

		nameET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String username = arg0.toString();
				if (username.length() == 11) {
					getcodeBtn.setEnabled(true);
				} else {
					getcodeBtn.setEnabled(false);
				}
				String code = codeET.getText().toString().trim();
				String password = passwordET.getText().toString().trim();
				if (username.length() == 11 && code.length() >= 4 && password.length() >= 6) {
					btnRegister.setEnabled(true);
				} else {
					btnRegister.setEnabled(false);
				}
			}
		});

		codeET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// Here the code must be exactly 4 characters, the same length clickRegister
				// insists on.
				String code = arg0.toString();
				String username = nameET.getText().toString().trim();
				String password = passwordET.getText().toString().trim();
				if (username.length() == 11 && code.length() == 4 && password.length() >= 6) {
					btnRegister.setEnabled(true);
				} else {
					btnRegister.setEnabled(false);
				}
			}
		});
		passwordET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				String password = arg0.toString();
				String username = nameET.getText().toString().trim();
				String code = codeET.getText().toString().trim();
				if (username.length() == 11 && code.length() >= 4 && password.length() >= 6) {
					btnRegister.setEnabled(true);
				} else {
					btnRegister.setEnabled(false);
				}
			}
		});
		refereesET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
				// This decision looks only at the referrer field: empty or exactly 11 characters
				// enables register, anything else disables it.
				String username = arg0.toString();
				if (username.equals("") || username.length() == 11) {
					btnRegister.setEnabled(true);
				} else {
					btnRegister.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Click handler bound from the layout. A number failing isMobileNO returns before the
	 * countdown starts, so it never locks the button.
	 */
	public void clickGetcode(View v) {
		final String username = nameET.getText().toString().trim();
		if (!isMobileNO(username)) {
			toast(R.string.pleaseinputcenumber);
			return;
		}

		MobclickAgent.onEvent(this, "5");

		if (timeCount == null) {
			timeCount = new TimeCount(60000, 1000);
			timeCount.setTimeCountListener(timeCountListener);
		}
		// The countdown starts before the request is sent, so the button stays locked for the full
		// 60 s even if the request fails.
		timeCount.start();// 开始计时

		//获取验证码
		new Thread() {
			@Override
			public void run() {
				// Network I/O runs off the UI thread. The body is JSON with the number, the device
				// ID from TelephonyManager and the type "reg".
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_GET_CODE);
					JSONObject obj = new JSONObject();
					obj.put("FMobile", username);
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String DEVICE_ID = tm.getDeviceId();
					obj.put("FDeviceID", DEVICE_ID);
					obj.put("FType", "reg");
					HttpEntity entity = new StringEntity(obj.toString(),
							HTTP.UTF_8);
					httpRequest.setEntity(entity);
					Log.d("test", "obj.toString() = " + obj.toString());
					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);

					// Connecting and reading each time out after 5 seconds; a timeout or any parse
					// error lands in the catch below.
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);//设置连接超时和Socket超时
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse
							.getEntity());

					Log.d("test", "result = " + result);

					JSONObject o = new JSONObject(result);
					// Server code "100" means success and carries data.messageId, which doRegister
					// sends later; any other code shows the server's msg.
					if (o.getString("code").equals("100")) {
						JSONObject data = o.getJSONObject("data");
						messageId = data.getString("messageId");
					} else {
						ToastUtils.show(RegisterActivity.this, o.getString("msg"));
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					// The toast helper posts to the UI thread, so it can be called from this
					// worker.
					toast("获取验证码失败");
				}
			}
		}.start();
	}

	public void clickUserAgreement(View v) {
		startActivity(new Intent(RegisterActivity.this, RegisterClauseActivity.class));
	}

	/**
	 * Checks run in order: non-empty number, pattern match, non-empty password, at least 6
	 * password characters, exactly 4 code characters. It stops at the first failure with a toast,
	 * and the referrer is not checked here.
	 */
	public void clickRegister(View v) {
		MobclickAgent.onEvent(this, "7");

		final String username = nameET.getText().toString().trim();
		final String code = codeET.getText().toString().trim();
		final String password = passwordET.getText().toString().trim();
		final String referees = refereesET.getText().toString().trim();

		if (username.length() == 0) {
			toast(R.string.pleaseinputcellnumber);
			return;
		}
		if (!isMobileNO(username)) {
			toast(R.string.pleaseinputcellnumber);
			return;
		}
		if (password.length() == 0) {
			toast(R.string.pleaseinputpassword);
			return;
		}
		if (password.length() < 6) {
			toast("密码长度不正确");
			return;
		}
		if (code.length() != 4) {
			toast("验证码位数不足");
			return;
		}
		doRegister(username, password, code, referees);
	}

	//发送注册请求
	private void doRegister(final String username, final String password, final String code, final String referees) {
		// Shown before the worker starts; on failure the toast helpers dismiss it.
		pd.show();
		new Thread() {//网络请求是耗时操作,应该放到子线程中进行
			@Override
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_REGISTER);
					JSONObject obj = new JSONObject();
					obj.put("FMobile", username);//手机号
					// The password goes through Utils.md5Encode before sending, while the
					// untransformed password is put in the result intent below.
					obj.put("FPwd", Utils.md5Encode(password));
					obj.put("messageId", messageId);
					obj.put("FSmsCode", code);
					obj.put("FRecPhone", referees);//推荐人手机号
					HttpEntity entity = new StringEntity(obj.toString(),
							HTTP.UTF_8);
					httpRequest.setEntity(entity);
					HttpClient client = new DefaultHttpClient();
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);//设置连接超时和Socket超时,5秒钟
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);//发送请求

					String result = EntityUtils.toString(httpResponse
							.getEntity());

					Log.d("test", "register result = " + result);
					JSONObject o = new JSONObject(result);
					// This local code shadows the SMS-code parameter; from here on it is the
					// server status as an int.
					int code = o.getInt("code");
					String msg = o.getString("msg");
					if (code == 100) {
						// This analytics event is sent only when a referrer number was entered.
						if (referees != null && !referees.equals("")) {
							MobclickAgent.onEvent(RegisterActivity.this, "6");
						}
						Intent i = new Intent();
						i.putExtra("username", username);
						i.putExtra("pwd", password);
						// Result code 999 with the username and pwd extras hands the new
						// credentials back to the launching screen.
						setResult(999, i);
						finish();
					} else {
						toast(msg);
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast(R.string.registerfailure);
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onEvent(this, "1");
	}

	/**
	 * 电话号码验证
	 */
	public boolean isMobileNO(String mobiles) {
		// Accepts exactly 11 digits starting with 13, 15, 17 or 18. For example, 13000000000
		// matches, while 14000000000 or a 10-digit number fails.
		Pattern p = Pattern
				.compile("^((13[0-9])|(17[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");
		Matcher m = p.matcher(mobiles);
		return m.matches();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The timer is null if get-code was never clicked; cancelling it stops ticks from touching
		// the button after destroy.
		if (timeCount != null) {
			timeCount.cancel();// 停止计时
		}
	}

	/**
	 * Both overloads run on the UI thread, so the network workers can call them. They close the
	 * progress dialog if it is showing, so a failed request does not leave it on screen.
	 */
	private void toast(final int resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(RegisterActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Same as above, but the parameter carries literal message text rather than a resource id.
	 */
	private void toast(final String resId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(RegisterActivity.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
