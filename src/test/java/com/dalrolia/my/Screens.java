package com.dalrolia.my;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import com.dalrolia.MainActivity;
import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.filter.FilterCarCityActivity;
import com.dalrolia.filter.FilterCarProvinceActivity;
import com.dalrolia.server.State;
import com.dalrolia.server.User;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

/** What the tests of messages, my records, addresses and financing share: accounts and the phone's taps. */
public final class Screens {
	public static State state() {
		return Phone.server().state();
	}

	public static User signIn() {
		return Phone.signIn(String.format("1370%07d", state().nextId()), "pass1234");
	}

	public static User other() {
		return Phone.server().createUser(String.format("1371%07d", state().nextId()), "pass1234");
	}

	public static Activity tab(int button) {
		MainActivity main = Phone.open(MainActivity.class);
		Phone.click(main, button);
		return Phone.tab(main);
	}

	public static String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Taps the view, or the nearest one up from it that takes clicks (an entry's text, a field in a row). */
	public static void tapUp(View v) {
		while (!v.hasOnClickListeners()) {
			v = (View) v.getParent();
		}
		Phone.click(v);
	}

	public static void tapEntry(Activity a, String text) {
		ArrayList<View> found = new ArrayList<View>();
		a.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		tapUp(found.get(0));
	}

	public static View row(Activity a, int listId, int i) {
		ListView lv = (ListView) a.findViewById(listId);
		return lv.getAdapter().getView(i, null, lv);
	}

	public static int rows(Activity a, int listId) {
		return ((ListView) a.findViewById(listId)).getAdapter().getCount();
	}

	/** Scrolls to the end of the list, which asks for its next page. */
	public static void loadMore(Activity a, int listId) {
		ListView lv = (ListView) a.findViewById(listId);
		lv.setSelection(lv.getAdapter().getCount() - 1);
		Phone.later(100);
		shadowOf(lv).getOnScrollListener().onScrollStateChanged(lv, 0);
		Phone.settle();
	}

	public static void tapRow(Activity a, int listId, int i) {
		((ListView) a.findViewById(listId)).performItemClick(row(a, listId, i), i, i);
		Phone.settle();
	}

	public static void tapName(Activity a, int listId, String name) throws Exception {
		ListView lv = (ListView) a.findViewById(listId);
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			Object item = lv.getAdapter().getItem(i);
			if (name.equals(item.getClass().getField("name").get(item))) {
				tapRow(a, listId, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Taps the city field, picks province and city in the pickers and hands the result back. */
	public static void pickCity(Activity a, int field, String province, String city) throws Exception {
		tapUp(a.findViewById(field));
		FilterCarProvinceActivity provinces = Phone.next(a, FilterCarProvinceActivity.class);
		tapName(provinces, R.id.lv_province, province);
		FilterCarCityActivity cities = Phone.next(provinces, FilterCarCityActivity.class);
		tapName(cities, R.id.lv_city, city);
		Phone.returnResult(cities, provinces);
		Phone.returnResult(provinces, a);
	}

	/** Taps a photo slot, chooses "从相册选择" and hands back a picture; the form uploads it. */
	public static void pickPhoto(Activity form, int slot) throws Exception {
		Phone.click(form, slot);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_photo));
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		File f = File.createTempFile("photo", ".jpg");
		Files.write(f.toPath(), ("picture " + slot).getBytes("UTF-8"));
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		Phone.settle();
		assertEquals("上传成功", toast());
	}
}
