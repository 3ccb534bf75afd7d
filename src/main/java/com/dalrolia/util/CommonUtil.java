package com.dalrolia.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

/**
 * Checks of what users type in: numbers, mobile and landline numbers, e-mail addresses and
 * resident ID-card numbers.
 */
public class CommonUtil {

	private static final Pattern NUMERIC = Pattern.compile("[0-9]+");
	/** Mobile numbers: 11 digits, "1" then 3-9. */
	private static final Pattern PHONE = Pattern.compile("1[3-9][0-9]{9}");
	/** Landline numbers without the area code: 7 or 8 digits, not starting with 0 or 1. */
	private static final Pattern PLANE = Pattern.compile("[2-9][0-9]{6,7}");
	private static final Pattern EMAIL = Pattern
			.compile("[A-Za-z0-9_.%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}");

	/** First two digits of an ID-card number: the province-level area. */
	private static final String[] AREA_CODES = { "11", "12", "13", "14", "15", "21", "22", "23",
			"31", "32", "33", "34", "35", "36", "37", "41", "42", "43", "44", "45", "46", "50",
			"51", "52", "53", "54", "61", "62", "63", "64", "65", "71", "81", "82", "91" };
	/**
	 * Each weight is 2^(17-i) mod 11 for position i. For example, 2^17 mod 11 = 7 and 2^16 mod 11
	 * = 9.
	 */
	private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
	/**
	 * This is indexed by sum % 11: remainder 0 gives '1' and remainder 2 gives 'X'.
	 */
	private static final String CHECK_CODES = "10X98765432";

	/** True when str is one or more digits 0-9 (false for null or ""). */
	public static boolean isNumeric(String str) {
		return str != null && NUMERIC.matcher(str).matches();
	}

	public static boolean checkPhoneNum(String phone) {
		return phone != null && PHONE.matcher(phone).matches();
	}

	public static boolean checkPlaneNum(String phone) {
		return phone != null && PLANE.matcher(phone).matches();
	}

	public static boolean isEmail(String email) {
		return email != null && EMAIL.matcher(email).matches();
	}

	/**
	 * Checks a resident ID-card number: 18 characters (17 digits and a check digit or X, checked
	 * by ISO 7064 MOD 11-2) or the old 15 digits, with a known area and a real birth date in the
	 * past. Returns "" for a valid number, otherwise the reason.
	 */
	public static String checkIDIdentification(String id) {
		// Checks run in this order (length, digits, birth date, area, check digit), and only the
		// first failure is returned.
		if (id == null || (id.length() != 15 && id.length() != 18)) {
			return "身份证号码长度应该为15位或18位";
		}
		// Upper-casing lets a lower-case 'x' check digit match the 'X' in CHECK_CODES.
		id = id.toUpperCase();
		String body = id.length() == 18 ? id.substring(0, 17) : id;
		if (!isNumeric(body)) {
			return "身份证号码15位号码都应为数字；18位号码除最后一位外，都应为数字";
		}
		// A 15-digit number holds a yyMMdd birth date, read as 19yy; for example, "800101" becomes
		// 19800101.
		String birthday = id.length() == 18 ? id.substring(6, 14) : "19" + id.substring(6, 12);
		SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
		// Non-lenient parsing makes 19990230 fail instead of rolling over into March.
		format.setLenient(false);
		try {
			Date date = format.parse(birthday);
			if (date.after(new Date()) || Integer.parseInt(birthday.substring(0, 4)) < 1900) {
				return "身份证生日无效";
			}
		} catch (ParseException e) {
			return "身份证生日无效";
		}
		boolean knownArea = false;
		for (String code : AREA_CODES) {
			if (id.startsWith(code)) {
				knownArea = true;
				break;
			}
		}
		if (!knownArea) {
			return "身份证地区编码错误";
		}
		if (id.length() == 18) {
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				// The body was checked to be digits above, so each term uses a value from 0 to 9.
				sum += (id.charAt(i) - '0') * WEIGHTS[i];
			}
			if (id.charAt(17) != CHECK_CODES.charAt(sum % 11)) {
				return "身份证无效，不是合法的身份证号码";
			}
		}
		return "";
	}
}
