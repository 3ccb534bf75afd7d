/*
 * Stand-in for the Umeng social SDK's ShareAction (the real SDK and the platforms' apps cannot be
 * had). share() reports to its listener, on the main thread: onError when there is no platform or
 * nothing to share, when the platform has no app key, or when its app is not installed (no app is,
 * unless a test's own call UMShareAPI.setInstalled marks it); otherwise the share is kept in a
 * list a test can read and onResult is called.
 */
package com.umeng.socialize;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class ShareAction {

	/** One share that reached a platform. */
	public static class Shared {
		public final String title;
		public final String targetUrl;

		Shared(ShareContent content) {
			this.title = content.mTitle;
			this.targetUrl = content.mTargetUrl;
		}
	}

	private static final List<Shared> shared = new ArrayList<Shared>();

	private ShareContent content;
	private UMImage media;
	private SHARE_MEDIA platform;
	private UMShareListener listener;

	/** The activity the share starts from; no platform app is started here. */
	public ShareAction(Activity activity) {
	}

	public ShareAction setShareContent(ShareContent content) {
		this.content = content;
		return this;
	}

	public ShareAction withMedia(UMImage image) {
		media = image;
		return this;
	}

	public ShareAction setPlatform(SHARE_MEDIA platform) {
		this.platform = platform;
		return this;
	}

	public ShareAction setCallback(UMShareListener listener) {
		this.listener = listener;
		return this;
	}

	public void share() {
		final SHARE_MEDIA p = platform;
		final UMShareListener l = listener;
		Throwable error = null;
		if (p == null)
			error = new IllegalStateException("no platform chosen");
		else if (media == null && (content == null || isEmpty(content.mText) && isEmpty(content.mTargetUrl)))
			error = new IllegalStateException("nothing to share");
		else if (!PlatformConfig.isConfigured(p))
			error = new IllegalStateException("no app key set for " + p);
		else if (!UMShareAPI.isInstalled(p))
			error = new IllegalStateException(p + " app is not installed");
		else {
			synchronized (shared) {
				shared.add(new Shared(content != null ? content : new ShareContent()));
			}
		}
		final Throwable e = error;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (l == null)
					return;
				if (e != null)
					l.onError(p, e);
				else
					l.onResult(p);
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	/** For tests: the shares that reached a platform, oldest first. */
	public static List<Shared> getShared() {
		synchronized (shared) {
			return new ArrayList<Shared>(shared);
		}
	}
}
