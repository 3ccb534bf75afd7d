package com.dalrolia.pay;

public interface AliPayCallBack {
	/**
	 * @param isPaySuccess 是否支付成功
	 * @param purchase 是否购车支付
	 * @param result  	支付返回的结果
	 */
	public void OnAliPayResult(boolean isPaySuccess,boolean purchase,String result);
}
