package com.dalrolia.my;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

/**
 * 购车攻略: the home tab's strategy entry. Everything it shows comes from its layout.
 */
public class StrategyActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_strategy;
	}

	/**
	 * Only the title bar is set up here, because the layout needs no data.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("购车攻略");
	}
}
