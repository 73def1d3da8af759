/*
 * Switches the app language at runtime by setting both the JVM default Locale and the resource
 * configuration of the given Context. An empty argument follows the device language, a listed code
 * selects that language, and anything else ends up Korean.
 */
package com.cyvotec.framework.c;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.util.Locale;

public class LocaleUtil {
	final static String[] languageCodes = new String[] { "ko", "en", "ja", "zh", "vi" };
	final static String[] countryCodes = new String[] { "kr", "en", "jp", "cn", "vi" };

	public static void setLocale(Context ctx, String locale) {
		Locale loc = Locale.KOREA;

		// A null argument throws here. The device language is used only if it is one of the five
		// listed codes; otherwise loc keeps Locale.KOREA, which, unlike the explicit fallback
		// below, also carries country KR.
		if (locale.equals("")) {
			Locale locale_ = ctx.getResources().getConfiguration().locale;
			String language = locale_.getLanguage();
			Log.d("LanguageUtil", "getCountry : " + locale_.getCountry());
			for (int i = 0; i < languageCodes.length; i++) {
				if (language.equals(languageCodes[i])) {
					String tcountry = countryCodes[i];
					loc = new Locale(languageCodes[i]);
					break;
				}
			}
		} else {
			if (locale.equals(languageCodes[0])) {
				String tcountry = countryCodes[0];
				loc = new Locale(Locale.KOREA.getLanguage());

			} else if (locale.equals(languageCodes[1])) {
				String tcountry = countryCodes[1];
				loc = new Locale(Locale.ENGLISH.getLanguage());

			} else if (locale.equals(languageCodes[2])) {
				String tcountry = countryCodes[2];
				loc = new Locale(Locale.JAPAN.getLanguage());

			} else if (locale.equals(languageCodes[3])) {
				String tcountry = countryCodes[3];
				loc = new Locale(Locale.CHINA.getLanguage());

			} else if (locale.equals(languageCodes[4])) {
				String tcountry = countryCodes[4];
				// For vi, the language comes from countryCodes, which holds the same string.
				loc = new Locale(tcountry);
			} else {
				loc = new Locale(Locale.KOREA.getLanguage());
			}
		}

		Locale.setDefault(loc);
		Configuration config = new Configuration();
		config.locale = loc;
		ctx.getResources().updateConfiguration(config, ctx.getResources().getDisplayMetrics());

		
	}
}
