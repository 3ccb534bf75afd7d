/*
 * Lets the user pick a vehicle status and returns it with result code 103. The no-limit row is
 * shown only when the caller sets unlimited.
 */
package com.dalrolia.filter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class FilterCarStatusActivity extends BaseActivity {
	
	private RelativeLayout unlimitedRL;

	@Override
	public int getLayoutId() {
		return R.layout.activity_filter_carstatus;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("车辆状态");
		
		unlimitedRL = (RelativeLayout) this.findViewById(R.id.unlimitedRL);
		boolean unlimited = this.getIntent().getBooleanExtra("unlimited", false);
		
		if(unlimited){
			unlimitedRL.setVisibility(View.VISIBLE);
		}else{
			unlimitedRL.setVisibility(View.GONE);
		}
	}
	
	public void selectStatus(View v){
		// The tapped view's tag must be an integer string, or parseInt throws. FilterActivity
		// labels the values 1, 2 and -1.
		int tag = Integer.parseInt(v.getTag().toString());
		Intent i = new Intent();
		i.putExtra("status", tag);
		this.setResult(103, i);
		this.finish();
	}
}
