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

	public static final String DISPLAY_CUSTOM = "custom";

	public String display_type;
	public String title;
	public String text;
	public String ticker;
	public int builder_id;
	/** The app's own payload, a JSON text. */
	public String custom;

	/** The JSON form (the app logs it). */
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
