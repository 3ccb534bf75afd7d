/*
 * Business-cooperation screen. Its customer-service control opens a two-button dialog: the first
 * button only closes it, the second starts a call to the listed number and then closes it.
 */
package com.dalrolia.my;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.ToastUtils;

/**
 * 商务合作
 */
public class CooperationActivity extends BaseActivity {

    /**
     * Kept in a field so both button listeners can dismiss the dialog that showDialogDelete
     * returns.
     */
    private Dialog dialog;
    @Override
    public int getLayoutId() {
        return R.layout.activity_business_cooperation;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showBack();
        setTitleText("商务合作");
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    public void clickLxkf(View v){
        dialog = ToastUtils.showDialogDelete(this,"客服电话\n4001234567","取消","拨打",new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_CALL places the call directly rather than opening the dialer, which
                // Android allows only with the CALL_PHONE permission.
                Intent intent=new Intent(Intent.ACTION_CALL);
                Uri data=Uri.parse("tel:" + "4001234567");
                intent.setData(data);
                startActivity(intent);
                dialog.dismiss();
            }
        });
    }
}
