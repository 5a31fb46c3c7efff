/*
 * Parses the currency XML resource once into a static map keyed by currency code and serves
 * lookups from it. getCurrencies fills the map on first use, and getCurrencyByCode goes through it
 * so the parse always happens before a lookup. Each Currency holds id, code, numeric code and
 * decimal count from attributes, plus its name from the element text.
 */
package com.welreria.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.welreria.library.R;

import java.io.IOException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class CurrenciesLoader {
  /**
   * Process-wide cache, where empty means not loaded, so a later call parses again if the first
   * produced nothing.
   */
  private static HashMap<String, Currency> currencies = new HashMap<String, Currency>();

  /**
   * Returns the live map rather than a copy, so changes by callers affect every later lookup.
   */
  public static HashMap<String, Currency> getCurrencies(Resources res) {
    if (currencies == null || currencies.size() == 0)
      fillCurrencies(res);

    return currencies;
  }

  /**
   * Loads if needed, then returns the entry for the exact code, or null when the code is absent;
   * HashMap also accepts a null code as a key.
   */
  public static Currency getCurrencyByCode(final String code, Resources res) {
    HashMap<String, Currency> currencies = getCurrencies(res);
    if (currencies.containsKey(code))
      return CurrenciesLoader.currencies.get(code);
    else {
      return null;
    }
  }

  /**
   * Puts into the existing map, so when two elements share a code, the one put last replaces the
   * earlier entry.
   */
  private static void fillCurrencies(Resources res) {
    boolean isCurrency = false;
    int id = -1;
    String code = null;
    String codenum = null;
    int decimals = 0;
    String currency = null;

    XmlResourceParser xpp = res.getXml(R.xml.currencies);
    try {
      xpp.next();
      int eventType = xpp.getEventType();

      if (currencies == null)
        currencies = new HashMap<String, CurrenciesLoader.Currency>();

      while (eventType != XmlPullParser.END_DOCUMENT) {
        if (eventType == XmlPullParser.START_TAG) {
          isCurrency = (xpp.getName().compareTo("currency") == 0);
          // Missing attributes fall back to -1 for id, null for code and codenum, and 0 for
          // decimals.
          id = xpp.getAttributeIntValue(null, "id", -1);
          code = xpp.getAttributeValue(null, "code");
          codenum = xpp.getAttributeValue(null, "codenum");
          decimals = xpp.getAttributeIntValue(null, "decimals", 0);
        } else if (eventType == XmlPullParser.END_TAG) {
          if (isCurrency) {
            // The name stored is whatever text event was read most recently.
            currencies.put(code, new Currency(id, code, codenum, decimals, currency));
          }
        } else if (eventType == XmlPullParser.TEXT) {
          currency = xpp.getText();
        }
        eventType = xpp.next();
      }
    } catch (XmlPullParserException e) {
      // Parse errors are only logged, and entries added before the error stay cached.
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      xpp.close();
    }
  }

  /**
   * Values come only from the constructor, since every setter is private.
   */
  public static class Currency {
    private int id;
    private String code;
    private String codenum;
    private int decimals;
    private String currency;

    public Currency(int id, String code, String codenum, int decimals, String currency) {
      this.id = id;
      this.code = code;
      this.codenum = codenum;
      this.decimals = decimals;
      this.currency = currency;
    }

    public int getId() {
      return id;
    }

    private void setId(int id) {
      this.id = id;
    }

    public String getCode() {
      return code;
    }

    private void setCode(String code) {
      this.code = code;
    }

    public String getCodeNum() {
      return codenum;
    }

    private void setCodenum(String codenum) {
      this.codenum = codenum;
    }

    public int getDecimals() {
      return decimals;
    }

    private void setDecimals(int decimals) {
      this.decimals = decimals;
    }

    public String getCurrency() {
      return currency;
    }

    private void setCurrency(String currency) {
      this.currency = currency;
    }

    @Override
    public String toString() {
      // Renders only the currency name; a null name is written as the text null.
      StringBuffer buff = new StringBuffer();
      buff.append(currency);
      return buff.toString();
    }
  }
}
