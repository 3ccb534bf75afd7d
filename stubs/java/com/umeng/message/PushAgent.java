/*
 * Stand-in for the Umeng push SDK's PushAgent (the real SDK and its push server cannot be had).
 * It keeps, per application, the message and click handlers, the aliases and tags; enable()
 * registers the device (a token made once and kept in the app's preferences) and reports the token
 * to the callback off the main thread. No server pushes anything here: a test hands a message in
 * through dispatchMessage, and taps its notification through clickNotification.
 */
package com.umeng.message;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.umeng.message.entity.UMessage;
import com.umeng.message.tag.TagManager;

public class PushAgent {

	private static final String PREFS = "umeng_push";

	private static PushAgent instance;

	private final Context context;
	private UmengMessageHandler messageHandler = new UmengMessageHandler();
	private UmengNotificationClickHandler clickHandler = new UmengNotificationClickHandler();
	private final Map<String, String> aliases = new HashMap<String, String>();
	private final Set<String> tags = new LinkedHashSet<String>();
	private final Map<Integer, UMessage> shown = new HashMap<Integer, UMessage>();
	private int lastNotificationId;
	private volatile boolean enabled;
	private volatile String deviceToken;
	private int playSound;
	private long lastAppStart;

	private PushAgent(Context appContext) {
		context = appContext;
	}

	/** One agent per application; a new application (a new test) gets a new one. */
	public static synchronized PushAgent getInstance(Context context) {
		Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		if (instance == null || instance.context != app)
			instance = new PushAgent(app);
		return instance;
	}

	public void setMessageHandler(UmengMessageHandler handler) {
		messageHandler = handler;
	}

	public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
		clickHandler = handler;
	}

	/** 1: the notifications posted play the default sound; anything else: silent. */
	public void setNotificationPlaySound(int mode) {
		playSound = mode;
	}

	/** Notes the time of the app's start. */
	public void onAppStart() {
		lastAppStart = System.currentTimeMillis();
	}

	/**
	 * Turns push on and registers the device: the token is made the first time and kept in the
	 * app's preferences. The callback gets it on a worker thread, as a registration would.
	 */
	public void enable(final IUmengRegisterCallback callback) {
		enabled = true;
		new Thread() {
			@Override
			public void run() {
				String token = register();
				if (callback != null)
					callback.onRegistered(token);
			}
		}.start();
	}

	private synchronized String register() {
		if (deviceToken == null) {
			SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
			String token = sp.getString("device_token", null);
			if (token == null) {
				token = UUID.randomUUID().toString().replace("-", "");
				sp.edit().putString("device_token", token).commit();
			}
			deviceToken = token;
		}
		return deviceToken;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isRegistered() {
		return deviceToken != null;
	}

	/** Binds the alias of the given type to this device; fails before registration or for an empty alias. */
	public boolean addAlias(String alias, String aliasType) {
		if (deviceToken == null || alias == null || alias.length() == 0 || aliasType == null)
			return false;
		synchronized (aliases) {
			aliases.put(aliasType, alias);
		}
		return true;
	}

	public TagManager getTagManager() {
		return new TagManager(tags, deviceToken != null);
	}

	/**
	 * For tests: a push message arrives (call on the main thread). A custom message goes to the
	 * message handler's dealWithCustomMessage; any other gets its notification from the handler's
	 * getNotification, which is posted through NotificationManager. Nothing arrives while push is
	 * not enabled. Returns the posted notification's id, or 0 when none was posted.
	 */
	public int dispatchMessage(UMessage msg) {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("push messages are handed in on the main thread");
		if (!enabled)
			return 0;
		Notification n = messageHandler.handleMessage(context, msg);
		if (n == null)
			return 0;
		if (playSound == 1)
			n.defaults |= Notification.DEFAULT_SOUND;
		int id;
		synchronized (shown) {
			id = ++lastNotificationId;
			shown.put(id, msg);
		}
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(id, n);
		return id;
	}

	/**
	 * For tests: the user taps the notification posted under id (call on the main thread). It is
	 * removed and its message goes to the click handler. Returns false when no such notification
	 * is showing.
	 */
	public boolean clickNotification(int id) {
		if (Looper.myLooper() != Looper.getMainLooper())
			throw new IllegalStateException("notification taps are handed in on the main thread");
		UMessage msg;
		synchronized (shown) {
			msg = shown.remove(id);
		}
		if (msg == null)
			return false;
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(id);
		clickHandler.handleMessage(context, msg);
		return true;
	}

	/** For tests: the alias bound for the type, or null. */
	public String getAlias(String aliasType) {
		synchronized (aliases) {
			return aliases.get(aliasType);
		}
	}

	/** For tests: the tags the device holds. */
	public Set<String> getTags() {
		synchronized (tags) {
			return new LinkedHashSet<String>(tags);
		}
	}

}
