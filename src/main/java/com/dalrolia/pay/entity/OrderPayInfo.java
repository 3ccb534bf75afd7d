/*
 * Plain public-field holder for one order's WeChat and Alipay payment parameters, price and id.
 */
package com.dalrolia.pay.entity;

public class OrderPayInfo {
	public String wxAppId;
	public String wxPartnerKey;
	public String wxPayID;
	public String wxPartnerId;
	public String alipayID;
	public String aliSignedString;
	public String price;
	public String orderID;
}
