/*
 * Holds one section id with its tariff ids; the list starts empty.
 */
package com.welreria.library.db;

import java.util.ArrayList;
import java.util.List;

public class DBModelStreetSectionsTariffs {

    public long streetSectionId;
    public List<String> tariffList=new ArrayList<String>();

}
