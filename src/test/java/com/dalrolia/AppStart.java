/*
 * Runs the launch sequence through Phone's helpers. launch() waits out WelcomeActivity's
 * background work, Phone.next follows each screen that is started, and show() prints what each
 * screen displays. Banner assertions compare against the server's live ads answer instead of a
 * fixed count. The server's published version outlives each test, so noUpdate resets it
 * afterwards, and the tests run in name order.
 */
package com.dalrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrolia.carsource.CarsourceActivity;
import com.dalrolia.user.WelcomeActivity;
import com.dalrolia.user.settings.IntroduceActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The program's start, as the phone starts it: the stand-in server runs, Robolectric creates MyApplication,
 * the launcher WelcomeActivity opens and the screens it starts are followed (MainActivity's current tab is
 * opened from the intent its tab recorded), each printed with its title, texts, dialog and current tab.
 * Run it with {@code mvn -q test -Dtest=AppStart}. Its tests are the start's jobs: the first and a later
 * launch, and the update offer.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AppStart {

	/** Back to the version the app has (versionCode 1): no update offered to later tests. */
	@After
	public void noUpdate() {
		// Each test pairs the published version with a second value. When it equals the version,
		// as in "2", "2", the update is forced; "1" makes it optional.
		Phone.server().publishVersion("android", "1", "1");
	}

	@Test
	public void aFirstLaunchShowsTheIntroThenLaterOnesOpenTheHomeTabWithTheServersBanners() {
		System.out.println("\n==== the first launch ====");
		WelcomeActivity welcome = launch();
		IntroduceActivity intro = Phone.next(welcome, IntroduceActivity.class);
		show(intro);
		ViewPager pages = (ViewPager) intro.findViewById(R.id.viewpager);
		// Jumps straight to the last intro page instead of swiping. The settle lets the page
		// change finish before the screen is printed again.
		pages.setCurrentItem(pages.getAdapter().getCount() - 1);
		Phone.settle();
		show(intro);
		Phone.click(intro, R.id.bnStart);
		CarsourceActivity home = homeTab(Phone.next(intro, MainActivity.class));
		// Compares against what the server answers now, so the test holds whatever ads the server
		// has.
		assertEquals(serverBanners(), banners(home));

		System.out.println("\n==== the next launch ====");
		// This launch comes within the same test, and the assertion requires WelcomeActivity to go
		// straight to MainActivity this time instead of the intro.
		welcome = launch();
		home = homeTab(Phone.next(welcome, MainActivity.class));
		assertEquals(serverBanners(), banners(home));
		assertEquals("佳佳购车", Phone.text(home, R.id.global_title));
	}

	@Test
	public void aLaunchLeftBeforeTheCheckAnswersGoesOnWhenBack() {
		System.out.println("\n==== left before the version check answers, then back ====");
		ActivityController<WelcomeActivity> c;
		// Holding the lock of the server's records stalls its replies. Creating, pausing and
		// stopping the screen inside the lock means the version answer only arrives after the
		// screen has been left.
		synchronized (Phone.state()) { // the server answers once the screen is left
			c = Robolectric.buildActivity(WelcomeActivity.class).setup();
			c.pause().stop();
		}
		Phone.settle();
		// While the screen is stopped, the answer must not start anything. The restart below is
		// what lets the launch continue to the intro.
		assertNull(Phone.started(c.get()));
		c.restart().start().resume();
		Phone.next(c.get(), IntroduceActivity.class);
	}

	@Test
	public void aForcedUpdateCannotBeSkipped() {
		System.out.println("\n==== the server has version 2, a forced update ====");
		Phone.server().publishVersion("android", "2", "2");
		WelcomeActivity welcome = launch();
		AlertDialog offer = offer(welcome);
		// A forced offer cannot be cancelled and hides its positive button. Pressing back leaves
		// it showing, and no next screen is started.
		assertFalse(shadowOf(offer).isCancelable());
		assertFalse(shown(offer.getButton(AlertDialog.BUTTON_POSITIVE)));
		offer.onBackPressed();
		Phone.settle();
		assertTrue(offer.isShowing());
		assertNull(Phone.started(welcome));
	}

	@Test
	public void anOptionalUpdateCanBeSkipped() {
		System.out.println("\n==== the server has version 2, an optional update: skip it ====");
		Phone.server().publishVersion("android", "2", "1");
		WelcomeActivity welcome = launch();
		AlertDialog offer = offer(welcome);
		// On this offer the positive button is the skip choice. The download is on the negative
		// button, as the next test uses it.
		Phone.click(offer.getButton(AlertDialog.BUTTON_POSITIVE));
		show(welcome);
		Phone.next(welcome, IntroduceActivity.class);
	}

	/** OK downloads from the server's FDownload; the stand-in serves no APK there: the failure is shown, then it goes on. */
	@Test
	public void acceptingAnOptionalUpdateDownloadsIt() {
		System.out.println("\n==== the server has version 2, an optional update: take it ====");
		Phone.server().publishVersion("android", "2", "1");
		WelcomeActivity welcome = launch();
		Phone.click(offer(welcome).getButton(AlertDialog.BUTTON_NEGATIVE));
		// After accepting, the newest dialog is the download progress. The failure toast follows
		// and the launch still goes on to the intro.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertEquals(welcome.getString(R.string.downloading), shadowOf(progress).getMessage().toString());
		assertEquals(welcome.getString(R.string.downloadfailure), Phone.toast());
		Phone.next(welcome, IntroduceActivity.class);
	}

	// ---- the phone's steps ----

	/**
	 * Opens the launcher, as the phone finds it in the manifest, and settles. WelcomeActivity's timeout thread
	 * sleeps 3 s in real time; once nothing else of the app runs, it is woken, which lets those 3 s pass at once
	 * (it treats a woken sleep as over).
	 */
	static WelcomeActivity launch() {
		// Starts the server first so it is running before the activity's first request.
		Phone.server();
		// Resolves the launcher the way the system does, through the manifest, and checks that it
		// is WelcomeActivity.
		Intent launcher = Phone.app().getPackageManager().getLaunchIntentForPackage(Phone.app().getPackageName());
		assertEquals(WelcomeActivity.class.getName(), launcher.getComponent().getClassName());
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, launcher).setup().get();
		// Each pass runs the main looper, then sorts the live unnamed threads into
		// WelcomeActivity's sleeping timer and others. The loop breaks only after two quiet passes
		// in a row. Example: pass 1 sees the version request, so idle becomes false; pass 2 is
		// quiet, so idle becomes true; pass 3 is quiet and idle, so the timer is interrupted and
		// the loop stops. After 20 s it gives up waiting and falls through to settle.
		boolean idle = false;
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread timer = null;
			boolean busy = false;
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				// Only threads with default names count, that is threads created by new Thread
				// without a name, which is how the app starts its work.
				if (t.isAlive() && t.getName().matches("Thread-\\d+")) {
					if (sleepsInWelcome(t)) {
						timer = t;
					} else {
						busy = true;
					}
				}
			}
			if (!busy && idle) {
				if (timer != null) {
					// Waking the timer ends its sleep early. Without this, settle would wait for
					// the full sleep, since a sleeping unnamed thread counts as work.
					timer.interrupt();
				}
				break;
			}
			idle = !busy;
			sleep();
		}
		Phone.settle();
		show(welcome);
		return welcome;
	}

	/** The thread sits in a Thread.sleep called by WelcomeActivity itself. */
	private static boolean sleepsInWelcome(Thread t) {
		StackTraceElement[] stack = t.getStackTrace();
		// The first frame must be Thread.sleep and the second a WelcomeActivity frame. startsWith
		// also matches its inner and anonymous classes, such as WelcomeActivity$1.
		return t.getState() == Thread.State.TIMED_WAITING && stack.length > 1
				&& stack[0].getClassName().equals(Thread.class.getName()) && stack[0].getMethodName().equals("sleep")
				&& stack[1].getClassName().startsWith(WelcomeActivity.class.getName());
	}

	private static void sleep() {
		try {
			Thread.sleep(5);
		} catch (InterruptedException e) {
			// Restores the interrupt flag instead of swallowing it.
			Thread.currentThread().interrupt();
		}
	}

	/** Shows the main screen and opens its current tab, which must be the home tab. */
	static CarsourceActivity homeTab(MainActivity main) {
		show(main);
		// The home tab is expected to be tab 0 right after the main screen opens.
		assertEquals(0, main.getTabHost().getCurrentTab());
		CarsourceActivity home = (CarsourceActivity) Phone.tab(main);
		show(home);
		return home;
	}

	private static AlertDialog offer(Activity welcome) {
		AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
		// Checking the message as well makes an unrelated dialog fail here instead of being
		// pressed.
		assertTrue(offer != null && offer.isShowing());
		assertEquals(welcome.getString(R.string.getnewversion), shadowOf(offer).getMessage().toString());
		return offer;
	}

	private static boolean shown(View v) {
		return v != null && v.getVisibility() == View.VISIBLE;
	}

	// ---- what the screens show ----

	/** The number of banner pictures the home tab shows. */
	static int banners(CarsourceActivity home) {
		ViewPager pager = (ViewPager) home.findViewById(R.id.pager_banner);
		// A pager without an adapter counts as 0, so a home screen whose banners have not loaded
		// can still be printed.
		return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
	}

	/** The number of banner ads the server hands out for the home tab (GET /v2_2/ads/2). */
	static int serverBanners() {
		// Fetches the ads straight from the server over HTTP. Any failure becomes an
		// AssertionError so the test fails at this point.
		try (InputStream in = new URL(Phone.server().address() + "/v2_2/ads/2").openStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("data").length();
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	private static boolean ownedBy(Dialog dialog, Activity screen) {
		Context c = dialog.getContext();
		// Walks down the wrapper chain, since a dialog's context can be a theme wrapper around the
		// activity. The walk stops at the activity or at the first context that is not a wrapper.
		while (c != screen && c instanceof ContextWrapper) {
			c = ((ContextWrapper) c).getBaseContext();
		}
		return c == screen;
	}

	/** Prints the screen: title, the texts in view order, the banner, the current tab and an open dialog. */
	static void show(Activity screen) {
		StringBuilder out = new StringBuilder("\n[" + screen.getClass().getSimpleName() + "]");
		List<String> texts = Phone.texts(screen);
		View titleView = screen.findViewById(R.id.global_title);
		if (titleView instanceof TextView && ((TextView) titleView).length() > 0) {
			String title = ((TextView) titleView).getText().toString();
			// The title is printed on its own. List.remove(Object) drops only its first occurrence
			// from the texts.
			texts.remove(title);
			out.append(" title: ").append(title);
		}
		if (screen instanceof IntroduceActivity) {
			ViewPager pages = (ViewPager) screen.findViewById(R.id.viewpager);
			// The page number is printed 1-based, so the last of 3 pages prints as "3 of 3".
			out.append("\n  intro page ").append(pages.getCurrentItem() + 1).append(" of ").append(pages.getAdapter().getCount());
		}
		if (screen instanceof CarsourceActivity) {
			out.append("\n  banner: ").append(banners((CarsourceActivity) screen)).append(" pictures from the server");
		}
		out.append("\n  shows: ").append(texts.isEmpty() ? "(pictures only)" : String.join(" | ", texts));
		if (screen instanceof MainActivity) {
			TabHost tabs = ((MainActivity) screen).getTabHost();
			TabHost.TabSpec spec = shadowOf(tabs).getCurrentTabSpec();
			out.append("\n  current tab: ").append(tabs.getCurrentTab()).append(" (").append(spec.getTag()).append(" -> ")
					.append(shadowOf(spec).getContentAsIntent().getComponent().getShortClassName()).append(")");
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the newest dialog is printed, and only when it belongs to this screen, so a dialog
		// from an earlier screen is not printed under this one.
		if (dialog != null && dialog.isShowing() && ownedBy(dialog, screen)) {
			out.append("\n  dialog: ");
			if (dialog instanceof AlertDialog) {
				out.append(shadowOf((AlertDialog) dialog).getMessage());
				// Lists the buttons negative first, then positive, and only the visible ones, so a
				// forced offer prints without a positive button.
				for (int which : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE}) {
					Button b = ((AlertDialog) dialog).getButton(which);
					if (shown(b)) {
						out.append(" [").append(b.getText()).append("]");
					}
				}
			}
		}
		System.out.println(out);
	}
}
