/*
 * Stand-in for the WeChat SDK's WXAPIFactory (the real SDK and the WeChat app cannot be had).
 * The WeChat app is not installed here, so nothing can be sent to it and nothing gets paid. A test's
 * own call may mark it installed; a request sent then is kept (a test can read it) and, as a
 * payment would, goes on in WeChat, which answers a pay request by starting the app's own entry
 * activity (<package>.wxapi.WXPayEntryActivity) with its answer: the payer cancelled (-2), unless a
 * test's own call setPaid(true) made the payer pay (0).
 */
package com.tencent.mm.sdk.openapi;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelpay.PayReq;

public class WXAPIFactory {

	private static volatile boolean installed;
	private static volatile boolean paid;
	private static final String ERR_CODE = "standin.errCode";
	private static final List<BaseReq> sent = new ArrayList<BaseReq>();

	public static IWXAPI createWXAPI(final Context context, final String appId) {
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
				if (req instanceof PayReq) {
					Intent answer = new Intent().setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
					context.startActivity(answer.putExtra(ERR_CODE, paid ? 0 : -2).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
				}
				return true;
			}

			@Override
			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null || !intent.hasExtra(ERR_CODE))
					return false;
				BaseResp resp = new BaseResp();
				resp.errCode = intent.getIntExtra(ERR_CODE, -1);
				handler.onResp(resp);
				return true;
			}
		};
	}

	/** For tests: whether the WeChat app is installed. */
	public static void setWXAppInstalled(boolean isInstalled) {
		installed = isInstalled;
	}

	/** For tests: whether the payer pays in WeChat (false: leaves it without paying). */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/** For tests: the requests handed to the WeChat app, oldest first. */
	public static List<BaseReq> getSentRequests() {
		synchronized (sent) {
			return new ArrayList<BaseReq>(sent);
		}
	}
}
