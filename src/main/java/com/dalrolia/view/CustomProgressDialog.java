package com.dalrolia.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

import com.dalrolia.R;

/**
 * Loading dialog: a frame animation (an animation-list resource such as R.anim.frame) that runs
 * while the dialog is shown.
 */
public class CustomProgressDialog extends Dialog {

	private ImageView loadingIv;

	public CustomProgressDialog(Context context, int animResId) {
		super(context, R.style.dialog2);
		setContentView(R.layout.progress_dialog);
		setCanceledOnTouchOutside(false);
		loadingIv = (ImageView) findViewById(R.id.loadingIv);
		// The background must be an animation-list: onStart and onStop cast it to
		// AnimationDrawable.
		loadingIv.setBackgroundResource(animResId);
	}

	@Override
	protected void onStart() {
		// The animation does not run by itself; it starts once the dialog shows and stops when it
		// is hidden.
		super.onStart();
		((AnimationDrawable) loadingIv.getBackground()).start();
	}

	@Override
	protected void onStop() {
		((AnimationDrawable) loadingIv.getBackground()).stop();
		super.onStop();
	}
}
