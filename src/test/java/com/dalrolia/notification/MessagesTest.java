/*
 * Checks the messages tab and push handling against seeded server state. Tests seed messages or
 * records through Inbox, BuyCarState and CarSourceState while holding Phone.state()'s lock, open
 * the tab by its radio button, and read the rows back through titles(). The push tests take a
 * PushAgent, dispatch UMessage objects whose custom JSON carries the routing keys, and then
 * inspect either the posted Notification or the activity that a tap on it starts. records() builds
 * one record for each kind of event, and two tests read its returned ids.
 */
package com.dalrolia.notification;

import static com.dalrolia.Phone.*;
import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.buycar.entity.BuyCar;
import com.dalrolia.server.*;
import com.dalrolia.user.LoginActivity2;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The messages tab (its two lists, what a tap on a message opens, paging, an expired login) and push messages. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** Titles of the list's rows, " *" marking the unread. */
	static List<String> titles(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		// The row count is asked again on each round, and the rows are read in display order, so
		// the expected lists below run newest first.
		for (int i = 0; i < rows(a, listId); i++) {
			View row = row(a, listId, i);
			out.add(text(row, R.id.title)
					+ (row.findViewById(R.id.unread).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return out;
	}

	@Test
	public void theTabShowsAssistantAndSystemMessagesAndATapOpensThem() {
		User u = signIn();
		synchronized (state()) {
			// note and link write to u's assistant list, and announce writes to the notification
			// list, as the two lists read below show.
			Inbox.of(state()).note(u.id, "认证结果", "已通过");
			Inbox.of(state()).link(u.id, "http://127.0.0.1/activity", "新春活动", "看看");
			Inbox.of(state()).announce("系统维护通知", "今晚维护");
		}
		Activity tab = tab(R.id.radio_button2);
		// The link was added after the note, so it comes first, and both rows are still unread.
		assertEquals("[新春活动 *, 认证结果 *]", titles(tab, R.id.assistantlist).toString());
		tapRow(tab, R.id.assistantlist, 1);
		assertEquals("已通过", Phone.text(Phone.next(tab, MsgDetailActivity.class), R.id.tv_msg));
		// A link message opens no screen. Its tap starts an ACTION_VIEW intent for the stored URL.
		tapRow(tab, R.id.assistantlist, 0);
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/activity", web.getAction() + " " + web.getDataString());

		// btn_notification switches the tab to the system list.
		Phone.click(tab, R.id.btn_notification);
		assertEquals("系统维护通知 *", titles(tab, R.id.notificationlist).get(0));
		tapRow(tab, R.id.notificationlist, 0);
		assertEquals("今晚维护", Phone.text(Phone.next(tab, MsgDetailActivity.class), R.id.tv_msg));
		Phone.click(tab, R.id.btn_assistant);
		assertEquals("[新春活动, 认证结果]", titles(tab, R.id.assistantlist).toString()); // read once listed
	}

	/**
	 * u's records, moved by the events that write u's messages: [0] u's request, a quote came, its time
	 * ran out; [1] another's request, [2] u's quote on it, paid; [3] u's car source, approved; [4]
	 * another's car source, [5] u's reservation of it, shipped.
	 */
	static int[] records(User u) {
		User other = other();
		synchronized (state()) {
			BuyCarState bs = BuyCarState.of(state());
			BuyCarState.FindCar mine = bs.newRequest(u.id);
			BuyCarState.FindCar theirs = bs.newRequest(other.id);
			// A one-hour limit is set on both requests before their deposits and quotes are
			// recorded.
			mine.limitSeconds = theirs.limitSeconds = 3600;
			bs.requestDepositPaid(mine.id, "1");
			bs.requestDepositPaid(theirs.id, "1");
			BuyCarState.Quote toMe = bs.newQuote(mine, other.id);
			BuyCarState.Quote quote = bs.newQuote(theirs, u.id);
			toMe.FPrice = quote.FPrice = "12.5";
			bs.quoteDepositPaid(toMe.id, "1");
			bs.quoteDepositPaid(quote.id, "1");
			// Statuses, orderId and the voucher URL are written straight onto the records, which
			// is allowed because the whole method holds the state's lock, and checkVoucher then
			// runs on them.
			theirs.status = quote.status = 5;
			theirs.orderId = quote.id;
			theirs.paymentVoucherUrl = "http://127.0.0.1/v.jpg";
			bs.checkVoucher(theirs.id, true);
			CarSourceState cs = CarSourceState.of(state());
			CarSourceState.Source source = cs.newSource(u.id);
			source.status = 2;
			cs.approve(source.id);
			CarSourceState.Source car = cs.newSource(other.id);
			CarSourceState.Order order = cs.reserve(car, u.id);
			cs.move(car, order, 7);
			cs.ship(order.id);
			// This runs last, so its message is the newest. Tracing the calls, the assistant list
			// reads 报价结束 (here), 卖家已发货 (ship), 车源发布成功 (approve), 买家已付款 (checkVoucher), 有人报价 (the
			// quote to u).
			bs.timeRunsOut(mine.id);
			return new int[] {mine.id, theirs.id, quote.id, source.id, car.id, order.id};
		}
	}

	@Test
	public void eventsWriteMessagesWhoseTapOpensTheScreenOfTheRecordsStatus() {
		records(signIn());
		Activity tab = tab(R.id.radio_button2);
		assertEquals("[报价结束 *, 卖家已发货 *, 车源发布成功 *, 买家已付款 *, 有人报价 *]", titles(tab, R.id.assistantlist).toString());
		// Ordered to match the titles above, so tapping row i must start opens[i].
		String[] opens = {"BuyCarCheckOfferActivity", "OrderCarSourceActivity", "CarSourceDetailActivity_Mine",
				"OrderBuyCarActivity", "BuyCarDetailActivity_Mine"};
		for (int i = 0; i < opens.length; i++) {
			tapRow(tab, R.id.assistantlist, i);
			// replaceAll strips everything up to the last dot, so a short class name such as
			// .order.OrderBuyCarActivity compares as OrderBuyCarActivity.
			assertEquals(opens[i], shadowOf(tab).getNextStartedActivity().getComponent().getShortClassName().replaceAll(".*\\.", ""));
		}
	}

	@Test
	public void pagesLoadTenAtATimeAndAReturnReloadsPageOneWithoutDoubling() {
		User u = signIn();
		synchronized (state()) {
			for (int i = 1; i <= 12; i++) {
				Inbox.of(state()).note(u.id, "消息" + i, "内容" + i);
			}
		}
		Activity tab = tab(R.id.radio_button2);
		// With twelve notes, the first page holds the ten newest. Scrolling to the end adds the
		// last two, making row 11 the oldest, 消息1. A further scroll finds nothing more and leaves
		// twelve rows.
		assertEquals(10, rows(tab, R.id.assistantlist));
		scrollToEnd(tab, R.id.assistantlist);
		assertEquals("消息1 *", titles(tab, R.id.assistantlist).get(11));
		scrollToEnd(tab, R.id.assistantlist);
		assertEquals("没有更多数据", toast());
		assertEquals(12, rows(tab, R.id.assistantlist));

		// Pausing and resuming through Instrumentation reloads page one. Ten rows, not twenty-two,
		// shows the old rows were cleared first, and 消息12 is on top without its unread mark
		// because it was listed before.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tab);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tab);
		Phone.settle();
		assertEquals(10, rows(tab, R.id.assistantlist));
		assertEquals("消息12", titles(tab, R.id.assistantlist).get(0));
	}

	@Test
	public void anExpiredLoginOffersToSignInAgainOnBothLists() {
		signIn();
		// A token the server does not know makes the tab's first load show the re-login dialog.
		Phone.account().edit().putString("token", "expired").commit();
		Activity tab = tab(R.id.radio_button2);
		assertEquals("登录信息已过期！\n去重新登录", dialogText());
		// The dialog is dismissed so that the next getLatestDialog returns the one raised by the
		// system list's own load.
		ShadowDialog.getLatestDialog().dismiss();
		Phone.click(tab, R.id.btn_notification);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("登录信息已过期！\n去重新登录", dialogText(d));
		Phone.click(d.findViewById(R.id.tv_qd));
		// Both values must be empty strings. Had either been removed, getString would give null,
		// and the joined text would read "nullnull" or contain "null".
		assertEquals("", Phone.account().getString("token", null) + Phone.account().getString("userID", null));
		Phone.next(tab, LoginActivity2.class);
		// After LoginActivity2 was taken from the queue, no further activity was started.
		assertNull(Phone.started(tab));
	}

	// ---- push, through MyApplication's handlers ----

	static PushAgent push() {
		PushAgent push = PushAgent.getInstance(Phone.app());
		push.enable(null);
		Phone.settle();
		return push;
	}

	static UMessage msg(int builder, String custom) {
		UMessage m = new UMessage();
		m.title = "佳佳购车";
		m.text = "您有一条新消息";
		// builder_id picks the notification's look: 1 gives the app's notification_view layout,
		// while 0 leaves contentView null, as the last test below checks.
		m.builder_id = builder;
		m.custom = custom;
		return m;
	}

	@Test
	public void aPushFromOneselfOrForOtherUserTypesIsNotShownBuilderOneIsTheAppsOwn() {
		User u = signIn();
		Phone.account().edit().putString("FType", "2").commit();
		PushAgent push = push();
		// dispatchMessage answers 0 when nothing is posted, and otherwise the id used to look up
		// the Notification. An ext equal to u.id is dropped, but "[u.id0]" is a different string
		// and is shown.
		assertEquals(0, push.dispatchMessage(msg(1, "{\"ext\":\"" + u.id + "\"}")));
		assertNotEquals(0, push.dispatchMessage(msg(1, "{\"ext\":\"[" + u.id + "0]\"}")));
		// With FType set to 2 above, a userType of [1,5] is dropped and [2,5] is shown, and so is
		// -1.
		assertEquals(0, push.dispatchMessage(msg(1, "{\"userType\":\"[1,5]\"}")));
		NotificationManager nm = (NotificationManager) Phone.app().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification own = shadowOf(nm).getNotification(push.dispatchMessage(msg(1, "{\"userType\":\"[2,5]\",\"ext\":\"1\"}")));
		assertEquals(R.layout.notification_view, own.contentView.getLayoutId());
		assertNull(shadowOf(nm).getNotification(push.dispatchMessage(msg(0, "{\"userType\":\"-1\"}"))).contentView);
	}

	@Test
	public void aTappedPushOpensTheScreenItsActionNames() {
		int[] r = records(signIn());
		// Each case gives the custom JSON fields, the expected screen, the extra that names the
		// record, and that extra's expected value. action 1 opens BuyCarDetailActivity for an id
		// that belongs to no record of u's, and BuyCarDetailActivity_Mine for u's own request
		// r[0].
		String[][] cases = {{"\"isTag\":1,\"action\":1,\"FInfoID\":\"77\"", "BuyCarDetailActivity", "FID", "77"},
				{"\"action\":1,\"FInfoID\":\"" + r[0] + "\"", "BuyCarDetailActivity_Mine", "FID", "" + r[0]},
				{"\"action\":2,\"FOrderID\":\"" + r[2] + "\"", "OrderBuyCarActivity", "FOrderID", "" + r[2]},
				{"\"action\":3,\"FInfoID\":\"" + r[3] + "\"", "CarSourceDetailActivity_Mine", "FID", "" + r[3]},
				{"\"action\":4,\"FOrderID\":\"" + r[5] + "\"", "OrderCarSourceActivity", "FOrderID", "" + r[5]},
				{"\"action\":5,\"FInfoID\":\"" + r[0] + "\"", "BuyCarCheckOfferActivity", null, null},
				{"\"action\":9", "MainActivity", null, null}};
		PushAgent push = push();
		for (String[] c : cases) {
			push.clickNotification(push.dispatchMessage(msg(0, "{" + c[0] + "}")));
			Phone.settle();
			// The intent is read from the Application's shadow because the test opens no activity
			// before it.
			Intent i = shadowOf((Application) Phone.app()).getNextStartedActivity();
			// The JSON fragment is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1], i.getComponent().getShortClassName().replaceAll(".*\\.", ""));
			if (c[2] != null) {
				assertEquals(c[3], i.getStringExtra(c[2]));
			} else if (c[1].startsWith("BuyCar")) {
				assertEquals("" + r[0], ((BuyCar) i.getSerializableExtra("buycar")).FID);
			}
		}
		// With userID emptied, the order push that opened OrderCarSourceActivity above opens
		// MainActivity instead.
		Phone.account().edit().putString("userID", "").commit();
		push.clickNotification(push.dispatchMessage(msg(0, "{" + cases[4][0] + "}")));
		assertEquals("com.dalrolia.MainActivity",
				shadowOf((Application) Phone.app()).getNextStartedActivity().getComponent().getClassName());
	}
}
