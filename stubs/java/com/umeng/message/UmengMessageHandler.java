/*
 * Stand-in for the Umeng push SDK's message handler (the real SDK cannot be had). PushAgent hands
 * each arriving message to handleMessage: a custom message goes to dealWithCustomMessage (which does
 * nothing unless the app overrides it); any other message gets its notification from
 * getNotification (by default title, text and ticker with the app's icon), which PushAgent posts.
 */
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

	static final String CHANNEL_ID = "push";

	public void dealWithCustomMessage(Context context, UMessage msg) {
	}

	public Notification getNotification(Context context, UMessage msg) {
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= 26) {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "推送消息", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CHANNEL_ID);
		} else {
			builder = new Notification.Builder(context);
		}
		int icon = context.getApplicationInfo().icon;
		builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat)
				.setContentTitle(msg.title)
				.setContentText(msg.text)
				.setTicker(msg.ticker)
				.setAutoCancel(true);
		return builder.build();
	}

	/**
	 * Routes one arriving message. Returns the notification to post, or null when there is none (a
	 * custom message, or getNotification gave none).
	 */
	Notification handleMessage(Context context, UMessage msg) {
		if (UMessage.DISPLAY_CUSTOM.equals(msg.display_type)) {
			dealWithCustomMessage(context, msg);
			return null;
		}
		return getNotification(context, msg);
	}
}
