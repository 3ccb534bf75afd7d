/*
 * Collects two security questions with their answers and a six-character pay password typed twice,
 * posts them to the server and closes with RESULT_OK when the server accepts. In normal mode the
 * user picks each question through MyProblemActivity. The returned key is stored as the tag of
 * tv_wt or tv_wt2, and the tag field set in selectWt decides which one. In forget-password mode
 * selectWt does nothing, and getMyProblem fills both question views from the server instead.
 * clickQd reads the question keys back from those view tags. Both network calls run on new threads
 * and post view updates to the UI thread.
 */
package com.dalrolia.user.wallet;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.MyAliPay;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsPayPwdActivity extends BaseActivity {
	
	private boolean isForgetPwd;
	private TextView tv_wt,tv_wt2,tv_4,tv_6;
	private EditText et_da,et_da2;
	/**
	 * Filled by getMyProblem on its worker thread, cleared before each refill, then read on the UI
	 * thread.
	 */
	ArrayList<MyAliPay> myApList=new ArrayList<MyAliPay>();
	private EditText et_pwd,et_pwd2;
	/**
	 * Question slot, 1 or 2, that the next MyProblemActivity result fills. It is parsed from the
	 * clicked view's tag in selectWt.
	 */
	int tag=0;
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_setting_pay_pwd;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		// Without the extra this is false, so a plain start opens the set-password mode.
		isForgetPwd=getIntent().getBooleanExtra("isForgetPwd", false);
		tv_wt=(TextView) findViewById(R.id.tv_wt);
		tv_wt2=(TextView) findViewById(R.id.tv_wt2);
		tv_4=(TextView) findViewById(R.id.tv_4);
		tv_6=(TextView) findViewById(R.id.tv_6);
		et_da=(EditText) findViewById(R.id.et_da);
		et_da2=(EditText) findViewById(R.id.et_da2);
		et_pwd=(EditText) findViewById(R.id.et_pwd);
		et_pwd2=(EditText) findViewById(R.id.et_pwd2);
		
		if(isForgetPwd){
			setTitleText("找回支付密码");
			tv_4.setText("输入新密码");
			tv_6.setText("确认新密码");
			getMyProblem();
		}else{
			setTitleText("设置支付密码");
		}
		
		
	}

	
	
	
	
		/**
		 * Loads the user's saved questions, sending the token stored in the "account" preferences
		 * as a header. On code 100, each data entry's "key" becomes Id and its "value" becomes
		 * name. Any other code shows the server's "msg".
		 */
		private void getMyProblem(){
		new Thread(){
			public void run() {
				try{
					HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_MY_QUESTION_LIST);
					DefaultHttpClient client = new DefaultHttpClient();
					SharedPreferences sp = getSharedPreferences("account", Activity.MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = client.execute(httpRequest);
					String ret = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "ret = "+ ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					if(code== 100){
						JSONArray List = o.getJSONArray("data");
						int count = List.length();
						myApList.clear();
						for(int i = 0;i < count;i++){
							JSONObject obj = List.getJSONObject(i);
							String key = obj.getString("key");
							String value = obj.getString("value");
							MyAliPay cb = new MyAliPay();
							cb.name=value;
							cb.Id=key;
							myApList.add(cb);
						}
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// Views are filled only for exactly two questions: a list of one
								// or three leaves both views as they were.
								if(myApList.size()==2){
										tv_wt.setText(myApList.get(0).name);
										tv_wt.setTag(myApList.get(0).Id);
										tv_wt2.setText(myApList.get(1).name);
										tv_wt2.setTag(myApList.get(1).Id);
								}
							}
						});
					}else {
						ToastUtils.show(SettingsPayPwdActivity.this, o.getString("msg"));
					}
				}catch(Exception e){
					MyLog.e("test", e.getMessage());
					ToastUtils.show(SettingsPayPwdActivity.this, "获取问题列表失败");
				}
			};
		}.start();
	}
	
	
	
	
	
	
	
	
	
	/**
	 * Checks run in order and the first failure shows a toast and returns: question 1 and its
	 * answer, question 2 and its answer, then each password must be six characters after trimming,
	 * then the two must match. Only the length is tested, so "abc123" passes.
	 */
	public void clickQd(View v){
		String wt=tv_wt.getText().toString().trim();
		final String tag=tv_wt.getTag().toString().trim();
		
		
		final String da=et_da.getText().toString().trim();
		
		if(tag==null||tag.equals("")){
			ToastUtils.show(SettingsPayPwdActivity.this, "请选择问题");
			return;
		}
		
		if(da==null||da.equals("")){
			ToastUtils.show(SettingsPayPwdActivity.this, "请输入问题答案");
			return;
		}
		
		final String da2=et_da2.getText().toString().trim();
		String wt2=tv_wt2.getText().toString().trim();
		final String tag2=tv_wt2.getTag().toString().trim();
		
		if(tag2==null||tag2.equals("")){
			ToastUtils.show(SettingsPayPwdActivity.this, "请选择问题");
			return;
		}
		
		if(da2==null||da2.equals("")){
			ToastUtils.show(SettingsPayPwdActivity.this, "请输入问题答案");
			return;
		}
		
		
		String pwd=et_pwd.getText().toString().trim();
		final String pwd2=et_pwd2.getText().toString().trim();
		if(pwd==null||pwd.equals("")||pwd.length()!=6){
			ToastUtils.show(SettingsPayPwdActivity.this, "请输入支付6位数字支付密码");
			return;
		}
		if(pwd2==null||pwd2.equals("")||pwd2.length()!=6){
			ToastUtils.show(SettingsPayPwdActivity.this, "请再次输入6位数字支付密码");
			return;
		}
		
		
		if(!pwd2.equals(pwd)){
			ToastUtils.show(SettingsPayPwdActivity.this, "两次输入的密码不一致");
			return;
		}
		
		
		new Thread() {
			public void run() {
				try {
					final String pay_url = HttpURL.URL_POST_PAY_PWD;
					HttpPost httpRequest = new HttpPost(pay_url);
					JSONObject obj=new JSONObject();
					// Only pwd2 is sent, which equals pwd by now, and it goes as its md5Encode
					// result.
					obj.put("FPayPwd", Utils.md5Encode(pwd2));
					// Questions go as an array of {key, value} objects, holding the question key
					// from the view tag and the typed answer.
					JSONArray FQuestion=new JSONArray();
					JSONObject fq=new JSONObject();
					fq.put("key", tag);
					fq.put("value", da);
					FQuestion.put(fq);
					JSONObject fq2=new JSONObject();
					fq2.put("key", tag2);
					fq2.put("value", da2);
					FQuestion.put(fq2);
					obj.put("FQuestion", FQuestion);
					//FPayPwd，FQuestion
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					HttpClient client = new DefaultHttpClient();
					SharedPreferences sp = getSharedPreferences("account", Activity.MODE_PRIVATE);
					String token = sp.getString("token", "");
					httpRequest.addHeader("Bearer", token);
					// Connect and read each time out after 5000 ms; a timeout lands in the catch
					// below.
					HttpConnectionParams.setConnectionTimeout(client.getParams(),
							5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils
							.toString(httpResponse.getEntity());
					Log.d("test", "result = " + result);
					JSONObject o = new JSONObject(result);
					// Here the code is compared as the string "100", unlike getMyProblem's getInt.
					if (o.getString("code").equals("100")) {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDialogMsg("支付密码设置成功",new DialogInterface.OnDismissListener() {
									
									@Override
									public void onDismiss(DialogInterface dialog) {
										// The caller gets RESULT_OK only after the user dismisses
										// the success dialog.
										setResult(RESULT_OK);
										finish();
									}
								});
							}
						});
					}else{
						ToastUtils.show(SettingsPayPwdActivity.this, o.getString("msg"));
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					ToastUtils.show(SettingsPayPwdActivity.this, "设置支付密码失败");
				}
			};
		}.start();
		
	}
	
	
	
	public void selectWt(View v){
		// In forget-password mode the questions come from the server and cannot be changed.
		if(isForgetPwd)return;
		tag=Integer.parseInt(v.getTag().toString().trim());
		Intent i=new Intent(this, MyProblemActivity.class);
		startActivityForResult(i, 1123);
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// This branch is chosen by the result code 1123, not the request code. If tag is neither 1
		// nor 2, the picked question is dropped.
		if(resultCode==1123){
			String name=data.getStringExtra("name");
			String key=data.getStringExtra("key");
			if(tag==1){
				tv_wt.setText(name);
				tv_wt.setTag(key);
			}else if(tag==2){
				tv_wt2.setText(name);
				tv_wt2.setTag(key);
			}
			
		}
		
	}
	
	

}
