/*
 * Stand-in for the Umeng push SDK's message entity (the real SDK cannot be had): one push message
 * as the app reads it (title, text, ticker, builder_id and the custom JSON text). A message is shown
 * as a notification unless display_type is "custom", which goes to the handler's
 * dealWithCustomMessage instead.
 */
package com.umeng.message.entity;

import org.json.JSONException;
import org.json.JSONObject;

public class UMessage {

	public static final String DISPLAY_NOTIFICATION = "notification";
	public static final String DISPLAY_CUSTOM = "custom";

	public String display_type = DISPLAY_NOTIFICATION;
	public String title;
	public String text;
	public String ticker;
	public int builder_id;
	/** The app's own payload, a JSON text. */
	public String custom;

	public UMessage() {
	}

	/**
	 * A message from its JSON form: display_type, title, text, ticker, builder_id and custom. custom
	 * may be given as a JSON object or as its text.
	 */
	public UMessage(JSONObject json) {
		display_type = json.optString("display_type", DISPLAY_NOTIFICATION);
		title = json.optString("title", null);
		text = json.optString("text", null);
		ticker = json.optString("ticker", title);
		builder_id = json.optInt("builder_id", 0);
		Object c = json.opt("custom");
		custom = c == null || c == JSONObject.NULL ? null : c.toString();
	}

	/** The JSON form, as read by the constructor. */
	@Override
	public String toString() {
		JSONObject o = new JSONObject();
		try {
			o.put("display_type", display_type);
			o.put("title", title);
			o.put("text", text);
			o.put("ticker", ticker);
			o.put("builder_id", builder_id);
			o.put("custom", custom);
		} catch (JSONException e) {
			// put only fails for non-finite numbers, which a message has none of
		}
		return o.toString();
	}
}
