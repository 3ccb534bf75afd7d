/*
 * Stand-in for the Umeng social SDK's platform list (the real SDK cannot be had): the platforms the
 * app shares to and signs in with.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	QQ, QZONE, WEIXIN, WEIXIN_CIRCLE
}
