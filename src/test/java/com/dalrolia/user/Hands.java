package com.dalrolia.user;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalrolia.Phone;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** What the account tests share: fresh mobiles, taps on entries and dialogs, the last toast. */
final class Hands {

	private Hands() {
	}

	/** A mobile no account has yet (the server's ids are unique in the JVM). */
	static String mobile() {
		return String.format("1380%07d", Phone.server().state().nextId());
	}

	static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the entry showing this text: the nearest view up from the text that takes clicks. */
	static void tap(Activity a, String text) {
		tap(a.getWindow().getDecorView(), text);
	}

	/** Taps the view showing this text in the dialog shown last. */
	static void tapDialog(String text) {
		Dialog d = ShadowDialog.getLatestDialog();
		tap(d.getWindow().getDecorView(), text);
	}

	private static void tap(View root, String text) {
		View v = find(root, text);
		if (v == null) {
			throw new AssertionError("no \"" + text + "\" shown");
		}
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		Phone.click(v);
	}

	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) {
			return v;
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View f = find(((ViewGroup) v).getChildAt(i), text);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	/** The class the activity started last, taken off its list. */
	static String started(Activity a) {
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}
}
