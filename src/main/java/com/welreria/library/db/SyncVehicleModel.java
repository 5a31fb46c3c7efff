/*
 * Maps one row of the syncvehiclemodels table through ORMLite: a model with its brand, country,
 * sync version and an optional literal key. toString gives the text SyncVehicleModelDAO shows and
 * sorts by.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "syncvehiclemodels")
public class SyncVehicleModel {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String modelId;

    @DatabaseField(canBeNull = false)
    public String modelDescription;

    @DatabaseField(canBeNull = false)
    public String brandId;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

    @Override
    public String toString() {
        // Falls back to "" so the DAO's compareTo sort never gets a null.
        if(this.modelDescription != null)
            return this.modelDescription;
        return "";
    }
}
