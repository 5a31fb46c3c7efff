/*
 * Holds one streets.txt entry; both toString and getFullDescription return the name.
 */
package com.welreria.library.db;

public class DBModelStreet {

    public int id;
    public String externalId;
    public String name;

    public String getFullDescription () {
        return toString();
    }

    @Override
    public String toString() {
        return name;
    }

}
