/*
 * Stand-in for the Umeng social SDK's sign-in listener (the real SDK cannot be had):
 * UMShareAPI.doOauthVerify reports the outcome to it on the main thread.
 */
package com.umeng.socialize;

import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMAuthListener {
	public void onComplete(SHARE_MEDIA platform, int action, Map<String, String> data);

	public void onError(SHARE_MEDIA platform, int action, Throwable t);

	public void onCancel(SHARE_MEDIA platform, int action);
}
