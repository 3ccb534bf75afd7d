// Stand-in for the app's REST server: stock and order financing applications.
package com.dalrolia.server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET and POST /v2_2/finance/stock and /v2_2/finance/order. GET answers the caller's application
 * of that kind ({} when none); POST submits one, which then waits for the operator's review
 * ({@link FinanceApplications#review}). A refused application may be submitted again.
 */
final class Finance implements Group {
	private static final String[] FIELDS = {"FCompany", "FCompanyTel", "FCorporator", "FIdentity", "FStock", "FOperator", "FOperatorPhone"};

	@Override
	public void register(StandInServer server) {
		server.signedIn("GET", "/v2_2/finance/stock", req -> show(req, FinanceApplications.STOCK));
		server.signedIn("GET", "/v2_2/finance/order", req -> show(req, FinanceApplications.ORDER));
		server.signedIn("POST", "/v2_2/finance/stock", req -> apply(req, FinanceApplications.STOCK));
		server.signedIn("POST", "/v2_2/finance/order", req -> apply(req, FinanceApplications.ORDER));
	}

	private Reply show(Request req, int kind) throws JSONException {
		FinanceApplications.Application a = FinanceApplications.of(req.state()).get(req.user().id, kind);
		if (a == null) {
			return Reply.ok(new JSONObject());
		}
		JSONObject data = new JSONObject()
				.put("FCompany", a.FCompany).put("FCompanyTel", a.FCompanyTel).put("FCorporator", a.FCorporator)
				.put("FIdentity", a.FIdentity).put("FStock", a.FStock).put("FOperator", a.FOperator)
				.put("FOperatorPhone", a.FOperatorPhone)
				.put("FType", String.valueOf(kind)).put("FStatus", String.valueOf(a.status))
				.put("FCarPhotos", photos(a.carPhoto))
				.put("FIdentityPhotos", photos(a.idFront, a.idBack))
				.put("FLicensePhotos", photos(a.licence, a.storefront, a.proof));
		if (kind == FinanceApplications.STOCK) {
			data.put("FAmount", a.FAmount);
		}
		return Reply.ok(data);
	}

	private Reply apply(Request req, int kind) throws JSONException {
		FinanceApplications apps = FinanceApplications.of(req.state());
		FinanceApplications.Application old = apps.get(req.user().id, kind);
		if (old != null && old.status != 2) {
			return Reply.fail("101", old.status == 0 ? "申请已提交，正在审核" : "申请已通过，无需再次提交");
		}
		JSONObject b = req.body();
		for (String f : FIELDS) {
			if (b.optString(f).trim().isEmpty()) {
				return Reply.fail("101", "申请信息不完整");
			}
		}
		if (kind == FinanceApplications.STOCK && b.optString("FAmount").trim().isEmpty()) {
			return Reply.fail("101", "请填写融资额度");
		}
		String[] car = photos(b, "FCarPhotos", 1), id = photos(b, "FIdentityPhotos", 2), lic = photos(b, "FLicensePhotos", 3);
		if (car == null || id == null || lic == null) {
			return Reply.fail("101", "请上传全部照片");
		}
		FinanceApplications.Application a = apps.put(req.user().id, kind);
		a.FCompany = b.getString("FCompany");
		a.FCompanyTel = b.getString("FCompanyTel");
		a.FCorporator = b.getString("FCorporator");
		a.FIdentity = b.getString("FIdentity");
		a.FStock = b.getString("FStock");
		a.FAmount = b.optString("FAmount", "");
		a.FOperator = b.getString("FOperator");
		a.FOperatorPhone = b.getString("FOperatorPhone");
		a.carPhoto = car[0];
		a.idFront = id[0];
		a.idBack = id[1];
		a.licence = lic[0];
		a.storefront = lic[1];
		a.proof = lic[2];
		return Reply.ok();
	}

	/** The photos of the body's list by their ids "0".."n-1", or null when one is missing. */
	private static String[] photos(JSONObject body, String key, int n) throws JSONException {
		JSONArray list = body.optJSONArray(key);
		String[] out = new String[n];
		for (int i = 0; list != null && i < list.length(); i++) {
			JSONObject p = list.getJSONObject(i);
			int at = p.optInt("id", -1);
			if (at >= 0 && at < n && !p.optString("photo").trim().isEmpty()) {
				out[at] = p.getString("photo");
			}
		}
		for (String s : out) {
			if (s == null) {
				return null;
			}
		}
		return out;
	}

	private static JSONArray photos(String... urls) throws JSONException {
		JSONArray a = new JSONArray();
		for (String u : urls) {
			a.put(new JSONObject().put("photo", u));
		}
		return a;
	}
}
