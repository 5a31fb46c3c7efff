/*
 * Maps one row of the parkings table; ParkingDAO finds rows by plate and zoneId, or by user and
 * cityId ordered by endDate.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * ORM class.
 */
@DatabaseTable(tableName = "parkings")
public class Parking {

    @DatabaseField(generatedId = true)
    private int id;
	
    @DatabaseField(canBeNull = false)
    public String user;

    @DatabaseField(canBeNull = false)
    public String plate;
	
    @DatabaseField(canBeNull = false)
    public String zoneId;
	
    @DatabaseField(canBeNull = false)
    public String zoneDescription;

    /**
     * These four text fields are the only nullable ones; every other field except the generated id
     * is declared canBeNull false.
     */
    @DatabaseField(canBeNull = true)
    public String streetSection;

    @DatabaseField(canBeNull = true)
    public String streetSectionId;

    @DatabaseField(canBeNull = true)
    public String parkingSpace;

    @DatabaseField(canBeNull = true)
    public String parkingSpaceDescription;
	
    @DatabaseField(canBeNull = false)
    public String tariffId;
    
    @DatabaseField(canBeNull = false)
    public int amount;
	
    @DatabaseField(canBeNull = false)
    public DateTime startDate;
	
    @DatabaseField(canBeNull = false)
    public DateTime endDate;

    @DatabaseField(canBeNull = false)
    public boolean hidden;

    @DatabaseField(canBeNull = false)
    public DateTime insertedDate;

    @DatabaseField(canBeNull = false)
    public String parkingDetails;

    @DatabaseField(canBeNull = false)
    public int carDistance;

    /**
     * This column and each one through status has an ALTER TABLE ADD COLUMN step in
     * DatabaseHelper.onUpgrade for files below its version.
     */
    @DatabaseField(canBeNull = false)
    public String cityId;

    @DatabaseField(canBeNull = false)
    public String notificationBag;

    @DatabaseField(canBeNull = false)
    public int tariffBehaviour;

    @DatabaseField(canBeNull = false)
    public String tariffDescription;

    @DatabaseField(canBeNull = false)
    public int parkedInLatestStep;


    @DatabaseField(canBeNull = false)
    public int status;

    /**
     * ORMLite needs a no-argument constructor to build objects from query results.
     */
    public Parking() {
		
	}
}
