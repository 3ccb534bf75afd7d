/*
 * Stand-in for the Umeng push SDK's registration callback (the real SDK cannot be had).
 * PushAgent.enable calls it, off the main thread, with the device token once the device is registered.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
	public void onRegistered(String registrationId);
}
