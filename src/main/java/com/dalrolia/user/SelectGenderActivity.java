/*
 * Lets the user pick a gender and returns it to the caller with result code 101.
 */
package com.dalrolia.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectGenderActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择性别");
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_gender;
	}

	public void selectGender(View view) {
		// The tapped view's tag must hold an integer, sent back as the "gender" extra.
		int sex = Integer.parseInt(view.getTag().toString());
		Intent i = new Intent();
		i.putExtra("gender", sex);
		setResult(101, i);
		finish();
	}

}
