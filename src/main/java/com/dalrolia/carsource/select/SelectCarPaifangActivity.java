/*
 * Returns the integer tag of the view passed to selectPaifang under "paifang" with result code
 * 106, then closes.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class SelectCarPaifangActivity extends BaseActivity{
    @Override
    public int getLayoutId(){
        return R.layout.activity_paifang;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("排放标准");
    }
    
    public void selectPaifang(View v){
    	
        // The view's tag must hold integer text, e.g. a tag "3" is returned as 3.
        int tag = Integer.parseInt(v.getTag().toString());
        
        Intent i = new Intent();
        i.putExtra("paifang", tag);
        setResult(106, i);
        finish();
        
    }
}
