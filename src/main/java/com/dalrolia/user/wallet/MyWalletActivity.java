/*
 * Shows the user's wallet balance and decides whether a withdrawal may start. onResume calls
 * getMoney, which fetches the wallet on a background thread and fills FMoney, FPwdStatus and
 * FAccountStatus; clickWithdraw and the top-right menu read those fields. A withdrawal needs a
 * positive balance, a payment password (status "2") and a bound WeChat account (status "2").
 * Without a bound account, the user runs WeChat authorization through Umeng. MyUMAuthListener then
 * calls getUserInfo, which calls bindAccount, and the server's reply in getResponseData opens
 * WithdrawActivity.
 */
package com.dalrolia.user.wallet;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.my.ShareActivity;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MyWalletActivity extends BaseActivity implements HttpRequestUtils.ResponseListener{
	/**
	 * Holds the "account" preferences; getMoney reads the request token from here.
	 */
	private SharedPreferences sp;
	private TextView FMoneyTV;
	protected String FMoney;
	IWXAPI api;
	private Dialog dialog;
	/**
	 * Empty until getMoney succeeds; "1" means no payment password yet and "2" means one is set,
	 * so clickWithdraw treats empty as not loaded.
	 */
	private String FPwdStatus="";
	/**
	 * Only "2" counts as a bound WeChat account; any other value leads to the binding prompt.
	 */
	private String FAccountStatus="";
	/**
	 * Kept as a field so the dialog's own button listeners, which run after showDialogDelete
	 * returns, can dismiss it.
	 */
	protected Dialog dialogDelete;
	@Override
	public int getLayoutId() {
		return R.layout.activity_wallet;
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		// The WeChat API is registered here, before any authorization from clickWithdraw can
		// start.
		api = WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID");  
	    api.registerApp("YOUR_WEIXIN_APP_ID");
		setTitleText("我的钱包");
		setRightImg(R.drawable.wallet_more, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogMsg();
			}
		});
		// Opened before onResume runs, because getMoney reads the token from it.
		sp = getSharedPreferences("account", Context.MODE_PRIVATE);
		FMoneyTV=(TextView) findViewById(R.id.FMoneyTV);
	}
	/**
	 * 拍档记录
	 */
	public void clickTj(View v){
		startActivity(new Intent(this, MyFanxianActivity.class));
	}
	/**
	 * 代金券
	 */
	public void clickDjq(View v){
		startActivity(new Intent(this, MyCouponActivity.class));
	}
	protected void onResume() {
		super.onResume();
		// Refetches on every resume so balance and statuses reflect changes made in the password
		// or withdraw screens.
		getMoney();
	}
	
	/**
	 * Builds a wrap-content popup pinned to the top-right corner with withdraw history, withdraw
	 * help and forgot-password entries.
	 */
	public void showDialogMsg() {
		final Dialog dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_wallet_more);
		Window win = dialog.getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		lp.height = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.TOP | Gravity.RIGHT);
		win.setAttributes(lp);
		TextView tvWithdrawHistory = (TextView) dialog.findViewById(R.id.tv_withdraw_history);
		TextView tv_withdraw_help = (TextView) dialog.findViewById(R.id.tv_withdraw_help);
		TextView tv_forget_pwd = (TextView) dialog.findViewById(R.id.tv_forget_pwd);
		tv_withdraw_help.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(MyWalletActivity.this, WithdrawHelpActivity.class));
			}});
		tvWithdrawHistory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				startActivity(new Intent(MyWalletActivity.this, WithdrawHistoryActivity.class));
			}
		});
		tv_forget_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Status "1" offers to set a password first, and status "2" opens the same screen
				// in forgot-password mode.
				if (FPwdStatus!=null&&FPwdStatus.equals("1")) {//未设置支付密码
					dialogDelete = ToastUtils.showDialogDelete(MyWalletActivity.this, "您还未设置支付密码，请\n"+"先去设置支付密码!", "取消", "去设置",
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogDelete.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialogDelete.dismiss();
							Intent i=new Intent(MyWalletActivity.this, SettingsPayPwdActivity.class);
							startActivity(i);
						}
					});
				}else if (FPwdStatus!=null&&FPwdStatus.equals("2")) {//忘记密码
					Intent i=new Intent(MyWalletActivity.this, SettingsPayPwdActivity.class);
					i.putExtra("isForgetPwd", true);
					startActivity(i);
				}else {
					// Reached when the status is null or empty, that is, not loaded yet or the
					// last query failed, so it also re-queries.
					ToastUtils.show(MyWalletActivity.this, "网络或系统异常，请稍后重试");
					getMoney();
				}
				// The menu is dismissed in every branch, after any follow-up dialog or screen has
				// been started.
				dialog.dismiss();
			}
		});
		dialog.show();
		dialog.setCancelable(true);
	}
	/**
	 * 分享
	 */
	public void clickShare(View v){
		Intent inten=new Intent(this, ShareActivity.class);
		startActivity(inten);
	}
	public void clickWithdraw(View v){
		// 钱包信息尚未加载时重新查询
		if (FMoney==null) {
			// FMoney stays null until the first successful getMoney, so an early tap only
			// re-queries.
			getMoney();
			return;
		}
		// For example, "0.00" parses to 0 and shows the insufficient-balance toast.
		if (Float.parseFloat(FMoney)<=0) {
			ToastUtils.show(this, "钱包余额不足");
		}else {
			if (FPwdStatus!=null&&!FPwdStatus.equals("")) {
				if (FPwdStatus!=null&&FPwdStatus.equals("2")) {//有支付密码
					if (FAccountStatus!=null&&FAccountStatus.equals("2")) {//有绑定微信账号
						Intent i=new Intent(this,WithdrawActivity.class);
						i.putExtra("money", FMoney);
						startActivity(i);
					}else {//微信账号没有绑定
						// The shared dialog field is read by the listeners at click time, after
						// this assignment has completed.
						dialog = ToastUtils.showDialogDelete(MyWalletActivity.this, "使用星河汽车提现功能，请\n"+"先去绑定微信账号", "取消", "去绑定",
								new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
							}
						}, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								dialog.dismiss();
								// Starts WeChat authorization; the result arrives in
								// MyUMAuthListener.
								UMShareAPI.get(MyWalletActivity.this).doOauthVerify(MyWalletActivity.this, SHARE_MEDIA.WEIXIN, new MyUMAuthListener());
							}
						});
					}
					
				}else {
					dialog = ToastUtils.showDialogDelete(MyWalletActivity.this, "您还未设置支付密码，请\n"+"先去设置支付密码!", "取消", "去设置",
							new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					}, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							Intent i=new Intent(MyWalletActivity.this, SettingsPayPwdActivity.class);
							startActivity(i);
						}
					});
				}
			}else {
				// An empty password status means the wallet data has not loaded, so it queries
				// again instead of guessing.
				getMoney();
			}
		}
		
	}
	/**
	 * Fields are changed only when the reply code is 100, so a failed query leaves the previous
	 * values in place.
	 */
	private void getMoney(){
		new Thread(){
			public void run() {
				try
				{
					HttpGet httpRequest =new HttpGet(HttpURL.URL_GET_WALLET);
					//执行请求
					DefaultHttpClient httpClient = new DefaultHttpClient();
					String token=sp.getString("token", "");
					// The stored token is sent in the request header, or an empty string if none
					// is saved.
					httpRequest.addHeader("Bearer", token);
					HttpResponse httpResponse = httpClient.execute(httpRequest);
					//请求服务器响应
					
					String ret =EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "ret = "+ret);
					JSONObject o = new JSONObject(ret);
					if(o.getInt("code") == 100){
						JSONObject data=o.getJSONObject("data");
						FMoney=data.getString("FMoney");
						FPwdStatus=data.getString("FPwdStatus");
						FAccountStatus=data.getString("FAccountStatus");
						ThreadUtils.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Posted to the UI thread because the view cannot be touched from
								// this worker; for example, "12.50" displays as "12.50元".
								FMoneyTV.setText(FMoney+"元");
								
							}
						});
						
					}else{
						ToastUtils.show(MyWalletActivity.this, "查询钱包信息失败");
					}
					
				}catch(Exception e){
					MyLog.e("test", e.getMessage());
					ToastUtils.show(MyWalletActivity.this, "查询钱包信息失败");
				}
				
			};
		}.start();
	}
	class MyUMAuthListener implements UMAuthListener {

		@Override
		public void onCancel(SHARE_MEDIA arg0, int arg1) {
			Toast.makeText(MyWalletActivity.this, "授权取消", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onComplete(SHARE_MEDIA arg0, int arg1,
				Map<String, String> arg2) {
			Toast.makeText(MyWalletActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
			// The openid and access_token from the authorization map feed the WeChat user-info
			// request.
			String openId = arg2.get("openid");// 微信openid
			String access_token = arg2.get("access_token");
			getUserInfo(openId, access_token);
		}

		@Override
		public void onError(SHARE_MEDIA arg0, int arg1, Throwable arg2) {
			Toast.makeText(MyWalletActivity.this, "授权失败", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Runs on its own thread; success is judged by whether the raw body contains "nickname", and
	 * otherwise the server's errmsg is toasted.
	 */
	private void getUserInfo(final String openId, final String token) {
		new Thread() {
			public void run() {
				try {
					String URL = "https://api.weixin.qq.com/sns/userinfo?access_token="
							+ token + "&openid=" + openId + "&lang=zh_CN";
					HttpGet httpRequest = new HttpGet(URL);
					DefaultHttpClient httpClient = new DefaultHttpClient();

					HttpResponse httpResponse = httpClient.execute(httpRequest);
					String ret = EntityUtils.toString(
							httpResponse.getEntity(), "UTF-8");
					Log.d("test", "get buycar_offer ret = " + ret);

					final JSONObject o = new JSONObject(ret);
					if (ret.contains("nickname")) {
						String openid = o.getString("openid");// 授权用户唯一标识
						String nickname = o.getString("nickname");// 用户昵称
						// The result is unused, but the call throws if privilege is absent, which
						// sends control to the generic failure toast.
						o.getJSONArray("privilege");// 用户特权信息，json数组
						// Called on this worker thread; the binding reply comes back through
						// getResponseData.
						bindAccount(openid,nickname);
						
					} else {
						ThreadUtils.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									Toast.makeText(MyWalletActivity.this, "获取数据失败" + o.getString("errmsg"), Toast.LENGTH_SHORT).show();
								} catch (JSONException e) {
									MyLog.e("WXEntryActivity", e.getMessage());
								}
							}
						});
					}
				} catch (Exception e) {
					ThreadUtils.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(MyWalletActivity.this, "获取数据失败", Toast.LENGTH_SHORT)
									.show();
						}
					});
				}
			};
		}.start();
	}
	/**
	 * Posts FOpenid and FNickname with tag "bindAccount" and this activity as listener; a failure
	 * while building the request is only logged.
	 */
	protected void bindAccount(String openId, String nickName) {
		try {
			JSONObject jsonObject=new JSONObject();
			jsonObject.put("FOpenid", openId);
			jsonObject.put("FNickname", nickName);
			HttpRequestUtils.HttpRequest(MyWalletActivity.this,"bindAccount", HttpURL.URL_POST_WEIXIN_BIND,jsonObject,true,"POST",this);
		} catch (Exception e) {
			MyLog.e("test", e.toString());
		}
	}
	@Override
	public void getResponseData(String code,String msg,JSONObject o,String tag) {
		// Only code "100" acts, and any other code is ignored without a message; the amount passed
		// on is the FMoney from the last getMoney.
		if (code.equals("100")) {
			Toast.makeText(MyWalletActivity.this, "授权绑定成功", Toast.LENGTH_SHORT).show();
			Intent i=new Intent(this,WithdrawActivity.class);
			i.putExtra("money", FMoney);
			startActivity(i);
		}
		
	}
	@Override
	public void returnException(Exception e) {
		// Request failures are only logged, so the user sees no message.
		MyLog.e("test", e.toString());
	}
	
}
