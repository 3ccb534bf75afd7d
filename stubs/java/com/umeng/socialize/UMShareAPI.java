/*
 * Stand-in for the Umeng social SDK's UMShareAPI (the real SDK and the platforms' apps cannot be
 * had). No platform app is installed here and nobody is signed in to one: doOauthVerify answers
 * onCancel (not signed in), or onError for a platform with no app key. A test's own call may mark a
 * platform's app installed, which sharing needs (see ShareAction).
 */
package com.umeng.socialize;

import java.util.EnumSet;
import java.util.Set;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class UMShareAPI {

	/** The action code passed to UMAuthListener for a sign-in. */
	private static final int ACTION_AUTHORIZE = 0;

	private static final Set<SHARE_MEDIA> installed = EnumSet.noneOf(SHARE_MEDIA.class);
	private static UMShareAPI instance;

	private UMShareAPI() {
	}

	public static synchronized UMShareAPI get(Context context) {
		if (instance == null)
			instance = new UMShareAPI();
		return instance;
	}

	/** For tests: whether the platform's app is installed. */
	public static synchronized void setInstalled(SHARE_MEDIA platform, boolean isInstalled) {
		if (isInstalled)
			installed.add(platform);
		else
			installed.remove(platform);
	}

	static synchronized boolean isInstalled(SHARE_MEDIA platform) {
		return installed.contains(platform);
	}

	/** Signs in with the platform; the listener hears the outcome on the main thread. */
	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final boolean configured = PlatformConfig.isConfigured(platform);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener == null)
					return;
				if (!configured)
					listener.onError(platform, ACTION_AUTHORIZE, new IllegalStateException("no app key set for " + platform));
				else
					listener.onCancel(platform, ACTION_AUTHORIZE);
			}
		});
	}

	/**
	 * Passes an activity result on to a pending sign-in. No platform app is started here (sign-in
	 * answers by itself), so none is ever pending and there is nothing to pass on.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
