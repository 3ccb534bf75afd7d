package com.dalrolia.my;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;

import com.dalrolia.MainActivity;
import com.dalrolia.Phone;

import org.robolectric.shadows.ShadowAlertDialog;

/** What the tests of messages, my records, addresses and financing share: a tab of the main screen, a form's closing message. */
public final class Screens {
	public static Activity tab(int button) {
		// Opens a new MainActivity each time and returns the activity of the tab the button shows.
		MainActivity main = Phone.open(MainActivity.class);
		Phone.click(main, button);
		return Phone.tab(main);
	}

	/** Checks the message dialog shown last and closes it, which closes the form. */
	public static void done(Activity form, String says) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(says, shadowOf(d).getMessage().toString());
		// Dismissing the message is what finishes the form; settle lets that run before the check.
		d.dismiss();
		Phone.settle();
		assertTrue(form.isFinishing());
	}
}
