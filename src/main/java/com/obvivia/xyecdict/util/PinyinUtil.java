package com.obvivia.xyecdict.util;

import com.github.stuxuhai.jpinyin.PinyinException;
import com.github.stuxuhai.jpinyin.PinyinFormat;
import com.github.stuxuhai.jpinyin.PinyinHelper;

/**
 * Pinyin of Chinese text, through jpinyin.
 */
public class PinyinUtil {

	/**
	 * Pinyin without tones or spaces; other characters are kept. "苹果" gives "pingguo" and
	 * "apple" gives "apple".
	 */
	public static String hanziToPinyin(String hanzi) {
		try {
			return PinyinHelper.convertToPinyinString(hanzi, "", PinyinFormat.WITHOUT_TONE);
		} catch (PinyinException e) {
			e.printStackTrace();
			return hanzi;
		}
	}

	/**
	 * The first letter of the character's pinyin, or '#' when it has none.
	 */
	public static char getPinyingHeadByChar(char c) {
		String[] pinyin = PinyinHelper.convertToPinyinArray(c, PinyinFormat.WITHOUT_TONE);
		if (pinyin.length == 0)
			return '#';
		return pinyin[0].charAt(0);
	}
}
