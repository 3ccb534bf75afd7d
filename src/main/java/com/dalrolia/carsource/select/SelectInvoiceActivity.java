/*
 * Lets the user pick an invoice type; the tapped option's numeric tag is returned as the invoice
 * extra with result code 107.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectInvoiceActivity extends BaseActivity {
	@Override
	public int getLayoutId() {
		return R.layout.activity_select_invoice;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("发票类型");
	}

	public void selectInvoice(View v) {
		// The view's tag must be a string of digits, or parseInt throws.
		int tag = Integer.parseInt(v.getTag().toString());
		Intent i = new Intent();
		i.putExtra("invoice", tag);
		setResult(107, i);
		finish();
	}
}
