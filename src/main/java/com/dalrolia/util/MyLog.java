package com.dalrolia.util;

import android.util.Log;

/**
 * Error log of the app. Callers mostly pass e.getMessage(), which can be null; android's Log
 * throws on a null message, so null is written as "null".
 */
public class MyLog {

	public static void e(String tag, String msg) {
		// Only the message is guarded; a null tag is passed to Log unchanged.
		Log.e(tag, msg == null ? "null" : msg);
	}
}
