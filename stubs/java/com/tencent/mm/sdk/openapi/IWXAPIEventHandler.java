/*
 * Stand-in for the WeChat SDK's IWXAPIEventHandler (the real SDK cannot be had): what the app's
 * WeChat entry activity implements to receive the WeChat app's answer through IWXAPI.handleIntent.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {

	public void onResp(BaseResp resp);
}
