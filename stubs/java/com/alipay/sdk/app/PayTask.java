/*
 * Stand-in for the Alipay SDK's PayTask (the real SDK and the Alipay app cannot be had). pay()
 * stands for the Alipay cashier: it reads the signed order string (key="value" pairs joined by &,
 * needing out_trade_no, a positive total_fee and sign) and answers, as a result string
 * resultStatus={..};memo={..};result={..}:
 * 4000 for an order it cannot read; otherwise 6001 (the payer left the cashier without paying),
 * because nobody can pay here, unless a test's own call setPaid(true) made the payer pay: 9000.
 * Like the real call it blocks, so it must not run on the main thread.
 */
package com.alipay.sdk.app;

import java.util.HashMap;
import java.util.Map;

import android.app.Activity;
import android.os.Looper;

public class PayTask {

	private static volatile boolean paid;

	/** For tests: whether the payer pays at the cashier (false: leaves it without paying). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean isShowPayLoading) {
		if (Looper.myLooper() == Looper.getMainLooper())
			throw new IllegalStateException("PayTask.pay blocks; call it off the main thread");
		Map<String, String> order = parseOrder(orderInfo);
		if (order == null)
			return result("4000", "订单信息错误", "");
		if (paid)
			return result("9000", "支付成功", orderInfo + "&success=\"true\"");
		return result("6001", "用户中途取消", "");
	}

	/** The order's fields, or null when it is not a signed order with a trade number and a positive amount. */
	private static Map<String, String> parseOrder(String orderInfo) {
		if (orderInfo == null || orderInfo.length() == 0)
			return null;
		Map<String, String> order = new HashMap<String, String>();
		for (String pair : orderInfo.split("&")) {
			int eq = pair.indexOf('=');
			if (eq <= 0)
				return null;
			String value = pair.substring(eq + 1);
			if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\""))
				value = value.substring(1, value.length() - 1);
			order.put(pair.substring(0, eq), value);
		}
		String tradeNo = order.get("out_trade_no");
		String fee = order.get("total_fee");
		String sign = order.get("sign");
		if (tradeNo == null || tradeNo.length() == 0 || fee == null || sign == null || sign.length() == 0)
			return null;
		try {
			if (!(Double.parseDouble(fee) > 0))
				return null;
		} catch (NumberFormatException e) {
			return null;
		}
		return order;
	}

	private static String result(String status, String memo, String result) {
		return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
	}
}
