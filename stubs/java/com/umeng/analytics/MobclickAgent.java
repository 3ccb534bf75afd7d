/*
 * Stand-in for the Umeng analytics SDK's MobclickAgent (the real one cannot be had). It sends
 * nothing anywhere: it keeps each event id the app reports, in order, in a static list that a
 * test can read.
 */
package com.umeng.analytics;

import java.util.ArrayList;
import java.util.List;

import android.content.Context;

public class MobclickAgent {

	private static final List<String> events = new ArrayList<String>();

	/** Records one analytics event. */
	public static void onEvent(Context context, String eventId) {
		synchronized (events) {
			events.add(eventId);
		}
	}

	/** For tests: the event ids reported so far, oldest first. */
	public static List<String> getEvents() {
		synchronized (events) {
			return new ArrayList<String>(events);
		}
	}

	/** For tests: forgets the events reported so far. */
	public static void clearEvents() {
		synchronized (events) {
			events.clear();
		}
	}
}
