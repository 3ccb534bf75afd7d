// Stand-in for the app's REST server: car sources (publish, search, details, cancel), logistics fees, reservations and orders, coupon query.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * POST /v2_2/carSource/publish, /v2_2/carSource/delete; GET /v2_2/carSource/search,
 * /v2_2/carSource/{id}; GET /v2_2/logistics/{fromCity}/{toCity}; POST /v2_2/reserve/book,
 * /cancel, /paying, /success; PUT /v2_2/reserve/paymentVoucher/{orderId}; GET /v2_2/reserve/{orderId};
 * POST /v2_2/coupon/query. State and the operator's steps: {@link CarSourceState}.
 *
 * <p>Logistics fee (yuan) between two cities of city.db: 300 within a city, 600 within a province,
 * 1500 between provinces.
 */
final class CarSources implements Group {
	private StandInServer server;

	@Override
	public void register(StandInServer server) {
		this.server = server;
		server.signedIn("POST", "/v2_2/carSource/publish", this::publish);
		server.signedIn("POST", "/v2_2/carSource/delete", this::delete);
		server.signedIn("GET", "/v2_2/carSource/search", this::search);
		server.signedIn("GET", "/v2_2/carSource/{id}", this::details);
		server.open("GET", "/v2_2/logistics/{from}/{to}", this::logistics);
		server.signedIn("POST", "/v2_2/reserve/book", this::book);
		server.signedIn("POST", "/v2_2/reserve/cancel", this::cancel);
		server.signedIn("POST", "/v2_2/reserve/paying", this::paying);
		server.signedIn("PUT", "/v2_2/reserve/paymentVoucher/{id}", this::voucher);
		server.signedIn("POST", "/v2_2/reserve/success", this::received);
		server.signedIn("GET", "/v2_2/reserve/{id}", this::order);
		server.signedIn("POST", "/v2_2/coupon/query", this::couponQuery);
	}

	private static CarSourceState st(Request req) {
		return CarSourceState.of(req.state());
	}

	private static int id(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static float number(String s) {
		try {
			return Float.parseFloat(s.trim());
		} catch (RuntimeException e) {
			return Float.NaN;
		}
	}

	// ---- car sources ----

	/**
	 * A new car source (status 1, the seller's deposit next), or with FID an edit of one's own
	 * source that waits for its deposit (stays 1) or was refused (back to review, 2). Only a 4S or
	 * import dealer (FType 2/5) or an active account may sell.
	 */
	private Reply publish(Request req) throws JSONException {
		User u = req.user();
		if (!"2".equals(u.FType) && !"5".equals(u.FType) && !"1".equals(u.isActive)) {
			return Reply.fail("101", "目前我要卖车功能只对4S店认证和平行进口车商认证开放");
		}
		JSONObject b = req.body();
		String colors = b.optString("FCarColors");
		float price = number(b.optString("FPrice"));
		if (b.optString("FCarModel").isEmpty() || b.optString("FCarModel").equals("null")) {
			return Reply.fail("101", "请先选择车型");
		}
		if (colors.indexOf('/') <= 0 || colors.endsWith("/")) {
			return Reply.fail("101", "请选择车身颜色");
		}
		if (!(price > 0 && price <= 1000)) {
			return Reply.fail("101", "车源价格不正确");
		}
		if (cityProvince(b.optString("FCity")) == null) {
			return Reply.fail("101", "请选择所在城市");
		}
		if (!region(b.optString("FCityType"), b.optString("FLogisticsCity"))) {
			return Reply.fail("101", "请选择销往地区");
		}
		if (id(b.optString("FLeftTime")) <= 0) {
			return Reply.fail("101", "请选择发布时长");
		}
		CarSourceState st = st(req);
		CarSourceState.Source s;
		String fid = b.optString("FID");
		if (!fid.isEmpty()) {
			s = st.source(id(fid));
			if (s == null || s.creatorId != u.id) {
				return Reply.fail("101", "没有该车源");
			}
			if (s.status != 1 && s.status != 10) {
				return Reply.fail("101", "该车源不能修改");
			}
		} else {
			s = st.newSource(u.id);
		}
		s.FCarInfoID = b.optString("FCarInfoID", "0");
		s.FCarType = "2".equals(b.optString("FCarType")) ? "2" : "1";
		s.FCarModel = b.optString("FCarModel");
		s.FCarTypeName = b.optString("FCarTypeName");
		s.FCarLogoAddr = b.optString("FCarLogoAddr");
		s.L1Content2 = b.optString("L1Content2");
		s.L2Content1 = b.optString("L2Content1");
		s.FOfficialPrice = b.optString("FOfficialPrice");
		s.FCarColors = colors;
		s.FPrice = b.optString("FPrice");
		s.FStandard = b.optString("FStandard");
		s.FCarStatus = b.optString("FCarStatus");
		s.FCity = b.optString("FCity");
		s.FExtra = b.optString("FExtra");
		s.FCreateDate = b.optString("FCreateDate");
		s.FLogisticsCity = b.optString("FLogisticsCity");
		s.FCityType = b.optString("FCityType");
		s.FLeftTime = String.valueOf(id(b.optString("FLeftTime")));
		keep(s.photos, b.optJSONArray("FCarPhotos"));
		keep(s.otherPhotos, b.optJSONArray("FCarLicencePhotos"));
		st.move(s, null, s.status == 10 ? 2 : s.status);
		return Reply.ok(new JSONObject().put("FID", String.valueOf(s.id)));
	}

	private static void keep(List<String> into, JSONArray photos) throws JSONException {
		into.clear();
		for (int i = 0; photos != null && i < photos.length(); i++) {
			into.add(photos.getJSONObject(i).getString("photo"));
		}
	}

	/** The seller takes a car source back (15); a reservation or order on it is closed (14). */
	private Reply delete(Request req) throws JSONException {
		CarSourceState st = st(req);
		CarSourceState.Source s = st.source(id(req.body().optString("FID")));
		if (s == null || s.creatorId != req.user().id) {
			return Reply.fail("101", "没有该车源");
		}
		if (s.status < 1 || s.status > 6) {
			return Reply.fail("101", "该车源不能取消");
		}
		CarSourceState.Order o = s.orderId == 0 ? null : st.order(s.orderId);
		if (o != null) {
			o.status = 14;
		}
		st.move(s, null, 15);
		return Reply.ok();
	}

	/**
	 * Car sources from on sale to done (3-9), newest change first, 10 a page by default; FOrderID only
	 * to the order's buyer and seller, "0" to others. Filters
	 * ("-1" none): FCarStatus 1 in stock / 2 futures; FCity a city id or comma list; L1Content2 a
	 * brand, or "-2" for parallel imports.
	 */
	private Reply search(Request req) throws JSONException {
		String carStatus = value(req.query("FCarStatus"));
		String city = value(req.query("FCity"));
		String brand = value(req.query("L1Content2"));
		int page = Math.max(1, id(String.valueOf(req.query("page"))));
		int limit = id(String.valueOf(req.query("limit")));
		if (limit <= 0) {
			limit = 10;
		}
		List<String> cities = city == null ? null : Arrays.asList(city.split(","));
		CarSourceState st = st(req);
		List<CarSourceState.Source> found = new ArrayList<CarSourceState.Source>();
		for (CarSourceState.Source s : st.sources()) {
			if (s.status < 3 || s.status > 9
					|| carStatus != null && !carStatus.equals(s.FCarStatus)
					|| cities != null && !cities.contains(s.FCity)
					|| "-2".equals(brand) && !"2".equals(s.FCarType)
					|| brand != null && !"-2".equals(brand) && !brand.equals(s.L1Content2)) {
				continue;
			}
			found.add(s);
		}
		found.sort((x, y) -> x.updateTime != y.updateTime ? Long.compare(y.updateTime, x.updateTime) : y.id - x.id);
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
			CarSourceState.Source s = found.get(i);
			CarSourceState.Order o = s.orderId == 0 ? null : st.order(s.orderId);
			JSONObject row = st.json(s);
			data.put(o == null || party(req, o) ? row : row.put("FOrderID", "0"));
		}
		return Reply.ok(data);
	}

	/** A filter value, null for none ("-1", "" or absent). */
	private static String value(String v) {
		return v == null || v.trim().isEmpty() || v.trim().equals("-1") ? null : v.trim();
	}

	private Reply details(Request req) throws JSONException {
		CarSourceState st = st(req);
		CarSourceState.Source s = st.source(id(req.var("id")));
		if (s == null) {
			return Reply.fail("101", "没有该车源");
		}
		JSONObject data = st.json(s);
		CarSourceState.Order o = s.orderId == 0 ? null : st.order(s.orderId);
		if (o != null && o.buyerId == req.user().id) {
			// the buyer sees where the own reservation stands (e.g. 14 when the seller closed it)
			data.put("FStatus", String.valueOf(o.status));
		}
		return Reply.ok(data);
	}

	// ---- logistics ----

	/** {startcity, endcity, money (yuan)} between two cities of city.db. */
	private Reply logistics(Request req) throws JSONException {
		String from = req.var("from");
		String to = req.var("to");
		String money = fee(from, to);
		if (money == null) {
			return Reply.fail("101", "城市不正确").with("data", new JSONObject());
		}
		return Reply.ok(new JSONObject().put("startcity", from).put("endcity", to).put("money", money));
	}

	private String fee(String from, String to) throws JSONException {
		String p1 = cityProvince(from);
		String p2 = cityProvince(to);
		if (p1 == null || p2 == null) {
			return null;
		}
		return from.equals(to) ? "300" : p1.equals(p2) ? "600" : "1500";
	}

	/** The province id of a city id of city.db, or null when there is no such city. */
	private String cityProvince(String city) throws JSONException {
		JSONArray cities = server.reference().getJSONArray("cities");
		for (int i = 0; i < cities.length(); i++) {
			JSONObject c = cities.getJSONObject(i);
			if (c.getString("id").equals(city)) {
				return c.getString("province_id");
			}
		}
		return null;
	}

	/** Whether a sale region names real places: "-1" nationwide, else provinces ("2") or cities ("3"). */
	private boolean region(String type, String ids) throws JSONException {
		if (ids.equals("-1")) {
			return true;
		}
		if (!type.equals("2") && !type.equals("3") || ids.isEmpty()) {
			return false;
		}
		for (String id : ids.split(",")) {
			if (type.equals("3") ? cityProvince(id) == null : !isProvince(id)) {
				return false;
			}
		}
		return true;
	}

	private boolean isProvince(String id) throws JSONException {
		JSONArray provinces = server.reference().getJSONArray("provinces");
		for (int i = 0; i < provinces.length(); i++) {
			if (provinces.getJSONObject(i).getString("id").equals(id)) {
				return true;
			}
		}
		return false;
	}

	/** Whether a car source may be shipped to this city. */
	private boolean sellsTo(CarSourceState.Source s, String city) throws JSONException {
		String province = cityProvince(city);
		if (province == null) {
			return false;
		}
		if (s.FLogisticsCity.equals("-1") || s.FCityType.equals("1") && s.FLogisticsCity.isEmpty()) {
			return true;
		}
		List<String> ids = Arrays.asList(s.FLogisticsCity.split(","));
		return s.FCityType.equals("2") ? ids.contains(province) : ids.contains(city);
	}

	// ---- reservations and orders ----

	/** Reserves a car source on sale: order and car source 4; the buyer's deposit is next. */
	private Reply book(Request req) throws JSONException {
		CarSourceState st = st(req);
		CarSourceState.Source s = st.source(id(req.body().optString("FID")));
		if (s == null || s.status != 3) {
			return Reply.fail("101", "该车源不能预定");
		}
		if (s.creatorId == req.user().id) {
			return Reply.fail("101", "不能预定自己的车源");
		}
		CarSourceState.Order o = st.reserve(s, req.user().id);
		return Reply.ok(new JSONObject().put("FOrderID", String.valueOf(o.id)));
	}

	/** Whether the caller is the order's buyer or seller, the only ones who see it. */
	private static boolean party(Request req, CarSourceState.Order o) {
		return o.buyerId == req.user().id || o.sellerId == req.user().id;
	}

	/** The buyer's order of this request, or null. */
	private static CarSourceState.Order mine(Request req, String orderId) {
		CarSourceState.Order o = st(req).order(id(orderId));
		return o != null && o.buyerId == req.user().id ? o : null;
	}

	/**
	 * The buyer cancels a reservation before ordering: unpaid (4), it is closed (14) and the car
	 * source is on sale again; paid (5), the deposit is kept and both become 55.
	 */
	private Reply cancel(Request req) throws JSONException {
		CarSourceState st = st(req);
		CarSourceState.Order o = mine(req, req.body().optString("FOrderID"));
		if (o == null || o.status != 4 && o.status != 5) {
			return Reply.fail("101", "该订单不能取消");
		}
		CarSourceState.Source s = st.source(o.sourceId);
		if (o.status == 4) {
			o.status = 14;
			s.orderId = 0;
			st.move(s, null, 3);
		} else {
			st.move(s, o, 55);
		}
		return Reply.ok();
	}

	/**
	 * The buyer submits the order of a locked reservation (5): recipient, plate city, invoice,
	 * logistics to a city of the sale region (the fee is the server's), an optional coupon. Order
	 * and car source 6; the reply is the account to pay into.
	 */
	private Reply paying(Request req) throws JSONException {
		CarSourceState st = st(req);
		JSONObject b = req.body();
		CarSourceState.Order o = mine(req, b.optString("FOrderID"));
		if (o == null || o.status != 5) {
			return Reply.fail("101", "该订单不能提交");
		}
		CarSourceState.Source s = st.source(o.sourceId);
		String toCity = b.optString("FLogisticsCity");
		String type = b.optString("FInvoiceType");
		if (!sellsTo(s, toCity)) {
			return Reply.fail("101", "卖家不销往该城市");
		}
		if (cityProvince(b.optString("FCity")) == null) {
			return Reply.fail("101", "请选择上牌城市");
		}
		if (b.optString("FAddr").isEmpty()) {
			return Reply.fail("101", "请选择一个收件人");
		}
		if (!type.equals("1") && !type.equals("2") || b.optString("FInvoiceTitle").isEmpty()
				|| type.equals("1") && b.optString("FBuyyerIdentity").isEmpty()) {
			return Reply.fail("101", "发票信息不完整");
		}
		CarSourceState.Coupon coupon = null;
		if (b.has("FCouponID")) {
			coupon = st.coupon(id(b.optString("FCouponID")));
			if (coupon == null || coupon.userId != req.user().id || coupon.used
					|| coupon.expireTime < System.currentTimeMillis()) {
				return Reply.fail("101", "优惠券不可用");
			}
			coupon.used = true;
			o.couponId = coupon.id;
		}
		String money = fee(s.FCity, toCity);
		float total = number(s.FPrice) + (number(money) - (coupon == null ? 0 : number(coupon.point))) / 10000;
		o.FCity = b.optString("FCity");
		o.FInvoiceType = type;
		o.FInvoiceTitle = b.optString("FInvoiceTitle");
		o.FBuyyerIdentity = b.optString("FBuyyerIdentity");
		o.FLogisticsID = b.optString("FLogisticsID");
		o.FLogisticsCity = toCity;
		o.FLogisticsMoney = money;
		o.FAddr = b.optString("FAddr");
		o.FTotalPrice = String.valueOf(Math.round(total * 10000) / 10000.0);
		o.expireAt = System.currentTimeMillis() + CarSourceState.PAY_SECONDS * 1000;
		st.move(s, o, 6);
		// The platform's account that buyers pay into: data.json's "payee".
		return Reply.ok(new JSONObject(server.reference().getJSONObject("payee").toString()));
	}

	/** The buyer's payment voucher (an image URL) for an order waiting for its payment (6). */
	private Reply voucher(Request req) throws JSONException {
		CarSourceState.Order o = mine(req, req.var("id"));
		String url = req.body().optString("paymentVoucherUrl");
		if (o == null || o.status != 6) {
			return Reply.fail("101", "该订单不能上传付款凭证");
		}
		if (!url.startsWith("http")) {
			return Reply.fail("101", "付款凭证不正确");
		}
		o.paymentVoucherUrl = url;
		return Reply.ok();
	}

	/** The buyer confirms receipt of a shipped car (8): the trade is done (9). */
	private Reply received(Request req) throws JSONException {
		CarSourceState.Order o = mine(req, req.body().optString("FOrderID"));
		if (o == null || o.status != 8) {
			return Reply.fail("101", "该订单不能确认收货");
		}
		st(req).move(st(req).source(o.sourceId), o, 9);
		Inbox.of(req.state()).tell(o.sellerId, 3, o.sourceId, 0, "买家已收货", "买家已确认收货，交易完成。");
		return Reply.ok();
	}

	/** An order, for its buyer or seller. */
	private Reply order(Request req) throws JSONException {
		CarSourceState st = st(req);
		CarSourceState.Order o = st.order(id(req.var("id")));
		if (o == null || !party(req, o)) {
			return Reply.fail("101", "没有该订单");
		}
		return Reply.ok(st.json(o));
	}

	// ---- coupons ----

	/** The caller's largest unused coupon that does not exceed FTotalPrice (万元); 512 when none. */
	private Reply couponQuery(Request req) throws JSONException {
		float total = number(req.body().optString("FTotalPrice")) * 10000;
		CarSourceState.Coupon best = null;
		for (CarSourceState.Coupon c : st(req).coupons(req.user().id)) {
			if (!c.used && c.expireTime > System.currentTimeMillis() && number(c.point) <= total
					&& (best == null || number(c.point) > number(best.point))) {
				best = c;
			}
		}
		if (best == null) {
			return Reply.fail("512", "无优惠券可用");
		}
		return Reply.ok(new JSONObject().put("FCouponID", String.valueOf(best.id)).put("FPoint", best.point));
	}
}
