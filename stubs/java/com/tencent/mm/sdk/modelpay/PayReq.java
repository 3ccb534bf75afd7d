/*
 * Stand-in for the WeChat SDK's pay request (the real SDK cannot be had): the prepaid order the
 * server made, which the WeChat app would ask the payer to pay.
 */
package com.tencent.mm.sdk.modelpay;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class PayReq extends BaseReq {
	public String appId;
	public String partnerId;
	public String prepayId;
	public String nonceStr;
	public String timeStamp;
	public String packageValue;
	public String sign;

	@Override
	public boolean checkArgs() {
		return filled(appId) && filled(partnerId) && filled(prepayId) && filled(nonceStr)
				&& filled(timeStamp) && filled(packageValue) && filled(sign);
	}

	private static boolean filled(String s) {
		return s != null && s.length() > 0;
	}
}
