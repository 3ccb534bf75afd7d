/*
 * Returns the integer tag of the view passed to selectDuration under "duration" with result code
 * 105, then closes.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectCarPublishDurationActivity extends BaseActivity {
    @Override
    public int getLayoutId(){
        return R.layout.activity_select_carsource_duration;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("车源发布时长");
    }
    
    public void selectDuration(View v){
        // The tag must be integer text, e.g. a tag "7" is returned as 7; its range is not checked.
        int tag = Integer.parseInt(v.getTag().toString());
        Intent i = new Intent();
        i.putExtra("duration", tag);
        setResult(105, i);
        finish();
    }
}
