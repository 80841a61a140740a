package com.obvivia.xyecdict.util;

import java.util.Locale;

/**
 * Language codes the translate service takes for the two Chinese scripts, and the device's script.
 */
public class Language {

	public static final String CHINESE_SIMPLIFIED = "zh-CN";
	public static final String CHINESE_TRADITIONAL = "zh-TW";

	/**
	 * True when the device locale is Chinese written in traditional characters: script Hant, or
	 * Taiwan, Hong Kong or Macau.
	 */
	public static boolean LOCAL_IS_CHINESE_TRADITIONAL() {
		Locale locale = Locale.getDefault();
		if (!"zh".equals(locale.getLanguage()))
			return false;
		String country = locale.getCountry();
		return "Hant".equals(locale.getScript()) || "TW".equals(country)
				|| "HK".equals(country) || "MO".equals(country);
	}
}
