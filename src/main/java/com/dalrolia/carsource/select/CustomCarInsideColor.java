/*
 * Screen where the user types a custom interior color. Tapping the confirm text in the title bar
 * returns the trimmed input under the extra "incolor" with RESULT_OK and closes the screen.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class CustomCarInsideColor extends BaseActivity{

	private EditText carColor;

	@Override
	public int getLayoutId() {
		return R.layout.activity_custom_inside_color;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("自定义颜色");

		// The listener is set before carColor is looked up. This works because the listener reads
		// the field only on click, after onCreate has finished.
		setRightText("确定",new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				Intent i = new Intent();
				i.putExtra("incolor", carColor.getText().toString().trim());
				setResult(RESULT_OK,i);
				
				finish();
				
			}
		});
		
		carColor = (EditText) findViewById(R.id.et_carColor);
	}
}
