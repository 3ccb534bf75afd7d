// Stand-in for the app's REST server: one request as the handlers see it.
package com.dalrolia.server;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One request: method, decoded path segments, the {name} values of the matched route, query
 * parameters, the body and the caller's token.
 *
 * <p>The app appends parameters to some paths with "&" and no "?" (e.g.
 * {@code /v2_2/cars/brandCache&carType=1}). The path therefore ends at the first "&", and what
 * follows is read as query parameters, like a query after "?".
 */
public final class Request {
	public final String method;
	/** Decoded path without the "&..." part, e.g. "/v2_2/cars/brandCache". */
	public final String path;
	/** Decoded path segments, e.g. ["v2_2", "city", "2"]. */
	public final List<String> segments;
	/** Token from the header named "Bearer" ("" when none). */
	public final String token;
	/** Body text, decoded as UTF-8 ("" when none). The app sends JSON as text/plain. */
	public final String text;

	final Map<String, String> vars = new HashMap<String, String>();
	private final Map<String, String> query = new HashMap<String, String>();
	private final State state;

	Request(String method, URI uri, String token, String text, State state) {
		this.method = method;
		this.token = token == null ? "" : token.trim();
		this.text = text;
		this.state = state;
		String raw = uri.getRawPath();
		int amp = raw.indexOf('&');
		if (amp >= 0) {
			parseQuery(raw.substring(amp + 1));
			raw = raw.substring(0, amp);
		}
		if (uri.getRawQuery() != null) {
			parseQuery(uri.getRawQuery());
		}
		this.segments = new ArrayList<String>();
		for (String s : split(raw)) {
			segments.add(decode(s));
		}
		this.path = "/" + String.join("/", segments);
	}

	/** Value of a {name} segment of the matched route. */
	public String var(String name) {
		return vars.get(name);
	}

	/** Query parameter (after "?" or "&"), or null when absent. */
	public String query(String name) {
		return query.get(name);
	}

	/** The body as a JSON object; an empty body gives an empty object. */
	public JSONObject body() throws JSONException {
		return text.trim().isEmpty() ? new JSONObject() : new JSONObject(text);
	}

	/** The user whose token came with the request, or null. */
	public User user() {
		return state.userByToken(token);
	}

	public State state() {
		return state;
	}

	private void parseQuery(String raw) {
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			if (eq < 0) {
				query.put(decode(pair), "");
			} else {
				query.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
			}
		}
	}

	/** Percent-decoding as UTF-8; "+" stays "+" (the app escapes nothing but spaces). */
	private static String decode(String s) {
		return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
	}

	static List<String> split(String path) {
		List<String> parts = new ArrayList<String>();
		for (String s : path.split("/")) {
			if (!s.isEmpty()) {
				parts.add(s);
			}
		}
		return parts;
	}
}
