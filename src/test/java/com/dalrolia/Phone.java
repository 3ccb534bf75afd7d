/*
 * Static helpers that hold no state of their own: what they share lives in the server singleton
 * and in Robolectric's shadows. Every action that can start app work ends in settle(), so callers
 * can read the screen as soon as it returns. Robolectric does not run the activities an app
 * starts. next, take and answer take each started intent off the starter's list once, and results
 * travel back through receiveResult.
 */
package com.dalrolia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrolia.filter.FilterCarCityActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.server.StandInServer;
import com.dalrolia.server.State;
import com.dalrolia.server.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * What tests and the start share: the stand-in server, and the phone's hands on the app's screens.
 * It launches activities, runs the main looper until the app's background requests are done, follows
 * the activities the app starts and hands their results back to the activity that asked for them.
 */
public final class Phone {

	/**
	 * The upper bound on settle's polling. Going past it fails the test instead of letting it
	 * hang.
	 */
	private static final long SETTLE_LIMIT_MS = 20000;

	private Phone() {
	}

	/** The stand-in server, started on first use. */
	public static StandInServer server() {
		return StandInServer.get();
	}

	/** The server's records (ids, users, each group's state). */
	public static State state() {
		return server().state();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches an activity as the system would (create, start, resume), then settles. */
	public static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app(), type));
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		// Makes sure the server is running before onCreate can send its first request.
		server();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
			// The class must be on the test classpath. The cast is unchecked, so an intent naming
			// a non-activity fails only when it is launched.
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return open(type, intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no activity " + intent.getComponent(), e);
		}
	}

	/**
	 * Runs the main looper until no request thread of the app is running and nothing is left to run now
	 * (delayed messages stay queued: {@link #later} runs them).
	 */
	public static void settle() {
		long end = System.currentTimeMillis() + SETTLE_LIMIT_MS;
		while (true) {
			// After a first idle the app can look done, yet a message handled in that pass may
			// start a thread or post more. A second idle and a second check catch that before
			// returning.
			shadowOf(Looper.getMainLooper()).idle();
			if (!appWorking()) {
				shadowOf(Looper.getMainLooper()).idle();
				if (!appWorking()) {
					return;
				}
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("the app's background work did not finish in " + SETTLE_LIMIT_MS + " ms");
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// When interrupted, it returns early without failing and keeps the flag set.
				return;
			}
		}
	}

	/** Lets the clock run on (timers, delayed posts), then settles. */
	public static void later(long millis) {
		// idleFor moves the looper's clock forward and runs the delayed messages that fall due
		// within it. Example: later(100) runs a post delayed by 80 ms but not one delayed by 150
		// ms.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/**
	 * The app's own threads: plain `new Thread`s, and AsyncTask workers while they work; or the main looper
	 * still holds a message that is due (e.g. behind a drawing barrier that a frame lifts later).
	 */
	private static boolean appWorking() {
		// Threads first: one that is gone has posted its last message already, so the looper shows it.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Skips the calling thread, so a caller with a default name does not count itself as
			// app work.
			if (!t.isAlive() || t == Thread.currentThread()) {
				continue;
			}
			String name = t.getName();
			// A live unnamed thread counts even while it sleeps, so settle waits for it to end.
			if (name.matches("Thread-\\d+")) {
				return true;
			}
			// AsyncTask workers count only while RUNNABLE. Idle pool threads wait forever and
			// would otherwise never let settle return.
			if (name.startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return !shadowOf(Looper.getMainLooper()).isIdle();
	}

	/** The activity that this one started last (not yet followed), launched and settled; null when none. */
	public static Activity next(Activity from) {
		// getNextStartedActivity removes the intent, so each start can be followed only once.
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : open(intent);
	}

	/** Like {@link #next}, failing when nothing was started or something else was. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null) {
			throw new AssertionError(from.getClass().getSimpleName() + " started nothing, expected " + type.getSimpleName());
		}
		// On a mismatch the intent has already been taken off the list, so a retry will not see
		// it.
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(from.getClass().getSimpleName() + " started " + intent.getComponent().getClassName()
					+ ", expected " + type.getSimpleName());
		}
		return (T) open(intent);
	}

	/** The class the activity started last, without following it; null when none. */
	public static String started(Activity from) {
		// Peeking leaves the intent on the list, so a later next still follows it.
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/** Takes what the activity started last off its list, without launching it: its class; null when none. */
	public static String take(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Hands a finished child's result to the activity that started it for a result, then settles.
	 * The child must have been opened from the parent's last started intent.
	 */
	public static void returnResult(Activity child, Activity parent) {
		// The child's own intent stands in as the request, and the parent receives the child's
		// result code and result data as if the child had finished.
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/** Answers the request the activity started last (a picker the test plays) with a result, then settles. */
	public static void answer(Activity a, int resultCode, Intent data) {
		// Takes the started intent off the list without launching the picker. The test supplies
		// the result itself.
		Intent request = shadowOf(a).getNextStartedActivity();
		assertNotNull(a.getClass().getSimpleName() + " started nothing", request);
		shadowOf(a).receiveResult(request, resultCode, data);
		settle();
	}

	/**
	 * The current tab's activity of a TabActivity, launched from the intent its tab recorded and settled, as
	 * the phone shows it (Robolectric's TabHost only records the tabs).
	 */
	public static Activity tab(TabActivity host) {
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
		// The tab's activity is launched on its own, not embedded in the host.
		return open(shadowOf(spec).getContentAsIntent());
	}

	// ---- hands ----

	public static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		if (view == null) {
			throw new AssertionError("no view " + id + " on " + activity.getClass().getSimpleName());
		}
		click(view);
	}

	/**
	 * Taps the shown view with this text (an entry, a button, a row's field): the first one that, itself or
	 * the nearest view up from it, takes clicks; then settles.
	 */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" to tap on " + activity.getClass().getSimpleName());
		}
		click(view);
	}

	/** The first shown view with this text that (or whose nearest clickable parent) takes clicks: the view to tap. */
	private static View find(View view, String text) {
		// Invisible and gone views are skipped together with everything under them.
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The search is depth-first in view order, so the first matching text with a clickable
		// ancestor wins. Texts are compared after trimming.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim()) && up(view) != null) {
			return up(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The view, or the nearest one up from it, that takes clicks (an entry's text, a field in a row); null when none. */
	private static View up(View v) {
		while (v != null && !v.hasOnClickListeners()) {
			// The walk ends at the root, whose parent is not a View, and returns null when nothing
			// up the chain takes clicks.
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}

	/** Taps the view with this tag (a choice of a picker, a key of the pay pad), then settles. */
	public static void tapTag(Activity activity, String tag) {
		click(activity.getWindow().getDecorView().findViewWithTag(tag));
	}

	/** Follows the picker the screen started, taps the choice with this tag, hands the result back. */
	public static void pick(Activity parent, String tag) {
		Activity picker = next(parent);
		// Order matters: the picker is followed before its choice is tapped, and the result is
		// handed back only after that tap.
		tapTag(picker, tag);
		returnResult(picker, parent);
	}

	/** Types the digits on the pay-password pad (a key per digit, tagged with it). */
	public static void pin(Activity pad, String digits) {
		for (char c : digits.toCharArray()) {
			// Each digit is a tag. For example, "1234" taps the tags "1", "2", "3" and "4" in that
			// order.
			tapTag(pad, String.valueOf(c));
		}
	}

	public static void click(View view) {
		// performClick returns false when no listener is set, so a tap with no effect fails here
		// instead of passing silently.
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + view);
		}
		settle();
	}

	public static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		// setText fires the field's text watchers. The settle lets any request they start finish.
		edit.setText(text);
		settle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The text of the view with this id inside a row, a dialog or another view. */
	public static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	/** The text of the latest toast. */
	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	// ---- lists ----

	public static int rows(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/** The view the list's adapter draws for row i. */
	public static View row(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		// A null convertView makes the adapter inflate a fresh row, separate from the one on
		// screen.
		return lv.getAdapter().getView(i, null, lv);
	}

	/** Taps row i of the list, then settles. */
	public static void tapRow(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.performItemClick(row(a, listId, i), i, lv.getAdapter().getItemId(i));
		settle();
	}

	/** Taps the row whose item has this name (Province, City, CarBand). */
	public static void tapRow(Activity a, int listId, String name) throws Exception {
		ListView lv = (ListView) a.findViewById(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			// Reads the public "name" field by reflection. Items without one throw, which is why
			// this method declares Exception.
			if (name.equals(item.getClass().getField("name").get(item))) {
				tapRow(a, listId, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Scrolls to the end of the list and stops there, as a finger does; the list asks for its next page. */
	public static void scrollToEnd(Activity a, int listId) {
		ListView lv = (ListView) a.findViewById(listId);
		// Selects the last row, lets 100 ms of delayed layout and scroll posts run, then reports
		// scroll state 0 (SCROLL_STATE_IDLE), the way a finger lifts at the end of the list.
		lv.setSelection(lv.getAdapter().getCount() - 1);
		later(100);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
		settle();
	}

	// ---- dialogs ----

	/** The message of the newest dialog. */
	public static String dialogText() {
		return dialogText(ShadowDialog.getLatestDialog());
	}

	/** The message of the dialog: its tv_msg (the app's message dialogs), or an AlertDialog's message. */
	public static String dialogText(Dialog d) {
		TextView msg = (TextView) d.findViewById(R.id.tv_msg);
		// A dialog without tv_msg is taken to be an AlertDialog. String.valueOf turns a null
		// message into "null" instead of throwing.
		return msg != null ? msg.getText().toString() : String.valueOf(shadowOf((AlertDialog) d).getMessage());
	}

	/** Taps the view showing this text in the newest shown dialog that shows it, then settles. */
	public static void inDialog(String text) {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		// Goes from newest to oldest and skips dialogs that are no longer showing.
		for (int i = shown.size() - 1; i >= 0; i--) {
			View v = shown.get(i).isShowing() ? find(shown.get(i).getWindow().getDecorView(), text) : null;
			if (v != null) {
				click(v);
				return;
			}
		}
		throw new AssertionError("no dialog shows \"" + text + "\"");
	}

	/** Presses the positive button of the newest AlertDialog, which then closes. */
	public static void ok() {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	// ---- pickers ----

	/** Taps the city field, picks province and city by name in the pickers and hands the result back. */
	public static void pickCity(Activity a, int field, String province, String city) throws Exception {
		// Taps the field's nearest clickable ancestor, since the field itself may be plain text
		// inside a clickable row.
		click(up(a.findViewById(field)));
		FilterCarProvinceActivity provinces = next(a, FilterCarProvinceActivity.class);
		tapRow(provinces, R.id.lv_province, province);
		FilterCarCityActivity cities = next(provinces, FilterCarCityActivity.class);
		tapRow(cities, R.id.lv_city, city);
		// Results go back innermost first, city picker to province picker and then province picker
		// to the screen, so the province picker can pass the chosen city on.
		returnResult(cities, provinces);
		returnResult(provinces, a);
	}

	/** Taps a photo slot, chooses "从相册选择" and hands back a picture file; the form uploads it. */
	public static void pickPhoto(Activity form, int slot) throws Exception {
		click(form, slot);
		click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo));
		// The started intent is taken off the list here and must be a pick action.
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File f = File.createTempFile("photo", ".jpg");
		f.deleteOnExit();
		// The file holds short text that differs per slot. The final assertion requires the form's
		// upload of it to report success.
		Files.write(f.toPath(), ("picture " + slot).getBytes("UTF-8"));
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		settle();
		assertEquals("上传成功", toast());
	}

	/** The texts the screen shows, in view order: what a person reads on it. */
	public static List<String> texts(Activity activity) {
		List<String> out = new ArrayList<String>();
		collect(activity.getWindow().getDecorView(), out);
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			// Texts are trimmed, and empty ones are left out.
			String s = ((TextView) view).getText().toString().trim();
			if (!s.isEmpty()) {
				out.add(s);
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}

	// ---- the account ----

	/**
	 * Makes an account on the server and stores it in the app as a login does (prefs "account").
	 * Returns the server's user.
	 */
	public static User signIn(String mobile, String password) {
		// The server record comes first, so the token stored in prefs is one the server accepts.
		// commit writes synchronously, so the next screen reads the account at once.
		User user = server().createUser(mobile, password);
		account().edit()
				.putString("username", mobile)
				.putString("userID", String.valueOf(user.id))
				.putString("token", user.token)
				.putString("FType", user.FType)
				.putString("FName", "")
				.putString("FCompany", "")
				.putString("FJob", "")
				.putString("FAvatar", "")
				.commit();
		return user;
	}

	/** A mobile no account has yet (the server's ids are unique in the JVM). */
	public static String mobile() {
		String mobile;
		do {
			// "1376" followed by the id padded to 7 digits. For example, id 42 gives
			// "13760000042". The loop retries while an account already has that mobile.
			mobile = String.format("1376%07d", state().nextId());
		} while (state().userByMobile(mobile) != null);
		return mobile;
	}

	/** A new account with a fresh mobile, signed in on the phone. */
	public static User signIn() {
		return signIn(mobile(), "pass1234");
	}

	/** A new account signed in on the phone with this FType (user type), on the server and in prefs. */
	public static User signInAs(String fType) {
		User u = signIn();
		// Changes the user under the lock the server's records are guarded by, the same lock
		// AppStart holds to stall its replies.
		synchronized (state()) {
			u.FType = fType;
		}
		// Prefs get the same FType, so the app and the server agree on the user type.
		account().edit().putString("FType", fType).commit();
		return u;
	}

	/** Another account on the server, not signed in on the phone. */
	public static User other() {
		return server().createUser(mobile(), "pass1234");
	}

	public static SharedPreferences account() {
		return app().getSharedPreferences("account", Context.MODE_PRIVATE);
	}
}
