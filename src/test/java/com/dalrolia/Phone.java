package com.dalrolia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import com.dalrolia.server.StandInServer;
import com.dalrolia.server.User;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * What tests and the start share: the stand-in server, and the phone's hands on the app's screens.
 * It launches activities, runs the main looper until the app's background requests are done, follows
 * the activities the app starts and hands their results back to the activity that asked for them.
 */
public final class Phone {

	private static final long SETTLE_LIMIT_MS = 20000;

	private Phone() {
	}

	/** The stand-in server, started on first use. */
	public static StandInServer server() {
		return StandInServer.get();
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Launches an activity as the system would (create, start, resume), then settles. */
	public static <T extends Activity> T open(Class<T> type) {
		return open(type, new Intent(app(), type));
	}

	public static <T extends Activity> T open(Class<T> type, Intent intent) {
		server();
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	@SuppressWarnings("unchecked")
	public static Activity open(Intent intent) {
		try {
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
				return;
			}
		}
	}

	/** Lets the clock run on (timers, delayed posts), then settles. */
	public static void later(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
		settle();
	}

	/** The app's own threads: plain `new Thread`s, and AsyncTask workers while they work. */
	private static boolean appWorking() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (!t.isAlive() || t == Thread.currentThread()) {
				continue;
			}
			String name = t.getName();
			if (name.matches("Thread-\\d+")) {
				return true;
			}
			if (name.startsWith("AsyncTask #") && t.getState() == Thread.State.RUNNABLE) {
				return true;
			}
		}
		return false;
	}

	/** The activity that this one started last (not yet followed), launched and settled; null when none. */
	public static Activity next(Activity from) {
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
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError(from.getClass().getSimpleName() + " started " + intent.getComponent().getClassName()
					+ ", expected " + type.getSimpleName());
		}
		return (T) open(intent);
	}

	/** The class the activity started last, without following it; null when none. */
	public static String started(Activity from) {
		Intent intent = shadowOf(from).peekNextStartedActivity();
		return intent == null ? null : intent.getComponent().getClassName();
	}

	/**
	 * Hands a finished child's result to the activity that started it for a result, then settles.
	 * The child must have been opened from the parent's last started intent.
	 */
	public static void returnResult(Activity child, Activity parent) {
		shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		settle();
	}

	/**
	 * The current tab's activity of a TabActivity, launched from the intent its tab recorded and settled, as
	 * the phone shows it (Robolectric's TabHost only records the tabs).
	 */
	public static Activity tab(TabActivity host) {
		TabHost.TabSpec spec = shadowOf(host.getTabHost()).getCurrentTabSpec();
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

	/** Clicks the shown view with this text (e.g. an entry with an android:onClick), then settles. */
	public static void click(Activity activity, String text) {
		View view = find(activity.getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" on " + activity.getClass().getSimpleName());
		}
		click(view);
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) {
			return view;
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

	public static void click(View view) {
		if (!view.performClick()) {
			throw new AssertionError("nothing handles a click on " + view);
		}
		settle();
	}

	public static void type(Activity activity, int id, String text) {
		EditText edit = (EditText) activity.findViewById(id);
		edit.setText(text);
		settle();
	}

	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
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

	public static SharedPreferences account() {
		return app().getSharedPreferences("account", Context.MODE_PRIVATE);
	}
}
