package com.dalrolia.buycar;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.BuyCarState;
import com.dalrolia.server.BuyCarState.FindCar;
import com.dalrolia.server.BuyCarState.Quote;
import com.dalrolia.server.State;
import com.dalrolia.server.User;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

/** What the buy-car tests share: accounts and records on the stand-in server, taps on lists and dialogs. */
final class Desk {
	private Desk() {
	}

	static State state() {
		return Phone.server().state();
	}

	/** The buy-car records; call it holding the lock of state(). */
	static BuyCarState bc() {
		return BuyCarState.of(state());
	}

	/** A new account, signed in on the phone; type "1" with isActive "1" is a certified dealer. */
	static User signIn(String type) {
		User u = Phone.signIn(String.format("1377%07d", state().nextId()), "pass1234");
		synchronized (state()) {
			u.FType = type;
			u.isActive = "1";
			u.FName = "车商" + u.id;
		}
		Phone.account().edit().putString("FType", type).putString("isActive", "1").commit();
		return u;
	}

	/** Puts this account on the phone, as a login does. */
	static void as(User u) {
		Phone.account().edit().putString("username", u.mobile).putString("userID", "" + u.id)
				.putString("token", u.token).putString("FType", u.FType).putString("isActive", u.isActive).commit();
	}

	/** A paid request of the buyer, searching (an Audi A4L under this brand name). */
	static FindCar searching(User buyer, String brand) {
		synchronized (state()) {
			FindCar f = unpaid(buyer, brand);
			bc().requestDepositPaid(f.id, "100.00");
			return f;
		}
	}

	/** The same, its deposit unpaid. */
	static FindCar unpaid(User buyer, String brand) {
		synchronized (state()) {
			FindCar f = bc().newRequest(buyer.id);
			f.L1Content2 = brand;
			f.L2Content1 = "奥迪A4L";
			f.FCarModel = "35 TFSI 自动标准型";
			f.FCarColors = "冰川白/黑色";
			f.FStandard = "2";
			f.FGetCarTime = "" + (System.currentTimeMillis() / 1000 + 15 * 86400);
			f.FPrice = "25.0";
			f.FCity = "3";
			f.FLiceneCity = "246";
			f.FInvoiceType = "2";
			f.limitSeconds = 4 * 3600;
			return f;
		}
	}

	/** A paid quote of the dealer on the request. */
	static Quote quoted(User dealer, FindCar f, String price) {
		synchronized (state()) {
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
		synchronized (state()) {
			f.orderId = q.id;
			f.clockEnds = System.currentTimeMillis() + 3600 * 1000;
			f.status = status;
			q.status = status;
			if (status >= 5) {
				f.FReceiptMan = "李四";
				f.FInvoiceTitle = "某某贸易公司";
			}
		}
	}

	static int status(FindCar f) {
		synchronized (state()) {
			return bc().request(f.id).status;
		}
	}

	/** Opens a screen on a record, as the lists do (extra FID, or FOrderID for the dealer's order). */
	static <T extends Activity> T open(Class<T> screen, int id) {
		String key = screen == OrderBuyCarActivity.class ? "FOrderID" : "FID";
		return Phone.open(screen, new Intent(Phone.app(), screen).putExtra(key, "" + id));
	}

	// ---- screens ----

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The texts of these views, joined with spaces. */
	static String text(Activity a, int... ids) {
		StringBuilder sb = new StringBuilder();
		for (int id : ids) {
			sb.append(sb.length() == 0 ? "" : " ").append(text(a.getWindow().getDecorView(), id));
		}
		return sb.toString();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	static void tapTag(Activity a, String tag) {
		Phone.click(a.getWindow().getDecorView().findViewWithTag(tag));
	}

	/** Follows the picker the screen started, taps the choice with this tag, hands the result back. */
	static void pick(Activity parent, String tag) {
		Activity picker = Phone.next(parent);
		tapTag(picker, tag);
		Phone.returnResult(picker, parent);
	}

	/** The same for a list picker's row. */
	static void pickRow(Activity parent, int listId, int position) {
		Activity picker = Phone.next(parent);
		row(picker, listId, position);
		Phone.returnResult(picker, parent);
	}

	static void row(Activity a, int listId, int position) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, position);
		Phone.settle();
	}

	static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/** Taps the button with this label in the newest dialog. */
	static void inDialog(String label) {
		ArrayList<View> found = new ArrayList<View>();
		ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
		Phone.click(found.get(0));
	}

	/** The message of the newest dialog. */
	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView msg = (TextView) d.findViewById(R.id.tv_msg);
		return msg != null ? msg.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Presses the positive button of the newest AlertDialog, which then closes. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	/** Answers the request the activity started last (a picker the test plays) with a result. */
	static void answer(Activity a, int resultCode, Intent data) {
		Intent request = shadowOf(a).getNextStartedActivity();
		assertNotNull(a.getClass().getSimpleName() + " started nothing", request);
		shadowOf(a).receiveResult(request, resultCode, data);
		Phone.settle();
	}
}
