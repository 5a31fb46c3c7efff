/*
 * Maps one row of the syncvehicletypes table through ORMLite: a vehicle type with its country,
 * sync version, numeric typeId and optional literal key. Unlike the other vehicle tables, its
 * description column may be null.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "syncvehicletypes")
public class SyncVehicleType {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String vehicleTypeId;

    @DatabaseField(canBeNull = true)
    public String vehicleTypeDescription;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = false)
    public int typeId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

    @Override
    public String toString() {
        // Because vehicleTypeDescription can be null in storage, this returns "" in that case
        // rather than null.
        if(this.vehicleTypeDescription != null)
            return this.vehicleTypeDescription;
        return "";
    }
}
