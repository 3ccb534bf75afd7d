// Stand-in for the app's REST server: the users' delivery addresses.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/address/{userId}: the user's addresses {addressList:[{name, cellphone, zipcode, city,
 * address}]}; PUT the same path with the whole list replaces it (the app adds, edits and deletes
 * that way). A user keeps at most {@link #MAX} addresses and reaches only their own.
 */
final class Addresses implements Group {
	static final int MAX = 5;
	static final String[] KEYS = {"name", "cellphone", "zipcode", "city", "address"};

	@Override
	public void register(StandInServer server) {
		server.signedIn("GET", "/v2_2/address/{userId}", this::list);
		server.signedIn("PUT", "/v2_2/address/{userId}", this::replace);
	}

	private Reply list(Request req) throws JSONException {
		if (!own(req)) {
			return Reply.fail("101", "无权查看该用户的地址");
		}
		JSONArray list = new JSONArray();
		for (String[] a : AddressBook.of(req.state()).rows(req.user().id)) {
			JSONObject o = new JSONObject();
			for (int i = 0; i < KEYS.length; i++) {
				o.put(KEYS[i], a[i]);
			}
			list.put(o);
		}
		return Reply.ok(new JSONObject().put("addressList", list));
	}

	private Reply replace(Request req) throws JSONException {
		if (!own(req)) {
			return Reply.fail("101", "无权修改该用户的地址");
		}
		JSONArray list = req.body().getJSONArray("addressList");
		if (list.length() > MAX) {
			return Reply.fail("101", "最多只能添加" + MAX + "个收货地址");
		}
		List<String[]> rows = new ArrayList<String[]>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			String[] a = new String[KEYS.length];
			for (int k = 0; k < KEYS.length; k++) {
				a[k] = o.optString(KEYS[k], "").trim();
				if (a[k].isEmpty()) {
					return Reply.fail("101", "收货地址信息不完整");
				}
			}
			rows.add(a);
		}
		AddressBook.of(req.state()).byUser.put(req.user().id, rows);
		return Reply.ok();
	}

	private static boolean own(Request req) {
		return String.valueOf(req.user().id).equals(req.var("userId"));
	}
}
