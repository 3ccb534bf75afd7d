package com.dalrolia.notification;

import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.*;
import com.dalrolia.user.LoginActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

/** The messages tab: its two lists, what a tap on a message opens, paging, an expired login. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/** Titles of the list's rows, " *" marking the unread. */
	static List<String> titles(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		for (int i = 0; i < rows(a, listId); i++) {
			View row = row(a, listId, i);
			out.add(((TextView) row.findViewById(R.id.title)).getText()
					+ (row.findViewById(R.id.unread).getVisibility() == View.VISIBLE ? " *" : ""));
		}
		return out;
	}

	@Test
	public void theTabShowsAssistantAndSystemMessagesAndATapOpensThem() {
		User u = signIn();
		synchronized (state()) {
			Inbox.of(state()).note(u.id, "认证审核结果", "您的4S店认证已通过审核。");
			Inbox.of(state()).link(u.id, "http://127.0.0.1/activity", "新春活动", "点击查看");
			Inbox.of(state()).announce("系统维护通知", "今晚22:00系统维护。");
		}
		Activity tab = tab(R.id.radio_button2);
		assertEquals("[新春活动 *, 认证审核结果 *]", titles(tab, R.id.assistantlist).toString());
		tapRow(tab, R.id.assistantlist, 1);
		assertEquals("您的4S店认证已通过审核。", Phone.text(Phone.next(tab, MsgDetailActivity.class), R.id.tv_msg));
		tapRow(tab, R.id.assistantlist, 0);
		Intent web = shadowOf(tab).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1/activity", web.getAction() + " " + web.getDataString());

		Phone.click(tab, R.id.btn_notification);
		assertEquals("系统维护通知 *", titles(tab, R.id.notificationlist).get(0));
		tapRow(tab, R.id.notificationlist, 0);
		assertEquals("今晚22:00系统维护。", Phone.text(Phone.next(tab, MsgDetailActivity.class), R.id.tv_msg));
		Phone.click(tab, R.id.btn_assistant);
		assertEquals("[新春活动, 认证审核结果]", titles(tab, R.id.assistantlist).toString());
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
			mine.limitSeconds = theirs.limitSeconds = 3600;
			bs.requestDepositPaid(mine.id, "1");
			bs.requestDepositPaid(theirs.id, "1");
			BuyCarState.Quote toMe = bs.newQuote(mine, other.id);
			BuyCarState.Quote quote = bs.newQuote(theirs, u.id);
			toMe.FPrice = quote.FPrice = "12.5";
			bs.quoteDepositPaid(toMe.id, "1");
			bs.quoteDepositPaid(quote.id, "1");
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
			bs.timeRunsOut(mine.id);
			return new int[] {mine.id, theirs.id, quote.id, source.id, car.id, order.id};
		}
	}

	@Test
	public void eventsWriteMessagesWhoseTapOpensTheScreenOfTheRecordsStatus() {
		records(signIn());
		Activity tab = tab(R.id.radio_button2);
		assertEquals("[报价结束 *, 卖家已发货 *, 车源发布成功 *, 买家已付款 *, 有人报价 *]", titles(tab, R.id.assistantlist).toString());
		String[] opens = {"BuyCarCheckOfferActivity", "OrderCarSourceActivity", "CarSourceDetailActivity_Mine",
				"OrderBuyCarActivity", "BuyCarDetailActivity_Mine"};
		for (int i = 0; i < opens.length; i++) {
			tapRow(tab, R.id.assistantlist, i);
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
		assertEquals(10, rows(tab, R.id.assistantlist));
		loadMore(tab, R.id.assistantlist);
		assertEquals("消息1 *", titles(tab, R.id.assistantlist).get(11));
		loadMore(tab, R.id.assistantlist);
		assertEquals("没有更多数据", toast());
		assertEquals(12, rows(tab, R.id.assistantlist));

		InstrumentationRegistry.getInstrumentation().callActivityOnPause(tab);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(tab);
		Phone.settle();
		assertEquals(10, rows(tab, R.id.assistantlist));
		assertEquals("消息12", titles(tab, R.id.assistantlist).get(0));
	}

	@Test
	public void anExpiredLoginOffersToSignInAgainOnBothLists() {
		signIn();
		Phone.account().edit().putString("token", "expired").commit();
		Activity tab = tab(R.id.radio_button2);
		assertEquals("登录信息已过期！\n去重新登录", message(ShadowDialog.getLatestDialog()));
		ShadowDialog.getLatestDialog().dismiss();
		Phone.click(tab, R.id.btn_notification);
		Dialog d = ShadowDialog.getLatestDialog();
		assertEquals("登录信息已过期！\n去重新登录", message(d));
		Phone.click(d.findViewById(R.id.tv_qd));
		assertEquals("", Phone.account().getString("token", null) + Phone.account().getString("userID", null));
		Phone.next(tab, LoginActivity2.class);
		assertNull(Phone.started(tab));
	}

	static String message(Dialog d) {
		return ((TextView) d.findViewById(R.id.tv_msg)).getText().toString();
	}
}
