/*
 * Maps locale strings such as "es_MX" to numeric language ids and back to Locale objects, and
 * applies a chosen locale to an Activity's resources. getLanguageId turns a string into an id, and
 * getLocaleForLanguage turns an id into a Locale through the fixed list from getLanguageCountries.
 * checkToForceLanguage combines these with forcedLanguageMap to switch the default locale.
 */
package com.telvero.utilslib;

import android.app.Activity;
import android.content.res.Configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LangUtils {
    /**
     * Pairs a display name with language and country codes; equals compares only the codes, so
     * entries with different names but the same codes are equal.
     */
    public static class LanguageCountry {
        public String country;
        public String language;
        public String name;

        public String getName() {
            return name;
        }

        public LanguageCountry(String lName, String lLanguage, String lCountry) {
            name = lName;
            language = lLanguage;
            country = lCountry;
        }

        @Override
        public boolean equals(Object o) {

            if (o instanceof LanguageCountry) {
                return ((language.contentEquals(((LanguageCountry) o).language)) &&
                        (country.contentEquals(((LanguageCountry) o).country)));
            }

            return super.equals(o);
        }

        public Locale getLocale() {
            // Fully qualified because this package has its own TextUtils class.
            if (android.text.TextUtils.isEmpty(language)
                    || android.text.TextUtils.isEmpty(country)) {
                return null;
            } else {
                return new Locale(language, country);
            }
        }
    }

    /**
     * Keys are language_COUNTRY strings, and several share an id: en_EN, en_US and en_GB all map
     * to 2.
     */
    public static Map<String, Integer> languagesMap = new HashMap<>();
    /**
     * Maps an origin language id to the id to force instead; getForcedLanguage returns null for
     * ids without an entry.
     */
    public static Map<Integer, Integer> forcedLanguageMap = new HashMap<>();

    public static Locale systemLocale = null;

    static {
        languagesMap.put("es_ES", 1);
        languagesMap.put("en_EN", 2);
        languagesMap.put("fr_CA", 3);
        languagesMap.put("fr_FR", 3);
        languagesMap.put("en_US", 2);
        languagesMap.put("en_GB", 2);
        languagesMap.put("ca_ES", 4);
        languagesMap.put("eu_ES", 6);
        languagesMap.put("es_US", 1);
        languagesMap.put("es_MX", 5);
        languagesMap.put("it_IT", 7);
        languagesMap.put("es_AR", 8);
        languagesMap.put("es_VE", 9);
        languagesMap.put("es_HN", 10);

        // Captured at class load, before checkToForceLanguage changes the default, so it keeps the
        // device locale for restoring.
        systemLocale = Locale.getDefault();
    }

    public static Locale getForcedLanguage(int lIdOrigin) {
        Integer l_idDest = forcedLanguageMap.get(lIdOrigin);
        if (l_idDest != null) {
            return getLocaleForLanguage(l_idDest);
        }
        return null;
    }

    public static boolean checkToForceLanguage(int lOriginLang, Activity mActivity) {
        Locale l_forcedLocale = getForcedLanguage(lOriginLang);
        if (l_forcedLocale == null) {
            l_forcedLocale = systemLocale;
        }
        Locale.setDefault(l_forcedLocale);
        Configuration config = new Configuration();
        config.locale = l_forcedLocale;
        mActivity.getResources().updateConfiguration(config, mActivity.getResources().getDisplayMetrics());

        // Compares references, so it is false when the systemLocale object itself was applied.
        return l_forcedLocale != systemLocale;
    }

    public static Integer getSystemLanguageId() {
        // Reads Locale.getDefault(), so after checkToForceLanguage it reflects the forced locale
        // rather than the device one.
        return getLanguageId(LangUtils.getLocale());
    }

    public static String getLocale() {
        Locale l = Locale.getDefault();
        return l.toString();
    }

    public static Integer getLanguageId(String lLocale) {

        // A non-null id from FlavourUtils.getForcedLanguageId overrides the lookup; otherwise an
        // unmapped locale falls back to 2, e.g. "es_MX" gives 5 and "de_DE" gives 2.
        Integer l_id = FlavourUtils.getForcedLanguageId();
        if (l_id == null) {
            l_id = 2;
            if (languagesMap.containsKey(lLocale)) {
                l_id = languagesMap.get(lLocale);
            }
        }
        return l_id;

    }

    /**
     * Finds a key mapped to the id and returns the matching list entry's Locale, or the current
     * default when nothing matches. For id 4, "ca_ES" matches Català; for id 6, "eu_ES" has no
     * entry, so the default is returned. For shared ids, HashMap iteration order decides which key
     * is tried.
     */
    public static Locale getLocaleForLanguage(int LLangId) {

        Locale l_locale = Locale.getDefault();
        Set<String> l_LanguageMapValues = languagesMap.keySet();

        for (String l_value : l_LanguageMapValues) {
            if (languagesMap.get(l_value) == LLangId) {
                ArrayList<LanguageCountry> l_countries = getLanguageCountries();
                String[] l_countryLang = l_value.split("_");

                String l_lang = l_countryLang[0];
                String l_country = l_countryLang[1];

                for (LanguageCountry languageCountry : l_countries) {
                    if (languageCountry.country.equals(l_country)
                            && languageCountry.language.equals(l_lang)) {
                        return languageCountry.getLocale();
                    }
                }
                // Only the first key mapped to this language id is considered
                break;
            }
        }

        return l_locale;

    }

    public static Locale getValidLocale(Locale lLocale) {
        Locale l_locale = lLocale;
        if (lLocale == null) {
            final ArrayList<LanguageCountry> l_countries = getLanguageCountries();
            // The device's language picks the entry; with none, the first is used, and if several
            // share the language, the last wins.
            l_locale = l_countries.get(0).getLocale();
            // For example, device language "fr" gives fr_FR, "es" gives es_ES as the last es
            // entry, and "de" keeps es_MX.
            for (LanguageCountry l_country : l_countries) {
                if (l_country.language.equals(Locale.getDefault().getLanguage())) {
                    l_locale = l_country.getLocale();
                }
            }
        }
        return l_locale;
    }

    public static ArrayList<LanguageCountry> getLanguageCountries() {
        ArrayList<LanguageCountry> l_countries = new ArrayList<>();

        l_countries.add(new LanguageCountry("Español(México)", "es", "MX"));
        l_countries.add(new LanguageCountry("Español(Argentina)", "es", "AR"));
        l_countries.add(new LanguageCountry("Español(Venezuela)", "es", "VE"));
        l_countries.add(new LanguageCountry("Español(Honduras)", "es", "HN"));
        l_countries.add(new LanguageCountry("Español", "es", "ES"));
        l_countries.add(new LanguageCountry("Català", "ca", "ES"));
        l_countries.add(new LanguageCountry("English", "en", "US"));
        l_countries.add(new LanguageCountry("French", "fr", "FR"));
        l_countries.add(new LanguageCountry("Italiano", "it", "IT"));
        l_countries.add(new LanguageCountry("P\u0443\u0441\u0441\u043a\u0438\u0439", "ru", "RU"));
        return l_countries;
    }

    public static String getCountryISOCode() {
        // Reads the current default locale, which may be a forced one rather than the device's.
        Locale l_systemLocale = Locale.getDefault();
        String l_isoCode = l_systemLocale.getCountry();
        return l_isoCode;
    }
}
