/*
 * Exercises the settings screen and its sub-screens against the server and local storage. It
 * covers the version check and update offer, cache size and clearing, and the voice switch kept in
 * the jiajia preferences. It also covers feedback, including a failed reply and one sent after the
 * screen closes, and the About links.
 */
package com.dalrolia.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Build;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.server.AccountsState;
import com.dalrolia.server.Reply;
import com.dalrolia.server.User;
import com.dalrolia.user.settings.ClauseActivity;
import com.dalrolia.user.settings.FeedbackActivity;
import com.dalrolia.user.settings.SettingsActivity;
import com.dalrolia.user.settings.VersionsActivity;
import com.dalrolia.util.StorageUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

/** The settings screen: version check, cache, voice switch, feedback, About. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Publishing android version 1 again after each test undoes the "2" that the version test
	 * publishes.
	 */
	@After
	public void noUpdate() {
		Phone.server().publishVersion("android", "1", "1");
	}

	@Test
	public void theVersionCheckAsksTheServerAndOffersANewerBuildForDownload() {
		Phone.signIn();
		SettingsActivity settings = Phone.open(SettingsActivity.class);
		// With version 1 published, the app's 1.0 counts as current and the check only toasts.
		assertEquals("1.0", Phone.text(settings, R.id.tv_versions));
		Phone.click(settings, "检查更新");
		assertEquals("当前已是最新版本", Phone.toast());

		// Version 2 is newer, so the check offers it in an alert.
		Phone.server().publishVersion("android", "2", "1");
		Phone.click(settings, "检查更新");
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(settings.getString(R.string.getnewversion), shadowOf(offer).getMessage().toString());
		// The negative button starts the download, whose failure toasts and leaves the latest
		// dialog closed.
		Phone.click(offer.getButton(AlertDialog.BUTTON_NEGATIVE));
		// the stand-in serves no build at FDownload: the download ends in its failure message
		assertEquals("下载失败", Phone.toast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void theCacheSizeIsShownAndClearedAndTheVoiceSwitchFlips() throws Exception {
		File cached = new File(StorageUtil.getCacheDirectory(Phone.app()), "img.bin");
		try (RandomAccessFile f = new RandomAccessFile(cached, "rw")) {
			// 3 * 1024 * 1024 / 2 is 1,572,864 bytes (1.5 MiB), shown as "1M", so the fraction is
			// dropped.
			f.setLength(3 * 1024 * 1024 / 2);
		}
		SettingsActivity settings = Phone.open(SettingsActivity.class);
		assertEquals("1M", Phone.text(settings, R.id.tv_cache));
		Phone.click(settings, "清除缓存");
		Phone.inDialog("确定");
		assertEquals("清理完成", Phone.toast());
		// After clearing, the size text is empty and the file is gone.
		assertEquals("", Phone.text(settings, R.id.tv_cache));
		assertFalse(cached.exists());

		assertEquals(R.drawable.kaiguan_guan, shadowOf(settings.findViewById(R.id.voiceBtn).getBackground()).getCreatedFromResId());
		Phone.click(settings, R.id.voiceBtn);
		// Each click flips the "voice" flag in the jiajia preferences and swaps the on/off
		// drawable.
		assertTrue(settings.getSharedPreferences("jiajia", 0).getBoolean("voice", false));
		assertEquals(R.drawable.kaiguan_kai, shadowOf(settings.findViewById(R.id.voiceBtn).getBackground()).getCreatedFromResId());
		Phone.click(settings, R.id.voiceBtn);
		// Reading with default true proves that false was written rather than left absent.
		assertFalse(settings.getSharedPreferences("jiajia", 0).getBoolean("voice", true));
	}

	@Test
	public void feedbackIsStoredByTheServerWithTheDevice() {
		User user = Phone.signIn();
		SettingsActivity settings = Phone.open(SettingsActivity.class);
		Phone.click(settings, "意见反馈");
		FeedbackActivity feedback = Phone.next(settings, FeedbackActivity.class);
		AccountsState state = Phone.server().state().of(AccountsState.class);
		int before = state.advice().size();
		// Empty content sends nothing and keeps the screen open.
		Phone.click(feedback, "提交");
		assertEquals(before, state.advice().size());
		assertFalse(feedback.isFinishing());

		Phone.type(feedback, R.id.feedback_content, "希望增加车源对比功能");
		// The counter shows the 10 typed characters against the 200 limit.
		assertEquals("10/200", Phone.text(feedback, R.id.tv_count));
		// The next advice POST gets an HTML error page instead of JSON, which the screen reports
		// as a failure while staying open.
		Phone.server().answerNext("POST /v2_2/advice", Reply.raw("text/html", "<html>502 Bad Gateway</html>".getBytes()));
		Phone.click(feedback, "提交");
		assertEquals("提交失败,请稍后再试", Phone.toast());
		assertFalse(feedback.isFinishing());
		// The retry gets the normal reply, and confirming its dialog closes the screen.
		Phone.click(feedback, "提交");
		Phone.inDialog("确定");
		assertTrue(feedback.isFinishing());
		List<AccountsState.Advice> advice = state.advice();
		AccountsState.Advice last = advice.get(advice.size() - 1);
		assertEquals(user.id, last.userId);
		assertEquals("希望增加车源对比功能", last.FContent);
		// The stored advice carries the sender, the content, "Android" and the device model.
		assertEquals("Android", last.FOS);
		assertEquals(Build.MODEL, last.FDevice);

		FeedbackActivity left = Phone.open(FeedbackActivity.class);
		Phone.type(left, R.id.feedback_content, "离开后才送达");
		// The advice is still stored when the screen finishes before the reply, and the latest
		// dialog is not left showing.
		left.commitFeedback(null);
		left.finish();
		Phone.settle();
		assertEquals("离开后才送达", state.advice().get(state.advice().size() - 1).FContent);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aboutLeadsToTheTermsAndTheVersionScreens() {
		SettingsActivity settings = Phone.open(SettingsActivity.class);
		Phone.click(settings, "关于我们");
		AboutActivity about = Phone.next(settings, AboutActivity.class);
		assertEquals("关于我们", Phone.text(about, R.id.global_title));
		Phone.click(about, "条款");
		assertEquals("佳佳购车条款", Phone.text(Phone.next(about, ClauseActivity.class), R.id.global_title));
		Phone.click(about, "版本");
		assertEquals("当前版本", Phone.text(Phone.next(about, VersionsActivity.class), R.id.global_title));
	}
}
