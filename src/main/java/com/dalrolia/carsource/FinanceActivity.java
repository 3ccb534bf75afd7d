/*
 * Passes the activity_finance layout to BaseActivity; onCreate then calls showBack and sets the
 * title, with no other state or logic.
 */
package com.dalrolia.carsource;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class FinanceActivity extends BaseActivity{
    
    @Override
    public int getLayoutId() {
        return R.layout.activity_finance;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("佳佳金融");
    }
}
