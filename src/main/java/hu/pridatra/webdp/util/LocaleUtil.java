/*
 * Maps short language codes to fixed Locale objects held in a map that the static initializer
 * fills once; lookups never change it.
 */
package hu.pridatra.webdp.util;

import com.google.common.collect.Maps;

import java.util.Locale;
import java.util.Map;

public class LocaleUtil {

    private final static Map<String, Locale> langLocaleMap;

    static {
        langLocaleMap = Maps.newHashMap();
        langLocaleMap.put("hu", new Locale("hu", "HU"));
        langLocaleMap.put("en", new Locale("en", "US"));
        langLocaleMap.put("ru", new Locale("ru", "RU"));
        langLocaleMap.put("de", new Locale("de", "DE"));
        // Some keys differ from the Locale language: "cz" gives language "cs", "ua" gives "uk",
        // and "bs" gives language "sr" with country "BA".
        langLocaleMap.put("cz", new Locale("cs", "CZ"));
        langLocaleMap.put("hr", new Locale("hr", "HR"));
        langLocaleMap.put("ro", new Locale("ro", "RO"));
        langLocaleMap.put("sr", new Locale("sr", "RS"));
        langLocaleMap.put("sl", new Locale("sl", "SI"));
        langLocaleMap.put("sk", new Locale("sk", "SK"));
        langLocaleMap.put("ua", new Locale("uk","UA"));
        langLocaleMap.put("bs", new Locale("sr","BA"));
    }

    public static Locale langToLocale(String lang){
        // An unknown or null code throws BaseException instead of returning null.
        if (!langLocaleMap.containsKey(lang)) throw new BaseException(lang + " locale not set!" );
        return langLocaleMap.get(lang);
    }

}
