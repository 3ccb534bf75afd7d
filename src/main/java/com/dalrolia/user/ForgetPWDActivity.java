package com.dalrolia.user;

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

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * Resets a forgotten password, or changes it when started with the "isChange" extra, using a phone
 * number and an SMS code. clickGetcode posts the phone to the code endpoint on a worker thread and
 * keeps the returned messageId. clickFind later sends that id with the MD5 of the new password and
 * the typed code. Text watchers on the three fields enable or disable the two buttons, and a
 * shared 60-second TimeCount keeps the code button disabled after each request. Results reach the
 * user through toast helpers that hop back to the UI thread.
 */
public class ForgetPWDActivity extends BaseActivity {
	private EditText nameET, codeET, passwordET;
	private Button getcodeBtn, btnForgetpwd;
	/**
	 * True when opened to change a known user's password rather than recover one.
	 */
	private boolean extra;
	private TimeCount timeCount;
	/**
	 * Set by the code request's worker thread and read by clickFind; stays null if no code request
	 * succeeded.
	 */
	protected String messageId;
	

	@Override
	public int getLayoutId() {
		return R.layout.activity_forgetpwd;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		
		nameET = (EditText) findViewById(R.id.nameET);
		codeET = (EditText) findViewById(R.id.codeET);
		passwordET = (EditText) findViewById(R.id.passwordET);
		getcodeBtn = (Button) findViewById(R.id.getcodeBtn);
		btnForgetpwd = (Button) findViewById(R.id.btn_forgetpwd);

		Intent intent = getIntent();
		extra = intent.getBooleanExtra("isChange", false);
		// In change mode the phone is fixed to the username stored in the "account" preferences,
		// so the code button is enabled up front instead of waiting for the name watcher.
		if (extra) {
			setTitleText("修改密码");
			nameET.setEnabled(false);
			getcodeBtn.setEnabled(true);
			SharedPreferences sp = getSharedPreferences("account", Context.MODE_PRIVATE);
			String userId = sp.getString("username", "");
			nameET.setText(userId);
		} else {
			setTitleText("找回密码");
		}
		nameET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String username = et.toString();
				// The code button only needs exactly 11 characters; the digits and prefix are
				// checked later by isMobileNO.
				if (username.length() == 11) {
					getcodeBtn.setEnabled(true);
				} else {
					getcodeBtn.setEnabled(false);
				}
				String code = codeET.getText().toString().trim();
				String password = passwordET.getText().toString().trim();
				// Submit needs an 11-character phone, at least 4 code characters and at least 6
				// password characters; for example, a 4-character code with a 5-character password
				// keeps it disabled.
				if (username.length() == 11 && code.length()>=4 && password.length()>=6) {
					btnForgetpwd.setEnabled(true);
				} else {
					btnForgetpwd.setEnabled(false);
				}
			}
		});
		codeET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String code = et.toString();
				String username = nameET.getText().toString().trim();
				String password = passwordET.getText().toString().trim();
				if (username.length() == 11 && code.length()>=4 && password.length()>=6) {
					btnForgetpwd.setEnabled(true);
				} else {
					btnForgetpwd.setEnabled(false);
				}
			}
		});
		passwordET.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable et) {
				String password = et.toString();
				String username = nameET.getText().toString().trim();
				String code = codeET.getText().toString().trim();
				// Unlike the other two watchers, this one requires the code to be exactly 4
				// characters.
				if (username.length() == 11 && code.length()==4 && password.length()>=6) {
					btnForgetpwd.setEnabled(true);
				} else {
					btnForgetpwd.setEnabled(false);
				}
			}
		});
	}

	public void clickGetcode(View v) {
		final String username = nameET.getText().toString().trim();
		
		if (!isMobileNO(username)) {
			toast(R.string.pleaseinputcenumber);
		} else {
			MobclickAgent.onEvent(this, "5");
			// One timer is created lazily and restarted on each request: 60000 ms in total, with a
			// tick every 1000 ms.
			if (timeCount == null) {
				timeCount = new TimeCount(60000, 1000);
				timeCount.setTimeCountListener(timeCountListener); // 设置倒计时监听器
			}
			timeCount.start();
			
			new Thread() {
				public void run() {

					try {
						HttpPost httpRequest = new HttpPost(HttpURL.URL_GET_CODE);
						JSONObject obj = new JSONObject();
						obj.put("FMobile", username);
						// The device id is sent with the phone and the "reset" type; reading it
						// needs the phone-state permission.
						TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						String DEVICE_ID = tm.getDeviceId();
						obj.put("FDeviceID", DEVICE_ID);
						obj.put("FType", "reset");
						httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
						Log.d("test", "obj.toString() = " + obj.toString());
						HttpClient client = new DefaultHttpClient();
						SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
						String token = preferences.getString("token", "");
						// The saved token, empty if none, is sent under a header literally named
						// Bearer.
						httpRequest.addHeader("Bearer", token);
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
						HttpConnectionParams.setSoTimeout(client.getParams(), 5 * 1000);
						HttpResponse httpResponse = client.execute(httpRequest);
						
						String result = EntityUtils.toString(httpResponse.getEntity());
						Log.d("test", "result = " + result);
						
						JSONObject o = new JSONObject(result);
						// Code "100" (compared as a string here) carries the messageId that
						// clickFind needs; any other code shows the server's msg.
						if(o.getString("code").equals("100")){
							JSONObject data = o.getJSONObject("data");
							messageId = data.getString("messageId");
						}else{
							ToastUtils.show(ForgetPWDActivity.this, o.getString("msg"));
						}
					} catch (Exception e) {
						MyLog.e("test", e.getMessage());
						// Errors here are reported with a toast while the countdown keeps running.
						toast("获取验证码失败");
					}
				}
			
			}.start();
		}
	}

	/**
	 * Accepts 11 digits starting 13, 15, 17 or 18: "13812345678" matches, while "14512345678" or a
	 * 10-digit number does not.
	 */
	public boolean isMobileNO(String mobiles) {
		Pattern p = Pattern
				.compile("^((13[0-9])|(17[0-9])|(15[0-9])|(18[0-9]))\\d{8}$");

		Matcher m = p.matcher(mobiles);

		return m.matches();

	}

	public void clickFind(View v) {
		if(extra == false){
			MobclickAgent.onEvent(this, "9");
		}
		final String username = nameET.getText().toString().trim();
		final String newpasswordStr = passwordET.getText().toString();
		if (!isMobileNO(username)) {
			toast(R.string.pleaseinputcenumber);
		} else if(null==newpasswordStr || "".equals(newpasswordStr.trim())){
			toast(getString(R.string.pleaseinputnewpassword));
		}else if(newpasswordStr.length()<6 || newpasswordStr.length()>16){
			toast(getString(R.string.password6to12));
		} else {
			final String code = codeET.getText().toString();
			// Here the code must be exactly 4 characters; a longer code that enabled the button is
			// rejected with a toast.
			if(code.length()!=4){
				toast("验证码位数不足");
				return;
			}
			new Thread() {
				public void run() {
					try {
						HttpPost httpRequest = new HttpPost(HttpURL.URL_UPDATEPASSWORD);
						JSONObject obj = new JSONObject();
						obj.put("FMobile", username);
						// Only the MD5 of the new password is sent, alongside the phone, the SMS
						// code and the messageId from clickGetcode.
						obj.put("FPwd", Utils.md5Encode(newpasswordStr));
						obj.put("FSmsCode", code);
						obj.put("messageId", messageId);
						httpRequest.setEntity(new StringEntity(obj.toString(),
								"UTF-8"));

						HttpClient client = new DefaultHttpClient();
						SharedPreferences preferences = getSharedPreferences("account", Context.MODE_PRIVATE);
						String token = preferences.getString("token", "");
						httpRequest.addHeader("Bearer", token);
						HttpConnectionParams.setConnectionTimeout(client.getParams(), 5 * 1000);
						HttpConnectionParams.setSoTimeout(client.getParams(), 5 * 1000);
						HttpResponse httpResponse = client.execute(httpRequest);

						String result = EntityUtils.toString(httpResponse
								.getEntity());
						System.out.println("result = " + result);
						JSONObject o = new JSONObject(result);
						// On code 100 the phone becomes the stored username and the screen closes;
						// other codes show the server's msg.
						if (o.getInt("code") == 100) {
							getSharedPreferences("account",Context.MODE_PRIVATE)
									.edit().putString("username", username)
									.commit();
							toast(getString(R.string.updatesuccess));
							finish();
						} else {
							ToastUtils.show(ForgetPWDActivity.this, o.getString("msg"));
						}
					} catch (Exception e) {
						MyLog.e("test", e.getMessage());
						toast("修改密码失败");
					}
				}
			}.start();
		}
	}

	private TimeCount.ITimeCountListener timeCountListener = new TimeCount.ITimeCountListener() {

		@Override
		public void onTick(long millisUntilFinished) {
			// Each tick shows the whole seconds left; for example, 59400 ms gives "重新获取59".
			getcodeBtn.setClickable(false);
			getcodeBtn.setEnabled(false);
			getcodeBtn.setText("重新获取" + millisUntilFinished / 1000);
		}

		@Override
		public void onFinish() {
			// When the countdown ends, the button is restored for another request.
			getcodeBtn.setClickable(true);
			getcodeBtn.setEnabled(true);
			getcodeBtn.setText("获取验证码");
		}
	};// 计时器监听器

	/**
	 * Both toast overloads post to the UI thread because the network threads call them.
	 */
	private void toast(final String txt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ForgetPWDActivity.this, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}

	private void toast(final int txt) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Toast.makeText(ForgetPWDActivity.this, txt, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
