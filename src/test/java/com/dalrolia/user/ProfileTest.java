/*
 * Drives the profile screens end to end through the Phone test helper against the in-process
 * server. Signing in returns the server's user record; tests change its fields before opening a
 * screen and read them back after saving. The me-tab test checks what the tab shows and which
 * screen each row opens. The profile tests cover editing, the gender and brand pickers, avatar
 * upload and the input rules, and the agent tests follow an application through submission,
 * locking and refusal. The two local helpers drive and read the brand picker, so tests can tap
 * rows by name and compare its tags as one string.
 */
package com.dalrolia.user;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

import com.dalrolia.MainActivity;
import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.my.CooperationActivity;
import com.dalrolia.my.MyActivity;
import com.dalrolia.my.MyDelegateActivity;
import com.dalrolia.my.ShareActivity;
import com.dalrolia.server.AccountsState;
import com.dalrolia.server.User;
import com.dalrolia.user.settings.SettingsActivity;
import com.dalrolia.user.wallet.MyWalletActivity;
import com.dalrolia.view.Tag;
import com.dalrolia.view.TagListView;
import com.qiniu.android.storage.UploadManager;
import com.umeng.message.PushAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

/** The "我" tab, the profile with its pickers and avatar, and the agent application. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

	/** Taps the brand rows with these names in the brand picker. */
	private static void pickBrands(SelectAttentionCarBandAcitivity picker, String... names) throws Exception {
		// Taps go one at a time in the given order, so a later name can be refused by the
		// three-brand cap or can remove an earlier pick; the rules test depends on this order.
		for (String name : names) {
			Phone.tapRow(picker, R.id.country_lvcountry, name);
		}
	}

	/**
	 * Joins the picker's tag titles in display order with commas: no tags gives "", and titles A
	 * then B give "A,B", the same form the profile shows in its brand field.
	 */
	private static String tags(SelectAttentionCarBandAcitivity picker) {
		StringBuilder sb = new StringBuilder();
		for (Tag t : ((TagListView) picker.findViewById(R.id.tagview)).getTags()) {
			// The separator is left out only while the builder is still empty, that is, before the
			// first title.
			sb.append(sb.length() == 0 ? "" : ",").append(t.getTitle());
		}
		return sb.toString();
	}

	/**
	 * The name and company are read from the locally stored account, while the privilege badge
	 * follows the server user's FPrivilege, so the two sources are set separately before the
	 * screen opens.
	 */
	@Test
	public void theMeTabShowsTheStoredAccountAndTheServersPrivilegeAndOpensEachEntry() {
		User user = Phone.signIn();
		user.FPrivilege = "1";
		// commit writes synchronously, so the values are in place before MainActivity opens and
		// reads them.
		Phone.account().edit().putString("FName", "李四").putString("FCompany", "四海车行").putString("FType", "5").commit();
		MainActivity main = Phone.open(MainActivity.class);
		Phone.click(main, R.id.radio_button3);
		MyActivity my = (MyActivity) Phone.tab(main);

		assertEquals("李四", Phone.text(my, R.id.name));
		assertEquals("四海车行", Phone.text(my, R.id.tv_company));
		assertEquals(View.VISIBLE, my.findViewById(R.id.PrivilegeIV).getVisibility());
		// With FType "5" stored, the certification icon uses the import-attestation drawable.
		assertEquals(R.drawable.import_attestation, shadowOf(my.findViewById(R.id.cerIV).getBackground()).getCreatedFromResId());
		Object[][] entries = {{"李四", UserInfoActivity.class}, {"申请认证", ImportCarCertificationActivity.class},
				{"我的钱包", MyWalletActivity.class}, {"我的委托", MyDelegateActivity.class}, {"我的二级经销商", AgentActivity.class},
				{"分享给好友", ShareActivity.class}, {"商务合作", CooperationActivity.class}, {"设置", SettingsActivity.class}};
		// The first row is tapped by its shown name, which opens the profile editor; each label
		// doubles as the assertion message, so a failure names the row.
		for (Object[] e : entries) {
			Phone.click(my, (String) e[0]);
			assertEquals((String) e[0], ((Class<?>) e[1]).getName(), Phone.take(my));
		}
	}

	@Test
	public void theProfileShowsTheServersValuesAndSavesEditsGenderAndBrands() throws Exception {
		User user = Phone.signIn();
		user.FName = "赵六";
		user.FJob = "销售";
		user.FCompany = "六六汽车";
		// FGender "1" is shown as 男; after 女 is picked, the saved value becomes "2".
		user.FGender = "1";
		user.FBrand = "奥迪";
		UserInfoActivity info = Phone.open(UserInfoActivity.class);
		assertEquals(user.mobile, Phone.text(info, R.id.usernameTV));
		assertEquals("赵六", Phone.text(info, R.id.nameTV));
		assertEquals("销售", Phone.text(info, R.id.jobTV));
		assertEquals("六六汽车", Phone.text(info, R.id.companyTV));
		assertEquals("男", Phone.text(info, R.id.genderTV));
		// The certification field shows the plain-user text for this freshly signed-in user.
		assertEquals("普通用户", Phone.text(info, R.id.cerTV));

		Phone.type(info, R.id.nameTV, "赵小六");
		Phone.type(info, R.id.jobTV, "经理");
		Phone.click(info, "性别");
		SelectGenderActivity gender = Phone.next(info, SelectGenderActivity.class);
		Phone.click(gender, "女");
		Phone.returnResult(gender, info);
		Phone.click(info, "关注品牌");
		SelectAttentionCarBandAcitivity picker = Phone.next(info, SelectAttentionCarBandAcitivity.class);
		// The picker starts with the brands already saved, so the new pick is appended after them.
		assertEquals("奥迪", tags(picker));
		pickBrands(picker, "丰田");
		Phone.click(picker, R.id.global_right_text);
		// A dialog follows the confirm tap and is declined before the result is carried back.
		Phone.inDialog("暂不开启");
		Phone.returnResult(picker, info);
		assertEquals("奥迪,丰田", Phone.text(info, R.id.bandTV));
		Phone.click(info, "保存");
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("修改个人信息成功", shadowOf(done).getMessage().toString());
		// Only the dialog's positive button closes the editor, which the next assertion checks.
		Phone.click(done.getButton(AlertDialog.BUTTON_POSITIVE));
		assertTrue(info.isFinishing());

		assertEquals("赵小六", user.FName);
		assertEquals("经理", user.FJob);
		// Fields left untouched keep their server value.
		assertEquals("六六汽车", user.FCompany);
		assertEquals("2", user.FGender);
		assertEquals("奥迪,丰田", user.FBrand);
		// Saving also registers the newly picked brand as a push tag.
		assertTrue(PushAgent.getInstance(info).getTags().contains("丰田"));
		// A fresh editor shows the edits, so they were stored and not only displayed.
		UserInfoActivity again = Phone.open(UserInfoActivity.class);
		assertEquals("赵小六", Phone.text(again, R.id.nameTV));
		assertEquals("女", Phone.text(again, R.id.genderTV));
		assertEquals("奥迪,丰田", Phone.text(again, R.id.bandTV));
	}

	@Test
	public void aPickedAvatarGoesToTheUploadStoreAndItsLinkIsSaved() throws Exception {
		User user = Phone.signIn();
		// A real 40×40 JPEG is written so the upload has bytes to compare against.
		File photo = new File(Phone.app().getCacheDir(), "photo.jpg");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		UserInfoActivity info = Phone.open(UserInfoActivity.class);
		Phone.click(info, "头像");
		Phone.inDialog("从相册选择");
		Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery pick is answered with a file URI; settle lets the upload run and post its
		// toast.
		shadowOf(info).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
		Phone.settle();
		assertEquals("上传成功", Phone.toast());
		Phone.click(info, "保存");

		// The saved link is this prefix plus the upload key. The key alone finds the stored file,
		// whose bytes must equal the picked photo's.
		String prefix = "http://img.app-images.example/";
		assertTrue(user.FAvatar, user.FAvatar.startsWith(prefix));
		File stored = UploadManager.getStoredFile(user.FAvatar.substring(prefix.length()));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(stored.toPath()));
		// The link is also kept in the account preferences.
		assertEquals(user.FAvatar, Phone.account().getString("FAvatar", ""));
	}

	@Test
	public void profileRulesNameAndAtMostThreeBrands() throws Exception {
		User user = Phone.signIn();
		user.FName = "钱七";
		UserInfoActivity info = Phone.open(UserInfoActivity.class);
		// A name containing a symbol is cleared as it is typed, and a toast explains why.
		Phone.type(info, R.id.nameTV, "钱#");
		assertEquals("", Phone.text(info, R.id.nameTV));
		assertEquals("姓名不允许输入特殊符号！", Phone.toast());
		// A one-character name passes the symbol check but fails the format check on save, and the
		// server name stays unchanged.
		Phone.type(info, R.id.nameTV, "钱");
		Phone.click(info, "保存");
		assertEquals("名字格式不正确", Phone.toast());
		assertEquals("钱七", user.FName);

		Phone.click(info, "关注品牌");
		SelectAttentionCarBandAcitivity picker = Phone.next(info, SelectAttentionCarBandAcitivity.class);
		// Confirming with no brand picked is refused.
		Phone.click(picker, R.id.global_right_text);
		assertEquals("请选择品牌", Phone.toast());
		// The fourth pick is refused, which leaves the first three.
		pickBrands(picker, "宝马", "大众", "本田", "路虎");
		assertEquals("最多只能选择3个", Phone.toast());
		assertEquals("宝马,大众,本田", tags(picker));
		// Tapping a picked brand removes it and frees a place, so the brand refused before is now
		// appended at the end.
		pickBrands(picker, "大众", "路虎");
		assertEquals("宝马,本田,路虎", tags(picker));
	}

	/**
	 * A successful submission records status "1" and the address on the server. Reopening shows
	 * the stored name in a disabled field and hides the submit button.
	 */
	@Test
	public void anAgentApplicationIsSentAndThenLocksTheForm() {
		User user = Phone.signIn();
		AgentActivity agent = Phone.open(AgentActivity.class);
		// Submitting an empty form stops at the name check.
		Phone.click(agent, "提交");
		assertEquals("姓名不能为空", Phone.toast());
		Phone.type(agent, R.id.nameET, "孙八");
		Phone.type(agent, R.id.cellphoneET, "13900001111");
		Phone.type(agent, R.id.agentET, "杭州市西湖区");
		Phone.click(agent, "提交");
		assertEquals("提交成功", Phone.toast());
		assertTrue(agent.isFinishing());
		AccountsState state = Phone.server().state().of(AccountsState.class);
		assertEquals("1", state.agent(user.id).FStatus);
		assertEquals("杭州市西湖区", state.agent(user.id).FAddr);

		AgentActivity again = Phone.open(AgentActivity.class);
		assertEquals("孙八", Phone.text(again, R.id.nameET));
		assertFalse(again.findViewById(R.id.nameET).isEnabled());
		assertEquals(View.GONE, again.findViewById(R.id.btn_commit).getVisibility());
	}

	/**
	 * Refusing the application through the server state reopens the form: fields are editable,
	 * submit is shown again, and resending sets the status back to "1" with the new address.
	 */
	@Test
	public void aRefusedAgentApplicationCanBeSentAgain() {
		User user = Phone.signIn();
		AgentActivity agent = Phone.open(AgentActivity.class);
		Phone.type(agent, R.id.nameET, "周九");
		Phone.type(agent, R.id.cellphoneET, "13900002222");
		Phone.type(agent, R.id.agentET, "宁波");
		Phone.click(agent, "提交");
		AccountsState state = Phone.server().state().of(AccountsState.class);
		state.reviewAgent(user.id, false);

		AgentActivity again = Phone.open(AgentActivity.class);
		assertTrue(again.findViewById(R.id.nameET).isEnabled());
		assertEquals(View.VISIBLE, again.findViewById(R.id.btn_commit).getVisibility());
		Phone.type(again, R.id.agentET, "宁波市鄞州区");
		Phone.click(again, "提交");
		assertEquals("1", state.agent(user.id).FStatus);
		assertEquals("宁波市鄞州区", state.agent(user.id).FAddr);
	}
}
