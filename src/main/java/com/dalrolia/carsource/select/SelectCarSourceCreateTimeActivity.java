/*
 * Maps the integer tag of the view passed to selectDuration to a fixed date-range label, and
 * returns that label under "FCreateDate" with result code 115.
 */
package com.dalrolia.carsource.select;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

/**
 * 选择生产日期*/
public class SelectCarSourceCreateTimeActivity extends BaseActivity {
    @Override
    public int getLayoutId(){
        return R.layout.activity_select_carsource_createtime;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("选择生产日期");
    }
    
    public void selectDuration(View v){
        int tag = Integer.parseInt(v.getTag().toString());
        String FCreateDate = "";
        // Tags 1 to 6 each pick one label; any other tag leaves FCreateDate empty, and that empty
        // string is still returned.
        if(tag==1){
        	FCreateDate = "3个月内";
        } else if(tag==2){
        	FCreateDate = "半年内";
        } else if(tag==3){
        	FCreateDate = "1年内";
        } else if(tag==4){
        	FCreateDate = "2年内";
        } else if(tag==5){
        	FCreateDate = "3年内";
        } else if(tag==6){
        	FCreateDate = "3年以上";
        }
        Intent i = new Intent();
        i.putExtra("FCreateDate", FCreateDate);
        setResult(115, i);
        finish();
    }
}
