/*
 * Drives the delivery-address screens with Robolectric and checks each step against what the
 * server's state holds for the user. The saved and put helpers read and write a user's address
 * rows in the state's AddressBook while holding the state lock, so a test can seed rows directly
 * or compare them all as one string. The first test adds, edits and deletes an address reached
 * through the profile. The second checks the form's validation order and the limit of five rows.
 * The third opens the list in pick mode and reads the result the activity finishes with.
 */
package com.dalrolia.my;

import static com.dalrolia.Phone.*;
import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.my.entity.Address;
import com.dalrolia.server.*;
import com.dalrolia.user.UserInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Delivery addresses: the list, adding, viewing, editing and deleting (the whole list PUT back), checks, picking. */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

	/**
	 * Joins each stored row's fields with single spaces and renders the list with List.toString,
	 * so one address reads "[name phone zip city street]" and no addresses read "[]"; the rows are
	 * walked under the same state lock that put takes.
	 */
	static String saved(User u) {
		List<String> out = new ArrayList<String>();
		synchronized (state()) {
			for (String[] a : AddressBook.of(state()).rows(u.id)) {
				out.add(String.join(" ", a));
			}
		}
		return out.toString();
	}

	/**
	 * Each line is split on single spaces into one row's fields, so no field may contain a space;
	 * all rows go to AddressBook.put in one call under the state lock.
	 */
	static void put(User u, String... lines) {
		List<String[]> rows = new ArrayList<String[]>();
		for (String line : lines) {
			rows.add(line.split(" "));
		}
		synchronized (state()) {
			AddressBook.of(state()).put(u.id, rows);
		}
	}

	@Test
	public void addViewEditAndDeleteAnAddressFromTheProfile() throws Exception {
		User u = signIn();
		Activity me = tab(R.id.radio_button3);
		click(me, "未设置个人信息");
		UserInfoActivity info = Phone.next(me, UserInfoActivity.class);
		click(info, "收货地址");
		AddressActivity list = Phone.next(info, AddressActivity.class);
		// A freshly signed-in user starts with an empty address list.
		assertEquals(0, rows(list, R.id.addressList));
		click(list, "添加收货地址");
		EditAddressActivity form = Phone.next(list, EditAddressActivity.class);
		Phone.type(form, R.id.et_address_name, "张三");
		Phone.type(form, R.id.et_address_phone, "13912345678");
		Phone.type(form, R.id.et_address_zipcode, "310000");
		// Province and city are picked separately but stored as one field, which is why the row
		// below shows them joined without a space.
		pickCity(form, R.id.et_address_city, "浙江省", "杭州市");
		Phone.type(form, R.id.et_address_address, "文三路1号");
		Phone.click(form, R.id.et_address_bottom);
		done(form, "添加收获地址成功");
		assertEquals("[张三 13912345678 310000 浙江省杭州市 文三路1号]", saved(u));

		// Reopening the list makes it load the saved row; tapping row 0 then opens the same form
		// in view mode, where the bottom button deletes and the phone field is disabled.
		list = Phone.open(AddressActivity.class);
		tapRow(list, R.id.addressList, 0);
		form = Phone.next(list, EditAddressActivity.class);
		assertEquals("删除该地址", Phone.text(form, R.id.et_address_bottom));
		assertFalse(form.findViewById(R.id.et_address_phone).isEnabled());
		// The title bar's right text turns on editing; only after it can the phone be retyped and
		// the bottom button save a change.
		Phone.click(form, R.id.global_right_text);
		Phone.type(form, R.id.et_address_phone, "13987654321");
		Phone.click(form, R.id.et_address_bottom);
		done(form, "修改收获地址成功");
		// Only the phone changed; every other field of the row is kept.
		assertEquals("[张三 13987654321 310000 浙江省杭州市 文三路1号]", saved(u));

		list = Phone.open(AddressActivity.class);
		tapRow(list, R.id.addressList, 0);
		form = Phone.next(list, EditAddressActivity.class);
		// In view mode the bottom button deletes, but only once the confirm button of the dialog
		// it shows is clicked.
		Phone.click(form, R.id.et_address_bottom);
		Phone.click(ShadowDialog.getLatestDialog().findViewById(R.id.tv_qd));
		done(form, "删除收获地址成功");
		assertEquals("[]", saved(u));
	}

	@Test
	public void theFormIsCheckedInOrderAndFiveAddressesAreTheMost() {
		User u = signIn();
		AddressActivity list = Phone.open(AddressActivity.class);
		click(list, "添加收货地址");
		EditAddressActivity form = Phone.next(list, EditAddressActivity.class);
		// Each step is {field id, text to type or null, expected toast}: the first submits the
		// empty form, and each later step fills one more field so the next missing one is named;
		// "12345" shows a malformed phone is refused before it is corrected.
		Object[][] steps = {{0, null, "请填写收货人姓名"}, {R.id.et_address_name, "李四", "请填写收货电话"},
				{R.id.et_address_phone, "12345", "请填写正确的电话号码"}, {R.id.et_address_phone, "13912345678", "请填写邮政编码"},
				{R.id.et_address_zipcode, "100000", "请选择城市"}};
		for (Object[] s : steps) {
			if (s[1] != null) {
				Phone.type(form, (Integer) s[0], (String) s[1]);
			}
			Phone.click(form, R.id.et_address_bottom);
			// showedToast matches any toast shown, not just the last, because a general
			// incomplete-form toast follows each field message.
			assertTrue((String) s[2], ShadowToast.showedToast((String) s[2]));
		}
		assertEquals("信息不完整，无法提交", toast());
		assertEquals("[]", saved(u));

		// Five identical rows are written straight into the state; with five saved, tapping add
		// must show the limit toast and start no activity.
		String[] five = new String[5];
		Arrays.fill(five, "王五 13900000001 100000 北京市北京市 长安街1号");
		put(u, five);
		list = Phone.open(AddressActivity.class);
		click(list, "添加收货地址");
		assertEquals("您最多能添加5个收货地址!", toast());
		assertNull(Phone.started(list));
	}

	/** The order screens pick an address: the tapped one comes back with 1010. */
	@Test
	public void pickModeReturnsTheTappedAddress() {
		User u = signIn();
		put(u, "赵六 13900000001 200000 上海市上海市 南京路1号", "钱七 13900000002 200000 上海市上海市 南京路2号");
		// The isOrderCar extra puts the list in pick mode; without it, as in the first test, a tap
		// opens the edit form instead.
		AddressActivity list = Phone.open(AddressActivity.class,
				new Intent(Phone.app(), AddressActivity.class).putExtra("isOrderCar", true));
		// Row 1 is the second seeded line, so the result must carry its name, phone and street,
		// not the first row's.
		tapRow(list, R.id.addressList, 1);
		assertTrue(list.isFinishing());
		assertEquals(1010, shadowOf(list).getResultCode());
		Address a = (Address) shadowOf(list).getResultIntent().getSerializableExtra("address");
		assertEquals("钱七 13900000002 南京路2号", a.name + " " + a.phone + " " + a.detailedAddress);
	}
}
