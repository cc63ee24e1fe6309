/*
 * Reads and saves the app language in default shared preferences under customer_lang. getLocale
 * and setLocale both apply it to the resources configuration and the default Locale, and getLang
 * turns the result into a code for requests.
 */
package hk.obvotix.fullmark;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;

import java.util.Locale;

public class Language {

	private static Locale locale;

    /**
     * Maps cn to Locale.CHINA, en to Locale.ENGLISH, and any other or missing value to
     * Locale.TAIWAN. Every call applies the result as a side effect.
     */
    public static Locale getLocale(Context context) {

        Configuration config = context.getResources().getConfiguration();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String customLang = sharedPref.getString("customer_lang", "");

        if (customLang.equals("cn")) {
        	locale = Locale.CHINA;
        } else if (customLang.equals("en")) {
        	locale = Locale.ENGLISH;
        } else {
        	locale = Locale.TAIWAN;
        }

        config.locale = locale;
        Locale.setDefault(locale);
        context.getResources().updateConfiguration(config, null);
        return locale;
    }

    /**
     * Saves en or cn for those two locales and tw for any other, so a locale such as Locale.US is
     * read back by getLocale as Locale.TAIWAN.
     */
    public static void setLocale(Context context, Locale loc) {

        Configuration config = context.getResources().getConfiguration();
        config.locale = loc;
        Locale.setDefault(config.locale);
        context.getResources().updateConfiguration(config, null);
        locale = loc;

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = sharedPref.edit();
        if (locale.equals(Locale.ENGLISH)) {
        	editor.putString("customer_lang", "en");		
        } else if (locale.equals(Locale.CHINA)) {
        	editor.putString("customer_lang", "cn");		
        } else {
        	editor.putString("customer_lang", "tw");
        }
		editor.commit();
    }
    
	public static String MyLocalizedString(Context context, int resId) {
	    return context.getResources().getString(resId);
	}

	public static String getLang(Context context) {
		// Each getLocale call applies the configuration again. The result is en, zh-Hans, or
		// zh-Hant as the fallback.
		return getLocale(context).equals(Locale.ENGLISH) ? "en" : getLocale(context).equals(Locale.CHINA) ? "zh-Hans" : "zh-Hant";
	}

}
