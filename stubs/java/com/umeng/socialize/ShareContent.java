/*
 * Stand-in for the Umeng social SDK's share content (the real SDK cannot be had): the title, text
 * and link of one share.
 */
package com.umeng.socialize;

public class ShareContent {
	public String mTitle;
	public String mText;
	public String mTargetUrl;
}
