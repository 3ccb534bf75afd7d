/*
 * Screen where the user types a custom car model. Tapping the confirm text in the title bar
 * returns the trimmed input under the extra "carModel" with RESULT_OK and closes the screen.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class CustomCarModel extends BaseActivity{

	private EditText carModel;

	@Override
	public int getLayoutId() {
		return R.layout.activity_custom_car;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("自定义车型");

		// The listener is registered before carModel is assigned. It reads the field only when
		// clicked, and by then the field is set.
		setRightText("确定",new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent data = new Intent();
				data.putExtra("carModel", carModel.getText().toString().trim());
				setResult(RESULT_OK,data);
				
				finish();
				
			}
		});
		
		carModel = (EditText) findViewById(R.id.et_carModel);
	}
}
