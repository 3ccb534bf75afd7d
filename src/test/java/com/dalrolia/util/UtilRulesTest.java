package com.dalrolia.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The rules of the util classes that the screens' checks and texts rest on. A plain Application
 * is enough here (ACache needs a Context).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UtilRulesTest {

	@Test
	public void idCardNumbers() {
		// 18 digits with the MOD 11-2 check character, X in either case
		assertEquals("", CommonUtil.checkIDIdentification("11010519491231002X"));
		assertEquals("", CommonUtil.checkIDIdentification("11010519491231002x"));
		// 2000-02-29 is a real date: 2000 divides by 400 and is a leap year.
		assertEquals("", CommonUtil.checkIDIdentification("310115200002290048"));
		// the old 15-digit form
		assertEquals("", CommonUtil.checkIDIdentification("110105491231002"));
		// wrong check character
		assertNotEquals("", CommonUtil.checkIDIdentification("110105194912310021"));
		// no such birth date, birth date in the future
		assertNotEquals("", CommonUtil.checkIDIdentification("310115190102290041"));
		assertNotEquals("", CommonUtil.checkIDIdentification("110105299912310020"));
		// unknown area
		assertNotEquals("", CommonUtil.checkIDIdentification("00010519491231002X"));
		// wrong length, letters among the digits
		assertNotEquals("", CommonUtil.checkIDIdentification("11010519491231002"));
		assertNotEquals("", CommonUtil.checkIDIdentification("1101051949123100AX"));
	}

	@Test
	public void mobileNumbers() {
		assertTrue(CommonUtil.checkPhoneNum("13812345678"));
		assertTrue(CommonUtil.checkPhoneNum("19912345678"));
		// A second digit of 2 is refused.
		assertFalse(CommonUtil.checkPhoneNum("12812345678"));
		assertFalse(CommonUtil.checkPhoneNum("1381234567"));
		assertFalse(CommonUtil.checkPhoneNum("138123456789"));
		assertFalse(CommonUtil.checkPhoneNum("1381234567a"));

		assertTrue(PatternUtils.isMobileNO("15912345678"));
		assertFalse(PatternUtils.isMobileNO("02112345678"));
		// Spaces are not stripped.
		assertFalse(PatternUtils.isMobileNO("159 1234 5678"));
	}

	@Test
	public void landlineNumbersWithoutAreaCode() {
		// Seven or eight digits, not starting with 0, with no area code or hyphen.
		assertTrue(CommonUtil.checkPlaneNum("82345678"));
		assertTrue(CommonUtil.checkPlaneNum("8234567"));
		assertFalse(CommonUtil.checkPlaneNum("02345678"));
		assertFalse(CommonUtil.checkPlaneNum("823456"));
		assertFalse(CommonUtil.checkPlaneNum("823456789"));
		assertFalse(CommonUtil.checkPlaneNum("021-82345678"));
	}

	@Test
	public void numbersAndEmails() {
		assertTrue(CommonUtil.isNumeric("1500000000"));
		assertFalse(CommonUtil.isNumeric("随时"));
		// Empty and null are both "not numeric" and raise nothing.
		assertFalse(CommonUtil.isNumeric(""));
		assertFalse(CommonUtil.isNumeric(null));

		assertTrue(CommonUtil.isEmail("zhang.san@example.com"));
		assertFalse(CommonUtil.isEmail("zhang.san@example"));
		assertFalse(CommonUtil.isEmail("13812345678"));
	}

	@Test
	public void namesWithoutSymbolsOrEmoji() {
		assertFalse(InputTypeJudgeUtil.isSpecialChar("张三"));
		// The middle dot in transliterated names is allowed. The full-width ！ and ， count as
		// symbols.
		assertFalse(InputTypeJudgeUtil.isSpecialChar("阿依古丽·买买提"));
		assertTrue(InputTypeJudgeUtil.isSpecialChar("张#三"));
		assertTrue(InputTypeJudgeUtil.isSpecialChar("张三！"));
		assertTrue(InputTypeJudgeUtil.isSpecialChar("张三，李四"));

		assertFalse(InputTypeJudgeUtil.containsEmoji("张三"));
		assertTrue(InputTypeJudgeUtil.containsEmoji("张三\uD83D\uDE00"));
		// A symbol inside the BMP also counts as emoji.
		assertTrue(InputTypeJudgeUtil.containsEmoji("\u2600"));
		// a rare Chinese character outside the BMP is not an emoji
		assertFalse(InputTypeJudgeUtil.containsEmoji("\uD842\uDFB7"));
	}

	@Test
	public void md5OfPasswords() {
		assertEquals("e10adc3949ba59abbe56e057f20f883e", Utils.md5Encode("123456"));
		// Non-ASCII input must keep hashing to this value, so the text's byte encoding must not
		// change.
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", Utils.md5Encode("中文"));
	}

	@Test
	public void countdownTexts() {
		assertEquals("00小时59分59秒", Utils.getTime(3599));
		assertEquals("04小时00分00秒", Utils.getTime(4 * 3600));
		// Hours always have two digits. Days appear only from one day up: 90061 = 86400 + 3600 +
		// 60 + 1.
		assertEquals("1天01小时01分01秒", Utils.getTime(90061));
		// the tickers go below zero
		assertEquals("00小时00分00秒", Utils.getTime(-5));
	}

	@Test
	public void cacheEntriesExpire() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ACache cache = ACache.get(context);
		JSONObject o = new JSONObject().put("code", "100").put("msg", "地址");
		// Lifetimes are in seconds, and 1 second outlasts the immediate read.
		cache.put("addressList7", o, 1);
		cache.put("checkNewVersion", "true", 3600);

		// A new get(context) reads the same entries, so they do not depend on the instance that
		// wrote them.
		assertEquals(o.toString(), ACache.get(context).getAsJSONObject("addressList7").toString());
		assertEquals("true", ACache.get(context).getAsString("checkNewVersion"));
		// An unknown key gives null.
		assertNull(cache.getAsJSONObject("addressList8"));

		// saved for no time at all: its deadline is the moment it was saved, which has come
		cache.put("addressList7", o, 0);
		// Saving under the same key replaces the entry and leaves other keys alone.
		assertNull(cache.getAsJSONObject("addressList7"));
		assertEquals("true", cache.getAsString("checkNewVersion"));
	}
}
