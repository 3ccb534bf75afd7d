/*
 * Covers screens reached from the me and home tabs: sharing an invitation, calling customer
 * service from business cooperation, the logistics price between two picked cities, the strategy
 * page, and a web page opened with a URL and title. The share test sets the share SDK's installed
 * flag per platform and reads back the list of recorded shares, so a success adds an entry and a
 * failure must not. The home test opens each entry from the home tab and checks what the new
 * screen shows.
 */
package com.dalrolia.my;

import static com.dalrolia.Phone.*;
import static com.dalrolia.my.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.WebView;

import com.dalrolia.Phone;
import com.dalrolia.R;
import com.dalrolia.carsource.LogisticsActivity;
import com.dalrolia.carsource.WebViewActivity;
import com.dalrolia.server.User;
import com.dalrolia.util.HttpURL;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Sharing the invitation, business cooperation, and the home tab's logistics, strategy and banner page. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {

	@Test
	public void theInvitationIsSharedToAnInstalledPlatformOnlyAndCooperationCallsCustomerService() {
		User u = signIn();
		Activity me = tab(R.id.radio_button3);
		click(me, "分享给好友");
		ShareActivity share = Phone.next(me, ShareActivity.class);
		// Only WeChat is marked installed, so its share succeeds and is recorded while QQ stays
		// uninstalled and fails.
		UMShareAPI.setInstalled(SHARE_MEDIA.WEIXIN, true);
		Phone.click(share, R.id.img_weixin);
		assertEquals("WEIXIN 分享成功啦", toast());
		List<ShareAction.Shared> shared = ShareAction.getShared();
		ShareAction.Shared last = shared.get(shared.size() - 1);
		// The shared link is the share endpoint followed by the signed-in user's id.
		assertEquals("示例平台 " + HttpURL.URL_GET_SHARE + u.id, last.title + " " + last.targetUrl);
		Phone.click(share, R.id.img_qq);
		assertEquals("QQ 分享失败啦", toast());
		// The failed QQ share leaves the number of recorded shares unchanged.
		assertEquals(shared.size(), ShareAction.getShared().size());
		Phone.click(share, R.id.text_cancle);
		assertTrue(share.isFinishing());

		click(me, "商务合作");
		CooperationActivity co = Phone.next(me, CooperationActivity.class);
		Phone.click(co, R.id.btn_lxkf);
		Dialog d = ShadowDialog.getLatestDialog();
		// Confirming closes the dialog and starts a call intent to the service number, read as the
		// next started activity.
		Phone.click(d.findViewById(R.id.tv_qd));
		assertFalse(d.isShowing());
		Intent call = shadowOf(co).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL + " tel:4001234567", call.getAction() + " " + call.getDataString());
	}

	@Test
	public void theHomeEntriesLogisticsStrategyAndABannersPageDoTheirJob() throws Exception {
		signIn();
		Activity home = tab(R.id.radio_button0);
		Phone.click(home, "物流");
		LogisticsActivity l = Phone.next(home, LogisticsActivity.class);
		pickCity(l, R.id.fromAddress, "浙江省", "杭州市");
		// With only the origin picked, the price stays empty; it appears once the destination is
		// picked too.
		assertEquals("", Phone.text(l, R.id.logisticsMoney));
		pickCity(l, R.id.toAddress, "浙江省", "宁波市");
		assertEquals("浙江省杭州市 浙江省宁波市 600元", Phone.text(l, R.id.fromAddress) + " " + Phone.text(l, R.id.toAddress)
				+ " " + Phone.text(l, R.id.logisticsMoney));

		Phone.click(home, "购车攻略");
		assertEquals("购车攻略", Phone.text(Phone.next(home, StrategyActivity.class), R.id.global_title));
		// as the home banner opens an ad with a link
		String url = Phone.server().address() + "/img/ad_2_1.png";
		// Opens the web page directly with the url and title extras, since the home banner passes
		// the same pair.
		WebViewActivity page = Phone.open(WebViewActivity.class, new Intent(Phone.app(), WebViewActivity.class)
				.putExtra("url", url).putExtra("title", "寻车发布"));
		assertEquals("寻车发布", Phone.text(page, R.id.global_title));
		// The WebView must load exactly the URL that was passed in.
		assertEquals(url, shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}
