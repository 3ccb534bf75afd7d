/*
 * Stand-in for the Umeng push SDK's unregistration callback (the real SDK cannot be had). The app
 * declares one; nothing in the app unregisters, so the stand-in never calls it.
 */
package com.umeng.message;

public interface IUmengUnregisterCallback {
	public void onUnregistered(String registrationId);
}
