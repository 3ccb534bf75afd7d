/*
 * Robolectric tests of the car-source list: paging, pull-to-refresh, the filter screen, and which
 * screen each row opens. Sources are seeded through Seed as another user's or the signed-in
 * user's. A few are moved on to reserved or ordered states under the Phone.state() lock. The list
 * is then read back through ids, which collects each loaded row's FID in display order, so
 * assertions can compare against the seeded ids.
 */
package com.dalrolia.carsource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.carsource.entity.CarSource;
import com.dalrolia.filter.FilterActivity;
import com.dalrolia.server.CarSourceState.Order;
import com.dalrolia.server.CarSourceState.Source;
import com.dalrolia.server.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Browsing and filtering the car sources. */
@RunWith(RobolectricTestRunner.class)
public class CarSourceListTest {

	/**
	 * Only rows already in the adapter are read, so the result grows as pages load.
	 */
	static List<String> ids(MoreCarSourceActivity more) {
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < Phone.rows(more, R.id.carlist); i++) {
			ids.add(((CarSource) Seed.item(more, R.id.carlist, i)).FID);
		}
		return ids;
	}

	@Test
	public void browsesTenAtATimeFromTheHomeTab() throws Exception {
		Phone.signInAs("0");
		User seller = Phone.other();
		List<String> seeded = new ArrayList<String>();
		for (int i = 0; i < 11; i++) {
			// Eleven sources from another seller: one page of 10 and one more.
			seeded.add(String.valueOf(Seed.onSale(seller, "1", "3", "2").id));
		}
		CarsourceActivity home = Phone.open(CarsourceActivity.class);
		Phone.click(home, "更多车源");
		MoreCarSourceActivity more = Phone.next(home, MoreCarSourceActivity.class);
		assertEquals(10, Phone.rows(more, R.id.carlist));
		// The last seeded source is row 0, so the list shows the newest first.
		assertEquals(seeded.get(10), ids(more).get(0));
		View first = Phone.row(more, R.id.carlist, 0);
		assertEquals("奥迪 奥迪A4L", Phone.text(first, R.id.name));
		assertEquals("东城区", Phone.text(first, R.id.city));

		Phone.scrollToEnd(more, R.id.carlist);
		assertTrue(ids(more).containsAll(seeded));
		// Scrolls until the end toast shows, at most 20 times, so a list that never reports its
		// end fails the assert below instead of looping.
		for (int i = 0; i < 20 && !"没有更多数据".equals(Phone.toast()); i++) {
			Phone.scrollToEnd(more, R.id.carlist);
		}
		assertEquals("没有更多数据", Phone.toast());

		// The refresh listener is read from SwipeRefreshLayout's private mListener field so that a
		// pull-to-refresh can be fired without a touch gesture.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(more.findViewById(R.id.refresh_view))).onRefresh();
		Phone.settle();
		// After the refresh the list is back to its first page of 10 rows.
		assertEquals(10, Phone.rows(more, R.id.carlist));
	}

	@Test
	public void filterReloadsWithCityStatusAndBrand() throws Exception {
		Phone.signInAs("0");
		User seller = Phone.other();
		MoreCarSourceActivity more = Phone.open(MoreCarSourceActivity.class);
		Phone.click(more, R.id.global_right_text);
		FilterActivity filter = Phone.next(more, FilterActivity.class);
		filter.clickCity(null);
		// City 373 used for the seeds is the id this province and city pick sends, so the seeds
		// fall inside the city filter.
		Seed.city(filter, 25, 1);
		String cityId = "373";
		assertEquals("西藏自治区日喀则市", Phone.text(filter, R.id.tv_city));
		filter.clickStatus(null);
		Phone.pick(filter, "2");
		filter.clickBand(null);
		Activity band = Phone.next(filter);
		Phone.tapRow(band, R.id.country_lvcountry, "宝马");
		Phone.returnResult(band, filter);
		assertEquals("期货", Phone.text(filter, R.id.tv_status));
		assertEquals("宝马", Phone.text(filter, R.id.tv_band));

		// All three are seeded after the filter is set but before OK, so the reload triggered by
		// OK sees them.
		Source match = Seed.onSale(seller, cityId, "3", "1");
		Source spot = Seed.onSale(seller, cityId, "3", "1");
		Source audi = Seed.onSale(seller, cityId, "3", "1");
		synchronized (Phone.state()) {
			// match has both brand and status, spot only the brand, audi only the status. Only
			// match passes all three filters.
			match.L1Content2 = spot.L1Content2 = "宝马";
			match.FCarStatus = audi.FCarStatus = "2";
		}
		filter.clickOK(null);
		Phone.returnResult(filter, more);
		assertEquals(List.of(String.valueOf(match.id)), ids(more));
	}

	@Test
	public void rowsOpenTheScreenOfTheirStatusAndOwner() {
		User me = Phone.signInAs("2");
		User other = Phone.other();
		Source own = Seed.onSale(me, "390", "3", "1");
		Source onSale = Seed.onSale(other, "390", "3", "1");
		Source reserved = Seed.onSale(other, "390", "3", "1");
		Seed.reservedPaid(reserved, Phone.other());
		Source ordered = Seed.onSale(other, "390", "3", "1");
		Order order = Seed.reservedPaid(ordered, me);
		Source strangers = Seed.onSale(other, "390", "3", "1");
		Order theirs = Seed.reservedPaid(strangers, Phone.other());
		synchronized (Phone.state()) {
			// Both orders move to state 6; one is the signed-in user's own purchase, the other
			// belongs to a stranger.
			Seed.cs().move(ordered, order, 6);
			Seed.cs().move(strangers, theirs, 6);
		}
		MoreCarSourceActivity more = Phone.open(MoreCarSourceActivity.class);
		Seed.filterCity(more, "390");
		List<String> listed = ids(more);
		// All five sources in city 390 are listed, whatever their owner or status.
		assertEquals(5, listed.size());

		int ownRow = listed.indexOf(String.valueOf(own.id));
		// The user's own source is marked with iv_mine and opens the owner's detail screen.
		assertEquals(View.VISIBLE, Phone.row(more, R.id.carlist, ownRow).findViewById(R.id.iv_mine).getVisibility());
		Phone.tapRow(more, R.id.carlist, ownRow);
		Intent i = shadowOf(more).getNextStartedActivity();
		assertEquals(CarSourceDetailActivity_Mine.class.getName(), i.getComponent().getClassName());
		assertEquals(String.valueOf(own.id), i.getStringExtra("FID"));
		// Sources that are on sale or reserved by someone else open the ordinary detail screen
		// with their FID.
		for (Source s : new Source[] {onSale, reserved}) {
			Phone.tapRow(more, R.id.carlist, listed.indexOf(String.valueOf(s.id)));
			i = shadowOf(more).getNextStartedActivity();
			assertEquals(CarSourceDetailActivity.class.getName(), i.getComponent().getClassName());
			assertEquals(String.valueOf(s.id), i.getStringExtra("FID"));
		}
		Phone.tapRow(more, R.id.carlist, listed.indexOf(String.valueOf(strangers.id)));
		assertNull(shadowOf(more).getNextStartedActivity()); // another buyer's order stays closed
		// A source the user ordered opens the buyer's order screen, showing the order id and the
		// awaiting-payment status.
		Phone.tapRow(more, R.id.carlist, listed.indexOf(String.valueOf(ordered.id)));
		OrderCarSourceActivity buyer = Phone.next(more, OrderCarSourceActivity.class);
		assertEquals("订单编号:" + order.id, Phone.text(buyer, R.id.order_number));
		assertEquals("预定成功,请付款", Phone.text(buyer, R.id.statusTV));
	}
}
