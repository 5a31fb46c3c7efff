/*
 * Maps one row of the usercountry table, tying a user string to a countryId with inserted and
 * modified timestamps; DatabaseHelper creates the table and builds DAOUserCountry for it.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

@DatabaseTable(tableName = "usercountry")
public class DBModelUserCountry {

    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField(canBeNull = false)
    public String user;

    @DatabaseField(canBeNull = false)
    public int countryId;

    @DatabaseField(canBeNull = false)
    public DateTime modifiedDate;

    @DatabaseField(canBeNull = false)
    public DateTime insertedDate;

}
