// Stand-in for the app's REST server: buy-car requests (find-car), the dealers' quotes and the buyer's order.
package com.dalrolia.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The buyer's side: POST /v2_2/findCar (publish), PUT /v2_2/findCar/{id} (edit), GET
 * /v2_2/findCar/search, /details/{id}, /check/revoke/{id}, PUT /revoke/{id}, GET /quote/{id} (the
 * offers), /quoteDetails/{orderId}, PUT /selected/{orderId}, /order/{orderId}, /paymentVoucher/{id},
 * /finish/{orderId}, and GET /tradeShow/{id} (a done deal, read-only). The dealer's side: GET
 * /v2_2/findCar/findCarDetails/{id}, GET /v2_2/quote/{findCarId} (the dealer's own quote), POST
 * /v2_2/quote, PUT /v2_2/quote/{orderId} (a lower price), GET /v2_2/quote/details/{orderId} (the
 * dealer's order, with the quote's rank). Both: POST /v2_2/findCar/notify (a reminder to customer
 * service). Statuses and the operator's steps: {@link BuyCarState}.
 */
final class BuyCars implements Group {
	private StandInServer server;

	@Override
	public void register(StandInServer server) {
		this.server = server;
		server.open("GET", "/v2_2/findCar/search", this::search);
		server.signedIn("POST", "/v2_2/findCar", this::publish);
		server.signedIn("PUT", "/v2_2/findCar/{id}", this::edit);
		server.signedIn("GET", "/v2_2/findCar/details/{id}", this::details);
		server.signedIn("GET", "/v2_2/findCar/findCarDetails/{id}", this::dealerDetails);
		server.open("GET", "/v2_2/findCar/tradeShow/{id}", this::tradeShow);
		server.signedIn("GET", "/v2_2/findCar/check/revoke/{id}", this::checkRevoke);
		server.signedIn("PUT", "/v2_2/findCar/revoke/{id}", this::revoke);
		server.signedIn("GET", "/v2_2/findCar/quote/{id}", this::offers);
		server.signedIn("GET", "/v2_2/findCar/quoteDetails/{id}", this::offer);
		server.signedIn("PUT", "/v2_2/findCar/selected/{id}", this::select);
		server.signedIn("PUT", "/v2_2/findCar/order/{id}", this::order);
		server.signedIn("PUT", "/v2_2/findCar/paymentVoucher/{id}", this::voucher);
		server.signedIn("PUT", "/v2_2/findCar/finish/{id}", this::finish);
		server.signedIn("POST", "/v2_2/findCar/notify", this::notify);
		server.signedIn("GET", "/v2_2/quote/{id}", this::myQuote);
		server.signedIn("POST", "/v2_2/quote", this::quote);
		server.signedIn("PUT", "/v2_2/quote/{id}", this::requote);
		server.signedIn("GET", "/v2_2/quote/details/{id}", this::dealerOrder);
	}

	// ---- the buyer ----

	/**
	 * Requests, newest change first, page by page (page from 1, limit). FStatus filters on the car
	 * status (FilterActivity's 1 in stock / 2 futures), FCity on a comma list of city ids, l1Content2
	 * on the brand ("-2" parallel imports); "-1" is no filter. Others' unpaid requests are not listed.
	 * Anyone may look; a token that is sent but unknown gets code 102.
	 */
	private Reply search(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		User me = req.user();
		if (me == null && !req.token.isEmpty()) {
			return Reply.expired();
		}
		String carStatus = param(req, "FStatus");
		String cities = param(req, "FCity");
		String brand = param(req, "l1Content2");
		int page = Math.max(1, number(req.query("page"), 1));
		int limit = Math.max(1, number(req.query("limit"), 10));
		List<BuyCarState.FindCar> found = new ArrayList<BuyCarState.FindCar>();
		for (BuyCarState.FindCar f : bs.requests()) {
			if (f.status == 1 && (me == null || me.id != f.creatorId)) {
				continue;
			}
			if (carStatus != null && !carStatus.equals(f.FCarStatus)) {
				continue;
			}
			if (cities != null && !Arrays.asList(cities.split(",")).contains(f.FCity)) {
				continue;
			}
			if ("-2".equals(brand) ? !"2".equals(f.FCarType) : brand != null && !brand.equals(f.L1Content2)) {
				continue;
			}
			found.add(f);
		}
		Collections.sort(found, new Comparator<BuyCarState.FindCar>() {
			@Override
			public int compare(BuyCarState.FindCar a, BuyCarState.FindCar b) {
				int c = Long.compare(b.updateTime, a.updateTime);
				return c != 0 ? c : Integer.compare(b.id, a.id);
			}
		});
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * limit; i < found.size() && i < page * limit; i++) {
			data.put(requestJson(bs, found.get(i)));
		}
		return Reply.ok(data);
	}

	/** A new request, status 1 until the buyer's deposit is paid; data.id is its id. */
	private Reply publish(Request req) throws JSONException {
		JSONObject b = req.body();
		String colors = b.optString("FCarColors");
		int slash = colors.indexOf('/');
		if (slash <= 0 || slash == colors.length() - 1 || !price(b.optString("FPrice"))
				|| !cityId(b.optString("FCity")) || !cityId(b.optString("FLiceneCity"))
				|| number(b.optString("FLimitTime"), 0) <= 0 || b.optString("FCarModel").isEmpty()) {
			return Reply.fail("101", "寻车信息不完整");
		}
		BuyCarState.FindCar f = BuyCarState.of(req.state()).newRequest(req.user().id);
		f.FCarInfoID = text(b, "FCarInfoID", "0");
		f.FCarType = text(b, "FCarType", "1");
		f.FCarTypeName = text(b, "FCarTypeName", "");
		f.FCarModel = text(b, "FCarModel", "");
		f.FCarLogoAddr = text(b, "FCarLogoAddr", "");
		f.L1Content2 = text(b, "L1Content2", "");
		f.L2Content1 = text(b, "L2Content1", "");
		f.FOfficialPrice = text(b, "FOfficialPrice", "");
		f.FCarColors = colors;
		f.FStandard = text(b, "FStandard", "");
		f.FCarStatus = text(b, "FCarStatus", "1");
		f.FGetCarTime = text(b, "FGetCarTime", "");
		f.FPrice = b.getString("FPrice");
		f.FCity = b.getString("FCity");
		f.FLiceneCity = b.getString("FLiceneCity");
		f.FExtra = text(b, "FExtra", "");
		f.FInvoiceType = text(b, "FInvoiceType", "");
		f.limitSeconds = number(b.getString("FLimitTime"), 0);
		return Reply.ok(new JSONObject().put("id", String.valueOf(f.id)));
	}

	/**
	 * The edit screen's changes, while no dealer has quoted (status 1 or 2). Empty cities keep the
	 * old ones; FCarInfoID names a catalogue model, whose brand, series, name and price replace the
	 * old ones (a custom model keeps them); FGetCarTime comes in epoch seconds;
	 * FExpireTime is the search time from now, in seconds.
	 */
	private Reply edit(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		if ((f.status != 1 && f.status != 2) || !bs.paidQuotes(f.id).isEmpty()) {
			return Reply.fail("101", "已有经销商报价,不能编辑");
		}
		JSONObject b = req.body();
		String colors = b.optString("FCarColors");
		long getCarTime = seconds(b.optString("FGetCarTime"));
		long expire = number(b.optString("FExpireTime"), 0);
		if (colors.indexOf('/') <= 0 || getCarTime < 0 || !price(b.optString("FPrice")) || expire <= 0
				|| (!b.optString("FCity").isEmpty() && !cityId(b.optString("FCity")))
				|| (!b.optString("FLiceneCity").isEmpty() && !cityId(b.optString("FLiceneCity")))) {
			return Reply.fail("101", "寻车信息不正确");
		}
		JSONObject model = model(b.optString("FCarInfoID"));
		if (model != null) {
			f.FCarInfoID = b.getString("FCarInfoID");
			f.L1Content2 = model.getString("brand");
			f.L2Content1 = model.getString("series");
			f.FCarModel = model.getString("L3Content2");
			f.FOfficialPrice = model.getString("L3OfficialPrice");
			f.FCarType = model.getString("carType");
			f.FCarLogoAddr = model.getString("logo");
		}
		f.FCarColors = colors;
		f.FStandard = text(b, "FStandard", f.FStandard);
		f.FCarStatus = text(b, "FCarStatus", f.FCarStatus);
		f.FGetCarTime = String.valueOf(getCarTime);
		f.FPrice = b.getString("FPrice");
		f.FCity = text(b, "FCity", f.FCity);
		f.FLiceneCity = text(b, "FLiceneCity", f.FLiceneCity);
		f.FInvoiceType = text(b, "FInvoiceType", f.FInvoiceType);
		f.FInvoiceTitle = text(b, "FInvoiceTitle", f.FInvoiceTitle);
		f.FContact = text(b, "FContact", f.FContact);
		f.FContactTel = text(b, "FContactTel", f.FContactTel);
		f.FExtra = text(b, "FExtra", f.FExtra);
		if (f.status == 1) {
			f.limitSeconds = expire;
		} else {
			f.clockEnds = System.currentTimeMillis() + expire * 1000;
		}
		bs.move(f, f.status);
		return Reply.ok();
	}

	/** The buyer's own request, with its order once a quote is chosen. */
	private Reply details(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		JSONObject data = requestJson(bs, f);
		BuyCarState.Quote q = f.orderId == 0 ? null : bs.quote(f.orderId);
		data.put("FOrderID", q == null ? "" : String.valueOf(q.id));
		data.put("FSourceCity", q == null ? "" : q.FCity);
		data.put("FTradePrice", q == null ? "" : q.FPrice);
		data.put("FLogisticsPrice", q == null ? "" : q.FLogisticsPrice);
		data.put("FTotalPrice", q == null ? "" : total(q));
		data.put("FReceiptMan", f.FReceiptMan);
		data.put("FReceiptTel", f.FReceiptTel);
		data.put("FReceiptAddr", f.FReceiptAddr);
		data.put("FInvoiceType", f.FInvoiceType);
		data.put("FInvoiceTitle", f.FInvoiceTitle);
		data.put("FIdentity", f.FIdentity);
		data.put("FPaymentVoucherUrl", f.paymentVoucherUrl.isEmpty() ? JSONObject.NULL : f.paymentVoucherUrl);
		return Reply.ok(data);
	}

	/** Whether the buyer may cancel: flag 1 no quote yet, 2 dealers quoted, 3 an order runs, 4 ended. */
	private Reply checkRevoke(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息").with("data", new JSONObject());
		}
		int flag;
		if (f.status == 1 || f.status == 2 || f.status == 3) {
			flag = bs.paidQuotes(f.id).isEmpty() ? 1 : 2;
		} else if (f.status >= 4 && f.status <= 8) {
			flag = 3;
		} else {
			flag = 4;
		}
		return Reply.ok(new JSONObject().put("flag", flag));
	}

	/** The buyer cancels (status 1 to 3): 9, its quotes 13; FCancelRemark says why. */
	private Reply revoke(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		if (f.status < 1 || f.status > 3) {
			return Reply.fail("101", "该寻车不能撤销");
		}
		f.FCancelRemark = req.body().optString("FCancelRemark");
		for (BuyCarState.Quote q : bs.quotesOf(f.id)) {
			q.status = 13;
		}
		bs.move(f, 9);
		return Reply.ok();
	}

	/** The paid quotes on the buyer's request, lowest first, with the request's clock, price and status. */
	private Reply offers(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		JSONArray list = new JSONArray();
		for (BuyCarState.Quote q : bs.paidQuotes(f.id)) {
			User seller = req.state().user(q.sellerId);
			list.put(new JSONObject()
					.put("FSellerID", String.valueOf(q.sellerId))
					.put("FOrderID", String.valueOf(q.id))
					.put("FPrice", q.FPrice)
					.put("FQuoteCount", q.count)
					.put("FCity", q.FCity)
					.put("FTrueName", seller.FName)
					.put("FAvatar", seller.FAvatar)
					.put("FType", seller.FType));
		}
		JSONObject findCar = new JSONObject()
				.put("FLimitTime", String.valueOf(f.secondsLeft()))
				.put("FPrice", f.FPrice)
				.put("FStatus", String.valueOf(f.status));
		return Reply.ok(new JSONObject().put("findCar", findCar).put("list", list));
	}

	/** One paid quote on the buyer's request: the dealer, the price, the car's city, date and photos. */
	private Reply offer(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		BuyCarState.FindCar f = q == null ? null : bs.request(q.findCarId);
		if (f == null || f.creatorId != req.user().id || !q.paid()) {
			return Reply.fail("101", "没有这条报价");
		}
		User seller = req.state().user(q.sellerId);
		JSONObject data = modelJson(f)
				.put("FOrderID", String.valueOf(q.id))
				.put("FInfoID", String.valueOf(f.id))
				.put("FSellerID", String.valueOf(q.sellerId))
				.put("FQuotePrice", q.FPrice)
				.put("FCity", q.FCity)
				.put("FCarPhotos", photos(q))
				.put("FName", seller.FName)
				.put("FAvatar", seller.FAvatar)
				.put("FCompany", seller.FCompany)
				.put("FType", seller.FType)
				.put("FStandard", f.FStandard)
				.put("FCarColors", f.FCarColors)
				.put("FPrice", f.FPrice)
				.put("FLimitTime", String.valueOf(f.secondsLeft()))
				.put("FCreateDate", q.FCreateDate);
		return Reply.ok(data);
	}

	/** The buyer chooses a paid quote (request 2 or 3): the request and the quote go to 4, the others to 10. */
	private Reply select(Request req) {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		BuyCarState.FindCar f = q == null ? null : bs.request(q.findCarId);
		if (f == null || f.creatorId != req.user().id || !q.paid()) {
			return Reply.fail("101", "没有这条报价");
		}
		if ((f.status != 2 && f.status != 3) || (q.status != 2 && q.status != 3)) {
			return Reply.fail("101", "该寻车已不能选择报价");
		}
		for (BuyCarState.Quote other : bs.quotesOf(f.id)) {
			other.status = other == q ? 4 : 10;
		}
		f.orderId = q.id;
		f.clockEnds = System.currentTimeMillis() + BuyCarState.ORDER_SECONDS * 1000;
		bs.move(f, 4);
		Inbox.of(req.state()).tell(q.sellerId, 2, f.id, q.id, "报价已被选中", "买家选中了您的报价，等待买家下单。");
		return Reply.ok();
	}

	/** The buyer's order on the chosen quote: receiver, invoice (type 1 needs the ID number), coupon; 4 -> 5. */
	private Reply order(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		BuyCarState.FindCar f = q == null ? null : bs.request(q.findCarId);
		if (f == null || f.creatorId != req.user().id || f.orderId != q.id) {
			return Reply.fail("101", "没有这个订单");
		}
		if (f.status != 4) {
			return Reply.fail("101", "该订单已不能提交");
		}
		JSONObject b = req.body();
		String type = b.optString("FInvoiceType");
		if (b.optString("FReceiptMan").isEmpty() || b.optString("FReceiptTel").isEmpty()
				|| b.optString("FReceiptAddr").isEmpty() || b.optString("FInvoiceTitle").isEmpty()
				|| !(type.equals("1") || type.equals("2")) || (type.equals("1") && b.optString("FIdentity").isEmpty())) {
			return Reply.fail("101", "订单信息不完整");
		}
		f.FReceiptMan = b.getString("FReceiptMan");
		f.FReceiptTel = b.getString("FReceiptTel");
		f.FReceiptAddr = b.getString("FReceiptAddr");
		f.FInvoiceType = type;
		f.FInvoiceTitle = b.getString("FInvoiceTitle");
		f.FIdentity = type.equals("1") ? b.getString("FIdentity") : "";
		f.FCouponID = b.optString("FCouponID");
		q.status = 5;
		bs.move(f, 5);
		Inbox.of(req.state()).tell(q.sellerId, 2, f.id, q.id, "买家已下单", "买家已提交订单，等待买家付款。");
		return Reply.ok();
	}

	/** The buyer's payment voucher (status 5), for the operator's check. */
	private Reply voucher(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.creatorId != req.user().id) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		String url = req.body().optString("paymentVoucherUrl");
		if (f.status != 5 || url.isEmpty()) {
			return Reply.fail("101", "该订单不需要付款凭证");
		}
		f.paymentVoucherUrl = url;
		f.updateTime = System.currentTimeMillis();
		return Reply.ok();
	}

	/** The buyer received the car (status 7): the request and the quote go to 8, the deal is done. */
	private Reply finish(Request req) {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		BuyCarState.FindCar f = q == null ? null : bs.request(q.findCarId);
		if (f == null || f.creatorId != req.user().id || f.orderId != q.id) {
			return Reply.fail("101", "没有这个订单");
		}
		if (f.status != 7) {
			return Reply.fail("101", "卖家尚未发货");
		}
		q.status = 8;
		bs.move(f, 8);
		Inbox.of(req.state()).tell(q.sellerId, 2, f.id, q.id, "交易完成", "买家已确认收货，交易完成。");
		return Reply.ok();
	}

	/** A done deal, read-only, for anyone. */
	private Reply tradeShow(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || f.status != 8) {
			return Reply.fail("101", "没有这条成交信息");
		}
		return Reply.ok(modelJson(f)
				.put("FID", String.valueOf(f.id))
				.put("FCarColors", f.FCarColors)
				.put("FCash", f.FCash)
				.put("FStandard", f.FStandard)
				.put("FLiceneCity", f.FLiceneCity)
				.put("FGetCarTime", f.FGetCarTime)
				.put("FCity", f.FCity)
				.put("FExtra", f.FExtra));
	}

	/** A reminder to customer service about an order, from its buyer or its dealer. */
	private Reply notify(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(number(req.body().optString("FOrderID"), -1));
		int me = req.user().id;
		if (q == null || (q.sellerId != me && q.buyerId != me)) {
			return Reply.fail("101", "没有这个订单");
		}
		bs.remind(q.id, me);
		return Reply.ok();
	}

	// ---- the dealer ----

	/** A request as a dealer sees it, with the dealer's own quote (FQuoteFStatus "" when none), count and rank. */
	private Reply dealerDetails(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null || (f.status == 1 && f.creatorId != req.user().id)) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		BuyCarState.Quote q = bs.quoteBy(f.id, req.user().id);
		JSONObject data = requestJson(bs, f);
		data.put("FQuoteFStatus", q == null ? "" : String.valueOf(q.status));
		data.put("FQuotePrice", q == null ? "" : q.FPrice);
		data.put("FQuoteCount", q == null ? "0" : String.valueOf(q.count));
		data.put("FQuoteNo", q == null ? "" : String.valueOf(bs.rank(q)));
		return Reply.ok(data);
	}

	/** The caller's quote on this request, as an array of none or one. */
	private Reply myQuote(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.FindCar f = bs.request(id(req));
		if (f == null) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		JSONArray data = new JSONArray();
		BuyCarState.Quote q = bs.quoteBy(f.id, req.user().id);
		if (q != null) {
			data.put(new JSONObject()
					.put("FOrderID", String.valueOf(q.id))
					.put("FInfoID", String.valueOf(f.id))
					.put("FSellerID", String.valueOf(q.sellerId))
					.put("FBuyyerID", String.valueOf(q.buyerId))
					.put("FStatus", String.valueOf(q.status))
					.put("FLogisticsPrice", q.FLogisticsPrice)
					.put("FCash", q.FCash)
					.put("FQuoteCount", String.valueOf(q.count))
					.put("FPrice", q.FPrice)
					.put("FCity", q.FCity)
					.put("FCreateDate", q.FCreateDate)
					.put("FCarPhotos", photos(q)));
		}
		return Reply.ok(data);
	}

	/** A dealer's first quote on a searching request (status 1 until the dealer's deposit); data.id is its order id. */
	private Reply quote(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		JSONObject b = req.body();
		BuyCarState.FindCar f = bs.request(number(b.optString("FInfoID"), -1));
		User me = req.user();
		if (f == null || f.status == 1) {
			return Reply.fail("101", "没有这条寻车信息");
		}
		if (f.creatorId == me.id) {
			return Reply.fail("101", "不能给自己的寻车报价");
		}
		if (f.status != 2) {
			return Reply.fail("101", "寻车已结束,不能报价");
		}
		if (bs.quoteBy(f.id, me.id) != null) {
			return Reply.fail("101", "您已报价过了");
		}
		if (!price(b.optString("FPrice")) || !cityId(b.optString("FCity"))) {
			return Reply.fail("101", "报价信息不完整");
		}
		BuyCarState.Quote q = bs.newQuote(f, me.id);
		q.FPrice = b.getString("FPrice");
		q.FCity = b.getString("FCity");
		q.FCreateDate = text(b, "FCreateDate", "");
		JSONArray photos = b.optJSONArray("FCarPhotos");
		for (int i = 0; photos != null && i < photos.length(); i++) {
			q.photos.add(photos.getJSONObject(i).getString("photo"));
		}
		return Reply.ok(new JSONObject().put("id", String.valueOf(q.id)));
	}

	/** A lower price on the dealer's paid quote while the request searches, at most three prices in all. */
	private Reply requote(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		if (q == null || q.sellerId != req.user().id) {
			return Reply.fail("101", "没有这条报价");
		}
		String price = req.body().optString("FPrice");
		if (q.status != 2 || bs.request(q.findCarId).status != 2) {
			return Reply.fail("101", "寻车已结束,不能报价");
		}
		if (q.count >= BuyCarState.MAX_QUOTES) {
			return Reply.fail("101", "同一个寻车，最多只能报价三次");
		}
		if (!price(price) || Double.parseDouble(price) >= Double.parseDouble(q.FPrice)) {
			return Reply.fail("101", "报价必须比上一次少");
		}
		q.FPrice = price;
		q.count++;
		q.priceTime = System.currentTimeMillis();
		return Reply.ok();
	}

	/** The dealer's order: the request, the quote's status, price and rank, and the buyer's order data. */
	private Reply dealerOrder(Request req) throws JSONException {
		BuyCarState bs = BuyCarState.of(req.state());
		BuyCarState.Quote q = bs.quote(id(req));
		if (q == null || q.sellerId != req.user().id) {
			return Reply.fail("101", "没有这个订单");
		}
		BuyCarState.FindCar f = bs.request(q.findCarId);
		return Reply.ok(modelJson(f)
				.put("FID", String.valueOf(f.id))
				.put("FOrderID", String.valueOf(q.id))
				.put("FQuoteFStatus", String.valueOf(q.status))
				.put("FQuotePrice", q.FPrice)
				.put("FLogisticsPrice", q.FLogisticsPrice)
				.put("FQuoteTotal", total(q))
				.put("FQuoteNo", String.valueOf(bs.rank(q)))
				.put("FSourceCity", q.FCity)
				.put("FCarColors", f.FCarColors)
				.put("FStandard", f.FStandard)
				.put("FLiceneCity", f.FLiceneCity)
				.put("FInvoiceType", f.FInvoiceType)
				.put("FInvoiceTitle", f.FInvoiceTitle)
				.put("FIdentity", f.FIdentity)
				.put("FReceiptMan", f.FReceiptMan)
				.put("FReceiptTel", f.FReceiptTel)
				.put("FReceiptAddr", f.FReceiptAddr));
	}

	// ---- replies ----

	/** A request as the lists and detail screens read it. */
	static JSONObject requestJson(BuyCarState bs, BuyCarState.FindCar f) throws JSONException {
		List<BuyCarState.Quote> paid = bs.paidQuotes(f.id);
		int count = 0;
		for (BuyCarState.Quote q : paid) {
			count += q.count;
		}
		return modelJson(f)
				.put("FID", String.valueOf(f.id))
				.put("FCreatorID", String.valueOf(f.creatorId))
				.put("FCarColors", f.FCarColors)
				.put("FStandard", f.FStandard)
				.put("FCarStatus", f.FCarStatus)
				.put("FGetCarTime", f.FGetCarTime)
				.put("FPrice", f.FPrice)
				.put("FCity", f.FCity)
				.put("FLiceneCity", f.FLiceneCity)
				.put("FCash", f.FCash)
				.put("FExtra", f.FExtra)
				.put("FStatus", String.valueOf(f.status))
				.put("FQuoteAccounts", String.valueOf(paid.size()))
				.put("FQuoteCounts", String.valueOf(count))
				.put("FLowestQuotation", paid.isEmpty() ? "" : paid.get(0).FPrice)
				.put("FLimitTime", String.valueOf(f.secondsLeft()))
				.put("FUpdateTime", String.valueOf(f.updateTime / 1000));
	}

	/** The car asked for: brand, series, model, logo, guide price, import type. */
	private static JSONObject modelJson(BuyCarState.FindCar f) throws JSONException {
		return new JSONObject()
				.put("L1Content2", f.L1Content2)
				.put("L2Content1", f.L2Content1)
				.put("FCarModel", f.FCarModel)
				.put("FCarLogoAddr", f.FCarLogoAddr)
				.put("FOfficialPrice", f.FOfficialPrice)
				.put("FCarType", f.FCarType)
				.put("FCarTypeName", f.FCarTypeName);
	}

	private static JSONArray photos(BuyCarState.Quote q) throws JSONException {
		JSONArray a = new JSONArray();
		for (String p : q.photos) {
			a.put(new JSONObject().put("photo", p));
		}
		return a;
	}

	/** The quote's price with the logistics, in 万元. */
	private static String total(BuyCarState.Quote q) {
		return new BigDecimal(q.FPrice).add(new BigDecimal(q.FLogisticsPrice)).stripTrailingZeros().toPlainString();
	}

	/** The catalogue model with this id (FCarInfoID), with its brand, series, carType and logo added; null when none. */
	private JSONObject model(String id) throws JSONException {
		JSONArray brands = server.reference().getJSONObject("catalogue").getJSONArray("brands");
		for (int i = 0; i < brands.length(); i++) {
			JSONObject brand = brands.getJSONObject(i);
			JSONArray series = brand.getJSONArray("series");
			for (int j = 0; j < series.length(); j++) {
				JSONObject s = series.getJSONObject(j);
				JSONArray models = s.getJSONArray("models");
				for (int k = 0; k < models.length(); k++) {
					JSONObject m = models.getJSONObject(k);
					if (m.getString("id").equals(id)) {
						return new JSONObject(m.toString())
								.put("brand", brand.getString("L1Content2"))
								.put("series", s.getString("L2Content1"))
								.put("carType", s.getString("carType"))
								.put("logo", server.link(brand.getString("L1Content1")));
					}
				}
			}
		}
		return null;
	}

	// ---- reading requests ----

	private static int id(Request req) {
		return number(req.var("id"), -1);
	}

	private static int number(String s, int otherwise) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return otherwise;
		}
	}

	/** A query filter, null for none ("-1" or absent). */
	private static String param(Request req, String name) {
		String v = req.query(name);
		return v == null || v.isEmpty() || v.equals("-1") ? null : v;
	}

	/** A body value, or otherwise when absent, empty or "null". */
	private static String text(JSONObject b, String key, String otherwise) {
		String v = b.optString(key, "");
		return v.isEmpty() || v.equals("null") ? otherwise : v;
	}

	/** A price in 万元: above 0, at most 1000. */
	private static boolean price(String s) {
		try {
			double d = Double.parseDouble(s);
			return d > 0 && d <= 1000;
		} catch (RuntimeException e) {
			return false;
		}
	}

	private static boolean cityId(String s) {
		return number(s, -1) > 0;
	}

	/** A count of epoch seconds, as the publish form sends FGetCarTime; -1 when it is not one. */
	private static long seconds(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
