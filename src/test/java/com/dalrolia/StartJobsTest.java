/*
 * Robolectric tests of what the main screen's tabs and the home tab's entries start, driven
 * through the Phone helper. Phone.open starts a screen, and Phone.click taps either a view id or a
 * visible text. Server records such as a user's isActive are changed only while holding the lock
 * of Phone.server().state().
 */
package com.dalrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import com.dalrolia.buycar.PublishBuyCarActivity;
import com.dalrolia.carsource.CarsourceActivity;
import com.dalrolia.carsource.LogisticsActivity;
import com.dalrolia.carsource.MoreCarSourceActivity;
import com.dalrolia.carsource.PublishCarSourceActivity;
import com.dalrolia.financial.FinancingActivity;
import com.dalrolia.my.MyActivity;
import com.dalrolia.my.StrategyActivity;
import com.dalrolia.server.User;
import com.dalrolia.user.LoginActivity2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The main screen's tabs and the home tab's entries, as the start leaves them. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

	@Test
	public void tabsOneToThreeSendALoggedOutUserToTheLoginWithTheirTab() {
		MainActivity main = Phone.open(MainActivity.class);
		int[] tabs = {R.id.radio_button1, R.id.radio_button2, R.id.radio_button3};
		for (int i = 0; i < tabs.length; i++) {
			Phone.click(main, tabs[i]);
			Intent login = shadowOf(main).getNextStartedActivity();
			assertEquals(LoginActivity2.class.getName(), login.getComponent().getClassName());
			// Loop index 0 is radio_button1, so the expected target equals the tab number, 1 to 3.
			// The tab host staying on 0 shows the tab itself was not switched before login.
			assertEquals(i + 1, login.getIntExtra("target", 0));
			assertEquals(0, main.getTabHost().getCurrentTab());
		}
		// Tab 0 needs no login: nothing is started, and the tab's activity is CarsourceActivity.
		Phone.click(main, R.id.radio_button0);
		assertNull(Phone.started(main));
		assertEquals(CarsourceActivity.class, Phone.tab(main).getClass());
	}

	@Test
	public void signedInResumeStoresTheServersActiveStateAndTheTabBroadcastSwitchesTabs() {
		User user = Phone.signIn();
		// The server record is changed under the server state's lock, as every test here does.
		synchronized (Phone.server().state()) {
			user.isActive = "1";
		}
		MainActivity main = Phone.open(MainActivity.class);
		// Opening the main screen while signed in copied the server's isActive into the account
		// preferences.
		assertEquals("1", Phone.account().getString("isActive", null));

		Phone.app().sendBroadcast(new Intent("com.dalrolia.tab").putExtra("tab", 3));
		Phone.settle();
		assertNull(Phone.started(main));
		assertEquals(3, main.getTabHost().getCurrentTab());
		assertEquals(MyActivity.class, Phone.tab(main).getClass());

		// a token the server no longer knows: not active
		Phone.account().edit().putString("token", "unknown").commit();
		Phone.open(MainActivity.class);
		// The stored value goes from "1" to "2", so each opening overwrites it rather than keeping
		// the earlier value.
		assertEquals("2", Phone.account().getString("isActive", null));
	}

	@Test
	public void loggedOutTheHomeEntriesOpenTheLoginButTheStrategy() {
		CarsourceActivity home = home();
		// Five entries need a login. The entry text serves as the assertion message, so a failure
		// names the entry.
		for (String entry : new String[] {"我要卖车", "我要寻车", "物流", "金融", "更多车源"}) {
			assertEquals(entry, LoginActivity2.class.getName(), opens(home, entry));
		}
		// The strategy entry opens its screen even when logged out.
		assertEquals(StrategyActivity.class.getName(), opens(home, "购车攻略"));
	}

	@Test
	public void signedInTheHomeEntriesOpenTheirScreens() {
		User user = Phone.signIn();
		synchronized (Phone.server().state()) {
			user.isActive = "1";
		}
		// With the user active, each entry opens its own screen. opens() returns only the class
		// name of what was started.
		CarsourceActivity home = home();
		assertEquals(PublishCarSourceActivity.class.getName(), opens(home, "我要卖车"));
		assertEquals(PublishBuyCarActivity.class.getName(), opens(home, "我要寻车"));
		assertEquals(LogisticsActivity.class.getName(), opens(home, "物流"));
		assertEquals(FinancingActivity.class.getName(), opens(home, "金融"));
		assertEquals(MoreCarSourceActivity.class.getName(), opens(home, "更多车源"));
		assertEquals(StrategyActivity.class.getName(), opens(home, "购车攻略"));
	}

	/** A user whose 4S certification is under review gets the review notice alone, and its OK closes it. */
	@Test
	public void underReviewSellingACarShowsOnlyTheReviewNotice() {
		Phone.signIn();
		// Only the phone's preferences get FType "4"; the server's user record is left as signIn
		// made it.
		Phone.account().edit().putString("FType", "4").commit();
		CarsourceActivity home = home();
		Phone.click(home, "我要卖车");
		Dialog review = ShadowDialog.getLatestDialog();
		assertEquals("4S店认证审核中，审核通过之后即可开启卖车功能", Phone.dialogText(review));
		Phone.click(review.findViewById(R.id.tv_qd));
		// Every dialog shown so far must now be closed, so no second notice was left open behind
		// the review one.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			assertFalse(Phone.dialogText(d), d.isShowing());
		}
		assertNull(Phone.started(home));
	}

	/** The home tab as the main screen opens it. */
	private static CarsourceActivity home() {
		// Phone.tab gives the current tab's activity, which is the home tab right after the main
		// screen opens.
		return (CarsourceActivity) Phone.tab(Phone.open(MainActivity.class));
	}

	/** Taps the entry: the screen it starts (not launched here; each screen's own jobs test it). */
	private static String opens(Activity home, String entry) {
		Phone.click(home, entry);
		return Phone.take(home);
	}
}
