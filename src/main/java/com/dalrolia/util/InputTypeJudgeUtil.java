package com.dalrolia.util;

import java.util.regex.Pattern;

/**
 * Checks on names that users type: no punctuation or symbols, no emoji.
 */
public class InputTypeJudgeUtil {

	/**
	 * ASCII punctuation and symbols, and the common full-width ones. The middle dot "·" of
	 * transcribed names is allowed.
	 */
	private static final Pattern SPECIAL = Pattern
			.compile("[\\p{Punct}！￥…（）—【】‘’“”；：。，、？《》「」]");

	/**
	 * find means one such character anywhere is enough. A null str throws.
	 */
	public static boolean isSpecialChar(String str) {
		return SPECIAL.matcher(str).find();
	}

	/**
	 * True when str holds an emoji: the emoji and pictograph blocks U+1F000..U+1FAFF, the symbol
	 * and dingbat blocks U+2600..U+27BF, the emoji-style arrows and stars U+2B00..U+2BFF, the
	 * technical symbols U+2300..U+23FF, or the emoji variation selector and joiner. Other
	 * supplementary characters (rare Chinese characters) are not emoji.
	 */
	public static boolean containsEmoji(String str) {
		// The loop steps by code point, so an emoji made of a surrogate pair is tested as one
		// character rather than as two halves.
		for (int i = 0; i < str.length();) {
			int cp = str.codePointAt(i);
			if ((cp >= 0x1F000 && cp <= 0x1FAFF) || (cp >= 0x2600 && cp <= 0x27BF)
					|| (cp >= 0x2B00 && cp <= 0x2BFF) || (cp >= 0x2300 && cp <= 0x23FF)
					|| cp == 0xFE0F || cp == 0x200D) {
				return true;
			}
			// charCount is 2 for characters above U+FFFF.
			i += Character.charCount(cp);
		}
		return false;
	}
}
