/*
 * Screen for picking a duration. selectDuration takes the clicked view and returns its tag as an
 * int.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectBuyCarDurationActivity extends BaseActivity{

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("寻车时长");
	}

	/**
	 * The view's tag must be numeric text, or parseInt throws. The value goes back under
	 * "duration" with the custom result code 105, not RESULT_OK, so the caller has to check for
	 * 105.
	 */
	public void selectDuration(View v) {

		
		
		int tag = Integer.parseInt(v.getTag().toString());
		Intent i = new Intent();
		i.putExtra("duration", tag);
		setResult(105,i);
		
		finish();
	}
	

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_buycar_duration;
	}
	
}
