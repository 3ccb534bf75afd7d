/*
 * Shows the text and time of one MyNotification, which is passed in as a serializable Intent
 * extra. The content is run through Utils.ToDBC, and the time is formatted by
 * Utils.getDateTimeByMillisecond.
 */
package com.dalrolia.notification;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.dalrolia.BaseActivity;
import com.dalrolia.R;
import com.dalrolia.util.Utils;

/**
 * 消息阅读界面
 * 
 *
 */
public class MsgDetailActivity extends BaseActivity {

	@Override
	public int getLayoutId() {
		return R.layout.activity_msg_detail;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showBack();
		setTitleText("消息详情");
		TextView tv_msg = (TextView) findViewById(R.id.tv_msg);
		TextView tv_time=(TextView) findViewById(R.id.tv_time);
		Intent intent = getIntent();
		// The key must match the one the sender used. If the extra is absent, this returns null.
		MyNotification myNotification = (MyNotification) intent.getSerializableExtra("myNotification");
		// With no notification, both TextViews keep whatever text the layout gives them.
		if(myNotification!=null){
			tv_msg.setText(Utils.ToDBC(myNotification.content));
			// time is a string of seconds, so it is parsed and multiplied by 1000 for
			// milliseconds: "1500000000" becomes 1500000000000. A null or non-numeric time makes
			// parseLong throw NumberFormatException.
			tv_time.setText(Utils.getDateTimeByMillisecond(Long.parseLong(myNotification.time)*1000));
		}
		
	}

}
