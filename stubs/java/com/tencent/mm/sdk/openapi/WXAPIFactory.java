/*
 * Stand-in for the WeChat SDK's WXAPIFactory (the real SDK and the WeChat app cannot be had).
 * The WeChat app is not installed here, so nothing can be sent to it and nothing gets paid. A test's
 * own call may mark it installed; a request sent then is kept (a test can read it) and, as a
 * payment would, goes on in WeChat: the answer would come back to the app's own WeChat entry
 * activity, and none is answered here, so no payment ever completes.
 */
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class WXAPIFactory {

	private static volatile boolean installed;
	private static final List<BaseReq> sent = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(Context context, final String appId) {
		return new IWXAPI() {
			private String registered;

			@Override
			public boolean registerApp(String id) {
				if (id == null || id.length() == 0)
					return false;
				registered = id;
				return true;
			}

			@Override
			public boolean isWXAppInstalled() {
				return installed;
			}

			@Override
			public boolean sendReq(BaseReq req) {
				if (!installed || registered == null || (appId != null && !appId.equals(registered)))
					return false;
				if (req == null || !req.checkArgs())
					return false;
				synchronized (sent) {
					sent.add(req);
				}
				return true;
			}
		};
	}

	/** For tests: whether the WeChat app is installed. */
	public static void setWXAppInstalled(boolean isInstalled) {
		installed = isInstalled;
	}

	/** For tests: the requests handed to the WeChat app, oldest first. */
	public static List<BaseReq> getSentRequests() {
		synchronized (sent) {
			return new ArrayList<BaseReq>(sent);
		}
	}
}
