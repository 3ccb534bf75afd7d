// Stand-in for the app's REST server: certification applications and their review.
package com.dalrolia.server;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The four certifications: general dealer (POST/GET /v2_3/certify/person), 4S store
 * (/v2_3/certify/company), parallel-import dealer (/v2_3/certify/import) and resource shop
 * (POST /v2_2/certify/person with FType "7", read back from GET /v2_2/certify/source).
 *
 * <p>An application keeps the fields the app sent and puts its account under review: the user's
 * FType becomes the kind's review type (3, 4, 6, 8). It stays under review until the operator
 * approves it with {@link #approve}, which gives the account the certified type (1, 2, 5, 7).
 */
public final class Certifications implements Group {

	/** One kind of certification: the keys the app sends and reads back, and its two FTypes. */
	private static final class Kind {
		final String name;
		final String certified;
		final String review;
		final String[] keys;

		Kind(String name, String certified, String review, String... keys) {
			this.name = name;
			this.certified = certified;
			this.review = review;
			this.keys = keys;
		}
	}

	private static final Kind PERSON = new Kind("综合店", "1", "3",
			"FCompany", "FCity", "FJob", "FMobile", "FTrueName", "FBrand", "FIdentityPhotos", "FBusinessPhoto",
			"FPersonCardPhoto");
	private static final Kind COMPANY = new Kind("4S店", "2", "4",
			"FCompany", "FMobile", "FJob", "FTrueName", "FAddr", "FBrand", "FBusinessPhoto", "FStorePhotos");
	private static final Kind IMPORT = new Kind("平行进口车商", "5", "6", COMPANY.keys);
	private static final Kind SOURCE = new Kind("资源店", "7", "8",
			"FCompany", "FMobile", "FCompanyTel", "FJob", "FTrueName", "FIdentity", "FAddr", "FBrand", "FBank",
			"FBankAccount", "FBankCompanyName", "FBusinessPhoto", "FStorePhotos");

	/** The applications: per kind, the fields sent (JSON text) by user id. */
	static final class Applications {
		final Map<Kind, Map<Integer, String>> byKind = new HashMap<Kind, Map<Integer, String>>();

		Map<Integer, String> of(Kind kind) {
			Map<Integer, String> m = byKind.get(kind);
			if (m == null) {
				m = new HashMap<Integer, String>();
				byKind.put(kind, m);
			}
			return m;
		}
	}

	@Override
	public void register(StandInServer server) {
		server.signedIn("POST", "/v2_3/certify/person", req -> apply(req, PERSON));
		server.signedIn("GET", "/v2_3/certify/person", req -> show(req, PERSON));
		server.signedIn("POST", "/v2_3/certify/company", req -> apply(req, COMPANY));
		server.signedIn("GET", "/v2_3/certify/company", req -> show(req, COMPANY));
		server.signedIn("POST", "/v2_3/certify/import", req -> apply(req, IMPORT));
		server.signedIn("GET", "/v2_3/certify/import", req -> show(req, IMPORT));
		server.signedIn("POST", "/v2_2/certify/person", this::applyByType);
		server.signedIn("GET", "/v2_2/certify/source", req -> show(req, SOURCE));
	}

	/** /v2_2/certify/person names the kind in its FType; the app sends "7", the resource shop. */
	private Reply applyByType(Request req) throws JSONException {
		if (!SOURCE.certified.equals(req.body().optString("FType"))) {
			return Reply.fail("101", "不支持的认证类型");
		}
		return apply(req, SOURCE);
	}

	/** Keeps the application and puts the account under review. */
	private Reply apply(Request req, Kind kind) throws JSONException {
		JSONObject body = req.body();
		JSONObject kept = new JSONObject();
		for (String key : kind.keys) {
			kept.put(key, body.opt(key) == null ? JSONObject.NULL : body.opt(key));
		}
		User user = req.user();
		req.state().of(Applications.class).of(kind).put(user.id, kept.toString());
		user.FType = kind.review;
		return Reply.ok();
	}

	/** The caller's application of this kind as it was sent; the resource shop's also carries the FType. */
	private Reply show(Request req, Kind kind) throws JSONException {
		User user = req.user();
		String kept = req.state().of(Applications.class).of(kind).get(user.id);
		if (kept == null) {
			return Reply.fail("101", "没有" + kind.name + "认证信息");
		}
		JSONObject data = new JSONObject(kept);
		if (kind == SOURCE) {
			data.put("FType", user.FType);
		}
		return Reply.ok(data);
	}

	/**
	 * The operator's review (for tests and the start): approves the application the user has under
	 * review, giving the account its certified type. Returns that type; fails when nothing of the
	 * user's is under review.
	 */
	public static String approve(StandInServer server, int userId) {
		State state = server.state();
		synchronized (state) {
			User user = state.user(userId);
			if (user == null) {
				throw new IllegalArgumentException("no user " + userId);
			}
			Applications apps = state.of(Applications.class);
			for (Kind kind : new Kind[] { PERSON, COMPANY, IMPORT, SOURCE }) {
				if (kind.review.equals(user.FType) && apps.of(kind).containsKey(userId)) {
					user.FType = kind.certified;
					Inbox.of(state).note(userId, "认证审核通过", "您的" + kind.name + "认证已通过审核。");
					return user.FType;
				}
			}
			throw new IllegalStateException("user " + userId + " has no application under review (FType " + user.FType + ")");
		}
	}
}
