package com.dalrolia.buycar;

import android.app.Activity;
import android.content.Intent;

import com.dalrolia.Phone;
import com.dalrolia.server.BuyCarState;
import com.dalrolia.server.BuyCarState.FindCar;
import com.dalrolia.server.BuyCarState.Quote;
import com.dalrolia.server.User;

/** What the buy-car tests share: accounts and records on the stand-in server, the pickers they fill. */
final class Desk {
	private Desk() {
	}

	/** The buy-car records; call it holding the lock of state(). */
	static BuyCarState bc() {
		return BuyCarState.of(Phone.state());
	}

	/** A new account, signed in on the phone; type "1" with isActive "1" is a certified dealer. */
	static User signIn(String type) {
		User u = Phone.signInAs(type);
		synchronized (Phone.state()) {
			// The flag is set both on the server's user and in the phone's account, so the server
			// and the screens agree.
			u.isActive = "1";
			u.FName = "车商" + u.id;
		}
		Phone.account().edit().putString("isActive", "1").commit();
		return u;
	}

	/** Puts this account on the phone, as a login does. */
	static void as(User u) {
		Phone.account().edit().putString("username", u.mobile).putString("userID", "" + u.id)
				.putString("token", u.token).putString("FType", u.FType).putString("isActive", u.isActive).commit();
	}

	/** A paid request of the buyer, searching (an Audi A4L under this brand name). */
	static FindCar searching(User buyer, String brand) {
		// One lock covers creating and paying, so no other access to the state sees the request
		// unpaid.
		synchronized (Phone.state()) {
			FindCar f = unpaid(buyer, brand);
			bc().requestDepositPaid(f.id, "100.00");
			return f;
		}
	}

	/** The same, its deposit unpaid. */
	static FindCar unpaid(User buyer, String brand) {
		synchronized (Phone.state()) {
			FindCar f = bc().newRequest(buyer.id);
			f.L1Content2 = brand;
			f.L2Content1 = "奥迪A4L";
			f.FCarModel = "35 TFSI 自动标准型";
			f.FCarColors = "冰川白/黑色";
			f.FStandard = "2";
			// The value is in seconds, not millis: 15 days ahead is now + 15 × 86400 = now +
			// 1,296,000.
			f.FGetCarTime = "" + (System.currentTimeMillis() / 1000 + 15 * 86400);
			f.FPrice = "25.0";
			f.FCity = "3";
			f.FLiceneCity = "246";
			f.FInvoiceType = "2";
			// 4 h = 14400 s.
			f.limitSeconds = 4 * 3600;
			return f;
		}
	}

	/** A paid quote of the dealer on the request. */
	static Quote quoted(User dealer, FindCar f, String price) {
		synchronized (Phone.state()) {
			Quote q = bc().newQuote(f, dealer.id);
			q.FPrice = price;
			q.FCity = "244";
			q.FCreateDate = "半年内";
			q.photos.add(Phone.server().link("/img/quote_" + q.id + ".png"));
			bc().quoteDepositPaid(q.id, "500.00");
			return q;
		}
	}

	/** The buyer chose the quote; from status 5 on, with the order of Li Si. */
	static void chosen(FindCar f, Quote q, int status) {
		synchronized (Phone.state()) {
			f.orderId = q.id;
			// This is in millis, one hour ahead, unlike FGetCarTime, which is in seconds.
			f.clockEnds = System.currentTimeMillis() + 3600 * 1000;
			f.status = status;
			q.status = status;
			// Below status 5 the receiver and the invoice title stay unset.
			if (status >= 5) {
				f.FReceiptMan = "李四";
				f.FInvoiceTitle = "某某贸易公司";
			}
		}
	}

	static int status(FindCar f) {
		synchronized (Phone.state()) {
			return bc().request(f.id).status;
		}
	}

	/** Opens a screen on a record, as the lists do (extra FID, or FOrderID for the dealer's order). */
	static <T extends Activity> T open(Class<T> screen, int id) {
		// OrderBuyCarActivity reads FOrderID; every other screen reads FID.
		String key = screen == OrderBuyCarActivity.class ? "FOrderID" : "FID";
		return Phone.open(screen, new Intent(Phone.app(), screen).putExtra(key, "" + id));
	}

	// ---- screens ----

	/** The texts of these views, joined with spaces. */
	static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			// No space goes before the first text. An empty first text also drops the space before
			// the second.
			sb.append(sb.length() == 0 ? "" : " ").append(Phone.text(a.getWindow().getDecorView(), id));
		}
		return sb.toString();
	}

	/** Follows the list picker the screen started, taps its row, hands the result back. */
	static void pickRow(Activity parent, int listId, int position) {
		Activity picker = Phone.next(parent);
		Phone.tapRow(picker, listId, position);
		Phone.returnResult(picker, parent);
	}
}
