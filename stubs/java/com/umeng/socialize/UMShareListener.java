/*
 * Stand-in for the Umeng social SDK's share listener (the real SDK cannot be had): ShareAction
 * reports the outcome of a share to it on the main thread.
 */
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

public interface UMShareListener {
	public void onResult(SHARE_MEDIA platform);

	public void onError(SHARE_MEDIA platform, Throwable t);

	public void onCancel(SHARE_MEDIA platform);
}
