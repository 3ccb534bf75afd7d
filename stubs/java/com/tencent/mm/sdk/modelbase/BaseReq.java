/*
 * Stand-in for the WeChat SDK's request base class (the real SDK cannot be had): a request sent
 * to the WeChat app through IWXAPI.sendReq, which checks it first.
 */
package com.tencent.mm.sdk.modelbase;

public abstract class BaseReq {

	/** Whether every field the request needs is filled. */
	public abstract boolean checkArgs();
}
