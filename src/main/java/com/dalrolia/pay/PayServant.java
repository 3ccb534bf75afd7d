/*
 * Hands a payment order made by the server to the WeChat or Alipay client through one shared
 * instance. weChatPay2 fills a PayReq from the server's fields and sends it. aliPay makes the
 * blocking pay call on a new thread, reads resultStatus with getValue, and reports to the callback
 * on the UI thread.
 */
package com.dalrolia.pay;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;

/**
 * 支付：把服务器生成的支付订单交给微信或支付宝
 */
public class PayServant {

	private static PayServant payServant;

	public static synchronized PayServant getInstance() {
		if (payServant == null)
			payServant = new PayServant();
		return payServant;
	}

	private PayServant() {
	}

	/**
	 * 微信支付：调起微信，支付结果由微信回调给应用
	 */
	public void weChatPay2(Activity activity, String appid, String partnerid, String prepayid,
			String noncestr, String timeStamp, String packageValue, String sign) {
		IWXAPI api = WXAPIFactory.createWXAPI(activity, appid);
		api.registerApp(appid);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(activity, "请先安装微信客户端", Toast.LENGTH_SHORT).show();
			return;
		}
		PayReq req = new PayReq();
		req.appId = appid;
		req.partnerId = partnerid;
		req.prepayId = prepayid;
		req.nonceStr = noncestr;
		req.timeStamp = timeStamp;
		req.packageValue = packageValue;
		req.sign = sign;
		// A false return only means the request could not be handed over; no payment outcome is
		// known at this point.
		if (!api.sendReq(req)) {
			Toast.makeText(activity, "调起微信支付失败", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 支付宝支付：data 中的 orderInfo 为服务器签好名的订单串。
	 * 在子线程中支付，结果在UI线程回调：9000 支付成功，8000 支付结果确认中，其他为未支付。
	 */
	public void aliPay(final JSONObject data, final Activity activity, final AliPayCallBack callBack) {
		new Thread() {
			@Override
			public void run() {
				String result;
				try {
					String orderInfo = data.getString("orderInfo");
					PayTask payTask = new PayTask(activity);
					result = payTask.pay(orderInfo, true);
				} catch (Exception e) {
					// An exception is turned into a result string of the same key={value} form
					// with status 4000. getValue still parses it, the callback gets success and
					// waiting both false, and the message is carried in memo.
					result = "resultStatus={4000};memo={" + e.getMessage() + "};result={}";
				}
				final String payResult = result;
				String status = getValue(result, "resultStatus");
				final boolean success = "9000".equals(status);
				final boolean waiting = "8000".equals(status);
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						callBack.OnAliPayResult(success, waiting, payResult);
					}
				});
			}
		}.start();
	}

	/** 从 key={value};key={value} 形式的结果串中取值 */
	private static String getValue(String result, String key) {
		// For "resultStatus={9000};memo={};result={}" and the key resultStatus, the prefix is
		// "resultStatus={". The first part matches, so 9000 is returned. A missing key gives "",
		// which counts as neither 9000 nor 8000.
		String prefix = key + "={";
		for (String part : result.split(";")) {
			if (part.startsWith(prefix) && part.endsWith("}")) {
				return part.substring(prefix.length(), part.length() - 1);
			}
		}
		return "";
	}
}
