/*
 * Collects a deposit for one of several business flows, chosen by the "fromWhere" extra, and hands
 * off to WeChat Pay, Alipay or the in-app wallet. onCreate maps fromWhere to payType and starts a
 * worker thread that fetches the required amount and then the wallet balance; mhandle then enables
 * or greys out the wallet option. selectPayment records the chosen method in payment, and clickPay
 * sends the request through one of getZhifuInfo0–4 for the current flow. A wallet payment first
 * collects a password through InputPwdActivity, and onActivityResult sends the same request again
 * with FPayPwd. A successful Alipay result calls putPayResult, which reports to the server, shows
 * a message that closes itself and finishes with result 888.
 */
package com.dalrolia.pay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.wallet.InputPwdActivity;
import com.dalrolia.user.wallet.SettingsPayPwdActivity;
import com.dalrolia.util.HttpRequestUtils;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ThreadUtils;
import com.dalrolia.util.ToastUtils;
import com.dalrolia.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PrePayActivity extends BaseActivity {
	private ImageView select_zhifubao, select_weixin, select_wallet, logo3;
	private TextView moneyTV, tv_wallet, tv_wallet_money, tv_reminder;
	/**
	 * Stays -1 until selectPayment records a valid choice, and goes back to -1 when the wallet is
	 * chosen but the balance is short; clickPay will not proceed while it is -1.
	 */
	private int payment = -1;// 1--微信支付
								// 2--支付宝支付
								// 3--钱包支付
	private int fromWhere;// 0--代表在发布车源中启动本页面；1--验车下单；2--寻车，3--二手车，4--大客户
	/**
	 * Comes from the "FID" extra. It is sent as FOrderID (flow 1) or FID (flow 0), or as a URL
	 * path segment (flows 2–4 and putPayResult).
	 */
	private String ID;// 相应业务的ID号
	/**
	 * Parsed from fCash on a worker thread. It stays 0 until that fetch succeeds, so until then
	 * the wallet check walletMoney >= money passes for any non-negative balance.
	 */
	private float money = 0;// 该业务所需要的保证金数目
	protected String FOrderID;
	/**
	 * Set only from the "PWD" extra InputPwdActivity returns, and sent only when payment is 3.
	 */
	private String FPayPwd;// 支付密码
	private float walletMoney = 0;
	/**
	 * Becomes true when the server reports FPwdStatus "2", or when SettingsPayPwdActivity returns
	 * RESULT_OK; nothing in this class sets it back to false.
	 */
	private Boolean iswalletPayPwd = false;
	private int InputPwdRequestCode = 999;
	private int SettingPwdRequestCode = 888;
	private ProgressDialog pd;
	private SharedPreferences sp;
	/**
	 * Promotional text from the fee response; tv_reminder is made visible only when it is
	 * non-empty.
	 */
	private String activity = "";// 活动提示文字
	/**
	 * Kept in fields so the button listeners created with each dialog can dismiss it.
	 */
	private Dialog dialog;
	private Dialog dialog1;
	/**
	 * URL path segment used by putPayResult. It is set only in onCreate, so flow 3 and any unknown
	 * fromWhere leave it "".
	 */
	String payType = "";

	@Override
	public int getLayoutId() {
		return R.layout.activity_prepay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra yields 0, which is treated as the publish-car-source flow.
		fromWhere = getIntent().getIntExtra("fromWhere", 0);
		ID = getIntent().getStringExtra("FID");
		initView();
		prePayActivity = this;
		// Maps fromWhere to the fee type: 0→1, 1→4, 2→2, 4→3. The same number also becomes
		// payType. Flow 3 has no branch, so no amount is fetched and money stays 0.
		if (fromWhere == 0) { // 发布车源
			payType = "1";
			calculateLogisticsMoney(1);

		} else if (fromWhere == 1) {
			payType = "4";
			calculateLogisticsMoney(4);
		} else if (fromWhere == 2) {
			payType = "2";
			calculateLogisticsMoney(2);
		} else if (fromWhere == 4) {
			payType = "3";
			calculateLogisticsMoney(3);
		}

		// Built after the fee thread has started. Each getZhifuInfo method shows it, and it is
		// closed by toast() or by the UI runnables those methods post.
		pd = new ProgressDialog(this);
		pd.setMessage("正在生成支付订单，请稍候...");
		pd.setCancelable(false);
	}

	/** 获取钱包余额 */
	private void getWalletMoney() {
		try {
			HttpGet httpRequest = new HttpGet(HttpURL.URL_GET_WALLET);
			DefaultHttpClient client = new DefaultHttpClient();
			String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
			httpRequest.addHeader("Bearer", token);
			HttpResponse response = client.execute(httpRequest);
			String ret = EntityUtils.toString(response.getEntity());
			Log.d("test", "get getWalletMoney  ret = " + ret);
			JSONObject o = new JSONObject(ret);
			int code = o.getInt("code");
			// data is read before code is checked, so a response with no data object goes to the
			// catch block and shows the same failure toast.
			JSONObject data = o.getJSONObject("data");
			if (code == 100) {
				String FMoney = data.getString("FMoney");
				String isPwd = data.getString("FPwdStatus");
				walletMoney = Float.parseFloat(FMoney);
				// Only status "2" sets the flag; any other value leaves its current value
				// unchanged.
				if ("2".equals(isPwd))
					iswalletPayPwd = true;
				// Moves the view updates onto the UI thread through mhandle, because this method
				// runs on a worker thread.
				mhandle.sendEmptyMessage(1);
			} else {
				toast("钱包余额获取失败");
			}
		} catch (Exception e) {
			MyLog.e("test", e.getMessage());
			toast("钱包余额获取失败");
		}
	}

	/** 根据fromWhere类型计算所需金额 */
	private void calculateLogisticsMoney(final int type) {
		new Thread() {
			@Override
			public void run() {
				try {
					String url = HttpURL.URL_GET_FCASH + type;
					Log.d("test", "get logistics url = " + url);
					HttpGet httpRequest = new HttpGet(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "get logistics  ret = " + ret);
					JSONObject o = new JSONObject(ret);
					int code = o.getInt("code");
					JSONObject data = o.getJSONObject("data");
					if (code == 100) {
						final String fCash = data.getString("fCash");
						// Assigned on the worker thread before the runnable below reads it on the
						// UI thread.
						activity = data.getString("activity");
						// For example, "12.5" becomes 12.5f. A non-numeric value throws and ends
						// in the failure toast, and the wallet balance is then never fetched.
						money = Float.parseFloat(fCash);
						runOnUiThread(new Runnable() {
							public void run() {
								moneyTV.setText(fCash + "元");
								if (!TextUtils.isEmpty(activity)) {
									tv_reminder.setVisibility(View.VISIBLE);
									tv_reminder.setText(activity);
								}
							}
						});
						// Called only after money is known, so the later balance comparison uses
						// the real amount rather than 0.
						getWalletMoney();

					} else {
						toast("计算物流失败");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast("计算物流失败");
				}
			}
		}.start();
	}

	/**
	 * Binds the views and the cancel button. Cancel finishes with result 888, the same as the back
	 * key.
	 */
	private void initView() {
		setLeftText("取消", new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				setResult(888);
				finish();
			}
		});
		setTitleText("支付保证金");
		// getZhifuInfo0 and getZhifuInfo1 read the token from here; the other requests read the
		// same preferences file again.
		sp = getSharedPreferences("account", MODE_PRIVATE);
		moneyTV = (TextView) findViewById(R.id.moneyTV);
		select_zhifubao = (ImageView) findViewById(R.id.select_zhifubao);
		select_weixin = (ImageView) findViewById(R.id.select_weixin);
		select_wallet = (ImageView) findViewById(R.id.select_wallet);
		logo3 = (ImageView) findViewById(R.id.logo3);
		tv_wallet = (TextView) findViewById(R.id.tv_wallet);
		tv_wallet_money = (TextView) findViewById(R.id.tv_wallet_money);
		tv_reminder = (TextView) findViewById(R.id.tv_reminder);
	}

	/**
	 * A Handler built with no arguments binds to the looper of the constructing thread, which here
	 * is the UI thread, so handleMessage may touch views. Only message 1 is handled.
	 */
	private Handler mhandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: {
				// Equal counts as enough. For example, a balance of 50 against money 30 enables
				// the wallet, while a balance of 20 shows it greyed out with the shortfall text.
				if (walletMoney >= money) {
					logo3.setImageResource(R.drawable.wallet_enable);
					tv_wallet.setTextColor(0xff323232);
					tv_wallet.setText("钱包");
					tv_wallet_money.setTextColor(0xff323232);
					tv_wallet_money.setText("(余额:￥" + walletMoney + "元)");
				} else {
					logo3.setImageResource(R.drawable.wallet_unable);
					tv_wallet.setTextColor(0xff909090);
					tv_wallet.setText("钱包");
					tv_wallet_money.setTextColor(0xff909090);
					tv_wallet_money.setText("(剩余" + walletMoney + "元余额不足)");
				}
			}
				break;
			}
		};
	};

	/**
	 * Set to the current instance in onCreate; nothing in this class clears it.
	 */
	public static PrePayActivity prePayActivity;

	/**
	 * Layout click handler that reads the view tag as an integer ("1" WeChat, "2" Alipay, "3"
	 * wallet); a non-numeric tag throws NumberFormatException. Exactly one check mark is shown,
	 * and tags outside 1–3 change nothing.
	 */
	public void selectPayment(View v) {
		int tag = Integer.parseInt(v.getTag().toString());
		if (tag == 2) {
			this.payment = Integer.parseInt(v.getTag().toString());
			select_zhifubao.setVisibility(View.VISIBLE);
			select_weixin.setVisibility(View.GONE);
			select_wallet.setVisibility(View.GONE);
		} else if (tag == 1) {
			this.payment = Integer.parseInt(v.getTag().toString());
			select_zhifubao.setVisibility(View.GONE);
			select_weixin.setVisibility(View.VISIBLE);
			select_wallet.setVisibility(View.GONE);
		} else if (tag == 3) {
			select_zhifubao.setVisibility(View.GONE);
			select_weixin.setVisibility(View.GONE);
			// The wallet can be selected only if the balance covers money. Otherwise the earlier
			// choice is also cleared, so clickPay will ask the user to choose again.
			if (walletMoney >= money) {
				select_wallet.setVisibility(View.VISIBLE);
				payment = tag;
			} else {
				select_wallet.setVisibility(View.GONE);
				payment = -1;
			}
		}
	}

	/** 支付 */
	public void clickPay(View v) {
		// Logs analytics event "18" before any validation, so taps with no method chosen are
		// counted as well.
		MobclickAgent.onEvent(this, "18");
		if (payment == -1) {
			toast("请选择支付方式");
			return;
		} else if (payment == 3) {
			// No request is sent here. The wallet request is sent from onActivityResult once
			// InputPwdActivity returns RESULT_OK with a non-empty password.
			if (iswalletPayPwd) {
				Intent intent = new Intent(this, InputPwdActivity.class);
				intent.putExtra("pay", true);
				intent.putExtra("money", money + "");
				startActivityForResult(intent, InputPwdRequestCode);
			} else {
				// If no password is set, offers the settings screen. Returning RESULT_OK only sets
				// iswalletPayPwd, so the user must tap pay again.
				dialog = ToastUtils.showDialogDelete(this, "您还没有设置支付密码,请先去设置支付密码", "不设置", "去设置",
						new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				}, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						startActivityForResult(new Intent(PrePayActivity.this,SettingsPayPwdActivity.class),SettingPwdRequestCode);
						dialog.dismiss();
					}
				});
			}
		} else {
			// Flows 2–4 pass price 1, which each method sends as the string FCash "1".
			if (fromWhere == 4) {// 大客户
				getZhifuInfo4(1);
			} else if (fromWhere == 3) {// 二手车编辑
				getZhifuInfo3(1);
			} else if (fromWhere == 2) {// 寻车
				getZhifuInfo2(1);
			} else if (fromWhere == 1) {// 验车
				getZhifuInfo1();
			} else if (fromWhere == 0) {// 发布车源
				getZhifuInfo0();
			}
		}
	}

	/**
	 * POSTs {FOrderID: ID, method: payment, FPayPwd when paying by wallet} and then branches on
	 * the method. The local FOrderID hides the field of the same name.
	 */
	private void getZhifuInfo1() {

		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					String FOrderID = ID;
					String token = sp.getString("token", "");
					HttpPost httpRequest = new HttpPost(HttpURL.URL_CARSOURCE_RESERVE_PAY);
					JSONObject o = new JSONObject();
					o.put("FOrderID", FOrderID);
					o.put("method", payment + "");// 1--微信支付 2--支付宝支付 3--钱包支付
					if (payment == 3) {
						o.put("FPayPwd", FPayPwd);
					}
					httpRequest.setEntity(new StringEntity(o.toString(), "UTF-8"));
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					String ret = EntityUtils.toString(client.execute(httpRequest).getEntity());
					Log.d("test", "reserve pay ret = " + ret);
					JSONObject obj = new JSONObject(ret);
					// Parsed as an int for the 708 check, while the trimmed string goes to
					// isSuccessCode. A code that is not an integer throws here and only closes the
					// progress dialog.
					int code = obj.getInt("code");
					if (HttpRequestUtils.isSuccessCode(PrePayActivity.this, obj.getString("code").trim())) {
						// The seven WeChat fields go unchanged to PayServant.weChatPay2. This
						// method does not call putPayResult for WeChat.
						if (payment == 1) {
							JSONObject data = obj.getJSONObject("data");
							final String partnerid = data.getString("partnerid");
							final String appid = data.getString("appid");
							final String prepayid = data.getString("prepayid");
							final String sign = data.getString("sign");
							final String noncestr = data.getString("noncestr");
							final String timeStamp = data.getString("timestamp");
							final String packageValue = data.getString("package");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().weChatPay2(PrePayActivity.this,appid,partnerid,prepayid,noncestr,timeStamp,packageValue,sign);
								}
							});
						} else if (payment == 2) {
							// 支付宝
							final JSONObject data = obj.getJSONObject("data");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().aliPay(data, PrePayActivity.this, new AliPayCallBack(){
										@Override
										public void OnAliPayResult(boolean success, boolean isWaiting, String msg) {
											// A pending (isWaiting) Alipay result is reported to
											// the server in the same way as a success.
											if(success||isWaiting){
												PrePayActivity.this.putPayResult();
											}
										}
									});
								}
							});
						} else {
							// For a wallet payment the server response is the payment itself, so
							// the activity finishes with 888 and skips putPayResult.
							toast("钱包支付成功");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									setResult(888);
									finish();
								}
							});
						}
					} else {
						// Code 708 shows a dialog. The left button opens SettingsPayPwdActivity
						// with isForgetPwd, but not for a result. The right button reopens
						// InputPwdActivity for a result, so onActivityResult sends the request
						// again.
						if (code == 708) {
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									dialog1 = ToastUtils.showDialogDelete(PrePayActivity.this, "支付密码错误,尝试重新输入", "找回密码", "重新输入", new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog1.dismiss();
											Intent i = new Intent(PrePayActivity.this, SettingsPayPwdActivity.class);
											i.putExtra("isForgetPwd", true);
											startActivity(i);
										}
									}, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {

											Intent intent = new Intent(PrePayActivity.this, InputPwdActivity.class);
											intent.putExtra("pay", true);
											intent.putExtra("money", money + "");
											startActivityForResult(intent, InputPwdRequestCode);
											dialog1.dismiss();
										}
									});
								}
							});
						} else
							toast("缴纳买车保证金失败");

					}
				} catch (Exception e) {
					// Failures here only log and close the progress dialog; no message is shown.
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Same flow as getZhifuInfo1, but it posts to the publish endpoint with the ID under the key
	 * FID.
	 */
	private void getZhifuInfo0() {

		pd.show();
		new Thread() {
			@Override
			public void run() {
				try {
					String token = sp.getString("token", "");
					HttpPost httpRequest = new HttpPost(HttpURL.URL_CARSOURCE_PUBLISH_PAY);
					JSONObject o = new JSONObject();
					o.put("FID", ID);
					o.put("method", payment + "");
					if (payment == 3) {
						o.put("FPayPwd", FPayPwd);
					}
					httpRequest.setEntity(new StringEntity(o.toString(), "UTF-8"));
					httpRequest.addHeader("Bearer", token);
					DefaultHttpClient client = new DefaultHttpClient();
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "publish pay ret = " + ret);
					JSONObject obj = new JSONObject(ret);
					int code = obj.getInt("code");
					if (HttpRequestUtils.isSuccessCode(PrePayActivity.this, obj.getString("code").trim())) {
						if (payment == 1) {
							JSONObject data = obj.getJSONObject("data");
 							final String partnerid = data.getString("partnerid");
							final String appid = data.getString("appid");
							final String prepayid = data.getString("prepayid");
							final String sign = data.getString("sign");
							final String noncestr = data.getString("noncestr");
							final String timeStamp = data.getString("timestamp");
							final String packageValue = data.getString("package");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().weChatPay2(PrePayActivity.this,appid,partnerid,prepayid,noncestr,timeStamp,packageValue,sign);
								}
							});
						} else if (payment == 2) {
							// 支付宝
							final JSONObject data = obj.getJSONObject("data");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().aliPay(data, PrePayActivity.this, new AliPayCallBack(){
										@Override
										public void OnAliPayResult(boolean success, boolean isWaiting, String msg) {
											if(success||isWaiting){
												PrePayActivity.this.putPayResult();
											}
										}
									});
								}
							});
						} else {
							toast("钱包支付成功");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									setResult(888);
									finish();
								}
							});
						}
					} else {
						if (code == 708) {
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									dialog1 = ToastUtils.showDialogDelete(PrePayActivity.this, "支付密码错误,尝试重新输入", "找回密码", "重新输入", new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {
											dialog1.dismiss();
											Intent i = new Intent(PrePayActivity.this, SettingsPayPwdActivity.class);
											i.putExtra("isForgetPwd", true);
											startActivity(i);
										}
									}, new View.OnClickListener() {
										
										@Override
										public void onClick(View v) {

											Intent intent = new Intent(PrePayActivity.this, InputPwdActivity.class);
											intent.putExtra("pay", true);
											intent.putExtra("money", money + "");
											startActivityForResult(intent, InputPwdRequestCode);
											dialog1.dismiss();
										}
									});
								}
							});
						} else
							toast("缴纳卖车保证金失败");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}
	/**
	 * Public entry point to the private putPayResult.
	 */
	public void payAfter() {
		putPayResult();
	}
	/**
	 * PUTs {FCash: price, FPayPwd when paying by wallet} to URL_GET_ZHIFUINFO + ID + "/" + type.
	 * For example, ID "42" with Alipay gives ".../42/alipay".
	 */
	private void getZhifuInfo2(final int price) {
		pd.show();
		new Thread() {
			@Override
			public void run() {

				try {
					// type stays "" if payment is outside 1–3. clickPay never gets here with -1,
					// and onActivityResult only follows a wallet choice.
					String type = "";
					if (payment == 2) {// alipay
						type = "alipay";
					} else if (payment == 1) {// wexin
						type = "weixin";
					} else if (payment == 3) {// wallet
						type = "wallet";
					}
					final String url = HttpURL.URL_GET_ZHIFUINFO + ID + "/" + type;
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					JSONObject obj = new JSONObject();
					obj.put("FCash", "" + price);
					if (payment == 3) {
						obj.put("FPayPwd", "" + FPayPwd);
					}
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "zhifubao ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Success is checked on the trimmed code, but the 708 branch below compares
					// the raw string.
					if (HttpRequestUtils.isSuccessCode(PrePayActivity.this, o.getString("code").trim())) {
						if (payment == 1) {// wexin
							JSONObject data = o.getJSONObject("data");
							final String partnerid = data.getString("partnerid");
							final String appid = data.getString("appid");
							final String prepayid = data.getString("prepayid");
							final String sign = data.getString("sign");
							final String noncestr = data.getString("noncestr");
							final String timeStamp = data.getString("timestamp");
							final String packageValue = data.getString("package");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().weChatPay2(PrePayActivity.this,appid,partnerid,prepayid,noncestr,timeStamp,packageValue,sign);
								}
							});
						} else if (payment == 2) {// alipay
							final JSONObject data = o.getJSONObject("data");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().aliPay(data, PrePayActivity.this, new AliPayCallBack(){
										@Override
										public void OnAliPayResult(boolean success, boolean isWaiting, String msg) {
											if(success||isWaiting){
												PrePayActivity.this.putPayResult();
											}
										}
									});
								}
							});
						} else {
							toast("钱包支付成功");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									setResult(888);
									finish();
								}
							});
						}
					}
					else if (o.getString("code").equals("708")) {// 支付密码错误，可重新输入
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								dialog1 = ToastUtils.showDialogDelete(PrePayActivity.this, "支付密码错误,尝试重新输入", "找回密码", "重新输入", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog1.dismiss();
										Intent i = new Intent(PrePayActivity.this, SettingsPayPwdActivity.class);
										i.putExtra("isForgetPwd", true);
										startActivity(i);
									}
								}, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										Intent intent = new Intent(PrePayActivity.this, InputPwdActivity.class);
										intent.putExtra("pay", true);
										intent.putExtra("money", money + "");
										startActivityForResult(intent, InputPwdRequestCode);
										dialog1.dismiss();
									}
								});
								
							}
						});
					} else
						toast("获取支付信息失败!");
				} catch (Exception e) {

					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();

						}
					});
				}
			}
		}.start();
	}

	/**
	 * Never checks the response code; it reads data directly, so a response without data throws
	 * and only closes the dialog. Only the WeChat branch starts a payment, and its sign is passed
	 * through Utils.getFromBASE64 first. Any other method just closes the progress dialog.
	 */
	private void getZhifuInfo3(final int price) {

		pd.show();
		new Thread() {
			@Override
			public void run() {

				try {
					String type = "";
					if (payment == 2) {// alipay
						type = "alipay";
					} else if (payment == 1) {// wexin
						type = "weixin";
					} else if (payment == 3) {// wallet
						type = "wallet";
					}
					final String url = HttpURL.URL_BUYCAR_EDIT_PAY + ID + "/" + type;
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					JSONObject obj = new JSONObject();
					obj.put("FCash", "" + price);
					if (payment == 3) {
						obj.put("FPayPwd", "" + FPayPwd);
					}
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "zhifubao ret = " + ret);
					JSONObject o = new JSONObject(ret);
					JSONObject data = o.getJSONObject("data");
					if (payment == 1) {// wexin
						final String partnerid = data.getString("partnerid");
						final String appid = data.getString("appid");
						final String prepayid = data.getString("prepayid");
						final String sign = Utils.getFromBASE64(data.getString("sign"));
						final String noncestr = data.getString("noncestr");
						final String timeStamp = data.getString("timestamp");
						final String packageValue = data.getString("package");
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								PayServant.getInstance().weChatPay2(PrePayActivity.this,appid,partnerid,prepayid,noncestr,timeStamp,packageValue,sign);
								
							}
						});
					} else {
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
							}
						});
					}

				} catch (final Exception e) {

					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * Same as getZhifuInfo2, except the path puts type before ID. For example, the wallet with ID
	 * "42" gives URL_BUYCAR_OFFER_PAY + "wallet/42".
	 */
	private void getZhifuInfo4(final int price) {

		pd.show();
		new Thread() {
			@Override
			public void run() {

				try {
					String type = "";
					if (payment == 2) {// alipay
						type = "alipay";
					} else if (payment == 1) {// wexin
						type = "weixin";
					} else if (payment == 3) {// wallet
						type = "wallet";
					}
					final String url = HttpURL.URL_BUYCAR_OFFER_PAY + type + "/" + ID;
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					JSONObject obj = new JSONObject();
					obj.put("FCash", "" + price);
					if (payment == 3) {
						obj.put("FPayPwd", "" + FPayPwd);
					}
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "zhifubao ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Any code other than success or "708" ends in the failure toast, which also
					// closes the progress dialog.
					if (HttpRequestUtils.isSuccessCode(PrePayActivity.this, o.getString("code").trim())) {
						if (payment == 1) {// 微信
							JSONObject data = o.getJSONObject("data");
							final String partnerid = data.getString("partnerid");
							final String appid = data.getString("appid");
							final String prepayid = data.getString("prepayid");
							final String sign = data.getString("sign");
							final String noncestr = data.getString("noncestr");
							final String timeStamp = data.getString("timestamp");
							final String packageValue = data.getString("package");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().weChatPay2(PrePayActivity.this,appid,partnerid,prepayid,noncestr,timeStamp,packageValue,sign);
								}
							});
						} else if (payment == 2) {// 支付宝
							final JSONObject data = o.getJSONObject("data");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									PayServant.getInstance().aliPay(data, PrePayActivity.this, new AliPayCallBack(){
										@Override
										public void OnAliPayResult(boolean success, boolean isWaiting, String msg) {
											if(success||isWaiting){
												PrePayActivity.this.putPayResult();
											}
										}
									});
								}
							});
						} else {// 钱包
							toast("钱包支付成功");
							runOnUiThread(new Runnable() {
								public void run() {
									pd.dismiss();
									setResult(888);
									finish();
								}
							});
						}
					}
					else if (o.getString("code").equals("708")) {// 支付密码错误，可重新输入
						runOnUiThread(new Runnable() {
							public void run() {
								pd.dismiss();
								dialog1 = ToastUtils.showDialogDelete(PrePayActivity.this, "支付密码错误,尝试重新输入", "找回密码", "重新输入", new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {
										dialog1.dismiss();
										Intent i = new Intent(PrePayActivity.this, SettingsPayPwdActivity.class);
										i.putExtra("isForgetPwd", true);
										startActivity(i);
									}
								}, new View.OnClickListener() {
									
									@Override
									public void onClick(View v) {

										Intent intent = new Intent(PrePayActivity.this, InputPwdActivity.class);
										intent.putExtra("pay", true);
										intent.putExtra("money", money + "");
										startActivityForResult(intent, InputPwdRequestCode);
										dialog1.dismiss();
									}
								});
							}
						});
					} else {// 获取支付信息失败
						toast("获取支付信息失败!");
					}

				} catch (final Exception e) {

					MyLog.e("test", e.getMessage());
					runOnUiThread(new Runnable() {
						public void run() {
							pd.dismiss();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * 支付完毕后通知服务器
	 */
	private void putPayResult() {

		// Logs analytics event "37" each time a result is reported, whether or not the request
		// then succeeds.
		MobclickAgent.onEvent(this, "37");
		new Thread() {
			@Override
			public void run() {

				try {
					// For example, flow 2 with ID "42" gives URL_PUT_PAY + "2/42". The body is
					// always {status: "1"}.
					final String url = HttpURL.URL_PUT_PAY + payType + "/" + ID;
					HttpPut httpRequest = new HttpPut(url);
					DefaultHttpClient client = new DefaultHttpClient();
					String token = getSharedPreferences("account", MODE_PRIVATE).getString("token", "");
					httpRequest.addHeader("Bearer", token);
					JSONObject obj = new JSONObject();
					obj.put("status", "1");
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					HttpResponse response = client.execute(httpRequest);
					String ret = EntityUtils.toString(response.getEntity());
					Log.d("test", "zhifubao ret = " + ret);
					JSONObject o = new JSONObject(ret);
					// Only the exact string "100" counts as success here; errors in the catch
					// block below are logged without any message to the user.
					if (o.getString("code").equals("100")) {
						ThreadUtils.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								String msg = "";
								// Flow 3 has no message, so its dialog shows empty text but still
								// finishes the activity when it closes.
								if (fromWhere == 0) {
									msg = "车源信息发布申请已提交，\n正在处理中...";
								} else if (fromWhere == 1) {
									msg = "车源已经锁定,请尽快在4小时内完成验车下单!";
								} else if (fromWhere == 2) {
									msg = "寻车信息发布成功！";
								} else if (fromWhere == 4) {
									msg = "报价保证金缴纳成功，等待买家筛选！";
								}
								// Finishing waits until the dialog closes, which showDialogMsg
								// does on a timer.
								showDialogMsg(msg, new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										setResult(888);
										finish();
									}
								});
							}
						});
					} else {
						toast("获取支付结果失败!");
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
				}
			}
		}.start();
	}

	/**
	 * Back always finishes with result 888 rather than the default result, the same as the cancel
	 * button.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(888);
			finish();
			handled = true;
		} else {
			handled = super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * May be called from any thread. The text is shown on the UI thread, and any visible progress
	 * dialog is closed first so worker-thread failure paths do not leave it spinning. Despite its
	 * name, id holds the message text.
	 */
	protected void toast(final String id) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				
				if(pd.isShowing()){
					pd.dismiss();
				}
				Toast.makeText(PrePayActivity.this, id, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Acts only on RESULT_OK. A password result repeats clickPay's dispatch by flow with FPayPwd
	 * now set, and an empty password does nothing.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {
			if (requestCode == InputPwdRequestCode) {
				FPayPwd = data.getStringExtra("PWD");
				if(!TextUtils.isEmpty(FPayPwd)){
					if (fromWhere == 4) {// 大客户
						getZhifuInfo4(1);
					} else if (fromWhere == 3) {// 二手车编辑
						getZhifuInfo3(1);
					} else if (fromWhere == 2) {// 寻车
						getZhifuInfo2(1);
					} else if (fromWhere == 1) {// 验车
						getZhifuInfo1();
					} else if (fromWhere == 0) {// 发布车源
						getZhifuInfo0();
					}
				}
			}else if(requestCode == SettingPwdRequestCode){
				// Trusts the settings screen's result and does not ask the server for the password
				// status again.
				iswalletPayPwd = true;
			}
		}
	}

	/**
	 * Shows a full-width centred message that cannot be cancelled and closes itself after 3000 ms.
	 * Closing it runs the caller's dismiss listener, which in putPayResult finishes the activity.
	 */
	@Override
	public void showDialogMsg(String msg, DialogInterface.OnDismissListener listener) {
		final Dialog dialog = new Dialog(this, R.style.dialog2);
		dialog.setContentView(R.layout.dialog_operation_remind);
		Window win = dialog.getWindow();
		win.getDecorView().setPadding(0, 0, 0, 0);
		WindowManager.LayoutParams lp = win.getAttributes();
		lp.width = WindowManager.LayoutParams.MATCH_PARENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		win.setGravity(Gravity.CENTER);
		win.setAttributes(lp);
		TextView tv_msg = (TextView) dialog.findViewById(R.id.tv_msg);
		tv_msg.setText(msg);
		dialog.show();
		dialog.setCancelable(false);
		// The listener is attached after show(), but well before the 3-second timer can close the
		// dialog, so it always runs.
		dialog.setOnDismissListener(listener);
		new Thread() {
			@Override
			public void run() {
				try {
					sleep(3000);
					// Dialog.dismiss may be called from any thread, so the timer thread closes the
					// dialog directly; an interrupt skips the close and only logs.
					dialog.dismiss();
				} catch (InterruptedException e) {
					MyLog.e("ToastUtils", e.getMessage());
				}
			}
		}.start();
	}

}
