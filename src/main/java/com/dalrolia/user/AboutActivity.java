package com.dalrolia.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.settings.ClauseActivity;
import com.dalrolia.user.settings.VersionsActivity;

/**
 * 关于我们: opened from the settings screen; its two entries lead to the terms and the version
 * screens.
 */
public class AboutActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_about;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("关于我们");
	}

	/**
	 * Each entry starts its screen on top of this one, so back returns here.
	 */
	public void clickClause(View v) {
		startActivity(new Intent(this, ClauseActivity.class));
	}

	public void clickVersions(View v) {
		startActivity(new Intent(this, VersionsActivity.class));
	}
}
