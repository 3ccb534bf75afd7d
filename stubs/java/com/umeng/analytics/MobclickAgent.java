/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (the real one cannot be had). It sends
 * nothing anywhere: it writes each event id the app reports to the Android log.
 */
package com.umeng.analytics;

import android.content.Context;
import android.util.Log;

public class MobclickAgent {

	/** Records one analytics event. */
	public static void onEvent(Context context, String eventId) {
		Log.i("MobclickAgent", "event " + eventId);
	}
}
