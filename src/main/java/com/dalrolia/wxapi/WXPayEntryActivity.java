/*
 * Started with the payment result intent, which handleIntent passes back through onResp, and
 * finishes after any response. Only an errCode of 0, while PrePayActivity's static instance is
 * set, leads to payAfter().
 */
package com.dalrolia.wxapi;

import android.app.Activity;
import android.os.Bundle;

import com.dalrolia.pay.PrePayActivity;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信支付结果回调：微信支付完成后由微信启动本页面，支付成功时由支付页面向服务器同步支付结果
 */
public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WXAPIFactory.createWXAPI(this, "YOUR_WEIXIN_APP_ID").handleIntent(getIntent(), this);
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp.errCode == 0 && PrePayActivity.prePayActivity != null) {
			PrePayActivity.prePayActivity.payAfter();
		}
		finish();
	}
}
