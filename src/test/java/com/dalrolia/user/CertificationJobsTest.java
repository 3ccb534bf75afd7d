/*
 * Drives certification: the chooser that routes by tag to four forms, each form's field checks and
 * photo uploads, the read-only view of a submitted application, and the server's approval. Forms
 * are filled through picker activities whose results are handed back with returnResult, and submit
 * closes the under-review message and expects the form to finish with 3003. After a submit, tests
 * read what the server received from its HTTP endpoints using the user's token. They check the
 * user's FType on the server and in the account preferences. Reopening the same entry must show
 * the saved data with the commit button hidden.
 */
package com.dalrolia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.carsource.CarsourceActivity;
import com.dalrolia.carsource.select.SelectCarBandAcitivity;
import com.dalrolia.my.MyActivity;
import com.dalrolia.selectphoto.GalleryActivity2;
import com.dalrolia.server.Certifications;
import com.dalrolia.server.User;
import com.dalrolia.user.entity.UserInfo;
import com.qiniu.android.storage.UploadManager;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

/** The certification jobs: the chooser, the four forms and the server's review. */
@RunWith(RobolectricTestRunner.class)
public class CertificationJobsTest {

	/**
	 * The job field opens SelectJob; the tapped tag is the job, and the picker's result is handed
	 * back to the form.
	 */
	private static void pickJob(Activity form, String job) {
		Phone.click(form, R.id.jobET);
		SelectJob picker = Phone.next(form, SelectJob.class);
		Phone.tapTag(picker, job);
		Phone.returnResult(picker, form);
	}

	/**
	 * The brand picker must be started with attestation true; each name is tapped as a row, and
	 * the title bar's right text confirms the choice.
	 */
	private static void pickBrands(Activity form, String... names) throws Exception {
		Phone.click(form, R.id.tv_band);
		SelectAttentionCarBandAcitivity picker = Phone.next(form, SelectAttentionCarBandAcitivity.class);
		assertTrue(picker.getIntent().getBooleanExtra("attestation", false));
		for (String name : names) {
			Phone.tapRow(picker, R.id.country_lvcountry, name);
		}
		Phone.click(picker, R.id.global_right_text);
		Phone.returnResult(picker, form);
	}

	/** The uploaded picture behind a photo URL the app sent. */
	private static File stored(String url) {
		// The stored upload is looked up by the URL's last path segment: for ".../abc.jpg" the
		// name is "abc.jpg".
		return UploadManager.getStoredFile(url.substring(url.lastIndexOf('/') + 1));
	}

	/** Submits, checks the "under review" message and closes it; the form then finishes with 3003. */
	private static void submit(Activity form) {
		Phone.click(form, R.id.btn_commit);
		assertEquals("验证信息已提交,正在审核！", Phone.dialogText());
		Phone.ok();
		assertTrue(form.isFinishing());
		assertEquals(3003, shadowOf(form).getResultCode());
	}

	/**
	 * Sends a GET with the token in a header named "Bearer" and returns the body decoded as UTF-8.
	 */
	private static String application(String path, User user) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(Phone.server().address() + path).openConnection();
		c.setRequestProperty("Bearer", user.token);
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/**
	 * Builds the Intent the chooser would send, a UserInfo with only mobile and FType set, so a
	 * form can be opened without the chooser.
	 */
	private static Intent form(Class<?> type, String mobile, String ftype) {
		UserInfo info = new UserInfo();
		info.FMobile = mobile;
		info.FType = ftype;
		return new Intent(Phone.app(), type).putExtra("userInfo", info);
	}

	/**
	 * The profile, resumed only once its fetch is done: onResume re-reads the stored FType into the
	 * field the fetch thread fills, so a fetch that is quicker than the resume can store the old type.
	 */
	private static UserInfoActivity profileAfterItsFetch() {
		ActivityController<UserInfoActivity> c = Robolectric.buildActivity(UserInfoActivity.class).create();
		Phone.settle();
		// The second settle lets work started by start and resume finish before the caller reads
		// the views.
		c.start().resume();
		Phone.settle();
		return c.get();
	}

	@Test
	public void chooserOpensEachForm() {
		Phone.signIn();
		MyActivity my = Phone.open(MyActivity.class);
		my.clickApplycer(null);
		SelectApplyCerActivity chooser = Phone.next(my, SelectApplyCerActivity.class);
		// Pairs of chooser tag and form class; each tap must start that form for a result,
		// carrying a UserInfo with FType "0" for a new user.
		String[][] choices = { { "2", "ApplyCerActivity" }, { "1", "ApplyCerCompanyActivity" },
				{ "4", "ImportCarCertificationActivity" }, { "3", "ResourcesShopCertificationActivity" } };
		for (String[] c : choices) {
			Phone.tapTag(chooser, c[0]);
			Intent opened = shadowOf(chooser).getNextStartedActivityForResult().intent;
			assertEquals("com.dalrolia.user." + c[1], opened.getComponent().getClassName());
			assertEquals("0", ((UserInfo) opened.getSerializableExtra("userInfo")).FType);
		}
		// Starting forms does not close the chooser; only a form's result does, as the later tests
		// show.
		assertFalse(chooser.isFinishing());
	}

	@Test
	public void generalDealerAppliesAndSeesTheCertificateReadOnly() throws Exception {
		User user = Phone.signIn();
		MyActivity my = Phone.open(MyActivity.class);
		my.clickApplycer(null);
		SelectApplyCerActivity chooser = Phone.next(my, SelectApplyCerActivity.class);
		Phone.tapTag(chooser, "2");
		ApplyCerActivity form = Phone.next(chooser, ApplyCerActivity.class);
		// The form starts with the signed-in user's mobile filled in.
		assertEquals(user.mobile, Phone.text(form, R.id.cellphoneET));
		Phone.type(form, R.id.nameET, "王小明");
		Phone.type(form, R.id.companyET, "杭州好车行");
		pickJob(form, "销售经理");
		pickBrands(form, "宝马", "奥迪");
		Phone.pickCity(form, R.id.tv_city, "浙江省", "杭州市");
		assertEquals("浙江省杭州市", Phone.text(form, R.id.tv_city));
		// This form takes a photo in each of the four slots, iv0 to iv3.
		for (int slot : new int[] { R.id.iv0, R.id.iv1, R.id.iv2, R.id.iv3 }) {
			Phone.pickPhoto(form, slot);
		}
		submit(form);
		// Passing the form's result back closes the chooser.
		Phone.returnResult(form, chooser);
		assertTrue(chooser.isFinishing());

		String sent = application("/v2_3/certify/person", user);
		// The JSON body is checked field by field as substrings, so field order and any extra
		// fields do not matter.
		for (String s : new String[] { "\"FTrueName\":\"王小明\"", "\"FCompany\":\"杭州好车行\"", "\"FJob\":\"销售经理\"",
				"\"FCity\":\"132\"", "\"FMobile\":\"" + user.mobile + "\"" }) {
			assertTrue(sent, sent.contains(s));
		}
		// After submitting, FType is "3" on the server and in the preferences, and the picked
		// brands become the push tags.
		assertEquals("3", user.FType);
		assertEquals("3", Phone.account().getString("FType", ""));
		assertEquals(new HashSet<String>(Arrays.asList("宝马", "奥迪")), PushAgent.getInstance(Phone.app()).getTags());

		MyActivity tab = Phone.open(MyActivity.class);
		tab.clickApplycer(null);
		// Once an application exists, the same my-tab entry opens this form directly, filled in
		// and read-only.
		ApplyCerActivity again = Phone.next(tab, ApplyCerActivity.class);
		assertEquals("王小明", Phone.text(again, R.id.nameET));
		assertEquals("浙江省杭州市", Phone.text(again, R.id.tv_city));
		assertFalse(again.findViewById(R.id.nameET).isEnabled());
		assertEquals(View.GONE, again.findViewById(R.id.btn_commit).getVisibility());
		Phone.click(again, R.id.iv0);
		ArrayList<String> ids = Phone.next(again, GalleryActivity2.class).getIntent().getStringArrayListExtra("list");
		// Tapping iv0 opens the gallery with two URLs, each on the photo host and each matching a
		// stored upload.
		assertEquals(2, ids.size());
		for (String url : ids) {
			assertTrue(url, url.startsWith("http://img.photohost.example/") && stored(url).isFile());
		}
	}

	@Test
	public void generalDealerChecksInOrderAndKeepsTheDraft() throws Exception {
		User user = Phone.signIn();
		ActivityController<ApplyCerActivity> c = Robolectric.buildActivity(ApplyCerActivity.class,
				form(ApplyCerActivity.class, user.mobile, "0")).setup();
		ApplyCerActivity form = c.get();
		// Each step is {R.id field name, text to set, expected toast}: setting one field makes the
		// next empty or bad one the message, such as "王" being too short a name or a ten-digit
		// phone being refused.
		String[][] steps = { { "nameET", "", "名字不能为空" }, { "nameET", "王", "名字格式不正确" },
				{ "nameET", "王小明", "手机号不能为空" }, { "cellphoneET", "2345678901", "手机号输入有误" },
				{ "cellphoneET", user.mobile, "所属公司不能为空" }, { "companyET", "好车行", "职位名称不能为空" },
				{ "jobET", "总经理", "请选择代理品牌" } };
		// The mobile is filled in on open, so it is cleared first for the empty-phone step.
		Phone.type(form, R.id.cellphoneET, "");
		for (String[] s : steps) {
			((TextView) form.findViewById(R.id.class.getField(s[0]).getInt(null))).setText(s[1]);
			Phone.click(form, R.id.btn_commit);
			assertEquals(s[2], Phone.toast());
		}
		// A special character is refused as it is typed, and the field is emptied.
		Phone.type(form, R.id.nameET, "王@");
		assertEquals("姓名不允许输入特殊符号！", Phone.toast());
		assertEquals("", Phone.text(form, R.id.nameET));
		Phone.type(form, R.id.nameET, "王小明");
		// Destroying the form and reopening it for the same mobile must restore the typed name and
		// company as a draft.
		c.pause().stop().destroy();

		// A token the server does not know lets every local check pass but makes the final submit
		// fail, which leaves the form open and FType at "0".
		Phone.account().edit().putString("token", "no-such-token").commit();
		ApplyCerActivity back = Phone.open(ApplyCerActivity.class, form(ApplyCerActivity.class, user.mobile, "0"));
		assertEquals("王小明", Phone.text(back, R.id.nameET));
		assertEquals("好车行", Phone.text(back, R.id.companyET));
		pickBrands(back, "大众");
		Phone.click(back, R.id.btn_commit);
		assertEquals("请选择所在城市", Phone.toast());
		Phone.pickCity(back, R.id.tv_city, "北京市", "东城区");
		Phone.click(back, R.id.btn_commit);
		// Photo checks run slot by slot: with iv0 and iv1 filled, the message concerns iv2, then
		// iv3.
		assertEquals("请上传身份证正面", Phone.toast());
		Phone.pickPhoto(back, R.id.iv0);
		Phone.pickPhoto(back, R.id.iv1);
		Phone.click(back, R.id.btn_commit);
		assertEquals("请上传个人名片", Phone.toast());
		Phone.pickPhoto(back, R.id.iv2);
		Phone.click(back, R.id.btn_commit);
		assertEquals("请上传公司营业执照", Phone.toast());
		Phone.pickPhoto(back, R.id.iv3);
		Phone.click(back, R.id.btn_commit);
		assertEquals("综合店认证申请失败,请稍后再试", Phone.toast());
		assertFalse(back.isFinishing());
		assertEquals("0", user.FType);

		// A different mobile opens with an empty name, so the draft is not shown for another
		// account.
		ApplyCerActivity other = Phone.open(ApplyCerActivity.class, form(ApplyCerActivity.class, "13900000000", "0"));
		assertEquals("", Phone.text(other, R.id.nameET));
	}

	@Test
	public void fourSStoreAppliesFromTheProfile() throws Exception {
		User user = Phone.signIn();
		UserInfoActivity profile = Phone.open(UserInfoActivity.class);
		// The profile's certification button also opens the chooser.
		Phone.click(profile, R.id.cerButton);
		SelectApplyCerActivity chooser = Phone.next(profile, SelectApplyCerActivity.class);
		Phone.tapTag(chooser, "1");
		ApplyCerCompanyActivity form = Phone.next(chooser, ApplyCerCompanyActivity.class);
		Phone.type(form, R.id.nameET, "赵四");
		Phone.type(form, R.id.companyET, "宁波宝马4S店");
		pickJob(form, "总经理");
		pickBrands(form, "宝马");
		// The 4S form checks the address, then the iv3 photo after iv2; only iv2 and iv3 are
		// needed here.
		Phone.click(form, R.id.btn_commit);
		assertEquals("公司地址不能为空", Phone.toast());
		Phone.type(form, R.id.addressET, "宁波市江东路1号");
		Phone.pickPhoto(form, R.id.iv2);
		Phone.click(form, R.id.btn_commit);
		assertEquals("请上传公司营业执照", Phone.toast());
		Phone.pickPhoto(form, R.id.iv3);
		submit(form);
		Phone.returnResult(form, chooser);
		assertTrue(chooser.isFinishing());
		// FType becomes "4", and the company endpoint shows the typed address.
		assertEquals("4", user.FType);
		assertTrue(application("/v2_3/certify/company", user).contains("\"FAddr\":\"宁波市江东路1号\""));

		UserInfoActivity again = Phone.open(UserInfoActivity.class);
		// The profile shows the under-review label, and its button now opens the filled-in form
		// read-only.
		assertEquals("4S店认证审核中", Phone.text(again, R.id.cerTV));
		Phone.click(again, R.id.cerButton);
		ApplyCerCompanyActivity shown = Phone.next(again, ApplyCerCompanyActivity.class);
		assertEquals("宁波市江东路1号", Phone.text(shown, R.id.addressET));
		assertEquals(View.GONE, shown.findViewById(R.id.btn_commit).getVisibility());
		Phone.click(shown, R.id.iv2);
		// The store photo is on a different host and must also match a stored upload.
		String store = Phone.next(shown, GalleryActivity2.class).getIntent().getStringArrayListExtra("list").get(0);
		assertTrue(store, store.startsWith("http://img.shop.example/") && stored(store).isFile());
	}

	@Test
	public void importDealerIsUnderImportReviewEverywhere() throws Exception {
		User user = Phone.signIn();
		MyActivity my = Phone.open(MyActivity.class);
		my.clickApplycer(null);
		SelectApplyCerActivity chooser = Phone.next(my, SelectApplyCerActivity.class);
		Phone.tapTag(chooser, "4");
		ImportCarCertificationActivity form = Phone.next(chooser, ImportCarCertificationActivity.class);
		Phone.type(form, R.id.nameET, "钱五");
		Phone.type(form, R.id.companyET, "天津港进口车行");
		pickJob(form, "销售顾问");
		Phone.type(form, R.id.addressET, "天津港保税区");
		pickBrands(form, "平行进口车");
		Phone.pickPhoto(form, R.id.iv2);
		Phone.pickPhoto(form, R.id.iv3);
		// This test skips handing the result back to the chooser; FType "6" is checked on the
		// server and in the preferences.
		submit(form);
		assertEquals("6", user.FType);
		assertEquals("6", Phone.account().getString("FType", ""));

		UserInfoActivity profile = Phone.open(UserInfoActivity.class);
		assertEquals("平行进口车商认证审核中", Phone.text(profile, R.id.cerTV));
		Phone.click(profile, R.id.cerButton);
		ImportCarCertificationActivity shown = Phone.next(profile, ImportCarCertificationActivity.class);
		assertEquals("天津港保税区", Phone.text(shown, R.id.addressET));
		assertEquals(View.GONE, shown.findViewById(R.id.btn_commit).getVisibility());
		Phone.click(shown, R.id.iv3);
		// Even read-only, tapping a photo opens the gallery.
		assertEquals(GalleryActivity2.class.getName(), Phone.started(shown));
	}

	@Test
	public void resourceShopAppliesFromTheChooserAndOpensItAgainReadOnly() throws Exception {
		User user = Phone.signIn();
		SelectApplyCerActivity chooser = Phone.open(SelectApplyCerActivity.class);
		Phone.tapTag(chooser, "3");
		ResourcesShopCertificationActivity form = Phone.next(chooser, ResourcesShopCertificationActivity.class);
		// Pairs of R.id field name and text, typed by reflection; idET "123" and phoneET_phone
		// "123" are bad on purpose.
		String[][] fields = { { "nameET", "孙六" }, { "idET", "123" }, { "companyET", "资源车行" }, { "jobET", "经理" },
				{ "addressET", "杭州市西湖区" }, { "phoneET_area", "0571" }, { "phoneET_phone", "123" },
				{ "kaihuET", "工商银行" }, { "accountET", "6222020202020202" }, { "accountNameET", "资源车行" } };
		for (String[] f : fields) {
			Phone.type(form, R.id.class.getField(f[0]).getInt(null), f[1]);
		}
		Phone.click(form, R.id.btn_commit);
		// Two toasts are shown for the ID; showedToast finds the first, and the last one states
		// the 15- or 18-digit rule.
		assertTrue(ShadowToast.showedToast("身份证号不正确"));
		assertEquals("身份证号码长度应该为15位或18位", Phone.toast());
		Phone.type(form, R.id.idET, "11010519491231002X");
		Phone.click(form, R.id.btn_commit);
		assertEquals("公司固话格式不正确", Phone.toast());
		// With an 18-character ID and an eight-digit phone, the area code and number are sent
		// joined as "0571-88886666".
		Phone.type(form, R.id.phoneET_phone, "88886666");
		// This form picks brands through SelectCarBandAcitivity rather than the attention-brand
		// picker.
		Phone.click(form, R.id.tv_band);
		SelectCarBandAcitivity brands = Phone.next(form, SelectCarBandAcitivity.class);
		Phone.tapRow(brands, R.id.country_lvcountry, "丰田");
		Phone.returnResult(brands, form);
		Phone.pickPhoto(form, R.id.iv2);
		Phone.pickPhoto(form, R.id.iv3);
		submit(form);
		Phone.returnResult(form, chooser);
		assertTrue(chooser.isFinishing());
		assertEquals("8", user.FType);
		assertEquals("8", Phone.account().getString("FType", ""));
		String sent = application("/v2_2/certify/source", user);
		assertTrue(sent, sent.contains("\"FCompanyTel\":\"0571-88886666\"") && sent.contains("\"FBrand\":\"丰田\""));

		MyActivity tab = Phone.open(MyActivity.class);
		tab.clickApplycer(null);
		ResourcesShopCertificationActivity shown = Phone.next(tab, ResourcesShopCertificationActivity.class);
		assertEquals("11010519491231002X", Phone.text(shown, R.id.idET));
		assertEquals("88886666", Phone.text(shown, R.id.phoneET_phone));
		// The reopened form keeps the ID and phone but disables editing and hides commit.
		assertFalse(shown.findViewById(R.id.accountET).isEnabled());
		assertEquals(View.GONE, shown.findViewById(R.id.btn_commit).getVisibility());
		UserInfoActivity profile = Phone.open(UserInfoActivity.class);
		Phone.click(profile, R.id.cerButton);
		// For this user, the profile's button opens the resource-shop form.
		assertEquals(ResourcesShopCertificationActivity.class.getName(), Phone.started(profile));
	}

	@Test
	public void approvalGivesTheCertifiedTypeAndOpensSelling() throws Exception {
		User user = Phone.signIn();
		// Posts an import application straight to the server, without any form, and checks for
		// code "100" in the reply.
		HttpURLConnection post = (HttpURLConnection) new URL(Phone.server().address() + "/v2_3/certify/import").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Bearer", user.token);
		post.getOutputStream().write("{\"FTrueName\":\"周七\",\"FAddr\":\"天津\",\"FBrand\":\"奔驰\"}".getBytes(StandardCharsets.UTF_8));
		assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"code\":\"100\""));

		// Before approval, the profile shows the under-review label and the sell entry only shows
		// a gate dialog and starts nothing.
		assertEquals("平行进口车商认证审核中", Phone.text(profileAfterItsFetch(), R.id.cerTV));
		CarsourceActivity home = Phone.open(CarsourceActivity.class);
		home.maiche(null);
		Dialog gate = ShadowDialog.getLatestDialog();
		assertEquals("平行进口商认证审核中，审核通过之后即可开启卖车功能", Phone.dialogText(gate));
		assertNull(Phone.started(home));

		// approve returns the new FType "5"; by the time the profile has fetched again, the label
		// and the stored FType are updated and the sell entry starts the publish screen.
		assertEquals("5", Certifications.approve(Phone.server(), user.id));
		assertEquals("平行进口车商认证", Phone.text(profileAfterItsFetch(), R.id.cerTV));
		assertEquals("5", Phone.account().getString("FType", ""));
		home.maiche(null);
		assertEquals("com.dalrolia.carsource.PublishCarSourceActivity", Phone.started(home));
	}
}
