/*
 * Shows the withdraw help layout under a back button and title, with no further logic of its own.
 */
package com.dalrolia.user.wallet;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class WithdrawHelpActivity extends BaseActivity {
	
	@Override
	public int getLayoutId() {
		return R.layout.activity_withdraw_help;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("提现帮助");
	}

}
