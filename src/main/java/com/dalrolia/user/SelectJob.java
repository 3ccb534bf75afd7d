/*
 * Lets the user pick a job and returns it to the caller with result code 105.
 */
package com.dalrolia.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectJob extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择职业");
	}

	public void selectJob(View view) {
		// The tapped view's tag text is returned unchanged as the "job" extra.
		String job = view.getTag().toString();
		Intent i = new Intent();
		i.putExtra("job", job);
		setResult(105, i);
		finish();
	}

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_job;
	}

}
