/*
 * Robolectric tests of FinancingActivity's stock application: a full submission with six photos,
 * the locked form and status texts that follow it, the server's review, and the field checks with
 * the draft kept when the screen closes. FIELDS and VALUES are parallel arrays, so VALUES[i] is
 * the valid entry for FIELDS[i], and the check test types them by index. Server records in
 * FinanceApplications and Inbox are read under synchronized (state()).
 */
package com.dalrolia.financial;

import static com.dalrolia.Phone.*;
import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.server.*;
import com.qiniu.android.storage.UploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import androidx.test.platform.app.InstrumentationRegistry;

/** 好车融资: the stock and order applications, their photos, checks, the locked form with its status, drafts. */
@RunWith(RobolectricTestRunner.class)
public class FinancingTest {

	static final int[] FIELDS = {R.id.companynameET, R.id.phoneET_area, R.id.phoneET, R.id.nameET, R.id.idET,
			R.id.inventoryET, R.id.financingET, R.id.operateNameET, R.id.operatePhoneET};
	static final String[] VALUES = {"杭州好车汽车贸易有限公司", "0571", "88886666", "王明", "330106198001011235", "12", "300",
			"李强", "13912340000"};

	@Test
	public void aStockApplicationIsSubmittedWithSixPhotosThenShownLockedWithItsStatus() throws Exception {
		User u = signIn();
		Activity home = tab(R.id.radio_button0);
		Phone.click(home, "金融");
		FinancingActivity form = Phone.next(home, FinancingActivity.class);
		for (int i = 0; i < FIELDS.length; i++) {
			Phone.type(form, FIELDS[i], VALUES[i]);
		}
		// All six photo slots are filled; the check test below shows that a missing stock photo
		// blocks the submit.
		for (int slot : new int[] {R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3, R.id.iv4, R.id.iv5}) {
			pickPhoto(form, slot);
		}
		Phone.click(form, R.id.btn_commit);
		done(form, "融资申请已提交！");
		synchronized (state()) {
			FinanceApplications.Application a = FinanceApplications.of(state()).get(u.id, FinanceApplications.STOCK);
			// The area code and number are stored joined by a dash, 0571-88886666, and a new
			// application starts at status 0.
			assertEquals("杭州好车汽车贸易有限公司 0571-88886666 300 0", a.FCompany + " " + a.FCompanyTel + " " + a.FAmount + " " + a.status);
			// Each of the six photo URLs must name a file that UploadManager stored, looked up by
			// the URL's last path segment.
			for (String url : new String[] {a.carPhoto, a.idFront, a.idBack, a.licence, a.storefront, a.proof}) {
				assertTrue(url, UploadManager.getStoredFile(url.substring(url.lastIndexOf('/') + 1)).isFile());
			}
		}

		// Reopening after the submit shows the form locked: no submit button, a status text,
		// disabled fields, and the phone number split back into its two fields.
		form = Phone.open(FinancingActivity.class);
		assertEquals(View.GONE, form.findViewById(R.id.btn_commit).getVisibility());
		assertEquals("申请已提交，正在审核", Phone.text(form, R.id.btn_nocommit));
		assertFalse(form.findViewById(R.id.companynameET).isEnabled());
		assertEquals("0571-88886666", Phone.text(form, R.id.phoneET_area) + "-" + Phone.text(form, R.id.phoneET));

		synchronized (state()) {
			// Approving on the server also posts an assistant message whose title is the stock
			// success text.
			FinanceApplications.of(state()).review(u.id, FinanceApplications.STOCK, true);
			assertEquals("库存融资申请成功", Inbox.of(state()).assistant(u.id).get(0).title);
		}
		form = Phone.open(FinancingActivity.class);
		assertEquals("申请成功", Phone.text(form, R.id.btn_nocommit));
		Phone.click(form, R.id.iv1);
		assertEquals(2, Phone.next(form, GalleryActivity2.class).getIntent().getStringArrayListExtra("list").size());
		// the order tab is still open to apply, with no amount
		Phone.click(form, R.id.title2);
		assertEquals(View.VISIBLE, form.findViewById(R.id.btn_commit).getVisibility());
		assertEquals(View.GONE, form.findViewById(R.id.rl_financing).getVisibility());
	}

	@Test
	public void theFormIsCheckedInOrderAndWhatWasTypedStaysAsADraft() {
		User u = signIn();
		FinancingActivity form = Phone.open(FinancingActivity.class);
		// Each step types into FIELDS at its index (nothing for -1), submits, and expects that
		// toast. The steps follow the order in which the screen checks fields, each one fixing the
		// previous error, so reordering them changes which message appears. For example, {2,
		// "123", ...} puts 123 in the number while the area code stays empty, and gets the format
		// error. An ID that differs from VALUES[4] only in its last digit is refused.
		Object[][] steps = {{-1, null, "公司名字不能为空"}, {0, VALUES[0], "公司固话不能为空"}, {2, "123", "公司固话格式不正确"},
				{2, VALUES[2], "法人姓名不能为空"}, {3, VALUES[3], "法人身份证号不能为空"}, {4, "330106198001011234", "法人身份证号不正确"},
				{4, VALUES[4], "请填写车辆库存数量"}, {5, "0", "车辆库存数量要大于0"}, {5, VALUES[5], "请填写融资额度"},
				{6, VALUES[6], "请填写运营负责人姓名"}, {7, VALUES[7], "运营负责人手机号不能为空"},
				{8, "2391234", "运营负责人手机号输入有误"}, {8, VALUES[8], "请上传库存车辆照片"}};
		for (Object[] step : steps) {
			if ((Integer) step[0] >= 0) {
				Phone.type(form, FIELDS[(Integer) step[0]], (String) step[1]);
			}
			Phone.click(form, R.id.btn_commit);
			assertEquals(step[2], toast());
		}
		synchronized (state()) {
			// None of the failed submits reached the server.
			assertNull(FinanceApplications.of(state()).get(u.id, FinanceApplications.STOCK));
		}
		// what was typed stays as a draft when the screen closes
		InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(form);
		form = Phone.open(FinancingActivity.class);
		// The area code field was never typed, so it comes back empty: the expected text is the
		// company name, a space, then "-88886666".
		assertEquals(VALUES[0] + " -" + VALUES[2], Phone.text(form, R.id.companynameET) + " "
				+ Phone.text(form, R.id.phoneET_area) + "-" + Phone.text(form, R.id.phoneET));
	}
}
