/*
 * Runs a withdrawal. onCreate shows the balance from the "money" extra. clickAccount and
 * onActivityResult fill the account label. clickCommit checks the account and the amount against
 * the balance, then asks InputPwdActivity for the password under request 1024. When that returns
 * RESULT_OK, withdraw posts the request on a worker thread and reports back on the UI thread. The
 * amount field is written in clickCommit and read by that thread.
 */
package com.dalrolia.user.wallet;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.ToastUtils;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * 钱包提现: the user picks a bound Alipay account (MyAliPayActivity, result 1023) or binds a new
 * one (SelectAliPayActivity), enters an amount no larger than the balance passed as "money", and
 * confirms with the payment password (InputPwdActivity); the request is then posted to
 * URL_POST_WITHDRAW.
 */
public class WithdrawActivity extends BaseActivity {
	private TextView tv_money, tv_account;
	private EditText et_money;
	/** Wallet balance handed over by MyWalletActivity. */
	private String money;
	private String amount;
	private ProgressDialog pd;

	@Override
	public int getLayoutId() {
		return R.layout.activity_withdraw;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("钱包提现");
		// clickCommit parses this string with Float.parseFloat.
		money = getIntent().getStringExtra("money");
		tv_money = (TextView) findViewById(R.id.tv_money);
		tv_account = (TextView) findViewById(R.id.tv_account);
		et_money = (EditText) findViewById(R.id.et_money);
		tv_money.setText(money + "元");
		pd = new ProgressDialog(this);
		pd.setMessage("正在提交提现申请...");
		// The dialog cannot be cancelled by the user. Every outcome of withdraw dismisses it,
		// either in the success runnable or in toast.
		pd.setCancelable(false);
	}

	public void clickAccount(View v) {
		startActivityForResult(new Intent(this, MyAliPayActivity.class), 1023);
	}

	public void clickBind(View v) {
		startActivity(new Intent(this, SelectAliPayActivity.class));
	}

	public void clickCommit(View v) {
		// The account comes from the label that onActivityResult sets, so an empty label means no
		// account was picked.
		if (tv_account.getText().toString().trim().equals("")) {
			ToastUtils.show(this, "请选择提现账户");
			return;
		}
		amount = et_money.getText().toString().trim();
		float f;
		// Text that does not parse counts as 0, so "abc" and "-5" both stop at the next check,
		// while "50.5" passes.
		try {
			f = Float.parseFloat(amount);
		} catch (NumberFormatException e) {
			f = 0;
		}
		if (f <= 0) {
			ToastUtils.show(this, "请输入正确的提现金额");
			return;
		}
		// The amounts are compared as floats. With money "100.00", "100" passes and "100.01" is
		// refused.
		if (f > Float.parseFloat(money)) {
			ToastUtils.show(this, "提现金额不能大于钱包余额");
			return;
		}
		Intent i = new Intent(this, InputPwdActivity.class);
		i.putExtra("pay", false);
		i.putExtra("money", amount);
		startActivityForResult(i, 1024);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the result code is checked here, so any screen that returns 1023 sets the account
		// from its "name" extra.
		if (resultCode == 1023) {
			tv_account.setText(data.getStringExtra("name"));
		} else if (requestCode == 1024 && resultCode == RESULT_OK) {
			withdraw(data.getStringExtra("PWD"));
		}
	}

	/**
	 * Posts the account, the amount and the md5 of the payment password; a wrong password comes
	 * back as a non-100 code whose msg is shown.
	 */
	private void withdraw(final String pwd) {
		final String account = tv_account.getText().toString().trim();
		pd.show();
		new Thread() {
			public void run() {
				try {
					HttpPost httpRequest = new HttpPost(HttpURL.URL_POST_WITHDRAW);
					JSONObject obj = new JSONObject();
					obj.put("FAccount", account);
					obj.put("FMoney", amount);
					obj.put("FPayPwd", pwd);
					httpRequest.setEntity(new StringEntity(obj.toString(), "UTF-8"));
					SharedPreferences sp = getSharedPreferences("account", Context.MODE_PRIVATE);
					// The stored token is sent in a header named "Bearer"; it is empty when none
					// is stored.
					httpRequest.addHeader("Bearer", sp.getString("token", ""));
					HttpClient client = new DefaultHttpClient();
					// Both the connect step and each read are limited to 5 seconds.
					HttpConnectionParams.setConnectionTimeout(client.getParams(), 5000);
					HttpConnectionParams.setSoTimeout(client.getParams(), 5000);
					HttpResponse httpResponse = client.execute(httpRequest);
					String result = EntityUtils.toString(httpResponse.getEntity());
					Log.d("test", "withdraw result = " + result);
					JSONObject o = new JSONObject(result);
					// Only code "100" counts as success and closes the screen once the dialog is
					// dismissed. Any other code toasts the server's msg. A network or JSON failure
					// toasts the general failure message.
					if (o.getString("code").equals("100")) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								pd.dismiss();
								showDialogMsg("提现申请已提交", new DialogInterface.OnDismissListener() {
									@Override
									public void onDismiss(DialogInterface dialog) {
										finish();
									}
								});
							}
						});
					} else {
						toast(o.getString("msg"));
					}
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
					toast("提现申请失败");
				}
			}
		}.start();
	}

	/**
	 * toast is called from the worker thread, so it switches to the UI thread and dismisses the
	 * progress dialog before showing the message.
	 */
	private void toast(final String msg) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				pd.dismiss();
				Toast.makeText(WithdrawActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
