/*
 * Stand-in for the Umeng push SDK's logger com.umeng.common.message.Log (the real SDK cannot be
 * had). The app uses it as a plain logger, so it writes to the Android log.
 */
package com.umeng.common.message;

public class Log {

	public static void d(String tag, String msg) {
		android.util.Log.d(tag, String.valueOf(msg));
	}
}
