/*
 * Walks the account screens: registering, logging in, changing and resetting a password, and
 * logging out. Each step is checked on screen and also in the server's user records and the stored
 * account preferences. SMS codes are read straight from the server by code, so tests never guess
 * them. Where a wrong code is needed, "0000" is typed, or "1111" when the real code is "0000", so
 * the value always differs from the real one.
 */
package com.dalrolia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrolia.MainActivity;
import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.my.MyActivity;
import com.dalrolia.server.State;
import com.dalrolia.server.User;
import com.dalrolia.user.settings.SettingsActivity;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Register, log in, forgotten and changed passwords, log out. */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

	/**
	 * Tab buttons in order; a button's index here matches the TabHost's current-tab index checked
	 * in the tests.
	 */
	private static final int[] TABS = {R.id.radio_button0, R.id.radio_button1, R.id.radio_button2, R.id.radio_button3};

	/**
	 * Fills the mobile and password fields, then presses login.
	 */
	private static void logIn(LoginActivity2 login, String mobile, String pwd) {
		Phone.type(login, R.id.nameET, mobile);
		Phone.type(login, R.id.passwordET, pwd);
		Phone.click(login, R.id.btn_login);
	}

	/**
	 * The last code the server issued for this mobile; null when none was sent, as the register
	 * test checks.
	 */
	private static String code(String mobile) {
		return Phone.server().lastSmsCode(mobile);
	}

	/**
	 * True while the most recently shown dialog is still open; tests use it to check that a
	 * refused request leaves no dialog showing.
	 */
	private static boolean progressShown() {
		return ShadowDialog.getLatestDialog().isShowing();
	}

	@Test
	public void registeringFromTheSecondTabSignsUpThenLogsInAndOpensThatTab() {
		// Phone.mobile is called twice, giving the new user and the referrer separate numbers.
		String mobile = Phone.mobile();
		String referrer = Phone.mobile();
		Phone.server().createUser(referrer, "abcdef");
		MainActivity main = Phone.open(MainActivity.class);
		// Tab 1 without a login opens the login screen; after registering, the login screen
		// finishes and tab 1 becomes current.
		Phone.click(main, TABS[1]);
		LoginActivity2 login = Phone.next(main, LoginActivity2.class);
		Phone.click(login, "注册账号");
		RegisterActivity reg = Phone.next(login, RegisterActivity.class);
		Phone.click(reg, "注册即表示同意《注册协议》");
		assertEquals("注册协议", Phone.text(Phone.next(reg, RegisterClauseActivity.class), R.id.global_title));
		Phone.type(reg, R.id.nameET, mobile);
		Phone.click(reg, R.id.getcodeBtn);
		Phone.type(reg, R.id.codeET, code(mobile));
		Phone.type(reg, R.id.passwordET, "s3cret!");
		Phone.type(reg, R.id.refereesET, referrer);
		assertTrue(reg.findViewById(R.id.btn_register).isEnabled());
		Phone.click(reg, R.id.btn_register);
		assertTrue(reg.isFinishing());
		// Returning the register screen's result to the login screen logs in the new account and
		// stores its token.
		Phone.returnResult(reg, login);

		User user = Phone.server().state().userByMobile(mobile);
		// The server keeps the md5 of the password and the referrer's mobile as recPhone.
		assertEquals(State.md5("s3cret!"), user.pwd);
		assertEquals(referrer, user.recPhone);
		assertEquals(user.token, Phone.account().getString("token", ""));
		assertTrue(login.isFinishing());
		assertEquals(1, main.getTabHost().getCurrentTab());
	}

	@Test
	public void loggingInFromTheMeTabStoresTheAccountSetsThePushAliasAndOpensTheTab() {
		String mobile = Phone.mobile();
		User user = Phone.server().createUser(mobile, "pass1234");
		// Profile fields set on the server's user are expected in the account preferences after
		// login.
		user.FName = "王强";
		user.FCompany = "强盛汽贸";
		user.FType = "2";
		MainActivity main = Phone.open(MainActivity.class);
		Phone.click(main, TABS[3]);
		LoginActivity2 login = Phone.next(main, LoginActivity2.class);
		// The login button starts disabled while the fields are empty.
		assertFalse(login.findViewById(R.id.btn_login).isEnabled());
		logIn(login, mobile, "pass1234");

		assertEquals(login.getString(R.string.loginsuccess), Phone.toast());
		assertEquals(user.token, Phone.account().getString("token", ""));
		assertEquals("王强", Phone.account().getString("FName", ""));
		assertEquals("强盛汽贸", Phone.account().getString("FCompany", ""));
		assertEquals("2", Phone.account().getString("FType", ""));
		// The push alias of type "uin" is the user id as a string.
		assertEquals(String.valueOf(user.id), PushAgent.getInstance(login).getAlias("uin"));
		assertTrue(login.isFinishing());
		assertEquals(3, main.getTabHost().getCurrentTab());
	}

	@Test
	public void aPasswordChangedFromSettingsLogsInAndTheOldOneNoLonger() {
		String mobile = Phone.mobile();
		Phone.signIn(mobile, "oldpass1");
		SettingsActivity settings = Phone.open(SettingsActivity.class);
		Phone.click(settings, "修改密码");
		ForgetPWDActivity change = Phone.next(settings, ForgetPWDActivity.class);
		assertEquals("修改密码", Phone.text(change, R.id.global_title));
		// In change mode the mobile is filled in and disabled, and the code request is recorded
		// with type "reset".
		assertEquals(mobile, Phone.text(change, R.id.nameET));
		assertFalse(change.findViewById(R.id.nameET).isEnabled());
		Phone.click(change, R.id.getcodeBtn);
		assertEquals("reset", Phone.server().state().smsCode(mobile).type);
		Phone.type(change, R.id.codeET, code(mobile));
		Phone.type(change, R.id.passwordET, "newpass2");
		Phone.click(change, R.id.btn_forgetpwd);
		assertEquals(change.getString(R.string.updatesuccess), Phone.toast());
		assertTrue(change.isFinishing());

		LoginActivity2 login = Phone.open(LoginActivity2.class);
		// The old password is refused with no dialog left open and the screen still showing; the
		// new one logs in and stores the current token.
		logIn(login, mobile, "oldpass1");
		assertEquals("账号或密码错误", Phone.toast());
		assertFalse(progressShown());
		assertFalse(login.isFinishing());
		logIn(login, mobile, "newpass2");
		assertEquals(Phone.server().state().userByMobile(mobile).token, Phone.account().getString("token", ""));
	}

	@Test
	public void loggingOutForgetsTheAccountAndTheTabsAskForALoginAgain() {
		String mobile = Phone.mobile();
		User user = Phone.signIn(mobile, "pass1234");
		// The token is kept so that, after logging in again, the test can show the new token
		// differs and the old one no longer finds a user.
		String oldToken = user.token;
		MainActivity main = Phone.open(MainActivity.class);
		Phone.click(main, TABS[3]);
		MyActivity my = (MyActivity) Phone.tab(main);
		Phone.click(my, "设置");
		SettingsActivity settings = Phone.next(my, SettingsActivity.class);
		Phone.click(settings, "退出登录");
		Phone.inDialog("确定");

		assertEquals("", Phone.account().getString("token", ""));
		assertEquals("", Phone.account().getString("userID", ""));
		assertTrue(settings.isFinishing());
		// Logging out clears token and userID, returns the main screen to tab 0, and starts
		// LoginActivity from settings.
		assertEquals(0, main.getTabHost().getCurrentTab());
		LoginActivity again = Phone.next(settings, LoginActivity.class);
		// Tapping the me tab while logged out starts LoginActivity2 and leaves the current tab at
		// 0.
		Phone.click(main, TABS[3]);
		assertEquals(LoginActivity2.class.getName(), Phone.take(main));
		assertEquals(0, main.getTabHost().getCurrentTab());

		Phone.type(again, R.id.nameET, mobile);
		Phone.type(again, R.id.passwordET, "pass1234");
		Phone.click(again, R.id.btn_login);
		assertTrue(again.isFinishing());
		assertFalse(oldToken.equals(Phone.account().getString("token", "")));
		assertNull(Phone.server().state().userByToken(oldToken));
	}

	@Test
	public void registerChecksItsInputAndShowsTheServersRefusals() {
		RegisterActivity reg = Phone.open(RegisterActivity.class);
		// This number is refused before any request, so no code is issued.
		Phone.type(reg, R.id.nameET, "12012345678");
		Phone.click(reg, R.id.getcodeBtn);
		assertEquals(reg.getString(R.string.pleaseinputcenumber), Phone.toast());
		assertNull(code("12012345678"));

		String taken = Phone.mobile();
		Phone.server().createUser(taken, "abcdef");
		Phone.type(reg, R.id.nameET, taken);
		// A registered number is refused, and again no code is issued.
		Phone.click(reg, R.id.getcodeBtn);
		assertEquals("该手机号已注册", Phone.toast());
		assertNull(code(taken));

		String mobile = Phone.mobile();
		Phone.type(reg, R.id.nameET, mobile);
		Phone.click(reg, R.id.getcodeBtn);
		String right = code(mobile);
		// Register checks run in order: a 5-character password is refused first, then a 3-digit
		// code, then a full-length code that is wrong.
		Phone.type(reg, R.id.passwordET, "12345");
		Phone.type(reg, R.id.codeET, right);
		Phone.click(reg, R.id.btn_register);
		assertEquals("密码长度不正确", Phone.toast());
		Phone.type(reg, R.id.passwordET, "123456");
		Phone.type(reg, R.id.codeET, "123");
		Phone.click(reg, R.id.btn_register);
		assertEquals("验证码位数不足", Phone.toast());
		Phone.type(reg, R.id.codeET, right.equals("0000") ? "1111" : "0000");
		Phone.click(reg, R.id.btn_register);
		assertEquals("验证码错误", Phone.toast());
		assertFalse(progressShown());
		// None of the refusals creates a user or closes the register screen.
		assertNull(Phone.server().state().userByMobile(mobile));
		assertFalse(reg.isFinishing());
	}

	@Test
	public void aForgottenPasswordIsResetOnlyForAnAccountWithItsCode() {
		String mobile = Phone.mobile();
		Phone.server().createUser(mobile, "first11");
		ForgetPWDActivity find = Phone.open(ForgetPWDActivity.class);
		assertEquals("找回密码", Phone.text(find, R.id.global_title));
		String nobody = Phone.mobile();
		Phone.type(find, R.id.nameET, nobody);
		Phone.click(find, R.id.getcodeBtn);
		// A reset is refused for a number with no account.
		assertEquals("该手机号未注册", Phone.toast());

		Phone.type(find, R.id.nameET, mobile);
		Phone.click(find, R.id.getcodeBtn);
		String right = code(mobile);
		Phone.type(find, R.id.codeET, right);
		Phone.type(find, R.id.passwordET, "12345");
		Phone.click(find, R.id.btn_forgetpwd);
		// "12345" fails the password-length check before the code is compared.
		assertEquals(find.getString(R.string.password6to12), Phone.toast());
		Phone.type(find, R.id.passwordET, "second22");
		Phone.type(find, R.id.codeET, right.equals("0000") ? "1111" : "0000");
		Phone.click(find, R.id.btn_forgetpwd);
		assertEquals("验证码错误", Phone.toast());
		// After the wrong code, the stored password is still the md5 of the first one.
		assertEquals(State.md5("first11"), Phone.server().state().userByMobile(mobile).pwd);
		assertFalse(find.isFinishing());
	}
}
