package com.obvivia.xyecdict.util;

import com.github.stuxuhai.jpinyin.ChineseHelper;

/**
 * Conversion between the two Chinese scripts, through jpinyin.
 */
public class ChineseLanguage {

	/**
	 * Traditional characters become simplified; everything else is kept.
	 */
	public static String TraToSimp(String text) {
		return ChineseHelper.convertToSimplifiedChinese(text);
	}
}
