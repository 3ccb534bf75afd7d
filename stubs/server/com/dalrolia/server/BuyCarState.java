// Stand-in for the app's REST server: buy-car requests (find-car), the dealers' quotes on them and their orders.
package com.dalrolia.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the buy-car group ({@link BuyCars}), with the operator's steps that tests and runs
 * call (a request's time running out, the check of a payment voucher, shipping) and the deposit
 * steps that the payment group calls. Take the lock of the {@link State} around every call from a
 * test ({@code synchronized (server.state())}); handlers already hold it.
 *
 * <p>Statuses, as the app's screens read them. A request (FStatus): 1 published, buyer's deposit
 * unpaid; 2 searching (quotes come in until its time is up); 3 time up, the buyer screens the quotes;
 * 4 a quote chosen, the buyer's order due; 5 order submitted, the payment (and its voucher) due;
 * 6 payment being checked and paid; 7 shipped; 8 received, the deal is done; 9 cancelled by the buyer;
 * 10 ended without a deal (no quote, or none chosen); 11 the order was not submitted in time.
 * A quote (FQuoteFStatus, the dealer's side): 1 quoted, dealer's deposit unpaid; 2 quoted; 3 the
 * request's time is up, the buyer screens; 4 chosen, the buyer's order due; 5 ordered, not paid yet;
 * 6 paid; 7 shipped; 8 done; 10 not chosen or lapsed; 13 the buyer cancelled the request.
 */
public final class BuyCarState {
	/** Seconds the buyer has to screen the quotes once the search time is up. */
	static final long SCREEN_SECONDS = 24 * 3600;
	/** Seconds the buyer has to submit the order once a quote is chosen. */
	static final long ORDER_SECONDS = 24 * 3600;
	/** At most this many prices per dealer and request. */
	static final int MAX_QUOTES = 3;

	/** One request; the F-fields are named as the app's JSON keys and hold what the buyer sent. */
	public static final class FindCar {
		public final int id;
		public final int creatorId;
		public String FCarInfoID = "0";
		/** "1" domestic, "2" parallel import. */
		public String FCarType = "1";
		public String FCarTypeName = "";
		public String FCarModel = "";
		public String FCarLogoAddr = "";
		public String L1Content2 = "";
		public String L2Content1 = "";
		public String FOfficialPrice = "";
		/** "outside/inside". */
		public String FCarColors = "";
		/** "1" 国Ⅳ, "2" 国Ⅴ. */
		public String FStandard = "";
		public String FCarStatus = "1";
		/** Latest time to get the car, epoch seconds. */
		public String FGetCarTime = "";
		/** The ideal price, in 万元. */
		public String FPrice = "";
		/** City ids (city.db): where the buyer is, where the car is registered. */
		public String FCity = "";
		public String FLiceneCity = "";
		public String FExtra = "";
		/** Search time asked for, in seconds. */
		public long limitSeconds;
		/** The buyer's deposit, in yuan ("0" while unpaid). */
		public String FCash = "0";
		/** Invoice type ("1" personal, "2" VAT) and title: the buyer's choice, then the order's. */
		public String FInvoiceType = "";
		public String FInvoiceTitle = "";
		public String FContact = "";
		public String FContactTel = "";
		public String FCancelRemark = "";
		public int status = 1;
		/** Last change, epoch ms. */
		public long updateTime = System.currentTimeMillis();
		/** End of the clock of the current status (2, 3 or 4), epoch ms. */
		public long clockEnds;
		/** The chosen quote, 0 when none. */
		public int orderId;
		// the order
		public String FReceiptMan = "";
		public String FReceiptTel = "";
		public String FReceiptAddr = "";
		public String FIdentity = "";
		public String FCouponID = "";
		/** The buyer's payment voucher, "" while none. */
		public String paymentVoucherUrl = "";

		FindCar(int id, int creatorId) {
			this.id = id;
			this.creatorId = creatorId;
		}

		/** Seconds left on the clock of the current status (the whole search time while unpaid). */
		public long secondsLeft() {
			if (status == 1) {
				return limitSeconds;
			}
			if (status == 2 || status == 3 || status == 4) {
				return Math.max(0, (clockEnds - System.currentTimeMillis()) / 1000);
			}
			return 0;
		}
	}

	/** One dealer's quote on a request (the app calls its id the order id). */
	public static final class Quote {
		public final int id;
		public final int findCarId;
		public final int sellerId;
		public final int buyerId;
		/** The current price, in 万元, as typed. */
		public String FPrice = "";
		/** How many prices the dealer has given (1 to 3). */
		public int count = 1;
		/** City id where the car is. */
		public String FCity = "";
		/** Production date label, "" when none. */
		public String FCreateDate = "";
		public final List<String> photos = new ArrayList<String>();
		/** The dealer's deposit, in yuan ("0" while unpaid). */
		public String FCash = "0";
		public String FLogisticsPrice = "0";
		public int status = 1;
		/** When the current price was given, epoch ms. */
		public long priceTime = System.currentTimeMillis();

		Quote(int id, int findCarId, int sellerId, int buyerId) {
			this.id = id;
			this.findCarId = findCarId;
			this.sellerId = sellerId;
			this.buyerId = buyerId;
		}

		/** Paid quotes are the ones the buyer sees. */
		public boolean paid() {
			return status != 1;
		}
	}

	private final Map<Integer, FindCar> requests = new LinkedHashMap<Integer, FindCar>();
	private final Map<Integer, Quote> quotes = new LinkedHashMap<Integer, Quote>();
	/** Reminders sent to customer service: "orderId:userId", oldest first. */
	private final List<String> reminders = new ArrayList<String>();
	private State state;

	BuyCarState() {
	}

	/** The buy-car state of this server state (ids come from the server's counter). */
	public static BuyCarState of(State state) {
		BuyCarState bs = state.of(BuyCarState.class);
		bs.state = state;
		return bs;
	}

	// ---- records ----

	/** A new request of this buyer (status 1, deposit unpaid); the caller fills its fields. */
	public FindCar newRequest(int creatorId) {
		FindCar f = new FindCar(state.nextId(), creatorId);
		requests.put(f.id, f);
		return f;
	}

	/** A new quote (status 1, deposit unpaid); the caller fills its fields. */
	public Quote newQuote(FindCar f, int sellerId) {
		Quote q = new Quote(state.nextId(), f.id, sellerId, f.creatorId);
		quotes.put(q.id, q);
		return q;
	}

	/** The request, its clock checked first; null when unknown. */
	public FindCar request(int id) {
		FindCar f = requests.get(id);
		if (f != null && (f.status == 2 || f.status == 3 || f.status == 4)
				&& System.currentTimeMillis() >= f.clockEnds) {
			timeUp(f);
		}
		return f;
	}

	public Quote quote(int id) {
		Quote q = quotes.get(id);
		if (q != null) {
			request(q.findCarId);
		}
		return q;
	}

	/** Every request, oldest first. */
	public List<FindCar> requests() {
		List<FindCar> all = new ArrayList<FindCar>();
		for (Integer id : new ArrayList<Integer>(requests.keySet())) {
			all.add(request(id));
		}
		return all;
	}

	/** Every quote, oldest first. */
	public List<Quote> quotes() {
		requests();
		return new ArrayList<Quote>(quotes.values());
	}

	/** The quotes of a request, oldest first. */
	public List<Quote> quotesOf(int findCarId) {
		List<Quote> list = new ArrayList<Quote>();
		for (Quote q : quotes.values()) {
			if (q.findCarId == findCarId) {
				list.add(q);
			}
		}
		return list;
	}

	/** This dealer's quote on the request, or null. */
	public Quote quoteBy(int findCarId, int sellerId) {
		for (Quote q : quotesOf(findCarId)) {
			if (q.sellerId == sellerId) {
				return q;
			}
		}
		return null;
	}

	/** The paid quotes of a request, lowest price first (earlier price first among equals). */
	public List<Quote> paidQuotes(int findCarId) {
		List<Quote> list = new ArrayList<Quote>();
		for (Quote q : quotesOf(findCarId)) {
			if (q.paid()) {
				list.add(q);
			}
		}
		Collections.sort(list, new Comparator<Quote>() {
			@Override
			public int compare(Quote a, Quote b) {
				int c = Double.compare(Double.parseDouble(a.FPrice), Double.parseDouble(b.FPrice));
				return c != 0 ? c : Long.compare(a.priceTime, b.priceTime);
			}
		});
		return list;
	}

	/** The quote's place among the request's paid quotes by price (1 the lowest); 0 while unpaid. */
	public int rank(Quote q) {
		return q.paid() ? paidQuotes(q.findCarId).indexOf(q) + 1 : 0;
	}

	/** Reminders sent to customer service, "orderId:userId", oldest first. */
	public List<String> reminders() {
		return new ArrayList<String>(reminders);
	}

	void remind(int orderId, int userId) {
		reminders.add(orderId + ":" + userId);
	}

	/** Sets the status of a request (its quotes are set by the caller). */
	void move(FindCar f, int status) {
		f.status = status;
		f.updateTime = System.currentTimeMillis();
	}

	/** The clock of the request's status ran out: 2 -> 3 (paid quotes) or 10, 3 -> 10, 4 -> 11. */
	private void timeUp(FindCar f) {
		if (f.status == 2) {
			boolean quoted = !paidQuotes(f.id).isEmpty();
			for (Quote q : quotesOf(f.id)) {
				q.status = quoted && q.paid() ? 3 : 10;
			}
			if (quoted) {
				f.clockEnds = System.currentTimeMillis() + SCREEN_SECONDS * 1000;
			}
			move(f, quoted ? 3 : 10);
			Inbox.of(state).tell(f.creatorId, quoted ? 5 : 1, f.id, 0, quoted ? "报价结束" : "寻车结束", quoted ? "请尽快筛选报价。" : "您的寻车没有收到报价。");
		} else if (f.status == 3) {
			for (Quote q : quotesOf(f.id)) {
				q.status = 10;
			}
			move(f, 10);
		} else if (f.status == 4) {
			quotes.get(f.orderId).status = 10;
			move(f, 11);
		}
	}

	// ---- deposits (the payment group calls these when a deposit is paid) ----

	/** The buyer paid the deposit of a request: 1 -> 2, the search time starts. */
	public void requestDepositPaid(int findCarId, String cash) {
		FindCar f = requests.get(findCarId);
		if (f == null || f.status != 1) {
			throw new IllegalStateException("request " + findCarId + " does not wait for its deposit");
		}
		f.FCash = cash;
		f.clockEnds = System.currentTimeMillis() + f.limitSeconds * 1000;
		move(f, 2);
	}

	/** The dealer paid the deposit of a quote: 1 -> 2, the buyer sees it. */
	public void quoteDepositPaid(int orderId, String cash) {
		Quote q = quotes.get(orderId);
		if (q == null || q.status != 1 || request(q.findCarId).status != 2) {
			throw new IllegalStateException("quote " + orderId + " does not wait for its deposit");
		}
		q.FCash = cash;
		q.status = 2;
		q.priceTime = System.currentTimeMillis();
		Inbox.of(state).tell(q.buyerId, 1, q.findCarId, 0, "有人报价", "您的寻车有了新的报价。");
	}

	// ---- the operator's steps ----

	/** The time of the request's current status runs out now (search, screening or order time). */
	public void timeRunsOut(int findCarId) {
		FindCar f = requests.get(findCarId);
		if (f == null || (f.status != 2 && f.status != 3 && f.status != 4)) {
			throw new IllegalStateException("request " + findCarId + " has no time running");
		}
		timeUp(f);
	}

	/**
	 * The check of the buyer's payment voucher: accepted, 5 -> 6 (the dealer sees it paid);
	 * refused, the voucher is dropped and the buyer uploads another.
	 */
	public void checkVoucher(int findCarId, boolean accepted) {
		FindCar f = requests.get(findCarId);
		if (f == null || f.status != 5 || f.paymentVoucherUrl.isEmpty()) {
			throw new IllegalStateException("request " + findCarId + " has no payment voucher to check");
		}
		if (accepted) {
			quotes.get(f.orderId).status = 6;
			move(f, 6);
			Inbox.of(state).tell(quotes.get(f.orderId).sellerId, 2, f.id, f.orderId, "买家已付款", "买家已付款，请准备车源。");
		} else {
			f.paymentVoucherUrl = "";
			f.updateTime = System.currentTimeMillis();
		}
	}

	/** The car left the dealer: 6 -> 7. */
	public void ship(int findCarId) {
		FindCar f = requests.get(findCarId);
		if (f == null || f.status != 6) {
			throw new IllegalStateException("request " + findCarId + " is not paid");
		}
		quotes.get(f.orderId).status = 7;
		move(f, 7);
		Inbox.of(state).tell(f.creatorId, 1, f.id, 0, "卖家已发货", "您寻的车已发货，请注意查收。");
	}
}
