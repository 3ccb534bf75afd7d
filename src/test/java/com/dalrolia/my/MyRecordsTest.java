/*
 * Checks the four lists of the 我的委托 screen against records seeded straight into the buy-car and
 * car-source state. It checks each row's status text, what a tap opens, how deposit prompts lead
 * to PrePayActivity, the per-second countdowns and the page picked by the "item" extra. A second
 * test checks that reloading after page 2 replaces the list instead of appending to it.
 */
package com.dalrolia.my;

import static com.dalrolia.Phone.*;
import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.server.*;
import com.dalrolia.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** 我的委托: the four lists of one's own records, what a tap on a row opens, the countdowns. */
@RunWith(RobolectricTestRunner.class)
public class MyRecordsTest {

	/**
	 * Collects each row's status text, top to bottom, so a whole list can be compared as one
	 * string.
	 */
	static List<String> statuses(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(a, listId); i++) {
			out.add(text(row(a, listId, i), R.id.status));
		}
		return out;
	}

	@Test
	public void theFourPagesListMyRecordsAndATapOpensTheScreenOfTheRowsStatus() {
		User u = signIn();
		User other = other();
		int[] id;
		synchronized (state()) {
			BuyCarState bs = BuyCarState.of(state());
			BuyCarState.FindCar unpaid = bs.newRequest(u.id);
			BuyCarState.FindCar searching = bs.newRequest(u.id);
			// The 7200-second request gets its deposit paid and shows first as 发布中; the unpaid one
			// follows.
			searching.limitSeconds = 7200;
			bs.requestDepositPaid(searching.id, "1");
			// u quotes on another user's request, and status 5 makes it show in the offers list as
			// awaiting payment.
			BuyCarState.Quote quote = bs.newQuote(bs.newRequest(other.id), u.id);
			quote.FPrice = "11";
			quote.status = 5;
			CarSourceState cs = CarSourceState.of(state());
			CarSourceState.Source unpaidSource = cs.newSource(u.id);
			CarSourceState.Source onSale = cs.newSource(u.id);
			onSale.status = 3;
			onSale.expireAt = System.currentTimeMillis() + 3600000;
			CarSourceState.Order reserved = cs.reserve(cs.newSource(other.id), u.id);
			CarSourceState.Source bought = cs.newSource(other.id);
			CarSourceState.Order ordering = cs.reserve(bought, u.id);
			// The order moved to 6 is row 0 of the reserve list (等待付款), and the unpaid fresh
			// reservation is row 1.
			cs.move(bought, ordering, 6);
			id = new int[] {unpaid.id, searching.id, quote.id, unpaidSource.id, onSale.id, reserved.id, ordering.id};
		}
		Activity me = tab(R.id.radio_button3);
		click(me, "我的委托");
		MyDelegateActivity d = Phone.next(me, MyDelegateActivity.class);
		assertEquals("[发布中, 创建成功,等待交保证金]", statuses(d, R.id.lv_buycar_mine).toString());
		assertEquals("[等待买家付款]", statuses(d, R.id.lv_buycar_offer).toString());
		assertEquals("[车源发布中, 未交保证金]", statuses(d, R.id.lv_carsource_mine).toString());
		assertEquals("[等待付款, 未交保证金]", statuses(d, R.id.lv_carsource_reserve).toString());

		// list, row, screen, extra, id (a deposit dialog's "确定" opens PrePayActivity with fromWhere 2, 0, 1)
		Object[][] taps = {{R.id.lv_buycar_mine, 0, "BuyCarDetailActivity_Mine", "FID", id[1]},
				{R.id.lv_buycar_mine, 1, "PrePayActivity", "FID", id[0]},
				{R.id.lv_buycar_offer, 0, "OrderBuyCarActivity", "FOrderID", id[2]},
				{R.id.lv_carsource_mine, 0, "CarSourceDetailActivity_Mine", "FID", id[4]},
				{R.id.lv_carsource_mine, 1, "PrePayActivity", "FID", id[3]},
				{R.id.lv_carsource_reserve, 0, "OrderCarSourceActivity", "FOrderID", id[6]},
				{R.id.lv_carsource_reserve, 1, "PrePayActivity", "FID", id[5]}};
		int[] fromWhere = {2, 0, 1};
		int pays = 0;
		for (Object[] t : taps) {
			// If the latest dialog changes after the tap, the row asked for its deposit; if it
			// stays the same, the row opened a screen directly.
			Dialog before = ShadowDialog.getLatestDialog();
			tapRow(d, (Integer) t[0], (Integer) t[1]);
			Dialog ask = ShadowDialog.getLatestDialog();
			if (ask != before) {
				assertEquals("你还没交保证金,是否现在去缴纳保证金", Phone.dialogText(ask));
				// Confirming closes the prompt and starts PrePayActivity for that record.
				Phone.click(ask.findViewById(R.id.tv_qd));
				assertFalse(ask.isShowing());
			}
			Intent i = shadowOf(d).getNextStartedActivity();
			// Only the simple class name is compared, with the package stripped.
			assertEquals(t[2], i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			assertEquals(String.valueOf(t[4]), i.getStringExtra((String) t[3]));
			if (t[2].equals("PrePayActivity")) {
				// The three deposit rows come in the order buy-car, own source, reservation, and
				// carry fromWhere 2, 0 and 1.
				assertEquals(fromWhere[pays++], i.getIntExtra("fromWhere", -1));
			}
		}

		// the countdowns run down each second
		int left = Integer.parseInt(((BuyCar) ((ListView) d.findViewById(R.id.lv_buycar_mine)).getAdapter().getItem(0)).FLimitTime);
		// One second later the first row's countdown shows one second less, formatted by
		// Utils.getTime.
		Phone.later(1000);
		TextView countdown = (TextView) row(d, R.id.lv_buycar_mine, 0).findViewById(R.id.countdown);
		assertEquals(Utils.getTime(left - 1), countdown.getText().toString());
		assertEquals(View.VISIBLE, countdown.getVisibility());
		// a request whose limit time is empty is drawn without a countdown
		((BuyCar) ((ListView) d.findViewById(R.id.lv_buycar_mine)).getAdapter().getItem(1)).FLimitTime = "";
		assertEquals(View.INVISIBLE, row(d, R.id.lv_buycar_mine, 1).findViewById(R.id.countdown).getVisibility());

		// after a payment the caller opens the page its "item" names
		d = Phone.open(MyDelegateActivity.class, new Intent(Phone.app(), MyDelegateActivity.class).putExtra("item", 3));
		// Item 3 selects the pager's fourth page and colors its tab red.
		assertEquals(3, ((ViewPager) d.findViewById(R.id.pager)).getCurrentItem());
		assertEquals(Color.RED, ((TextView) d.findViewById(R.id.item3)).getCurrentTextColor());
	}

	@Test
	public void aReturnAfterLoadingMoreReloadsPageOneWithoutDoubling() {
		User u = signIn();
		synchronized (state()) {
			// Eleven requests, one more than a page of 10.
			for (int i = 0; i < 11; i++) {
				BuyCarState.of(state()).newRequest(u.id);
			}
		}
		MyDelegateActivity d = Phone.open(MyDelegateActivity.class);
		assertEquals(10, rows(d, R.id.lv_buycar_mine));
		scrollToEnd(d, R.id.lv_buycar_mine);
		assertEquals(11, rows(d, R.id.lv_buycar_mine));
		// onStart reloads page 1; 10 rows, not 21, shows that the loaded rows are replaced.
		InstrumentationRegistry.getInstrumentation().callActivityOnStart(d);
		Phone.settle();
		assertEquals(10, rows(d, R.id.lv_buycar_mine));
	}
}
