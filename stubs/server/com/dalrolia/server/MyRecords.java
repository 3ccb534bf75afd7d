// Stand-in for the app's REST server: the lists of a user's own records ("我的委托").
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/findCar/user (the caller's buy requests), /v2_2/quote/user (the caller's quotes),
 * /v2_2/carSource/user (the caller's car sources) and /v2_2/reserve/user (the caller's
 * reservations), each with the query page and limit, newest first. The records are those of the
 * buy-car and car-source groups ({@link BuyCarState}, {@link CarSourceState}), read here only. The
 * app reads these lists' data before their code, so a 102 carries an empty data too.
 */
final class MyRecords implements Group {

	private interface Rows {
		List<JSONObject> of(State state, int userId) throws JSONException;
	}

	@Override
	public void register(StandInServer server) {
		server.open("GET", "/v2_2/findCar/user", req -> page(req, this::requests));
		server.open("GET", "/v2_2/quote/user", req -> page(req, this::quotes));
		server.open("GET", "/v2_2/carSource/user", req -> page(req, this::sources));
		server.open("GET", "/v2_2/reserve/user", req -> page(req, this::reservations));
	}

	private Reply page(Request req, Rows rows) throws JSONException {
		if (req.user() == null) {
			return Reply.expired().with("data", new JSONArray());
		}
		List<JSONObject> all = rows.of(req.state(), req.user().id);
		Collections.reverse(all);
		int page = Math.max(1, parse(req.query("page"), 1));
		int limit = Math.max(1, parse(req.query("limit"), 10));
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * limit; i < all.size() && i < page * limit; i++) {
			data.put(all.get(i));
		}
		return Reply.ok(data);
	}

	private List<JSONObject> requests(State state, int userId) throws JSONException {
		BuyCarState bs = BuyCarState.of(state);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (BuyCarState.FindCar f : bs.requests()) {
			if (f.creatorId == userId) {
				JSONObject row = BuyCars.requestJson(bs, f);
				rows.add(row.put("FQuoteFlag", "0".equals(row.getString("FQuoteAccounts")) ? "0" : "1"));
			}
		}
		return rows;
	}

	private List<JSONObject> quotes(State state, int userId) throws JSONException {
		BuyCarState bs = BuyCarState.of(state);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (BuyCarState.Quote q : bs.quotes()) {
			if (q.sellerId == userId) {
				rows.add(BuyCars.requestJson(bs, bs.request(q.findCarId))
						.put("FOrderID", String.valueOf(q.id))
						.put("FInfoID", String.valueOf(q.findCarId))
						.put("FPrice", q.FPrice)
						.put("FStatus", String.valueOf(q.status)));
			}
		}
		return rows;
	}

	private List<JSONObject> sources(State state, int userId) throws JSONException {
		CarSourceState cs = CarSourceState.of(state);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (CarSourceState.Source s : cs.sources()) {
			if (s.creatorId == userId) {
				rows.add(cs.json(s));
			}
		}
		return rows;
	}

	private List<JSONObject> reservations(State state, int userId) throws JSONException {
		CarSourceState cs = CarSourceState.of(state);
		List<JSONObject> rows = new ArrayList<JSONObject>();
		for (CarSourceState.Order o : cs.orders()) {
			if (o.buyerId == userId) {
				rows.add(cs.json(o));
			}
		}
		return rows;
	}

	private static int parse(String s, int otherwise) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
