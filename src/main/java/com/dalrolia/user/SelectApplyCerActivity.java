/*
 * Lets the user pick a certification type and opens the matching application screen, passing a
 * UserInfo. The UserInfo comes from the launching intent or is rebuilt from the "account"
 * preferences. Each screen is started with request code 3003, and a returned result code 3003
 * closes this chooser as well.
 */
package com.dalrolia.user;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.user.entity.UserInfo;

public class SelectApplyCerActivity extends BaseActivity {

	private SharedPreferences sp;
	private UserInfo userInfo;

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_applycer;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("申请认证");
		userInfo = (UserInfo) getIntent().getSerializableExtra("userInfo");
		sp = getSharedPreferences("account", Context.MODE_PRIVATE);
		// Without a passed UserInfo, only FMobile and FType are filled from preferences, and each
		// falls back to an empty string when absent.
		if (userInfo == null) {
			userInfo = new UserInfo();
			userInfo.FMobile = sp.getString("username", "");
			userInfo.FType = sp.getString("FType", "");
		}
	}

	public void selectPaifang(View v) {
		// The clicked view's tag picks the screen: 1 opens ApplyCerCompanyActivity, which also
		// gets the tag; 2 opens ApplyCerActivity; 3 opens ResourcesShopCertificationActivity; 4
		// opens ImportCarCertificationActivity. Any other number does nothing, and a missing or
		// non-numeric tag throws.
		int tag = Integer.parseInt(v.getTag().toString());
		if (tag == 2) {
			Intent i = new Intent(this, ApplyCerActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivityForResult(i, 3003);
		} else if (tag == 1) {
			Intent i = new Intent(this, ApplyCerCompanyActivity.class);
			i.putExtra("userInfo", userInfo);
			i.putExtra("tag", tag);
			startActivityForResult(i, 3003);
		}else if(tag == 4){
			Intent i = new Intent(this, ImportCarCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivityForResult(i, 3003);
		}else if(tag == 3){
			Intent i = new Intent(this, ResourcesShopCertificationActivity.class);
			i.putExtra("userInfo", userInfo);
			startActivityForResult(i, 3003);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only resultCode is checked, so any child screen returning 3003 finishes this activity.
		if (resultCode == 3003) {
			finish();
		}
	}
}
