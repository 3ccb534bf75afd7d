/*
 * Stand-in for the Umeng push SDK's message statistics (the real SDK cannot be had). It reports
 * nowhere: it keeps the messages the app says were clicked or dismissed, for a test to read.
 */
package com.umeng.message;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UTrack {

	private static UTrack instance;

	private final List<UMessage> clicked = new ArrayList<UMessage>();
	private final List<UMessage> dismissed = new ArrayList<UMessage>();

	private UTrack() {
	}

	public static synchronized UTrack getInstance(Context context) {
		if (instance == null)
			instance = new UTrack();
		return instance;
	}

	public synchronized void trackMsgClick(UMessage msg) {
		clicked.add(msg);
	}

	public synchronized void trackMsgDismissed(UMessage msg) {
		dismissed.add(msg);
	}

	/** For tests: the messages counted as clicked, oldest first. */
	public synchronized List<UMessage> getClicked() {
		return new ArrayList<UMessage>(clicked);
	}

	/** For tests: the messages counted as dismissed, oldest first. */
	public synchronized List<UMessage> getDismissed() {
		return new ArrayList<UMessage>(dismissed);
	}
}
