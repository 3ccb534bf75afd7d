/*
 * Login screen with a titled header that posts an account and password to the login endpoint and,
 * when the reply code is "100", saves the returned profile and token to the "account" preferences
 * and then closes. The two text watchers enable the login button only while the account is exactly
 * 11 characters and the password is longer than five. doLogin shows the progress dialog, runs the
 * request on a plain thread and returns to the UI thread through toast(), which dismisses the
 * dialog. After a successful login the FID field is set, and a message to handler2 starts
 * AddAliasTask, which registers that FID as a push alias. Leaving by either back path always
 * broadcasts tab 0.
 */
package com.dalrolia.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.IUmengUnregisterCallback;
import com.umeng.message.PushAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class LoginActivity2 extends BaseActivity{
	private EditText nameET, passwordET;
	private ProgressDialog pd;
	private Button btnLogin;
	/**
	 * Read in onResume to prefill the account field, and written after each successful login with
	 * username, userID, FAvatar, FName, FCompany, FJob, FType and token.
	 */
	private SharedPreferences sp;// 登录用户
	private PushAgent mPushAgent;

	@Override
	public int getLayoutId() {
		return R.layout.activity_login2;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitleText("登录");
		showBack();
		pd = new ProgressDialog(this);
		pd.setMessage("登录中...");
		
		// The push agent is enabled here and again in every onResume, both times with
		// mRegisterCallback, so its status is logged whenever registration completes.
		mPushAgent = PushAgent.getInstance(this);
		//通知提示音设置
		mPushAgent.setNotificationPlaySound(1);  
		//应用统计接口
		mPushAgent.onAppStart(); 
		mPushAgent.enable(mRegisterCallback); 
		
		sp = getSharedPreferences("account", MODE_PRIVATE);
		
		nameET = (EditText)findViewById(R.id.nameET);
		passwordET = (EditText)findViewById(R.id.passwordET);
		
		btnLogin = (Button)findViewById(R.id.btn_login);
		
		
		// Both watchers apply the same rule, so the button reflects the current pair whichever
		// field changed last; the account is measured untrimmed and the password trimmed, e.g. an
		// 11-character account with "abc123" (6) enables the button, and "abc12" (5) disables it.
		nameET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable et) {
				String username = et.toString();
				String pwd = passwordET.getText().toString().trim();
				if(username.length() == 11 && pwd.length() > 5){
					btnLogin.setEnabled(true);
				}else{
					btnLogin.setEnabled(false);
				}
			}
		});
		
		passwordET.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
				
			}
			
			@Override
			public void afterTextChanged(Editable et) {
				String pwd = et.toString();
				String name = nameET.getText().toString().trim();
				// Here the trimming is reversed: the account is trimmed and the edited password is
				// not, so a password of six spaces passes this check but fails the one in the
				// account watcher.
				if(name.length() == 11 && pwd.length() > 5){
					btnLogin.setEnabled(true);
				}else{
					btnLogin.setEnabled(false);
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// setText fires the account watcher, so the button state is recomputed; with no saved
		// username the field is cleared on every resume.
		mPushAgent.enable(mRegisterCallback);
		String username = sp.getString("username", "");
		nameET.setText(username);
		
		MobclickAgent.onEvent(this, "1");
	}

	/**
	 * Created during construction on the main thread, so posted runnables run there.
	 */
	public Handler handler = new Handler();

	public IUmengRegisterCallback mRegisterCallback = new IUmengRegisterCallback() {

		@Override
		public void onRegistered(final String registrationId) {
			// onRegistered may arrive off the UI thread; posting to handler moves updateStatus,
			// which only logs the enabled and registered state, onto the main thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateStatus();
				}

			});
		}
	};
	public IUmengUnregisterCallback mUnregisterCallback = new IUmengUnregisterCallback() {

		@Override
		public void onUnregistered(String registrationId) {
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
				}
			}, 2000);

		}
	};

	
	private void updateStatus() {
		String info = String.format("enabled:%s  isRegistered:%s",
				mPushAgent.isEnabled(), mPushAgent.isRegistered());
		Log.i("umeng", "updateStatus:" + info);
		Log.i("umeng", "=============================");
	}

	@Override
	public void clickBack(View v){
		// Always broadcasts tab 0 before finishing, whatever extras started this screen.
		Intent i = new Intent("com.dalrolia.tab");
		i.putExtra("tab", 0);
		sendBroadcast(i);
		finish();
	}
	
	@Override
	public void onBackPressed(){
		// Here the default back handling closes the screen first, and the tab-0 broadcast follows,
		// so both back paths send the same broadcast.
		super.onBackPressed();
		Intent i = new Intent("com.dalrolia.tab");
		i.putExtra("tab", 0);
		sendBroadcast(i);
	}
	
	
	public void clickLogin(View v){
		MobclickAgent.onEvent(this, "2");
		// Only emptiness is checked here; the length rule is enforced only by the button's enabled
		// state, and the values are sent untrimmed.
		final String username = nameET.getText().toString();
		final String pwd = passwordET.getText().toString();
		if(username.length() == 0)
			toast(R.string.pleaseinputaccount);
		else if(pwd.length() == 0)
			toast(R.string.pleaseinputpassword);
		else{
			doLogin(username, pwd);
		}
	}

	/**
	 * Written by the login thread just before handler2 is messaged and read by handler2 when it
	 * builds AddAliasTask.
	 */
	protected String FID;

	/**
	 * Built on the main thread during construction, so sendEmptyMessage from the login thread
	 * moves the AsyncTask execute call onto the UI thread, which AsyncTask requires.
	 */
	private Handler handler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			new AddAliasTask(FID, "uin").execute();

		}
	};

	class AddAliasTask extends AsyncTask<Void, Void, Boolean> {

		String alias;
		String aliasType;

		public AddAliasTask(String aliasString, String aliasTypeString) {
			alias = aliasString;
			aliasType = aliasTypeString;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean b = false;
			try{
				// Any exception from addAlias is logged and the task reports false.
				b = mPushAgent.addAlias(alias, aliasType);
			}catch(Exception e){
				MyLog.e("test", e.getMessage());
			}
			return b;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			Log.i("umeng", "Add Alias:"
					+ (result ? "Success" : "Fail"));
		}
	}

	private void doLogin(final String username, final String password) {
		// Shown here, so both clickLogin and the registration result path display progress; it
		// must be called on the UI thread, as both callers are.
		pd.show();
		
		new Thread(){
			@Override
			public void run(){
				try{
					
					// The body is a UTF-8 JSON object with FMobile, FPwd (the password after
					// Utils.md5Encode) and FDeviceID from the TelephonyManager.
					HttpPost httpRequest = new HttpPost(HttpURL.URL_LOGIN);

					JSONObject obj = new JSONObject();

					obj.put("FMobile", username);

					obj.put("FPwd", Utils.md5Encode(password));
					TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
					String DEVICE_ID = tm.getDeviceId(); 
					obj.put("FDeviceID", DEVICE_ID);
					
					StringEntity entity = new StringEntity(obj.toString(),"UTF-8");
					
					httpRequest.setEntity(entity);
					
					Log.d("test", "login request");
					
					//执行请求返回结果
					HttpClient client = new DefaultHttpClient();
					
					//设置网络请求超时时间
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
					//设置数据请求超时
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					
					// Connection and read timeouts are both 5000 ms; a timeout throws into the
					// catch below and shows loginfailure.
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "login result received");
					JSONObject o = new JSONObject(result);
					// A reply without "code", or one that is not JSON, throws and ends in the
					// generic failure toast.
					String code = o.getString("code");
					
					if(code.equals("100")){
						// Every field is read with getString before anything is saved, so a
						// missing field throws and leaves the stored account unchanged.
						final JSONObject data = o.getJSONObject("data");
						
						FID = data.getString("FID");
						String FAvatar = data.getString("FAvatar");
						String FType = data.getString("FType");
						String token = data.getString("Bearer");
						String FName = data.getString("FName");
						String FCompany = data.getString("FCompany");
						String FJob = data.getString("FJob");
						Log.i("umeng", "Add Alias:" + FID);
						// Failures in sending the alias message are logged and swallowed, so they
						// cannot stop the preferences from being saved.
						try{
							handler2.sendEmptyMessage(0);
						}catch(Exception e){
							MyLog.e("test", e.getMessage());
						}
						SharedPreferences.Editor editor = sp.edit();
						
						//记住用户名
						editor.putString("username", username);
						//用户id
						editor.putString("userID", FID);
						editor.putString("FAvatar", FAvatar);
						editor.putString("FName", FName);
						editor.putString("FCompany", FCompany);
						editor.putString("FJob", FJob);
						editor.putString("FType", FType);
						editor.putString("token", token);
						// commit writes synchronously, which is acceptable here because this code
						// runs on the login thread.
						editor.commit();
						
						toast(R.string.loginsuccess);
						int target = getIntent().getIntExtra("target", 0);
						// Targets 1 to 3 broadcast that tab, e.g. target 2 sends tab 2; the
						// default 0 sends nothing.
						if(target >= 1 && target <= 3){
							Intent i = new Intent("com.dalrolia.tab");
							i.putExtra("tab", target);
							sendBroadcast(i);
						}
						MobclickAgent.onEvent(LoginActivity2.this, "3");
						finish();
					}else{
						// The dialog is dismissed on the UI thread; 506 gets a fixed message, and
						// any other code shows the server's "msg", whose absence throws into the
						// generic failure path.
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								if(pd.isShowing()){
									pd.dismiss();
								}
								
							}
						});
						ToastUtils.show(LoginActivity2.this, code.equals("506") ? "账号或密码错误" : o.getString("msg"));
					}
					
				}catch(Exception e){
					MyLog.e("test", e.getMessage());
					// Network, HTTP and JSON errors all end here, and toast() also dismisses the
					// progress dialog.
					toast(R.string.loginfailure);
				}
			}
		}.start();
		
	}
	
	public void clickRegister(View v){
		MobclickAgent.onEvent(this, "4");
		Intent i = new Intent(this, RegisterActivity.class);
		// Request code 999; onActivityResult tests the result code, not this value.
		startActivityForResult(i, 999);
	}
	
	public void clickForget(View v){
		MobclickAgent.onEvent(this, "8");
		startActivity(new Intent(this, ForgetPWDActivity.class));
	}
	
	/**
	 * Every call ends the progress display, because the dialog is dismissed before the toast is
	 * shown.
	 */
	private void toast(final int resId){
		runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(LoginActivity2.this, resId, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 999 means the registration screen returned "username" and "pwd" extras,
		// which are passed unchecked to doLogin, and doLogin shows the dialog.
		if(resultCode == 999){
			String username = data.getStringExtra("username");
			String pwd = data.getStringExtra("pwd");
			doLogin(username, pwd);
		}
	}
}
