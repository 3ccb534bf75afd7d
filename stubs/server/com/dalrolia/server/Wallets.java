// Stand-in for the app's REST server: deposit fees and payments, the wallet, pay password and security questions, withdrawal accounts, withdrawals, cashback and coupon lists.
package com.dalrolia.server;

import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * GET /v2_2/config/fCash/{payType}; deposits: POST /v2_2/carSource/sellCarBond, /v2_2/reserve/buyCarBond,
 * PUT /v2_2/findCar/fCash/{id}/{way}, /v2_2/quote/fCash/{way}/{id}, and the app's confirmation of a
 * WeChat/Alipay payment, PUT /v2_2/paySync/query/{payType}/{id}; GET /v2_2/wallet;
 * /v2_2/withdrawBind/question, /personQues, /bindPwd, /verifyCode, /bindAccount, /account;
 * POST /v2_2/withdraw/apply, GET /v2_2/withdraw; GET /v2_2/fanxian, /v2_2/coupon.
 * State and the operator's steps: {@link WalletState}.
 *
 * <p>A deposit's fee is the one of data.json "fees" for its payType. Paid by wallet, it is taken from
 * the balance at once (pay password checked: 708 when wrong). By WeChat or Alipay the server answers
 * the order those apps are handed; the record moves on when the app confirms the payment.
 * The record moves on through the deposit steps of {@link CarSourceState} and {@link BuyCarState}.
 */
final class Wallets implements Group {
	/** The app's WeChat app id (as the app registers it) and the platform's merchant ids. */
	static final String WX_APP_ID = "YOUR_WEIXIN_APP_ID";
	static final String WX_PARTNER_ID = "1230000109";
	static final String ALIPAY_PARTNER = "2088000000000000";

	private StandInServer server;

	@Override
	public void register(StandInServer server) {
		this.server = server;
		server.open("GET", "/v2_2/config/fCash/{type}", this::fee);
		server.signedIn("POST", "/v2_2/carSource/sellCarBond", req -> pay(req, 1, req.body().optString("FID"), req.body().optString("method")));
		server.signedIn("POST", "/v2_2/reserve/buyCarBond", req -> pay(req, 4, req.body().optString("FOrderID"), req.body().optString("method")));
		server.signedIn("PUT", "/v2_2/findCar/fCash/{id}/{way}", req -> pay(req, 2, req.var("id"), method(req.var("way"))));
		server.signedIn("PUT", "/v2_2/quote/fCash/{way}/{id}", req -> pay(req, 3, req.var("id"), method(req.var("way"))));
		server.signedIn("PUT", "/v2_2/paySync/query/{type}/{id}", this::paySync);
		server.signedIn("GET", "/v2_2/wallet", this::wallet);
		server.signedIn("GET", "/v2_2/withdrawBind/question", this::questions);
		server.signedIn("GET", "/v2_2/withdrawBind/personQues", this::personQues);
		server.signedIn("POST", "/v2_2/withdrawBind/bindPwd", this::bindPwd);
		server.signedIn("POST", "/v2_2/withdrawBind/verifyCode", this::verifyCode);
		server.signedIn("POST", "/v2_2/withdrawBind/bindAccount", this::bindAccount);
		server.signedIn("GET", "/v2_2/withdrawBind/account", this::accounts);
		server.signedIn("POST", "/v2_2/withdraw/apply", this::withdraw);
		server.signedIn("GET", "/v2_2/withdraw", this::withdrawals);
		server.signedIn("GET", "/v2_2/fanxian", this::cashbacks);
		server.signedIn("GET", "/v2_2/coupon", this::coupons);
	}

	private static WalletState st(Request req) {
		return WalletState.of(req.state());
	}

	private static int id(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	/** "1" WeChat, "2" Alipay, "3" wallet, from the way named in the findCar and quote paths. */
	private static String method(String way) {
		return "weixin".equals(way) ? "1" : "alipay".equals(way) ? "2" : "wallet".equals(way) ? "3" : "";
	}

	/** The fee of a payType in fen, or -1. */
	private long feeFen(int payType) throws JSONException {
		JSONObject f = server.reference().getJSONObject("fees").optJSONObject(String.valueOf(payType));
		return f == null ? -1 : WalletState.fen(f.getString("fCash"));
	}

	/** The deposit fee: data.fCash and the promotion text data.activity. data comes first in the caller, so it is always there. */
	private Reply fee(Request req) throws JSONException {
		JSONObject f = server.reference().getJSONObject("fees").optJSONObject(req.var("type"));
		if (f == null) {
			return Reply.fail("101", "没有该项费用").with("data", new JSONObject());
		}
		return Reply.ok(new JSONObject(f.toString()));
	}

	// ---- deposits ----

	/** Why the user can't pay the deposit of this record now, or null when it waits for it. */
	private static String unpayable(State state, User u, int payType, int id) {
		CarSourceState cs = CarSourceState.of(state);
		BuyCarState bs = BuyCarState.of(state);
		if (payType == 1) {
			CarSourceState.Source s = cs.source(id);
			return s == null || s.creatorId != u.id ? "车源不存在" : s.status != 1 ? "该车源无需缴纳保证金" : null;
		} else if (payType == 4) {
			CarSourceState.Order o = cs.order(id);
			return o == null || o.buyerId != u.id ? "预定不存在" : o.status != 4 ? "该预定无需缴纳保证金" : null;
		} else if (payType == 2) {
			BuyCarState.FindCar f = bs.request(id);
			return f == null || f.creatorId != u.id ? "寻车信息不存在" : f.status != 1 ? "该寻车信息无需缴纳保证金" : null;
		} else if (payType == 3) {
			BuyCarState.Quote q = bs.quote(id);
			return q == null || q.sellerId != u.id ? "报价不存在" : q.status != 1 ? "该报价无需缴纳保证金"
					: bs.request(q.findCarId).status != 2 ? "寻车已结束，不能再报价" : null;
		}
		return "支付类型不正确";
	}

	/** Moves the record on: its deposit is paid. */
	private static void markPaid(State state, int payType, int id, String cash) {
		if (payType == 1) {
			CarSourceState.of(state).sellerDepositPaid(id, cash);
		} else if (payType == 4) {
			CarSourceState.of(state).buyerDepositPaid(id, cash);
		} else if (payType == 2) {
			BuyCarState.of(state).requestDepositPaid(id, cash);
		} else {
			BuyCarState.of(state).quoteDepositPaid(id, cash);
		}
	}

	/**
	 * Pays the deposit of a record: by wallet ("3") at once, with the pay password; by WeChat ("1") or
	 * Alipay ("2") the answer is the order those apps are handed.
	 */
	private Reply pay(Request req, int payType, String recordId, String method) throws JSONException {
		User u = req.user();
		int id = id(recordId);
		String why = unpayable(req.state(), u, payType, id);
		if (why != null) {
			return Reply.fail("101", why);
		}
		long fee = feeFen(payType);
		WalletState ws = st(req);
		if ("3".equals(method)) {
			WalletState.Wallet w = ws.wallet(u.id);
			if (w.payPwd.isEmpty()) {
				return Reply.fail("101", "请先设置支付密码");
			}
			if (!w.payPwd.equalsIgnoreCase(req.body().optString("FPayPwd"))) {
				return Reply.fail("708", "支付密码错误");
			}
			if (w.fen < fee) {
				return Reply.fail("101", "钱包余额不足");
			}
			markPaid(req.state(), payType, id, WalletState.yuan(fee));
			w.fen -= fee;
			ws.newDeposit(payType, id, u.id, method, fee).paid = true;
			return Reply.ok();
		}
		if (!"1".equals(method) && !"2".equals(method)) {
			return Reply.fail("101", "支付方式不正确");
		}
		WalletState.Deposit d = ws.newDeposit(payType, id, u.id, method, fee);
		return Reply.ok("1".equals(method) ? weChatOrder(d) : aliPayOrder(d));
	}

	/** What the WeChat app is handed: the prepaid order and its signature. */
	private static JSONObject weChatOrder(WalletState.Deposit d) throws JSONException {
		String nonce = UUID.randomUUID().toString().replace("-", "");
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		String prepayid = "wx" + d.tradeNo;
		// The sign is the MD5 of these parameters alone. WeChat Pay's own MD5 sign also appends
		// "&key=" and the merchant key to this string, so the WeChat app would not accept this
		// order.
		String signed = "appid=" + WX_APP_ID + "&noncestr=" + nonce + "&package=Sign=WXPay&partnerid=" + WX_PARTNER_ID
				+ "&prepayid=" + prepayid + "&timestamp=" + timestamp;
		return new JSONObject().put("appid", WX_APP_ID).put("partnerid", WX_PARTNER_ID).put("prepayid", prepayid)
				.put("noncestr", nonce).put("timestamp", timestamp).put("package", "Sign=WXPay")
				.put("sign", State.md5(signed).toUpperCase());
	}

	/** What Alipay is handed: the signed order string. */
	private static JSONObject aliPayOrder(WalletState.Deposit d) throws JSONException {
		// The sign is the MD5 of the order string alone. Alipay's own MD5 signing appends the
		// merchant key before hashing, so Alipay would not accept this order.
		String order = "partner=\"" + ALIPAY_PARTNER + "\"&out_trade_no=\"" + d.tradeNo + "\"&subject=\"保证金\"&total_fee=\""
				+ WalletState.yuan(d.fen) + "\"";
		return new JSONObject().put("orderInfo", order + "&sign=\"" + State.md5(order) + "\"&sign_type=\"MD5\"");
	}

	/** The app reports a WeChat/Alipay payment of a deposit it asked for ({"status":"1"}): the record moves on. */
	private Reply paySync(Request req) throws JSONException {
		User u = req.user();
		int payType = id(req.var("type"));
		int id = id(req.var("id"));
		WalletState.Deposit d = st(req).deposit(payType, id);
		if (d == null || d.userId != u.id || "3".equals(d.method) || !"1".equals(req.body().optString("status"))) {
			return Reply.fail("101", "没有该支付订单");
		}
		if (!d.paid) {
			String why = unpayable(req.state(), u, payType, id);
			if (why != null) {
				return Reply.fail("101", why);
			}
			markPaid(req.state(), payType, id, WalletState.yuan(d.fen));
			d.paid = true;
		}
		return Reply.ok();
	}

	// ---- the wallet ----

	/** FMoney; FPwdStatus "2" with a pay password, else "1"; FAccountStatus "2" with a withdrawal account bound, else "1". */
	private Reply wallet(Request req) throws JSONException {
		WalletState.Wallet w = st(req).wallet(req.user().id);
		return Reply.ok(new JSONObject().put("FMoney", WalletState.yuan(w.fen))
				.put("FPwdStatus", w.payPwd.isEmpty() ? "1" : "2")
				.put("FAccountStatus", w.hasAccount() ? "2" : "1"));
	}

	private Reply questions(Request req) throws JSONException {
		return Reply.ok(server.reference().getJSONArray("questions"));
	}

	/** The question text of a key, or null. */
	private String question(String key) throws JSONException {
		JSONArray all = server.reference().getJSONArray("questions");
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("key").equals(key)) {
				return all.getJSONObject(i).getString("value");
			}
		}
		return null;
	}

	/** The user's own two questions, in the order they were set. */
	private Reply personQues(Request req) throws JSONException {
		WalletState.Wallet w = st(req).wallet(req.user().id);
		if (w.questions.isEmpty()) {
			return Reply.fail("101", "您还未设置支付密码");
		}
		JSONArray data = new JSONArray();
		for (String[] q : w.questions) {
			data.put(new JSONObject().put("key", q[0]).put("value", question(q[0])));
		}
		return Reply.ok(data);
	}

	/**
	 * Sets the pay password with two questions and their answers; once one is set, the same
	 * questions must be answered as before to set a new one.
	 */
	private Reply bindPwd(Request req) throws JSONException {
		WalletState.Wallet w = st(req).wallet(req.user().id);
		JSONObject b = req.body();
		String pwd = b.optString("FPayPwd");
		JSONArray qs = b.optJSONArray("FQuestion");
		if (!pwd.matches("[0-9a-fA-F]{32}")) {
			return Reply.fail("101", "支付密码格式不正确");
		}
		if (qs == null || qs.length() != 2) {
			return Reply.fail("101", "请选择两个问题");
		}
		for (int i = 0; i < 2; i++) {
			JSONObject q = qs.getJSONObject(i);
			if (question(q.optString("key")) == null) {
				return Reply.fail("101", "请选择问题");
			}
			if (q.optString("value").trim().isEmpty()) {
				return Reply.fail("101", "请输入问题答案");
			}
			if (!w.questions.isEmpty() && (!w.questions.get(i)[0].equals(q.getString("key"))
					|| !w.questions.get(i)[1].equals(q.getString("value").trim()))) {
				return Reply.fail("101", "密保问题答案错误");
			}
		}
		w.questions.clear();
		for (int i = 0; i < 2; i++) {
			w.questions.add(new String[] { qs.getJSONObject(i).getString("key"), qs.getJSONObject(i).getString("value").trim() });
		}
		w.payPwd = pwd.toLowerCase();
		return Reply.ok();
	}

	private static boolean isEmail(String s) {
		return s.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	private static boolean isMobile(String s) {
		return s.matches("1\\d{10}");
	}

	/** A 6-digit code for the Alipay account (mobile or e-mail) to be bound; it is kept, not sent. */
	private Reply verifyCode(Request req) throws JSONException {
		String acct = req.body().optString("FAccount").trim();
		if (!isEmail(acct) && !isMobile(acct)) {
			return Reply.fail("101", "请输入正确的支付宝账户");
		}
		req.state().newSmsCode(acct, "bindAccount");
		return Reply.ok();
	}

	/** Binds an Alipay account {FAccount, FCode, FAccountName}, or the WeChat account {FOpenid, FNickname}. */
	private Reply bindAccount(Request req) throws JSONException {
		WalletState.Wallet w = st(req).wallet(req.user().id);
		JSONObject b = req.body();
		if (b.has("FOpenid")) {
			if (b.optString("FOpenid").isEmpty()) {
				return Reply.fail("101", "微信授权信息不完整");
			}
			w.openid = b.getString("FOpenid");
			w.nickname = b.optString("FNickname");
			return Reply.ok();
		}
		String acct = b.optString("FAccount").trim();
		String name = b.optString("FAccountName").trim();
		SmsCode sms = req.state().smsCode(acct);
		if (sms == null || !"bindAccount".equals(sms.type) || !sms.code.equals(b.optString("FCode").trim())) {
			return Reply.fail("101", "验证码错误");
		}
		if (name.isEmpty()) {
			return Reply.fail("101", "请输入真实姓名");
		}
		if (w.account(acct) != null) {
			return Reply.fail("101", "该支付宝账户已绑定");
		}
		w.accounts.add(new WalletState.Account(isEmail(acct) ? "2" : "1", acct, name));
		return Reply.ok();
	}

	/** The bound Alipay accounts: type "1" mobile, "2" e-mail; acct. */
	private Reply accounts(Request req) throws JSONException {
		JSONArray data = new JSONArray();
		for (WalletState.Account a : st(req).wallet(req.user().id).accounts) {
			data.put(new JSONObject().put("type", a.type).put("acct", a.acct));
		}
		return Reply.ok(data);
	}

	// ---- withdrawals ----

	/** {FAccount (a bound account), FMoney (yuan), FPayPwd}: the amount leaves the balance, the withdrawal is applied for (1). */
	private Reply withdraw(Request req) throws JSONException {
		WalletState ws = st(req);
		WalletState.Wallet w = ws.wallet(req.user().id);
		JSONObject b = req.body();
		long fen = WalletState.fen(b.optString("FMoney"));
		if (w.payPwd.isEmpty()) {
			return Reply.fail("101", "请先设置支付密码");
		}
		if (!w.payPwd.equalsIgnoreCase(b.optString("FPayPwd"))) {
			return Reply.fail("708", "支付密码错误");
		}
		if (w.account(b.optString("FAccount").trim()) == null) {
			return Reply.fail("101", "请选择已绑定的提现账户");
		}
		if (fen <= 0) {
			return Reply.fail("101", "请输入正确的提现金额");
		}
		if (fen > w.fen) {
			return Reply.fail("101", "钱包余额不足");
		}
		w.fen -= fen;
		w.withdrawals.add(0, new WalletState.Withdrawal(ws.nextId(), b.getString("FAccount").trim(), fen));
		return Reply.ok();
	}

	/** The user's withdrawals, newest first, page (from 1) of limit rows. */
	private Reply withdrawals(Request req) throws JSONException {
		List<WalletState.Withdrawal> all = st(req).wallet(req.user().id).withdrawals;
		int page = Math.max(1, id(String.valueOf(req.query("page"))));
		int limit = id(String.valueOf(req.query("limit")));
		limit = limit > 0 ? limit : 10;
		JSONArray data = new JSONArray();
		for (int i = (page - 1) * limit; i < all.size() && i < page * limit; i++) {
			WalletState.Withdrawal x = all.get(i);
			data.put(new JSONObject().put("FID", String.valueOf(x.id)).put("FAccount", x.account)
					.put("FStatus", String.valueOf(x.status)).put("FMoney", WalletState.yuan(x.fen))
					.put("FTradeID", x.tradeId).put("FInsertTime", String.valueOf(x.insertTime / 1000)));
		}
		return Reply.ok(data);
	}

	// ---- cashback and coupons ----

	private Reply cashbacks(Request req) throws JSONException {
		JSONArray data = new JSONArray();
		for (WalletState.Cashback c : st(req).wallet(req.user().id).cashbacks) {
			data.put(new JSONObject().put("FID", String.valueOf(c.id)).put("FPoint", WalletState.yuan(c.fen))
					.put("FExpireTime", String.valueOf(c.expireTime / 1000))
					.put("FInsertTime", String.valueOf(c.insertTime / 1000)).put("FStatus", "1"));
		}
		return Reply.ok(data);
	}

	/** The user's purchase coupons (kept with the car sources): FStatus "1" unused, "2" used. */
	private Reply coupons(Request req) throws JSONException {
		JSONArray data = new JSONArray();
		for (CarSourceState.Coupon c : CarSourceState.of(req.state()).coupons(req.user().id)) {
			data.put(new JSONObject().put("FPoint", c.point).put("FExpireTime", String.valueOf(c.expireTime / 1000))
					.put("FInsertTime", String.valueOf(c.insertTime / 1000)).put("FStatus", c.used ? "2" : "1"));
		}
		return Reply.ok(data);
	}
}
