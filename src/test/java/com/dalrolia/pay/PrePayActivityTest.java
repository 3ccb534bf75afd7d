/*
 * Opens PrePayActivity with a fromWhere kind and a record id, picks a pay method by its tag, calls
 * clickPay, and then checks the dialog, the activity result and the server's records and wallet
 * balances. In these tests tag 3 selects the wallet, 2 Alipay and 1 WeChat. Records are made
 * through the server's state classes under the state lock, some by reflection on non-public
 * factory methods. The paid and installed flags on PayTask and WXAPIFactory are reset after each
 * test so that one test's success cannot carry into the next.
 */
package com.dalrolia.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import com.alipay.sdk.app.PayTask;
import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.BuyCarState;
import com.dalrolia.server.CarSourceState;
import com.dalrolia.server.State;
import com.dalrolia.server.User;
import com.dalrolia.server.WalletState;
import com.dalrolia.user.wallet.InputPwdActivity;
import com.dalrolia.user.wallet.SettingsPayPwdActivity;
import com.dalrolia.wxapi.WXPayEntryActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Paying a deposit (PrePayActivity, started with the extras its callers pass): by wallet with the
 * pay password, by Alipay and by WeChat, for each kind of record; nothing else counts as paid.
 */
@RunWith(RobolectricTestRunner.class)
public class PrePayActivityTest {

	/**
	 * One server state shared by the tests and helpers; every read or write of it is wrapped in
	 * synchronized(state).
	 */
	private final State state = Phone.server().state();

	@After
	public void unpaid() {
		// Runs after each test so every test starts with nothing paid and WeChat not installed.
		PayTask.setPaid(false);
		WXAPIFactory.setWXAppInstalled(false);
		WXAPIFactory.setPaid(false);
	}

	@Test
	public void walletPaysCarSourceDepositWithPayPassword() {
		User seller = user("500", "123456");
		CarSourceState.Source s;
		synchronized (state) {
			s = CarSourceState.of(state).newSource(seller.id);
		}
		// fromWhere 0 with a car-source id shows a 200.00 deposit.
		PrePayActivity pay = prePay(0, s.id);
		assertEquals("200.00元", Phone.text(pay, R.id.moneyTV));
		// A 500 balance covers the 200 deposit, so the wallet can be chosen; paying leaves 500 -
		// 200 = 300.00, as checked at the end.
		assertEquals("(余额:￥500.0元)", Phone.text(pay, R.id.tv_wallet_money));

		Phone.tapTag(pay, "3");
		// clickPay is called with a null view, and settle lets the pay-info request finish before
		// the next started activity is read.
		pay.clickPay(null);
		Phone.settle();
		InputPwdActivity pad = Phone.next(pay, InputPwdActivity.class);
		assertEquals("￥200.0元", Phone.text(pad, R.id.tv_money));
		Phone.pin(pad, "123456");
		// Handing the pad's result back to the pay screen is what completes the wallet charge.
		Phone.returnResult(pad, pay);

		assertEquals("钱包支付成功", Phone.toast());
		assertTrue(pay.isFinishing());
		assertEquals(888, shadowOf(pay).getResultCode());
		synchronized (state) {
			// A paid source has status 2 and FCash 200.00; an unpaid one stays at status 1, as the
			// cancel test shows.
			assertEquals(2, s.status);
			assertEquals("200.00", s.FCash);
			assertEquals("300.00", WalletState.of(state).balance(seller.id));
		}
	}

	@Test
	public void wrongPayPasswordOffersRetryThenRecovery() {
		User buyer = user("500", "123456");
		BuyCarState.FindCar f = request(buyer);
		// fromWhere 2 with a buy request shows a 100.00 deposit.
		PrePayActivity pay = prePay(2, f.id);
		assertEquals("100.00元", Phone.text(pay, R.id.moneyTV));
		Phone.tapTag(pay, "3");
		pay.clickPay(null);
		Phone.settle();
		// A wrong pin brings up the retry dialog, and its confirm button reopens the pad.
		pin(Phone.next(pay, InputPwdActivity.class), "654321", pay);

		Dialog retry = ShadowDialog.getLatestDialog();
		assertEquals("支付密码错误,尝试重新输入", Phone.dialogText(retry));
		Phone.click(retry.findViewById(R.id.tv_qd));
		pin(Phone.next(pay, InputPwdActivity.class), "111111", pay);

		// After a second wrong pin, the dialog's cancel button starts the pay-password settings in
		// forgotten-password mode and leaves the pay screen open.
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_qx));
		Intent forgot = shadowOf(pay).getNextStartedActivity();
		assertEquals(SettingsPayPwdActivity.class.getName(), forgot.getComponent().getClassName());
		assertTrue(forgot.getBooleanExtra("isForgetPwd", false));
		assertFalse(pay.isFinishing());
		// Two wrong pins charge nothing: the request stays at status 1 and the balance at 500.00.
		synchronized (state) {
			assertEquals(1, f.status);
			assertEquals("500.00", WalletState.of(state).balance(buyer.id));
		}
	}

	@Test
	public void cancellingGoingBackOrTooLittleBalanceNeverPays() {
		// A 50 balance is below the 200 deposit, so the wallet row is hidden, tag 3 selects
		// nothing, and clickPay asks for a pay method instead of starting the pad.
		User seller = user("50", "123456");
		CarSourceState.Source s;
		synchronized (state) {
			s = CarSourceState.of(state).newSource(seller.id);
		}
		PrePayActivity pay = prePay(0, s.id);
		assertEquals("(剩余50.0元余额不足)", Phone.text(pay, R.id.tv_wallet_money));
		Phone.tapTag(pay, "3");
		assertEquals(View.GONE, pay.findViewById(R.id.select_wallet).getVisibility());
		pay.clickPay(null);
		Phone.settle();
		assertEquals("请选择支付方式", Phone.toast());
		assertNull(Phone.started(pay));

		// The left title text and the back key also finish with 888, so 888 alone does not mean
		// paid; the unchanged status 1 and balance decide that.
		Phone.click(pay, R.id.global_left_text);
		assertTrue(pay.isFinishing());
		assertEquals(888, shadowOf(pay).getResultCode());

		PrePayActivity back = prePay(0, s.id);
		back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(back.isFinishing());
		assertEquals(888, shadowOf(back).getResultCode());
		synchronized (state) {
			assertEquals(1, s.status);
			assertEquals("50.00", WalletState.of(state).balance(seller.id));
		}
	}

	@Test
	public void depositOfRecordNoLongerWaitingIsRefused() {
		User buyer = user("500", "123456");
		BuyCarState.FindCar f = request(buyer);
		synchronized (state) {
			// With the deposit already marked paid, the record is no longer waiting, so fetching
			// pay info fails, the progress dialog closes, and no deposit is recorded.
			BuyCarState.of(state).requestDepositPaid(f.id, "100.00");
		}
		PrePayActivity pay = prePay(2, f.id);
		Phone.tapTag(pay, "2");
		pay.clickPay(null);
		Phone.settle();
		assertEquals("获取支付信息失败!", Phone.toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		synchronized (state) {
			assertNull(WalletState.of(state).deposit(2, f.id));
		}
	}

	@Test
	public void alipayReservationDepositCountsOnlyWhenPaid() throws Exception {
		// Both users start with a 0 balance and no pay password; only Alipay is used here.
		User seller = user("0", null);
		CarSourceState.Source s;
		synchronized (state) {
			s = CarSourceState.of(state).newSource(seller.id);
		}
		User buyer = user("0", null);
		CarSourceState.Order o;
		synchronized (state) {
			CarSourceState cs = CarSourceState.of(state);
			// reserve is reached by reflection with the source and the buyer's id, and the order
			// it returns is paid with fromWhere 1.
			o = (CarSourceState.Order) call(cs, "reserve", new Class<?>[] { CarSourceState.Source.class, int.class }, s, buyer.id);
		}
		PrePayActivity pay = prePay(1, o.id);
		assertEquals("500.00元", Phone.text(pay, R.id.moneyTV));
		Phone.tapTag(pay, "2");
		pay.clickPay(null);
		Phone.settle();
		// While PayTask is not set to paid, the pay screen stays open and the order stays at
		// status 4.
		assertFalse(pay.isFinishing());
		synchronized (state) {
			assertEquals(4, o.status);
		}

		// Once paid, the order moves to status 5 with FCash 500.00, while the buyer's wallet stays
		// at 0.00 because Alipay paid, not the wallet.
		PayTask.setPaid(true);
		pay.clickPay(null);
		Phone.settle();
		assertEquals("车源已经锁定,请尽快在4小时内完成验车下单!",
				Phone.dialogText());
		assertTrue(pay.isFinishing());
		assertEquals(888, shadowOf(pay).getResultCode());
		synchronized (state) {
			assertEquals(5, o.status);
			assertEquals("500.00", o.FCash);
			assertEquals("0.00", WalletState.of(state).balance(buyer.id));
		}
	}

	@Test
	public void weChatQuoteDepositAnswersThroughEntryActivity() throws Exception {
		User buyer = user("0", null);
		BuyCarState.FindCar f = request(buyer);
		User dealer = user("0", null);
		BuyCarState.Quote q;
		synchronized (state) {
			BuyCarState bs = BuyCarState.of(state);
			// A quote can only be made after its request's deposit is paid, so that is set first;
			// newQuote takes the request and the dealer's id, and fromWhere 4 shows a 50.00
			// deposit.
			bs.requestDepositPaid(f.id, "100.00");
			q = (BuyCarState.Quote) call(bs, "newQuote", new Class<?>[] { BuyCarState.FindCar.class, int.class }, f, dealer.id);
		}
		PrePayActivity pay = prePay(4, q.id);
		assertEquals("50.00元", Phone.text(pay, R.id.moneyTV));
		Phone.tapTag(pay, "1");
		pay.clickPay(null);
		Phone.settle();
		// Without WeChat installed, clickPay only toasts and starts nothing.
		assertEquals("请先安装微信客户端", Phone.toast());
		assertNull(Phone.started(pay));

		WXAPIFactory.setWXAppInstalled(true);
		pay.clickPay(null);
		Phone.settle();
		// The last request sent to WeChat must carry a prepay id starting with "wx"; the entry
		// activity finishes at once, but the quote stays at status 1 while unpaid.
		PayReq sent = (PayReq) WXAPIFactory.getSentRequests().get(WXAPIFactory.getSentRequests().size() - 1);
		assertTrue(sent.prepayId.startsWith("wx"));
		assertTrue(Phone.next(pay, WXPayEntryActivity.class).isFinishing());
		assertFalse(pay.isFinishing());
		synchronized (state) {
			assertEquals(1, q.status);
		}

		// With paid set, the entry activity brings the success dialog, the 888 result and status 2
		// with FCash 50.00.
		WXAPIFactory.setPaid(true);
		pay.clickPay(null);
		Phone.settle();
		Phone.next(pay, WXPayEntryActivity.class);
		assertEquals("报价保证金缴纳成功，等待买家筛选！",
				Phone.dialogText());
		assertEquals(888, shadowOf(pay).getResultCode());
		synchronized (state) {
			assertEquals(2, q.status);
			assertEquals("50.00", q.FCash);
		}
	}

	// ---- helpers ----

	/** A signed-in user with this balance and, unless null, this pay password. */
	private User user(String balance, String payPwd) {
		// Each call signs in a new user and tops up the balance; the pay password is stored as
		// State.md5 of its digits, and two security questions with fixed answers are added
		// alongside it.
		User u = Phone.signIn();
		synchronized (state) {
			WalletState ws = WalletState.of(state);
			ws.topUp(u.id, balance);
			if (payPwd != null) {
				ws.wallet(u.id).payPwd = State.md5(payPwd);
				ws.wallet(u.id).questions.add(new String[] { "1", "李梅" });
				ws.wallet(u.id).questions.add(new String[] { "3", "北京" });
			}
		}
		return u;
	}

	/** A published buy request of this buyer, waiting for its deposit. */
	private BuyCarState.FindCar request(User buyer) {
		synchronized (state) {
			try {
				BuyCarState.FindCar f = (BuyCarState.FindCar) call(BuyCarState.of(state), "newRequest", new Class<?>[] { int.class }, buyer.id);
				// 86400 seconds is 24 × 60 × 60, one day, for the request's time limit.
				f.limitSeconds = 86400;
				return f;
			} catch (Exception e) {
				// Reflection failures become an AssertionError so that the helper needs no throws
				// clause.
				throw new AssertionError(e);
			}
		}
	}

	/** The state classes make records only for their own group; the tests make them the same way. */
	private static Object call(Object target, String name, Class<?>[] types, Object... args) throws Exception {
		// getDeclaredMethod finds only methods declared on the target's own class, and
		// setAccessible allows non-public ones to be invoked.
		Method m = target.getClass().getDeclaredMethod(name, types);
		m.setAccessible(true);
		return m.invoke(target, args);
	}

	private static PrePayActivity prePay(int fromWhere, int id) {
		// FID is passed as a string and fromWhere as an int.
		Intent i = new Intent(Phone.app(), PrePayActivity.class).putExtra("fromWhere", fromWhere).putExtra("FID", String.valueOf(id));
		return Phone.open(PrePayActivity.class, i);
	}

	private static void pin(Activity pad, String digits, Activity parent) {
		// Types the digits on the pad, then hands the pad's result back to the pay screen.
		Phone.pin(pad, digits);
		Phone.returnResult(pad, parent);
	}
}
