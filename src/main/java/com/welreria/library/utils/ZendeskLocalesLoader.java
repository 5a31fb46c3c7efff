/*
 * Maps the device's default locale to a Locale read from the zendesk_locale_tags XML resource. The
 * map is filled on first use. Lookup tries the full language tag such as en-GB, then the bare
 * language code, then the en-US entry, which gives null if the resource has none. Each locale
 * element's text is the key, and its zendeskLang and zendeskCountry attributes build the value.
 */
package com.welreria.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.welreria.library.R;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ZendeskLocalesLoader {

    private final static String DEFAULT_TAG = "en-US";
    /**
     * Static cache shared by all callers; it is filled only when empty.
     */
    private static HashMap<String, Locale> zendeskLocales = new HashMap<>();

    public static Locale getZendeskLocaleForCurentLocale(Resources resources){
        // If the resource yields no entries, the map stays empty and is parsed again on each call.
        if(zendeskLocales==null || zendeskLocales.size()==0)
            fillZendeskLocales(resources);
        Locale locale = Locale.getDefault();
        String localeKey = locale.toLanguageTag();

        if(zendeskLocales.containsKey(localeKey))
            return zendeskLocales.get(localeKey);

        localeKey = locale.getLanguage();

        if(zendeskLocales.containsKey(localeKey))
            return zendeskLocales.get(localeKey);

        return zendeskLocales.get(DEFAULT_TAG);
    }

    private static void fillZendeskLocales(Resources resources) {
        XmlResourceParser xmlResourceParser = resources.getXml(R.xml.zendesk_locale_tags);
        boolean in_entry = false;
        String tag = null;
        String zendeskLang = null;
        String zendeskCountry = null;
        try {
            xmlResourceParser.next();
            int eventType = xmlResourceParser.getEventType();
            if(zendeskLocales==null)
                zendeskLocales = new HashMap<String,Locale>();

            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;

                    case XmlPullParser.START_TAG:
                        // Each start tag decides whether the next end tag stores an entry, and
                        // replaces the language and country with that element's attributes.
                        in_entry = (xmlResourceParser.getName().compareTo("locale") == 0) ? true
                                : false;
                        xmlResourceParser.getAttributeValue(null, "zendeskTag");
                        zendeskLang = xmlResourceParser.getAttributeValue(null, "zendeskLang");
                        zendeskCountry = xmlResourceParser.getAttributeValue(null, "zendeskCountry");
                        break;
                    case XmlPullParser.END_TAG:
                        if (in_entry) {
                            // Uses the last text seen as the key; a later duplicate key replaces
                            // the earlier Locale.
                            zendeskLocales.put(tag, new Locale(zendeskLang, zendeskCountry));
                        }
                        break;
                    case XmlPullParser.TEXT:
                        // The locale key is the element's text content
                        tag = xmlResourceParser.getText();
                        break;
                }
                eventType = xmlResourceParser.next();
            }
        } catch (XmlPullParserException e) {
            // Parse errors are printed, and entries stored before the error are kept.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            xmlResourceParser.close();
        }
    }
}
