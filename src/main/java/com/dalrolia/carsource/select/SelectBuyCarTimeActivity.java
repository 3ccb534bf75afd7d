/*
 * Screen for choosing a time window. selectDuration maps the clicked view's numeric tag to a text
 * label and returns it to the caller.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectBuyCarTimeActivity extends BaseActivity{

	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("选择提车时间");
	}

	/**
	 * Tag 2, for example, yields the one-month label. Any other tag outside 1 to 3 leaves the
	 * label empty, and a non-numeric tag makes parseInt throw. The label goes back under
	 * FGetCarTime with the custom result code 115.
	 */
	public void selectDuration(View v) {

		
		
		int tag = Integer.parseInt(v.getTag().toString());
		
		String FGetCarTime = "";
		
		if (tag == 1) {
			FGetCarTime = "15天内";
		}else if (tag == 2) {
			FGetCarTime = "1个月内";
		}else if (tag == 3) {
			FGetCarTime = "2个月内";
		}
		Intent i = new Intent();
		
		i.putExtra("FGetCarTime", FGetCarTime);
		setResult(115,i);
		
		finish();
	}
	

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_buycar_time;
	}
	
}
