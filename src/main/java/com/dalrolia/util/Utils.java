package com.dalrolia.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	private static final Charset UTF8 = Charset.forName("UTF-8");

	/**
	 * Countdown text for a number of seconds, for example 90061 -> "1天01小时01分01秒" and
	 * 3599 -> "00小时59分59秒". The tickers keep counting below zero, so a negative count shows as
	 * zero.
	 */
	public static String getTime(int seconds) {
		if (seconds < 0) {
			seconds = 0;
		}
		int day = seconds / 86400;
		// Taking % 86400 first keeps the hours within 0-23 once the days are split off. For
		// example, 90061 = 86400 + 3661 gives 1 day and 1 hour.
		int hour = seconds % 86400 / 3600;
		// % 3600 is enough here, because the minutes only count within the current hour.
		int minute = seconds % 3600 / 60;
		int second = seconds % 60;
		String time = String.format("%02d小时%02d分%02d秒", hour, minute, second);
		if (day > 0) {
			time = day + "天" + time;
		}
		return time;
	}

	/** Date and time of a moment in milliseconds, as "yyyy-MM-dd HH:mm". */
	public static String getDateTimeByMillisecond(long millisecond) {
		return getDateTimeByMillisecond(millisecond, "yyyy-MM-dd HH:mm");
	}

	public static String getDateTimeByMillisecond(long millisecond, String pattern) {
		// A new formatter is made on each call because SimpleDateFormat is not thread-safe. It
		// uses the phone's time zone and locale.
		return new SimpleDateFormat(pattern).format(new Date(millisecond));
	}

	/**
	 * The address to load a stored picture from in a small image view. Pictures are stored on
	 * Qiniu, whose image service scales them by a processing part in the query: a plain address
	 * gets "?imageView2/2/w/400", and one that already has processing (the watermark) gets it
	 * chained with "|".
	 */
	public static String getUrl(String url) {
		// Addresses not starting with "http", and null, come back unchanged. "https" also passes
		// this test.
		if (url == null || !url.startsWith("http")) {
			return url;
		}
		// For example, a.jpg becomes a.jpg?imageView2/2/w/400, and a.jpg?p becomes
		// a.jpg?p|imageView2/2/w/400.
		return url + (url.contains("?") ? "|" : "?") + "imageView2/2/w/400";
	}

	/** MD5 of the UTF-8 bytes of str, as 32 lower-case hex digits (how passwords are sent). */
	public static String md5Encode(String str) {
		MessageDigest md5;
		try {
			md5 = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		// A null str throws here.
		byte[] digest = md5.digest(str.getBytes(UTF8));
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// & 0xff makes a negative byte print as two digits ("80") instead of "ffffff80".
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Turns full-width (SBC) characters into their half-width (DBC) forms: the ideographic space
	 * becomes a space and U+FF01..U+FF5E become ASCII '!'..'~'. Other characters stay.
	 */
	public static String ToDBC(String input) {
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] >= '\uFF01' && c[i] <= '\uFF5E') {
				// 0xFEE0 is 0xFF01 - 0x21, so for example 'Ａ' (U+FF21) becomes 'A' (U+0041).
				c[i] = (char) (c[i] - 0xFEE0);
			}
		}
		return new String(c);
	}

	/** Decodes a Base64 text into a UTF-8 string. */
	public static String getFromBASE64(String s) {
		// Base64.decode throws IllegalArgumentException on text that is not valid Base64.
		return new String(Base64.decode(s, Base64.DEFAULT), UTF8);
	}
}
