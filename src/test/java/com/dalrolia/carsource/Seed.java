package com.dalrolia.carsource;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.CarSourceState;
import com.dalrolia.server.State;
import com.dalrolia.server.User;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** What the car-source tests share: records on the stand-in server, taps on screens and dialogs. */
final class Seed {
	private Seed() {
	}

	static State state() {
		return Phone.server().state();
	}

	/** The car-source records; call it holding the lock of state(). */
	static CarSourceState cs() {
		return CarSourceState.of(state());
	}

	private static String mobile() {
		return String.format("1396%07d", state().nextId());
	}

	/** An account signed in on the phone with this FType ("2", a 4S dealer, may sell). */
	static User signIn(String type) {
		User u = Phone.signIn(mobile(), "pass1234");
		synchronized (state()) {
			u.FType = type;
		}
		Phone.account().edit().putString("FType", type).commit();
		return u;
	}

	static User other() {
		return Phone.server().createUser(mobile(), "pass1234");
	}

	/** A car source of the seller in the city, reviewed and on sale to the region. */
	static CarSourceState.Source onSale(User seller, String city, String cityType, String region) {
		synchronized (state()) {
			CarSourceState.Source s = cs().newSource(seller.id);
			s.L1Content2 = "奥迪";
			s.L2Content1 = "奥迪A4L";
			s.FCarModel = "35 TFSI 自动标准型";
			s.FCarLogoAddr = Phone.server().link("/img/brand_1.png");
			s.FCarColors = "冰川白/黑色";
			s.FPrice = "25.5";
			s.FStandard = "2";
			s.FCity = city;
			s.FCityType = cityType;
			s.FLogisticsCity = region;
			s.FExtra = "原版原漆";
			s.FCreateDate = "半年内";
			s.photos.add(Phone.server().link("/img/car_" + s.id + ".png"));
			cs().sellerDepositPaid(s.id, "200.00");
			cs().approve(s.id);
			return s;
		}
	}

	/** A reservation of the buyer with the deposit paid (5). */
	static CarSourceState.Order reservedPaid(CarSourceState.Source s, User buyer) {
		synchronized (state()) {
			CarSourceState.Order o = cs().reserve(s, buyer.id);
			cs().buyerDepositPaid(o.id, "500.00");
			return o;
		}
	}

	static int status(CarSourceState.Source s) {
		synchronized (state()) {
			return cs().source(s.id).status;
		}
	}

	// ---- screens ----

	/** The first shown text view with this text; only a clickable one when asked. */
	static View find(View root, String text, boolean clickable) {
		if (root.getVisibility() == View.VISIBLE && root instanceof TextView
				&& ((TextView) root).getText().toString().equals(text) && (root.isClickable() || !clickable)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View v = find(((ViewGroup) root).getChildAt(i), text, clickable);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** Taps the button showing this text. */
	static void tap(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text, true);
		assertNotNull("no \"" + text + "\" on " + a.getClass().getSimpleName(), v);
		Phone.click(v);
	}

	static void row(Activity a, int listId, int position) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		Phone.settle();
	}

	static Object item(Activity a, int listId, int position) {
		return ((ListView) a.findViewById(listId)).getAdapter().getItem(position);
	}

	static int count(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/** Taps the text in the newest shown dialog that has it. */
	static void inDialog(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), text, false) : null;
			if (v != null) {
				Phone.click(v);
				return;
			}
		}
		throw new AssertionError("no dialog shows \"" + text + "\"");
	}

	static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		TextView msg = (TextView) d.findViewById(R.id.tv_msg);
		return msg != null ? msg.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** OK on the newest message dialog (BaseActivity.showDialogMsg), which closes it. */
	static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Phone.settle();
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Answers the request the activity started last (a picker the test plays) with a result. */
	static void answer(Activity a, int resultCode, Intent data) {
		Intent request = shadowOf(a).getNextStartedActivity();
		assertNotNull(a.getClass().getSimpleName() + " started nothing", request);
		shadowOf(a).receiveResult(request, resultCode, data);
		Phone.settle();
	}

	/** FilterCarProvinceActivity's row, then FilterCarCityActivity's row, answered to from. */
	static void city(Activity from, int provinceRow, int cityRow) {
		Activity prov = Phone.next(from);
		row(prov, R.id.lv_province, provinceRow);
		Activity city = Phone.next(prov);
		row(city, R.id.lv_city, cityRow);
		Phone.returnResult(city, prov);
		Phone.returnResult(prov, from);
	}

	/** A picker with a view per choice: taps the one with the tag, answered to from. */
	static void tag(Activity from, String tag) {
		Activity picker = Phone.next(from);
		Phone.click(picker.getWindow().getDecorView().findViewWithTag(tag));
		Phone.returnResult(picker, from);
	}

	/** A custom-text screen: types the text, presses 确定, answered to from. */
	static void custom(Activity from, int editId, String text) {
		Activity screen = Phone.next(from);
		Phone.type(screen, editId, text);
		Phone.click(screen, R.id.global_right_text);
		Phone.returnResult(screen, from);
	}

	/** The list's filter result as FilterActivity gives it, with only a city. */
	static void filterCity(MoreCarSourceActivity more, String city) {
		Phone.click(more, R.id.global_right_text);
		answer(more, 999, new Intent().putExtra("city", city).putExtra("status", -1).putExtra("L1Content2", "-1")
				.putExtra("L2Content1", "-1").putExtra("FCarInfoID", "-1"));
	}
}
