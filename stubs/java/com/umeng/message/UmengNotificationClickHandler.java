/*
 * Stand-in for the Umeng push SDK's notification click handler (the real SDK cannot be had).
 * PushAgent hands it the message of a tapped notification; every tap goes to dealWithCustomAction,
 * which by default opens the app's launcher activity.
 */
package com.umeng.message;

import android.content.Context;
import android.content.Intent;

import com.umeng.message.entity.UMessage;

public class UmengNotificationClickHandler {

	public void dealWithCustomAction(Context context, UMessage msg) {
		Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (i != null) {
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}

	void handleMessage(Context context, UMessage msg) {
		dealWithCustomAction(context, msg);
	}
}
