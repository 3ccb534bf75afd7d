/*
 * Stand-in for the Umeng push SDK's message statistics (the real SDK cannot be had). It reports
 * nowhere: it writes the messages the app says were clicked or dismissed to the Android log.
 */
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	private UTrack() {
	}

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null)
			instance = new UTrack();
		return instance;
	}

	public void trackMsgClick(UMessage msg) {
		Log.i("UTrack", "clicked: " + msg);
	}

	public void trackMsgDismissed(UMessage msg) {
		Log.i("UTrack", "dismissed: " + msg);
	}
}
