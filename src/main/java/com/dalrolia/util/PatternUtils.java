package com.dalrolia.util;

import java.util.regex.Pattern;

public class PatternUtils {

	/** Mobile numbers: 11 digits, "1" then 3-9. */
	private static final Pattern MOBILE = Pattern.compile("1[3-9][0-9]{9}");

	/**
	 * This uses the same rule as CommonUtil.checkPhoneNum, so change both together.
	 */
	public static boolean isMobileNO(String mobile) {
		return mobile != null && MOBILE.matcher(mobile).matches();
	}
}
