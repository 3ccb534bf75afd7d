/*
 * Stand-in for the WeChat SDK's response base class (the real SDK cannot be had): the WeChat app's
 * answer to a request, handed to the app's entry activity. errCode 0 is success, -2 the user
 * cancelled.
 */
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
	public int errCode;
}
