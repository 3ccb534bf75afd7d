/*
 * Lets the user pick an Alipay binding type by tapping a view whose integer tag becomes the "type"
 * extra for BindingAliPayActivity. That screen starts with request code 107, and this screen
 * closes itself when the result code is also 107.
 */
package com.dalrolia.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectAliPayActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_select_alipay;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("绑定支付宝");
	}
	
	public void selectAlipay(View v){
		int tag=Integer.parseInt(v.getTag().toString());
		Intent i=new Intent(this, BindingAliPayActivity.class);
		i.putExtra("type", tag);
		startActivityForResult(i, 107);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode==107) {
			finish();
		}
	}
	
}
