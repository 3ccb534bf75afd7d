package com.dalrolia;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolia.view.SystemBarTintManager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

/**
 * Base of the app's screens: the title bar (layout_title) above the screen's own layout, whose id
 * getLayoutId() gives, and the title-bar helpers the screens call.
 */
public abstract class BaseActivity extends Activity {

	/**
	 * Set to true inside getLayoutId() by the screens shown as tabs of MainActivity. MainActivity
	 * already tints the status bar for them; every other screen tints it here.
	 */
	protected boolean isShow;

	/** Image options for ImageLoader.displayImage. */
	protected DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheInMemory(true).cacheOnDisk(true)
			.showImageOnFail(R.drawable.placeholder)
			.build();

	private ImageView global_left_img;
	private TextView global_left_text;
	private TextView global_title;
	private ImageView global_right_img;
	protected TextView global_right_text;

	public abstract int getLayoutId();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getLayoutId() runs first, because the tab screens set isShow inside it.
		int layoutId = getLayoutId();
		// The title bar and the screen's own layout share one vertical LinearLayout. The content
		// gets zero height and weight 1, so it fills whatever height the title bar leaves.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		getLayoutInflater().inflate(R.layout.layout_title, root, true);
		View content = getLayoutInflater().inflate(layoutId, root, false);
		root.addView(content, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		// FLAG_TRANSLUCENT_STATUS only exists from API 19. setFitsSystemWindows keeps the title
		// bar below the status bar, which the tint manager then colours orange.
		if (!isShow && Build.VERSION.SDK_INT >= 19) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			root.setFitsSystemWindows(true);
			SystemBarTintManager tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setStatusBarTintResource(R.color.orange);
		}
		// setContentView must come before the findViewById calls below, because the title bar
		// views are only found once root is the content view.
		setContentView(root);

		// These fields stay null until this onCreate has run, so subclasses may call the helpers
		// below only after super.onCreate.
		global_left_img = (ImageView) findViewById(R.id.global_left_img);
		global_left_text = (TextView) findViewById(R.id.global_left_text);
		global_title = (TextView) findViewById(R.id.global_title);
		global_right_img = (ImageView) findViewById(R.id.global_right_img);
		global_right_text = (TextView) findViewById(R.id.global_right_text);
	}

	/** Shows the back arrow; it calls clickBack. */
	public void showBack() {
		global_left_img.setVisibility(View.VISIBLE);
		global_left_img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickBack(v);
			}
		});
	}

	/**
	 * The back arrow's action. It finishes by default, and a subclass may override it to do more.
	 */
	public void clickBack(View v) {
		finish();
	}

	public void setTitleText(String text) {
		global_title.setText(text);
	}

	/**
	 * Each of these helpers makes its view visible, and none of them hides it again.
	 */
	public void setLeftText(String text, View.OnClickListener listener) {
		global_left_text.setText(text);
		global_left_text.setOnClickListener(listener);
		global_left_text.setVisibility(View.VISIBLE);
	}

	/** The listener gets the right text view itself. */
	public void setRightText(String text, View.OnClickListener listener) {
		setRightText(text);
		global_right_text.setOnClickListener(listener);
	}

	/** Changes the label only; the listener stays. */
	public void setRightText(String text) {
		global_right_text.setText(text);
		global_right_text.setVisibility(View.VISIBLE);
	}

	public void setRightImg(int resId, View.OnClickListener listener) {
		global_right_img.setImageResource(resId);
		global_right_img.setOnClickListener(listener);
		global_right_img.setVisibility(View.VISIBLE);
	}

	/** A message with an OK button; the listener runs when the dialog closes. */
	public void showDialogMsg(String msg, DialogInterface.OnDismissListener listener) {
		// With a null listener the OK button still closes the dialog, and closing it fires the
		// dismiss listener.
		new AlertDialog.Builder(this)
				.setMessage(msg)
				.setPositiveButton("确定", null)
				.setOnDismissListener(listener)
				.show();
	}
}
