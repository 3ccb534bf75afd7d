/*
 * Stand-in for the Umeng social SDK's image (the real SDK cannot be had): an image to share, here
 * one of the app's drawables, named by its resource id.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {

	/** Throws Resources.NotFoundException when the app has no such resource. */
	public UMImage(Context context, int resId) {
		// Only checks that the resource exists and keeps nothing, unlike the SDK's UMImage, which
		// holds the image to send.
		context.getResources().getResourceName(resId);
	}
}
