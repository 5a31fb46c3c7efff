/*
 * Loads the list of banks from the bundled banks XML resource and keeps it in a static list.
 * getBanks parses on first use, or whenever the list is empty, and getBank searches the cached
 * list by id. clearBanks drops the cache so the next call parses again.
 */
package com.welreria.library.utils;

import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.welreria.library.R;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BanksVenezuelaLoader {

    private static ArrayList<BankVenezuela> banks = new ArrayList<BankVenezuela>();

    public static ArrayList<BankVenezuela> getBanks(Resources res) {
        if(banks.size() ==0){
            fillBanks(res);
        }
        return banks;
    }

    public static void clearBanks()
    {
        banks = new ArrayList<BankVenezuela>();
    }

    /**
     * Scans the list linearly, comparing ids with equals, and returns null when no bank matches.
     * It triggers loading just as getBanks does.
     */
    public static BankVenezuela getBank(String id, Resources res)
    {
        ArrayList<BankVenezuela> banks = getBanks(res);

        if(banks != null)
            for(BankVenezuela b : banks){
                if(b.getId().equals(id)) return b;
            }

        return null;
    }

    private static void fillBanks(Resources res) {
        XmlResourceParser parser = null;
        parser = res.getXml(R.xml.banks);

        try {

            int event = parser.next();
            String bank = null;
            String id = null;
            boolean inBank = false;

            // Each bank_venezuela element yields one entry. For <bank_venezuela
            // id="x">Name</bank_venezuela>, START_TAG sets inBank and id "x", TEXT stores "Name",
            // and END_TAG adds the pair. Other start tags clear inBank, so their end tags add
            // nothing.
            while (event != XmlPullParser.END_DOCUMENT) {

                switch (event) {
                    case XmlPullParser.START_TAG:
                        inBank = parser.getName().compareTo("bank_venezuela") == 0;


                        id=parser.getAttributeValue(null, "id");
                        break;

                    case XmlPullParser.END_TAG:
                        if (inBank) {
                            banks.add(new BankVenezuela(id, bank));
                        }
                        inBank = false;
                        break;
                    case XmlPullParser.TEXT:
                        bank = parser.getText();
                        break;
                }

                event = parser.next();

            }


        } catch (XmlPullParserException e) {
            // A parse error stops reading, and banks parsed before it stay in the list.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            parser.close();
        }

    }

    public static class BankVenezuela
    {

        private String id;
        private String bank;
        public BankVenezuela(String id, String bank)
        {
            this.id = id;
            this.bank = bank;
        }

        public String getId(){return id;}
        public String getBank(){return bank;}

        @Override
        public String toString() {
            // Shows only the bank name, printing "null" when the name is null.
            return new StringBuffer().append(bank).toString();
        }
    }
}
