// Stand-in for the app's REST server: wallets, pay passwords, withdrawal accounts and withdrawals, cashback, deposits paid.
package com.dalrolia.server;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the wallet group ({@link Wallets}): a wallet per user, and the deposits paid for car
 * sources, reservations, buy requests and quotes (by wallet, WeChat or Alipay). Money comes into a
 * wallet only through the operator's steps here ({@link #topUp}, {@link #cashback}, {@link #refund}).
 * Take the lock of the {@link State} around every call from a test ({@code synchronized
 * (server.state())}); handlers already hold it.
 *
 * <p>Deposit kinds (payType, as in paySync/query and config/fCash): 1 car source, 2 buy request,
 * 3 quote, 4 reservation. Withdrawal statuses: 1 applied, 2 processing, 3 paid out, 4 failed.
 */
public final class WalletState {

	/** One user's wallet. Amounts are in fen (1/100 yuan). */
	public static final class Wallet {
		public final int userId;
		public long fen;
		/** MD5 of the 6-digit pay password, lower-case hex; "" while none is set. */
		public String payPwd = "";
		/** The two security questions: {key, answer}. */
		public final List<String[]> questions = new ArrayList<String[]>();
		/** Bound Alipay accounts, oldest first. */
		public final List<Account> accounts = new ArrayList<Account>();
		/** The bound WeChat account ("" when none). */
		public String openid = "";
		public String nickname = "";
		/** Newest first. */
		public final List<Withdrawal> withdrawals = new ArrayList<Withdrawal>();
		/** Newest first. */
		public final List<Cashback> cashbacks = new ArrayList<Cashback>();

		Wallet(int userId) {
			this.userId = userId;
		}

		public boolean hasAccount() {
			return !accounts.isEmpty() || !openid.isEmpty();
		}

		public Account account(String acct) {
			for (Account a : accounts) {
				if (a.acct.equals(acct)) {
					return a;
				}
			}
			return null;
		}
	}

	/** A bound Alipay account: type "1" a mobile, "2" an e-mail address (the numbering of the account list). */
	public static final class Account {
		public final String type;
		public final String acct;
		public final String name;

		public Account(String type, String acct, String name) {
			this.type = type;
			this.acct = acct;
			this.name = name;
		}
	}

	public static final class Withdrawal {
		public final int id;
		public final String account;
		public final long fen;
		public int status = 1;
		public String tradeId = "";
		public final long insertTime = System.currentTimeMillis();

		Withdrawal(int id, String account, long fen) {
			this.id = id;
			this.account = account;
			this.fen = fen;
		}
	}

	public static final class Cashback {
		public final int id;
		public final long fen;
		public final long insertTime = System.currentTimeMillis();
		public final long expireTime = insertTime + 365L * 24 * 3600 * 1000;

		Cashback(int id, long fen) {
			this.id = id;
			this.fen = fen;
		}
	}

	/** A deposit for one record: asked for by WeChat/Alipay (paid once the app confirms it), or paid by wallet. */
	public static final class Deposit {
		public final int payType;
		public final int recordId;
		public final int userId;
		/** "1" WeChat, "2" Alipay, "3" wallet. */
		public final String method;
		public final long fen;
		/** The trade number given to WeChat/Alipay. */
		public final int tradeNo;
		public boolean paid;
		public boolean refunded;

		Deposit(int payType, int recordId, int userId, String method, long fen, int tradeNo) {
			this.payType = payType;
			this.recordId = recordId;
			this.userId = userId;
			this.method = method;
			this.fen = fen;
			this.tradeNo = tradeNo;
		}
	}

	private final Map<Integer, Wallet> wallets = new HashMap<Integer, Wallet>();
	private final Map<String, Deposit> deposits = new LinkedHashMap<String, Deposit>();
	private State state;

	WalletState() {
	}

	/** The wallet state of this server state (ids come from the server's counter). */
	public static WalletState of(State state) {
		WalletState ws = state.of(WalletState.class);
		ws.state = state;
		return ws;
	}

	/** The user's wallet, empty at first. */
	public Wallet wallet(int userId) {
		Wallet w = wallets.get(userId);
		if (w == null) {
			w = new Wallet(userId);
			wallets.put(userId, w);
		}
		return w;
	}

	/** The balance in yuan, e.g. "300.00". */
	public String balance(int userId) {
		return yuan(wallet(userId).fen);
	}

	/** The latest deposit asked for or paid for this record, or null. */
	public Deposit deposit(int payType, int recordId) {
		return deposits.get(payType + "/" + recordId);
	}

	Deposit newDeposit(int payType, int recordId, int userId, String method, long fen) {
		Deposit d = new Deposit(payType, recordId, userId, method, fen, state.nextId());
		deposits.put(payType + "/" + recordId, d);
		return d;
	}

	int nextId() {
		return state.nextId();
	}

	// ---- the operator's steps ----

	/** Money paid into the user's wallet, e.g. "500" or "88.50" yuan. */
	public void topUp(int userId, String yuan) {
		wallet(userId).fen += fen(yuan);
	}

	/** A cashback reward: listed under 我的返现 and paid into the wallet. Returns its id. */
	public int cashback(int userId, String yuan) {
		Cashback c = new Cashback(state.nextId(), fen(yuan));
		Wallet w = wallet(userId);
		w.cashbacks.add(0, c);
		w.fen += c.fen;
		return c.id;
	}

	/** The paid deposit of a record goes back into its payer's wallet. Returns the amount in yuan. */
	public String refund(int payType, int recordId) {
		Deposit d = deposit(payType, recordId);
		if (d == null || !d.paid || d.refunded) {
			throw new IllegalStateException("no paid deposit of type " + payType + " for record " + recordId + " to refund");
		}
		d.refunded = true;
		wallet(d.userId).fen += d.fen;
		return yuan(d.fen);
	}

	// ---- money as text ----

	/** Fen of a yuan amount such as "12.5"; -1 when it is not a number of at most 2 decimals. */
	static long fen(String yuan) {
		try {
			return new BigDecimal(yuan.trim()).movePointRight(2).longValueExact();
		} catch (RuntimeException e) {
			return -1;
		}
	}

	static String yuan(long fen) {
		return BigDecimal.valueOf(fen, 2).toPlainString();
	}
}
