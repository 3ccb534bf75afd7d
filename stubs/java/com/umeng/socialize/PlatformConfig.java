/*
 * Stand-in for the Umeng social SDK's platform keys (the real SDK cannot be had). It keeps the app
 * id and secret given for each platform; sign-in and sharing fail for a platform with none.
 */
package com.umeng.socialize;

import java.util.EnumMap;
import java.util.Map;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class PlatformConfig {

	private static final Map<SHARE_MEDIA, String[]> keys = new EnumMap<SHARE_MEDIA, String[]>(SHARE_MEDIA.class);

	public static synchronized void setWeixin(String appId, String appSecret) {
		keys.put(SHARE_MEDIA.WEIXIN, new String[] { appId, appSecret });
		keys.put(SHARE_MEDIA.WEIXIN_CIRCLE, new String[] { appId, appSecret });
	}

	public static synchronized void setQQZone(String appId, String appKey) {
		keys.put(SHARE_MEDIA.QQ, new String[] { appId, appKey });
		keys.put(SHARE_MEDIA.QZONE, new String[] { appId, appKey });
	}

	static synchronized boolean isConfigured(SHARE_MEDIA platform) {
		String[] k = keys.get(platform);
		return k != null && k[0] != null && k[0].length() > 0;
	}
}
