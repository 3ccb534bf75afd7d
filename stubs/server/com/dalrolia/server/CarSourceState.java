// Stand-in for the app's REST server: car sources, their reservations/orders and the buyers' coupons.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of the car-source group ({@link CarSources}), with the operator's steps that tests and
 * runs call (review, shipping, the check of a payment voucher) and the deposit steps that the
 * payment group calls. Take the lock of the {@link State} around every call from a test
 * ({@code synchronized (server.state())}); handlers already hold it.
 *
 * <p>Statuses, as the app's screens read them. A car source: 1 published, seller's deposit unpaid;
 * 2 deposit paid, under review; 3 on sale (until its time is up: then 11); 10 refused (FNote says
 * why); 15 cancelled by the seller. Once reserved, the car source and its order move together:
 * 4 reserved, buyer's deposit unpaid; 5 deposit paid, locked for the buyer; 6 order submitted,
 * waiting for the payment (and its voucher); 7 paid, waiting for shipping; 8 shipped; 9 received,
 * the trade is done; 14 closed (the seller cancelled a reserved source); 55 cancelled by the buyer
 * after paying the deposit, which is kept.
 */
public final class CarSourceState {
	/** Seconds a paid reservation stays locked for the buyer's order. */
	static final long LOCK_SECONDS = 4 * 3600;
	/** Seconds the buyer has to pay once the order is submitted. */
	static final long PAY_SECONDS = 24 * 3600;

	/** One car source; the F-fields are named as the app's JSON keys and hold what the seller sent. */
	public static final class Source {
		public final int id;
		public final int creatorId;
		public String FCarInfoID = "0";
		public String FCarType = "1";
		public String FCarModel = "";
		public String FCarTypeName = "";
		public String FCarLogoAddr = "";
		public String L1Content2 = "";
		public String L2Content1 = "";
		public String FOfficialPrice = "";
		/** "outside/inside". */
		public String FCarColors = "";
		/** In 万元, e.g. "12.5". */
		public String FPrice = "";
		public String FStandard = "1";
		/** "1" in stock, "2" futures. */
		public String FCarStatus = "1";
		/** City id (city.db) where the car is; a record made outside publishing starts in city 1. */
		public String FCity = "1";
		public String FExtra = "";
		public String FCreateDate = "";
		/** Sale region: "-1" nationwide, or ids (provinces for FCityType "2", cities for "3"), comma-joined. */
		public String FLogisticsCity = "-1";
		public String FCityType = "1";
		/** Sale time asked for, in seconds. */
		public String FLeftTime = "86400";
		/** Why the review refused it. */
		public String FNote = "";
		/** The seller's deposit, in yuan ("0" while unpaid). */
		public String FCash = "0";
		public final List<String> photos = new ArrayList<String>();
		/** 其他图片: FCarLicencePhotos. */
		public final List<String> otherPhotos = new ArrayList<String>();
		public int status = 1;
		/** Last change, epoch ms. */
		public long updateTime = System.currentTimeMillis();
		/** End of the sale (status 3), epoch ms. */
		public long expireAt;
		/** The current reservation's order, 0 when none. */
		public int orderId;

		Source(int id, int creatorId) {
			this.id = id;
			this.creatorId = creatorId;
		}
	}

	/** A reservation of a car source, which becomes the order. */
	public static final class Order {
		public final int id;
		public final int sourceId;
		public final int buyerId;
		public final int sellerId;
		public int status = 4;
		/** The buyer's deposit, in yuan ("0" while unpaid). */
		public String FCash = "0";
		/** Plate city id. */
		public String FCity = "";
		public String FInvoiceType = "";
		public String FInvoiceTitle = "";
		public String FBuyyerIdentity = "";
		public String FLogisticsID = "";
		/** In yuan. */
		public String FLogisticsMoney = "0";
		/** The city id the car is shipped to. */
		public String FLogisticsCity = "";
		/** The recipient as JSON text {name, cellphone, zipcode, city, address}. */
		public String FAddr = "";
		/** In 万元: price + logistics - coupon. */
		public String FTotalPrice = "0";
		public String paymentVoucherUrl = "";
		/** The coupon used for this order, 0 when none. */
		public int couponId;
		public final long createTime = System.currentTimeMillis();
		/** Deadline of the current step (lock or payment), epoch ms. */
		public long expireAt;

		Order(int id, Source s, int buyerId) {
			this.id = id;
			this.sourceId = s.id;
			this.buyerId = buyerId;
			this.sellerId = s.creatorId;
		}
	}

	/** A purchase coupon of a user. */
	public static final class Coupon {
		public final int id;
		public final int userId;
		/** In yuan. */
		public final String point;
		public boolean used;
		public final long insertTime = System.currentTimeMillis();
		public final long expireTime = insertTime + 90L * 24 * 3600 * 1000;

		Coupon(int id, int userId, String point) {
			this.id = id;
			this.userId = userId;
			this.point = point;
		}
	}

	private final Map<Integer, Source> sources = new LinkedHashMap<Integer, Source>();
	private final Map<Integer, Order> orders = new LinkedHashMap<Integer, Order>();
	private final Map<Integer, Coupon> coupons = new LinkedHashMap<Integer, Coupon>();
	private State state;

	CarSourceState() {
	}

	/** The car-source state of this server state (ids come from the server's counter). */
	public static CarSourceState of(State state) {
		CarSourceState cs = state.of(CarSourceState.class);
		cs.state = state;
		return cs;
	}

	// ---- records ----

	/** A new car source of this seller (status 1, deposit unpaid); the caller fills its fields. */
	public Source newSource(int creatorId) {
		Source s = new Source(state.nextId(), creatorId);
		sources.put(s.id, s);
		return s;
	}

	/** The car source, its sale time checked first; null when unknown. */
	public Source source(int id) {
		Source s = sources.get(id);
		if (s != null && s.status == 3 && System.currentTimeMillis() >= s.expireAt) {
			s.status = 11;
			s.updateTime = System.currentTimeMillis();
		}
		return s;
	}

	public Order order(int id) {
		return orders.get(id);
	}

	/** Every car source, oldest first (for lists such as a user's own records). */
	public List<Source> sources() {
		List<Source> all = new ArrayList<Source>();
		for (Integer id : sources.keySet()) {
			all.add(source(id));
		}
		return all;
	}

	/** Every order, oldest first. */
	public List<Order> orders() {
		return new ArrayList<Order>(orders.values());
	}

	/** A reservation by this buyer: the order (status 4) and the car source move to 4. */
	public Order reserve(Source s, int buyerId) {
		Order o = new Order(state.nextId(), s, buyerId);
		orders.put(o.id, o);
		o.FTotalPrice = s.FPrice;
		s.orderId = o.id;
		move(s, o, 4);
		return o;
	}

	/** Sets the status of a car source and of its current order together. */
	public void move(Source s, Order o, int status) {
		s.status = status;
		s.updateTime = System.currentTimeMillis();
		if (o != null) {
			o.status = status;
		}
	}

	// ---- deposits (the payment group calls these when a deposit is paid) ----

	/**
	 * The seller paid the deposit (cash, yuan) of a published car source: 1 -> 2, under review.
	 * False, and nothing changes, when the car source does not wait for its deposit.
	 */
	public boolean sellerDepositPaid(int sourceId, String cash) {
		Source s = source(sourceId);
		if (s == null || s.status != 1) {
			return false;
		}
		s.FCash = cash;
		move(s, null, 2);
		return true;
	}

	/**
	 * The buyer paid the deposit (cash, yuan) of a reservation (an order id): 4 -> 5, locked for
	 * the buyer's order. False, and nothing changes, when it does not wait for its deposit.
	 */
	public boolean buyerDepositPaid(int orderId, String cash) {
		Order o = orders.get(orderId);
		if (o == null || o.status != 4) {
			return false;
		}
		o.FCash = cash;
		o.expireAt = System.currentTimeMillis() + LOCK_SECONDS * 1000;
		move(sources.get(o.sourceId), o, 5);
		Inbox.of(state).tell(o.sellerId, 3, o.sourceId, 0, "车源已被预定", "买家已支付预定保证金，等待买家下单。");
		return true;
	}

	// ---- the operator's steps ----

	/** Review passed: 2 -> 3, on sale for the seller's FLeftTime from now. */
	public void approve(int sourceId) {
		Source s = expect(sourceId, 2);
		s.FNote = "";
		s.expireAt = System.currentTimeMillis() + Long.parseLong(s.FLeftTime) * 1000;
		move(s, null, 3);
		Inbox.of(state).tell(s.creatorId, 3, s.id, 0, "车源发布成功", "您的车源已通过审核，开始发布。");
	}

	/** Review refused: 2 -> 10, with the reason the seller sees. */
	public void refuse(int sourceId, String note) {
		Source s = expect(sourceId, 2);
		s.FNote = note;
		move(s, null, 10);
		Inbox.of(state).tell(s.creatorId, 3, s.id, 0, "车源发布失败", "您的车源未通过审核：" + note);
	}

	/** The buyer's payment arrived, as the voucher shows: 6 -> 7. */
	public void confirmPayment(int orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.status != 6 || o.paymentVoucherUrl.isEmpty()) {
			throw new IllegalStateException("order " + orderId + " has no payment voucher to check");
		}
		move(sources.get(o.sourceId), o, 7);
		Inbox.of(state).tell(o.sellerId, 3, o.sourceId, 0, "买家已付款", "买家已付款，请尽快发货。");
	}

	/** The car left the seller: 7 -> 8. */
	public void ship(int orderId) {
		Order o = orders.get(orderId);
		if (o == null || o.status != 7) {
			throw new IllegalStateException("order " + orderId + " is not paid");
		}
		move(sources.get(o.sourceId), o, 8);
		Inbox.of(state).tell(o.buyerId, 4, o.sourceId, o.id, "卖家已发货", "您预定的车辆已发货，请注意查收。");
	}

	private Source expect(int sourceId, int status) {
		Source s = source(sourceId);
		if (s == null || s.status != status) {
			throw new IllegalStateException("car source " + sourceId + " is not in status " + status);
		}
		return s;
	}

	// ---- coupons ----

	/** Gives the user a purchase coupon of point yuan (an operator's step); returns its id. */
	public int addCoupon(int userId, String point) {
		Coupon c = new Coupon(state.nextId(), userId, point);
		coupons.put(c.id, c);
		return c.id;
	}

	public Coupon coupon(int id) {
		return coupons.get(id);
	}

	/** The user's coupons, oldest first. */
	public List<Coupon> coupons(int userId) {
		List<Coupon> list = new ArrayList<Coupon>();
		for (Coupon c : coupons.values()) {
			if (c.userId == userId) {
				list.add(c);
			}
		}
		return list;
	}

	// ---- replies ----

	/** A car source as carSource/{id} and carSource/search answer it. */
	JSONObject json(Source s) throws JSONException {
		JSONArray photos = new JSONArray();
		for (String p : s.photos) {
			photos.put(new JSONObject().put("photo", p));
		}
		long left = 0;
		if (s.status == 3) {
			left = s.expireAt - System.currentTimeMillis();
		} else if ((s.status == 4 || s.status == 5) && orders.get(s.orderId).expireAt > 0) {
			left = orders.get(s.orderId).expireAt - System.currentTimeMillis();
		}
		return new JSONObject()
				.put("FID", String.valueOf(s.id))
				.put("FCreatorID", String.valueOf(s.creatorId))
				.put("FCarInfoID", s.FCarInfoID)
				.put("FCarType", s.FCarType)
				.put("FCarModel", s.FCarModel)
				.put("FCarTypeName", s.FCarTypeName)
				.put("FCarLogoAddr", s.FCarLogoAddr)
				.put("L1Content2", s.L1Content2)
				.put("L2Content1", s.L2Content1)
				.put("FOfficialPrice", s.FOfficialPrice)
				.put("FCarColors", s.FCarColors)
				.put("FPrice", s.FPrice)
				.put("FStandard", s.FStandard)
				.put("FCarStatus", s.FCarStatus)
				.put("FCity", s.FCity)
				.put("FExtra", s.FExtra)
				.put("FCreateDate", s.FCreateDate)
				.put("FLogisticsCity", s.FLogisticsCity)
				.put("FCityType", s.FCityType)
				.put("FLeftTime", s.FLeftTime)
				.put("FNote", s.FNote)
				.put("FCash", s.FCash)
				.put("FCarPhotos", photos)
				.put("FStatus", String.valueOf(s.status))
				.put("FExpireTime", String.valueOf(Math.max(0, left / 1000)))
				.put("FUpdateTime", String.valueOf(s.updateTime / 1000))
				.put("FOrderID", String.valueOf(s.orderId));
	}

	/** An order as reserve/{id} answers it: the car source's fields plus the order's own. */
	JSONObject json(Order o) throws JSONException {
		Source s = sources.get(o.sourceId);
		JSONObject j = json(s);
		long left = o.expireAt == 0 ? 0 : o.expireAt - System.currentTimeMillis();
		return j.put("FOrderID", String.valueOf(o.id))
				.put("FInfoID", String.valueOf(s.id))
				.put("FSellerID", String.valueOf(o.sellerId))
				.put("FBuyyerID", String.valueOf(o.buyerId))
				.put("FSellerCity", s.FCity)
				.put("FCash", o.FCash)
				.put("FCity", o.FCity)
				.put("FInvoiceType", o.FInvoiceType)
				.put("FInvoiceTitle", o.FInvoiceTitle)
				.put("FBuyyerIdentity", o.FBuyyerIdentity)
				.put("FLogisticsID", o.FLogisticsID)
				.put("FLogisticsMoney", o.FLogisticsMoney)
				.put("FLogisticsCity", o.FLogisticsCity)
				.put("FToCity", o.FLogisticsCity)
				.put("FAddr", o.FAddr)
				.put("FTotalPrice", o.FTotalPrice)
				.put("FPaymentVoucherUrl", o.paymentVoucherUrl)
				.put("FStatus", String.valueOf(o.status))
				.put("FExpireTime", String.valueOf(Math.max(0, left / 1000)));
	}
}
