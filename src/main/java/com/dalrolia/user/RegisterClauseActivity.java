/*
 * Shows the registration agreement layout with a back button and title; RegisterActivity opens it
 * from clickUserAgreement.
 */
package com.dalrolia.user;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class RegisterClauseActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_register_clause;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("注册协议");
	}
}
