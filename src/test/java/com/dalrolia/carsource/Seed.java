package com.dalrolia.carsource;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.CarSourceState;
import com.dalrolia.server.User;

/** What the car-source tests share: records on the stand-in server, the pickers they fill. */
final class Seed {
	private Seed() {
	}

	/** The car-source records; call it holding the lock of Phone.state(). */
	static CarSourceState cs() {
		return CarSourceState.of(Phone.state());
	}

	/** A car source of the seller in the city, reviewed and on sale to the region. */
	static CarSourceState.Source onSale(User seller, String city, String cityType, String region) {
		// cs() must be called holding this lock, so the whole source is built, given its deposit
		// and approved under one hold.
		synchronized (Phone.state()) {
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
			// The photo path carries the source's id, so each source gets its own image; source 3
			// links /img/car_3.png.
			s.photos.add(Phone.server().link("/img/car_" + s.id + ".png"));
			// The deposit is recorded before approve, giving the reviewed, on-sale source this
			// method promises.
			cs().sellerDepositPaid(s.id, "200.00");
			cs().approve(s.id);
			return s;
		}
	}

	/** A reservation of the buyer with the deposit paid (5). */
	static CarSourceState.Order reservedPaid(CarSourceState.Source s, User buyer) {
		synchronized (Phone.state()) {
			CarSourceState.Order o = cs().reserve(s, buyer.id);
			cs().buyerDepositPaid(o.id, "500.00");
			return o;
		}
	}

	/**
	 * Looks the record up by id under the lock instead of reading s.status, so the value is the
	 * held record's current one.
	 */
	static int status(CarSourceState.Source s) {
		synchronized (Phone.state()) {
			return cs().source(s.id).status;
		}
	}

	// ---- screens ----

	static Object item(Activity a, int listId, int position) {
		// Returns the adapter's data object at the position, not the row view; a listId that is
		// not a ListView throws ClassCastException.
		return ((ListView) a.findViewById(listId)).getAdapter().getItem(position);
	}

	/** FilterCarProvinceActivity's row, then FilterCarCityActivity's row, answered to from. */
	static void city(Activity from, int provinceRow, int cityRow) {
		Activity prov = Phone.next(from);
		Phone.tapRow(prov, R.id.lv_province, provinceRow);
		Activity city = Phone.next(prov);
		Phone.tapRow(city, R.id.lv_city, cityRow);
		// Results go back innermost first: the city screen answers the province screen, which then
		// answers from.
		Phone.returnResult(city, prov);
		Phone.returnResult(prov, from);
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
		// Opens the filter screen first, so the list has asked for the result that the next line
		// supplies.
		Phone.click(more, R.id.global_right_text);
		// Every field but city is -1, which here means no filter, so only the city narrows the
		// list; 999 is the request code the answer comes under.
		Phone.answer(more, 999, new Intent().putExtra("city", city).putExtra("status", -1).putExtra("L1Content2", "-1")
				.putExtra("L2Content1", "-1").putExtra("FCarInfoID", "-1"));
	}
}
