/*
 * Shows a share panel with four target icons. Each icon click fills the one shared ShareAction
 * with the same title, text and logo image, plus a link built from the stored user id. It then
 * sets the platform and starts the share. Results come back to umShareListener, which toasts the
 * outcome and logs an analytics event only on success. A tap on the panel background closes the
 * screen.
 */
package com.dalrolia.my;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.HttpURL;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.ShareContent;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * 分享页面
 */
public class ShareActivity extends BaseActivity implements View.OnClickListener {
	
    private RelativeLayout layoutShare;
	private ImageView qqShare, qZoneShare, weiXinShare, wxcircleShare;
	/**
	 * userID is read once in onCreate and forms the end of every share link.
	 */
	private String userID, shareContent, shareTitle;

	/**
	 * A single action is reused by all four share methods, and each call sets content, callback,
	 * platform and media again before share().
	 */
	private ShareAction shareAction = new ShareAction(this);

	@Override
	public int getLayoutId() {
		return R.layout.activity_share;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userID = getSharedPreferences("account", MODE_PRIVATE).getString("userID", "");
		// The same fixed text and title go to every platform.
		shareContent = "推荐一个超好用的新车B2B交易平台！4S店销车、二级经销商寻车再也不用愁！";
		shareTitle = "示例平台";
		initView();
	}

	private void initView() {
		layoutShare = (RelativeLayout)findViewById(R.id.layout_share);
		qqShare = (ImageView) findViewById(R.id.img_qq);
		qZoneShare = (ImageView) findViewById(R.id.img_qzone);
		weiXinShare = (ImageView) findViewById(R.id.img_weixin);
		wxcircleShare = (ImageView) findViewById(R.id.img_wxcircle);
		// The backdrop gets the listener too, so a tap outside the icons reaches onClick and
		// closes the screen.
		layoutShare.setOnClickListener(this);
		qqShare.setOnClickListener(this);
		qZoneShare.setOnClickListener(this);
		weiXinShare.setOnClickListener(this);
		wxcircleShare.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_qq:
			sharedToQQ();
			break;
		case R.id.img_qzone:
			sharedToQZone();
			break;
		case R.id.img_weixin:
			sharedToWeiXin();
			break;
		case R.id.img_wxcircle:
			sharedToWinXinCircle();
			break;
		// Either id closes the screen without sharing.
		case R.id.layout_share:
		case R.id.text_cancle:
			finish();
			break;
		default:
			break;
		}
	}

	private void sharedToQQ() {
		ShareContent content = new ShareContent();
		content.mText = shareContent;
		content.mTitle = shareTitle;
		// The link is URL_GET_SHARE followed by the user id; an empty id leaves just the base URL.
		content.mTargetUrl = HttpURL.URL_GET_SHARE + userID;
		shareAction.setShareContent(content);
		shareAction.setCallback(umShareListener);
		shareAction.setPlatform(SHARE_MEDIA.QQ);
		// The logo drawable is attached as the share image.
		shareAction.withMedia(new UMImage(ShareActivity.this,R.drawable.logo));
		shareAction.share();
	}
	
	/**
	 * Same steps as sharedToQQ; only the platform constant differs, as in the two methods below.
	 */
	private void sharedToQZone() {
		ShareContent content = new ShareContent();
		content.mText = shareContent;
		content.mTitle = shareTitle;
		content.mTargetUrl = HttpURL.URL_GET_SHARE + userID;
		shareAction.setShareContent(content);
		shareAction.setCallback(umShareListener);
		shareAction.setPlatform(SHARE_MEDIA.QZONE);
		shareAction.withMedia(new UMImage(ShareActivity.this,R.drawable.logo));
		shareAction.share();
	}
	
	private void sharedToWeiXin() {
		ShareContent content = new ShareContent();
		content.mText = shareContent;
		content.mTitle = shareTitle;
		content.mTargetUrl = HttpURL.URL_GET_SHARE + userID;
		shareAction.setShareContent(content);
		shareAction.setCallback(umShareListener);
		shareAction.setPlatform(SHARE_MEDIA.WEIXIN);
		shareAction.withMedia(new UMImage(ShareActivity.this,R.drawable.logo));
		shareAction.share();
	}
	
	private void sharedToWinXinCircle() {
		ShareContent content = new ShareContent();
		content.mText = shareContent;
		content.mTitle = shareTitle;
		content.mTargetUrl = HttpURL.URL_GET_SHARE + userID;
		shareAction.setShareContent(content);
		shareAction.setCallback(umShareListener);
		shareAction.setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE);
		shareAction.withMedia(new UMImage(ShareActivity.this,R.drawable.logo));
		shareAction.share();
	}

	/**
	 * Created with the activity and passed to every share. Each callback builds its toast text by
	 * concatenating the platform value with a fixed suffix.
	 */
	private UMShareListener umShareListener = new UMShareListener() {
		@Override
		public void onResult(SHARE_MEDIA platform) {
			// Only a successful share logs the analytics event.
			MobclickAgent.onEvent(ShareActivity.this, "26");
			Toast.makeText(ShareActivity.this, platform + " 分享成功啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onError(SHARE_MEDIA platform, Throwable t) {
			Toast.makeText(ShareActivity.this, platform + " 分享失败啦", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform) {
			Toast.makeText(ShareActivity.this, platform + " 分享取消了", Toast.LENGTH_SHORT).show();
		}
	};
}
