/*
 * Maps one row of the syncvehiclecountries table through ORMLite, and toString gives the text that
 * SyncVehicleCountryDAO shows and sorts by.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "syncvehiclecountries")
public class SyncVehicleCountry {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String vehicleCountryId;

    @DatabaseField(canBeNull = false)
    public String countryDescription;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

    @Override
    public String toString() {
        if(this.countryDescription != null)
            return this.countryDescription;
        return "";
    }
}
