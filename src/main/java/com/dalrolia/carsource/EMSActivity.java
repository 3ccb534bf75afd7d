/*
 * Passes the activity_ems layout to BaseActivity and adds nothing to its onCreate, so the screen
 * is just that layout.
 */
package com.dalrolia.carsource;

import android.os.Bundle;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;

public class EMSActivity extends BaseActivity{
    
    @Override
    public int getLayoutId() {
        return R.layout.activity_ems;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
