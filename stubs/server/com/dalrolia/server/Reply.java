// Stand-in for the app's REST server: a reply, usually {"code":"100","msg":...,"data":...} as UTF-8 JSON.
package com.dalrolia.server;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A reply. JSON replies have {@code code} as a string ("100" success, "102" token missing or
 * unknown, others failures), always a {@code msg}, and {@code data} where given; they go out as
 * UTF-8 with {@code Content-Type: application/json;charset=utf-8}, since several callers decode the
 * body with no charset of their own.
 */
public final class Reply {
	static final String JSON_TYPE = "application/json;charset=utf-8";

	final int status;
	final String contentType;
	private final JSONObject json;
	private final byte[] raw;

	private Reply(int status, JSONObject json) {
		this.status = status;
		this.contentType = JSON_TYPE;
		this.json = json;
		this.raw = null;
	}

	private Reply(String contentType, byte[] raw) {
		this.status = 200;
		this.contentType = contentType;
		this.json = null;
		this.raw = raw;
	}

	/** Code "100" with this data (a JSONObject, JSONArray, String or number). */
	public static Reply ok(Object data) {
		return code("100", "成功").with("data", data);
	}

	/** Code "100" with no data. */
	public static Reply ok() {
		return code("100", "成功");
	}

	/** A failure code with the message the app shows. */
	public static Reply fail(String code, String msg) {
		return code(code, msg);
	}

	/** Code "102": token missing or unknown. */
	public static Reply expired() {
		return code("102", "登录已过期，请重新登录");
	}

	/** A non-JSON body, e.g. an image. */
	public static Reply raw(String contentType, byte[] bytes) {
		return new Reply(contentType, bytes);
	}

	static Reply status(int status, String code, String msg) {
		Reply r = new Reply(status, new JSONObject());
		return r.with("code", code).with("msg", msg);
	}

	private static Reply code(String code, String msg) {
		return status(200, code, msg);
	}

	/** Adds a top-level key, e.g. "timestamp", or "data" on a failure reply for callers that read data before code. */
	public Reply with(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new IllegalArgumentException(key + ": " + e.getMessage(), e);
		}
		return this;
	}

	byte[] bytes() {
		return raw != null ? raw : json.toString().getBytes(StandardCharsets.UTF_8);
	}
}
