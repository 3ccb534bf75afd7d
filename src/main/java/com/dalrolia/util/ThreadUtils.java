package com.dalrolia.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main (UI) thread from any thread, without an Activity at hand.
 */
public class ThreadUtils {

	private static Handler handler;

	public static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/**
	 * Like Activity.runOnUiThread: on the main thread the action runs at once, otherwise it is
	 * posted to the main looper.
	 */
	public static void runOnUiThread(Runnable action) {
		if (isMainThread()) {
			// On the main thread the action runs before runOnUiThread returns; from other threads
			// it runs later.
			action.run();
		} else {
			getHandler().post(action);
		}
	}

	/**
	 * Synchronized so that threads calling at the same time share one Handler.
	 */
	private static synchronized Handler getHandler() {
		if (handler == null) {
			handler = new Handler(Looper.getMainLooper());
		}
		return handler;
	}
}
