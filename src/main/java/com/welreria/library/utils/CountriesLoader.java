/*
 * Loads the country list from an XML resource once and caches it in a static list that every
 * lookup reads through getCountries. The first call with an empty cache parses each country
 * element into a Country, taking id, code, prefix, cur and url from its attributes and the name
 * from its text. The same pass sets the default position from any tag whose defaultFor attribute
 * names the running app. clearCountries drops the cache so the next access parses again, and
 * Country formats its fields for display and reports availability from its url value.
 */
package com.welreria.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CountriesLoader {
  /**
   * Process-wide cache, where an empty list means not loaded yet, so a resource that yields no
   * countries is parsed again on every call.
   */
  private static ArrayList<Country> countries = new ArrayList<Country>();
  /**
   * Zero-based position derived from the 1-based id of the tag whose defaultFor lists this app; it
   * stays 0 if none does, and clearCountries does not reset it.
   */
  private static int defaultCountryPosition = 0;

  public static int getDefaultCountryPosition() {
    return defaultCountryPosition;
  }

  /**
   * Parses only while the cache is empty, then returns the cached list itself rather than a copy,
   * so a caller that modifies it changes what later lookups see.
   */
  public static ArrayList<Country> getCountries(Resources res) {
    if (countries.size() == 0)
      fillCountries(res);

    return countries;
  }
  
  public static void clearCountries() {
    countries = new ArrayList<Country>();
  }

  /**
   * Linear scan comparing the code exactly, case included; returns the first match, or null when
   * none matches.
   */
  public static Country getCountry(final String code, Resources res) {
    ArrayList<Country> countries = getCountries(res);
    if (countries != null) {
      for (Country c : countries) {
        if (c.getCo().equals(code)) {
          return c;
        }
      }
    }
    return null;
  }

  /**
   * Same scan by numeric id, returning the first country with that id or null.
   */
  public static Country getCountryById(int countryId, Resources res) {
    ArrayList<Country> countries = getCountries(res);
    if (countries != null) {
      for (Country c : countries) {
        if (c.getId() == countryId) {
          return c;
        }
      }
    }
    return null;
  }
  
  /**
   * Builds a new list on each call, keeping XML order and only the countries whose url attribute
   * was present.
   */
  public static ArrayList<Country> getAvailableCountries(Resources res) {
    ArrayList<Country> countries = getCountries(res);
    ArrayList<Country> availableCountries = new ArrayList<Country>();
    for (Country c : countries) {
      if (c.isAvailable()) {
        availableCountries.add(c);
      }
    }
    return availableCountries;
  }

  /**
   * Appends to the static list, so it relies on getCountries calling it only while that list is
   * empty.
   */
  private static void fillCountries(Resources res) {
    boolean isCountry = false;
    int id = -1;
    String co = null;
    String pre = null;
    int cur = -1;
    int url = -1;
    String country = null;

    XmlResourceParser xpp = res.getXml(R.xml.collections);
    try {
      // Steps past the start-of-document event before the loop reads its first event type.
      xpp.next();
      int eventType = xpp.getEventType();
      String appName = IntegraApp.getAppName();
      String defaultFor;
      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          // Each start tag, country or not, overwrites these values; a missing integer attribute
          // reads as -1 and a missing string as null.
          isCountry = (xpp.getName().compareTo("country") == 0);
          id = xpp.getAttributeIntValue(null, "id", -1);
          co = xpp.getAttributeValue(null, "co");
          pre = xpp.getAttributeValue(null, "pre");
          cur = xpp.getAttributeIntValue(null, "cur", -1);
          url = xpp.getAttributeIntValue(null, "url", -1);
          // defaultFor is a comma-separated list of app names compared exactly, so "a, b" does not
          // match b. For example id 3 with this app listed gives position 2, and if several tags
          // match, the last one parsed wins.
          defaultFor = xpp.getAttributeValue(null, "defaultFor");
          if (!TextUtils.isEmpty(defaultFor)) {
            for (String app : defaultFor.split(",")) {
              if (appName.equals(app)) {
                defaultCountryPosition = id - 1;
                break;
              }
            }
          }
        } else if (eventType == XmlPullParser.END_TAG) {
          // Only an end tag that follows a country start tag adds an entry, and the flag is
          // cleared so the next end tag does not add it again.
          if (isCountry) {
            countries.add(new Country(id, co, pre, cur, country, url));
            isCountry = false;
          }
        } else if (eventType == XmlPullParser.TEXT) {
          country = xpp.getText();
        }
        eventType = xpp.next();
      }
    } catch (XmlPullParserException e) {
      // Parse errors are only logged; countries read before the error stay cached, and no retry
      // happens while the list is non-empty.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The parser is closed on success and on both error paths.
      xpp.close();
    }
  }

  /**
   * Values come only from the constructor, since every setter is private.
   */
  public static class Country {
    private int id;
    private String co;
    private String pre;
    private int cur;
    private String country;
    private int url;
    private static String format = "%s - %s";
    private static String formatWithPrefix = "%s (+%s)";

    public Country(int id, String co, String pre, int cur, String country, int url) {
      this.id = id;
      this.co = co;
      this.pre = pre;
      this.cur = cur;
      this.country = country;
      this.url = url;
    }

    public int getId() {
      return id;
    }

    private void setId(int id) {
      this.id = id;
    }

    public String getCo() {
      return co;
    }

    private void setCo(String co) {
      this.co = co;
    }

    public String getPre() {
      return pre;
    }

    private void setPre(String pre) {
      this.pre = pre;
    }

    private int getCur() {
      return cur;
    }

    private void setCur(int cur) {
      this.cur = cur;
    }

    public String getCountry() {
      return country;
    }

    public int getUrl() {
      return url;
    }

    public boolean isAvailable() {
      // The loader stores -1 when the url attribute is absent, so only countries that had one
      // count as available.
      return url != -1;
    }

    /**
     * Falls back through code and name: co "ES" with country "Spain" gives "ES - Spain", co alone
     * gives "ES", and neither gives an empty string.
     */
    public String getFormattedCountry() {
      if (!TextUtils.isEmpty(co) && !TextUtils.isEmpty(country)) {
        return String.format(format, getCo(), getCountry());
      } else if (!TextUtils.isEmpty(co)) {
        return co;
      } else if (!TextUtils.isEmpty(country)) {
        return country;
      }
      return "";
    }

    /**
     * Name comes first here: "Spain" with pre "34" gives "Spain (+34)", and the prefix is returned
     * alone only when there is no name.
     */
    public String getFormattedCountryWithPrefix() {
      if (!TextUtils.isEmpty(pre) && !TextUtils.isEmpty(country)) {
        return String.format(formatWithPrefix, getCountry(), getPre());
      } else if (!TextUtils.isEmpty(country)) {
        return country;
      } else if (!TextUtils.isEmpty(pre)) {
        return pre;
      }
      return "";
    }

    private void setCountry(String country) {
      this.country = country;
    }

    @Override
    public String toString() {
      // The name is appended without an emptiness check, so a null name is written by StringBuffer
      // as the text null.
      StringBuffer buff = new StringBuffer();
      if (!TextUtils.isEmpty(co)) {
        buff.append(co);
        buff.append(" - ");
      }
      buff.append(country);
      return buff.toString();
    }
  }
}
