/*
 * Tests the wallet reached from the me tab against the in-process server's wallet records, which
 * each test seeds through the shared State before opening screens and checks afterwards. Helpers
 * build a signed-in user with a balance, and optionally a hashed pay password with two security
 * questions and a bound account. Other helpers drive the pickers, the top-right menu and the list
 * screens. List contents are compared as flattened texts gathered from every non-empty text view
 * in a row. Withdrawals run through the withdraw screen, the account list and the pin pad, and the
 * server balance and withdrawal records show the outcome.
 */
package com.dalrolia.user.wallet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.my.MyActivity;
import com.dalrolia.my.ShareActivity;
import com.dalrolia.server.CarSourceState;
import com.dalrolia.server.State;
import com.dalrolia.server.User;
import com.dalrolia.server.WalletState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The wallet from the "我" tab: balance and lists, the pay password and its recovery, binding a
 * withdrawal account, withdrawing; and the rules these rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class WalletTest {

	/**
	 * Shared server state; the tests hold its lock while they read or write wallet and coupon
	 * records directly.
	 */
	private final State state = Phone.server().state();

	/**
	 * The shown balance is the topped-up 88.50 plus the 20 cashback, which is 108.50; the 500
	 * coupon is not counted. Cashback rows print two decimals and coupon rows none.
	 */
	@Test
	public void walletShowsBalanceCashbackCouponsAndMenu() {
		User u = user("88.50", null);
		synchronized (state) {
			WalletState.of(state).cashback(u.id, "20");
			CarSourceState.of(state).addCoupon(u.id, "500");
		}
		MyWalletActivity w = wallet();
		assertEquals("108.50元", Phone.text(w, R.id.FMoneyTV));

		w.clickTj(null);
		assertTrue(rows(Phone.next(w, MyFanxianActivity.class), R.id.lv_cashback).contains("返现奖励20.00元"));
		w.clickDjq(null);
		assertTrue(rows(Phone.next(w, MyCouponActivity.class), R.id.lv_cashback).contains("返券奖励500元"));
		w.clickShare(null);
		assertEquals(ShareActivity.class.getName(), Phone.started(w));
		// Removes the share screen's start, so the next check sees the help screen started from
		// the menu.
		shadowOf(w).getNextStartedActivity();
		menu(w, R.id.tv_withdraw_help);
		assertEquals(WithdrawHelpActivity.class.getName(), Phone.started(w));
	}

	@Test
	public void setPayPasswordWithTwoQuestions() {
		User u = user("0", null);
		MyWalletActivity w = wallet();
		// With no pay password set, the forget-password item first shows a dialog, and confirming
		// it opens the setup screen.
		menu(w, R.id.tv_forget_pwd);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_qd));
		SettingsPayPwdActivity set = Phone.next(w, SettingsPayPwdActivity.class);
		// Confirming before any question is picked is refused.
		set.clickQd(null);
		Phone.settle();
		assertEquals("请选择问题", Phone.toast());

		// Row 2 for the first question and row 0 for the second are stored below as question ids
		// "3" and "1", in the order the questions were asked.
		question(set, "1", 2);
		question(set, "2", 0);
		assertEquals("您的出生地是？", Phone.text(set, R.id.tv_wt));
		assertEquals("您母亲的姓名是？", Phone.text(set, R.id.tv_wt2));
		Phone.type(set, R.id.et_da, "北京");
		Phone.type(set, R.id.et_da2, "李梅");
		Phone.type(set, R.id.et_pwd, "123456");
		// A mismatched confirmation is refused, and the password is not saved until the second
		// entry matches.
		Phone.type(set, R.id.et_pwd2, "123457");
		set.clickQd(null);
		Phone.settle();
		assertEquals("两次输入的密码不一致", Phone.toast());
		Phone.type(set, R.id.et_pwd2, "123456");
		set.clickQd(null);
		Phone.settle();
		Phone.ok();
		assertEquals(Activity.RESULT_OK, shadowOf(set).getResultCode());
		synchronized (state) {
			WalletState.Wallet wl = WalletState.of(state).wallet(u.id);
			// The pin is stored as its MD5 hash.
			assertEquals(State.md5("123456"), wl.payPwd);
			assertEquals("3/北京 1/李梅", wl.questions.get(0)[0] + "/" + wl.questions.get(0)[1] + " "
					+ wl.questions.get(1)[0] + "/" + wl.questions.get(1)[1]);
		}
	}

	@Test
	public void forgotPasswordAsksOwnQuestionsAndServerChecksAnswers() {
		// The seeded questions, ids "1" and "3", are shown in their stored order, and tapping the
		// first opens nothing.
		User u = user("0", "111111");
		MyWalletActivity w = wallet();
		menu(w, R.id.tv_forget_pwd);
		SettingsPayPwdActivity set = Phone.next(w, SettingsPayPwdActivity.class);
		assertEquals("您母亲的姓名是？", Phone.text(set, R.id.tv_wt));
		assertEquals("您的出生地是？", Phone.text(set, R.id.tv_wt2));
		Phone.tapTag(set, "1");
		assertNull(Phone.started(set));

		// The second answer is wrong, so the server rejects the reset and the stored hash is still
		// that of the old pin.
		Phone.type(set, R.id.et_da, "李梅");
		Phone.type(set, R.id.et_da2, "上海");
		Phone.type(set, R.id.et_pwd, "222222");
		Phone.type(set, R.id.et_pwd2, "222222");
		set.clickQd(null);
		Phone.settle();
		assertEquals("密保问题答案错误", Phone.toast());
		synchronized (state) {
			assertEquals(State.md5("111111"), WalletState.of(state).wallet(u.id).payPwd);
		}
		// With the right answer the reset goes through, and the new pin's hash replaces the old
		// one.
		Phone.type(set, R.id.et_da2, "北京");
		set.clickQd(null);
		Phone.settle();
		Phone.ok();
		synchronized (state) {
			assertEquals(State.md5("222222"), WalletState.of(state).wallet(u.id).payPwd);
		}
	}

	@Test
	public void withdrawNeedsBalancePasswordAndAccount() {
		User u = user("0", null);
		// The withdrawal checks run in this order: a zero balance is refused first, then a missing
		// pay password, then a missing bound social account. Each step of the test adds one
		// prerequisite.
		Phone.open(MyWalletActivity.class).clickWithdraw(null);
		assertEquals("钱包余额不足", Phone.toast());

		topUp(u, "10");
		MyWalletActivity w = Phone.open(MyWalletActivity.class);
		w.clickWithdraw(null);
		assertEquals("您还未设置支付密码，请\n先去设置支付密码!", Phone.dialogText());

		synchronized (state) {
			WalletState.of(state).wallet(u.id).payPwd = State.md5("123456");
		}
		w = Phone.open(MyWalletActivity.class);
		w.clickWithdraw(null);
		assertEquals("使用星河汽车提现功能，请\n先去绑定微信账号", Phone.dialogText());
		// Confirming asks for authorization, which ends cancelled here, so no screen is started.
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_qd));
		assertEquals("授权取消", Phone.toast());
		assertNull(Phone.started(w));
	}

	@Test
	public void bindAlipayAccountWithItsCode() {
		User u = user("300", "123456");
		synchronized (state) {
			// Setting the openid satisfies the binding check, so the withdraw screen opens.
			WalletState.of(state).wallet(u.id).openid = "wx-openid-" + u.id;
		}
		MyWalletActivity w = wallet();
		w.clickWithdraw(null);
		WithdrawActivity wd = Phone.next(w, WithdrawActivity.class);
		wd.clickBind(null);
		SelectAliPayActivity select = Phone.next(wd, SelectAliPayActivity.class);
		Phone.tapTag(select, "2");
		BindingAliPayActivity bind = Phone.next(select, BindingAliPayActivity.class);
		// The account is "139" plus the next server id padded to eight digits; for example, id 42
		// gives "13900000042", so each run gets a fresh number.
		String acct = String.format("139%08d", state.nextId());
		Phone.type(bind, R.id.nameET, acct);
		Phone.type(bind, R.id.accountNameET, "李梅");
		Phone.click(bind, R.id.getcodeBtn);
		assertEquals("验证码已发送成功", Phone.toast());
		String code = Phone.server().lastSmsCode(acct);
		// The wrong code is chosen so it differs from the real one: if the sent code starts with 0
		// the test types 111111, otherwise 000000.
		Phone.type(bind, R.id.codeET, code.startsWith("0") ? "111111" : "000000");
		Phone.click(bind, R.id.btn_qd);
		assertEquals("验证码错误", Phone.toast());

		Phone.type(bind, R.id.codeET, code);
		Phone.click(bind, R.id.btn_qd);
		Phone.ok();
		// Returning the bind result finishes the method picker too.
		Phone.returnResult(bind, select);
		assertTrue(select.isFinishing());
		wd.clickAccount(null);
		// The row shows the method label, padding spaces and the account number as one text.
		assertEquals("[手机支付宝                 " + acct + "]", rows(Phone.next(wd, MyAliPayActivity.class), R.id.my_list).toString());
	}

	@Test
	public void withdrawToBoundAccountShowsInHistory() {
		User u = userWithAccount("300");
		MyWalletActivity w = wallet();
		w.clickWithdraw(null);
		WithdrawActivity wd = Phone.next(w, WithdrawActivity.class);
		// The withdraw screen shows the balance with two decimals.
		assertEquals("300.00元", Phone.text(wd, R.id.tv_money));
		account(wd);
		Phone.type(wd, R.id.et_money, "120");
		wd.clickCommit(null);
		Phone.settle();
		InputPwdActivity pad = Phone.next(wd, InputPwdActivity.class);
		assertEquals("钱包提现", Phone.text(pad, R.id.tv_way));
		Phone.pin(pad, "123456");
		Phone.returnResult(pad, wd);
		// Only after the correct pin and the confirming dialog does the withdraw screen finish.
		Phone.ok();
		assertTrue(wd.isFinishing());
		synchronized (state) {
			// 300 minus the withdrawn 120 leaves 180.00 on the server.
			assertEquals("180.00", WalletState.of(state).balance(u.id));
		}
		menu(w, R.id.tv_withdraw_history);
		List<String> rows = rows(Phone.next(w, WithdrawHistoryActivity.class), R.id.history_list);
		// Positions 0, 2 and 3 are entries in the flattened texts, namely way, amount and status;
		// position 1 is not checked.
		assertEquals("钱包提现 120.00 申请中", rows.get(0) + " " + rows.get(2) + " " + rows.get(3));
	}

	@Test
	public void withdrawChecksAccountAmountAndPayPassword() {
		User u = userWithAccount("300");
		// The screen is opened directly with the money extra instead of through the wallet, so the
		// balance it shows comes from the intent.
		WithdrawActivity wd = Phone.open(WithdrawActivity.class,
				new Intent(Phone.app(), WithdrawActivity.class).putExtra("money", "300.00"));
		Phone.type(wd, R.id.et_money, "100");
		wd.clickCommit(null);
		Phone.settle();
		// The account check comes before the amount check.
		assertEquals("请选择提现账户", Phone.toast());
		account(wd);
		// One cent over the balance is refused, and the pin pad is not started.
		Phone.type(wd, R.id.et_money, "300.01");
		wd.clickCommit(null);
		Phone.settle();
		assertEquals("提现金额不能大于钱包余额", Phone.toast());
		assertNull(Phone.started(wd));

		Phone.type(wd, R.id.et_money, "100");
		wd.clickCommit(null);
		Phone.settle();
		InputPwdActivity pad = Phone.next(wd, InputPwdActivity.class);
		Phone.pin(pad, "654321");
		Phone.returnResult(pad, wd);
		// A wrong pin leaves the screen open, the balance at 300.00 and no withdrawal recorded.
		assertEquals("支付密码错误", Phone.toast());
		assertFalse(wd.isFinishing());
		synchronized (state) {
			assertEquals("300.00", WalletState.of(state).balance(u.id));
			assertTrue(WalletState.of(state).wallet(u.id).withdrawals.isEmpty());
		}
	}

	// ---- helpers ----

	private User user(String balance, String payPwd) {
		// A zero balance still goes through topUp. A non-null payPwd also stores its hash and two
		// questions, ids "1" and "3", whose answers the forgot-password test relies on.
		User u = Phone.signIn();
		topUp(u, balance);
		if (payPwd != null) {
			synchronized (state) {
				WalletState.Wallet w = WalletState.of(state).wallet(u.id);
				w.payPwd = State.md5(payPwd);
				w.questions.add(new String[] { "1", "李梅" });
				w.questions.add(new String[] { "3", "北京" });
			}
		}
		return u;
	}

	private User userWithAccount(String balance) {
		User u = user(balance, "123456");
		synchronized (state) {
			// Adds one account, so the account list has a row 0 for account() to pick.
			WalletState.of(state).wallet(u.id).accounts.add(new WalletState.Account("1", "13912345678", "李梅"));
		}
		return u;
	}

	private void topUp(User u, String yuan) {
		synchronized (state) {
			// Top-ups go straight into the server record without any screen.
			WalletState.of(state).topUp(u.id, yuan);
		}
	}

	/** The wallet as the "我" tab opens it. */
	private static MyWalletActivity wallet() {
		// The wallet is opened through the tab's handler, so Phone.next can pick up the wallet
		// that MyActivity starts.
		MyActivity my = Phone.open(MyActivity.class);
		my.clickMyWallet(null);
		return Phone.next(my, MyWalletActivity.class);
	}

	/** Picks the bound account as the withdrawal screen offers it. */
	private static void account(WithdrawActivity wd) {
		wd.clickAccount(null);
		MyAliPayActivity list = Phone.next(wd, MyAliPayActivity.class);
		// Row 0 is the account that userWithAccount adds; the assertion checks that the screen
		// shows its number after the result returns.
		Phone.tapRow(list, R.id.my_list, 0);
		Phone.returnResult(list, wd);
		assertEquals("13912345678", Phone.text(wd, R.id.tv_account));
	}

	private static void menu(MyWalletActivity w, int item) {
		// The wallet's menu is a dialog opened from the top-right icon, and the item is looked up
		// in the latest dialog.
		Phone.click(w, R.id.global_right_img);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(item));
	}

	/** Picks row `row` of the question list for question `tag`. */
	private static void question(SettingsPayPwdActivity set, String tag, int row) {
		// The tag identifies which of the two question slots is being set.
		Phone.tapTag(set, tag);
		MyProblemActivity list = Phone.next(set, MyProblemActivity.class);
		// The tap only marks the row; clickQd confirms it, and the result is then carried back.
		Phone.tapRow(list, R.id.my_list, row);
		list.clickQd(null);
		Phone.returnResult(list, set);
	}

	/** The texts of every row of the list, as its adapter draws them. */
	private static List<String> rows(Activity a, int listId) {
		List<String> out = new ArrayList<String>();
		// Each row contributes all its texts, so one row may add several entries, and list
		// positions do not equal row numbers.
		for (int i = 0; i < Phone.rows(a, listId); i++) {
			texts(Phone.row(a, listId, i), out);
		}
		return out;
	}

	private static void texts(View v, List<String> out) {
		// Empty texts are skipped, so a blank field shifts the positions of the texts after it.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add(((TextView) v).getText().toString());
		}
		// Children are visited depth-first, in child order, after the view itself.
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				texts(((ViewGroup) v).getChildAt(i), out);
			}
		}
	}
}
