/*
 * Collects a six-character wallet password from on-screen keys and returns it to the caller. Each
 * key press appends the key view's tag to a buffer and adds a dot image to the password row, and
 * delete removes the last of each, so the two counts stay equal. On the sixth character the buffer
 * goes through Utils.md5Encode, and the result is returned under "PWD" with RESULT_OK. The header
 * shows the "money" extra, labelled as payment or withdrawal by the "pay" flag.
 */
package com.dalrolia.user.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.MyLog;
import com.dalrolia.util.Utils;

/**
 * 输入密码页面
 */
public class InputPwdActivity extends BaseActivity implements View.OnClickListener {



	private TextView imgDelete;
	private LinearLayout layoutPwd;
	private TextView money;
	private ImageView cancle;
	private StringBuffer stringBuffer = new StringBuffer();
	private TextView way;
	private String money2;
	private boolean ispay;

	@Override
	public int getLayoutId() {
		return R.layout.activity_input_password;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to false when the extra is missing, which selects the withdrawal label.
		ispay = this.getIntent().getBooleanExtra("pay", false);
		money2 = this.getIntent().getStringExtra("money");
		initView();
	}

	private void initView() {
		money = (TextView) findViewById(R.id.tv_money);
		way = (TextView) findViewById(R.id.tv_way);
		imgDelete = (TextView) findViewById(R.id.delete);
		layoutPwd = (LinearLayout) findViewById(R.id.layout_psw);
		cancle =(ImageView)findViewById(R.id.cancle);

		imgDelete.setOnClickListener(this);
		cancle.setOnClickListener(this);

		if (ispay) {
			way.setText("钱包支付");
			money.setText("￥" + money2 + "元");
		} else {
			way.setText("钱包提现");
			money.setText("￥" + money2 + "元");
		}

	}

	public void clickPwd(View v) {
		// Presses after six characters are ignored.
		if(stringBuffer.length()<6){
			stringBuffer.append(v.getTag().toString());

			ImageView iv = new ImageView(this);
			iv.setImageResource(R.drawable.black_spots);
			layoutPwd.addView(iv);

			if(stringBuffer.length()==6){
				String pwd = "";
				try {
					// If encoding throws, the error is only logged and the screen stays open with
					// six dots. Later presses are then ignored until delete removes a character.
					pwd = Utils.md5Encode(stringBuffer.toString());
					Intent data = new Intent();
					data.putExtra("PWD", pwd);
					setResult(RESULT_OK, data);
					finish();
				} catch (Exception e) {
					MyLog.e("test", e.getMessage());
				} 
			}
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.delete:
			// This guard makes delete on an empty buffer do nothing. Removing the last child keeps
			// the dots matched to the buffer.
			if (stringBuffer.length() > 0) {
				stringBuffer.deleteCharAt(stringBuffer.length() - 1);
				layoutPwd.removeViewAt(layoutPwd.getChildCount() - 1);
			}
			break;
		case R.id.cancle:
			// Finishes without setResult, so the caller receives Android's default RESULT_CANCELED
			// and no "PWD" extra.
			finish();
			break;

		default:
			break;
		}
	}
}
