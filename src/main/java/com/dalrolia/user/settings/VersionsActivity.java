/*
 * Shows the current-version screen: a fixed layout with a back button and a title, and nothing
 * else.
 */
package com.dalrolia.user.settings;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class VersionsActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_versions;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("当前版本");
	}
	

}
