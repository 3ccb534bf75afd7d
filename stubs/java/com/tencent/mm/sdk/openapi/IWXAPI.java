/*
 * Stand-in for the WeChat SDK's IWXAPI (the real SDK and the WeChat app cannot be had): the app's
 * handle on the WeChat app, made by WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {

	/** Registers the app id with WeChat; false for an empty id. */
	public boolean registerApp(String appId);

	public boolean isWXAppInstalled();

	/** Hands the request to the WeChat app; false when it is not installed, the app id was not registered, or the request is incomplete. */
	public boolean sendReq(BaseReq req);

	/** Reads the WeChat app's answer from the intent that started the entry activity and hands it to the handler; false when the intent carries none. */
	public boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
