/*
 * Maps one row of the syncvehiclebrands table: a brand of one country with its sync version, its
 * stored description and an optional literal key that selects localized text.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database model entity for entity SyncVehicleBrand.
 */
@DatabaseTable(tableName = "syncvehiclebrands")
public class SyncVehicleBrand {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = false)
    public String brandId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

    @DatabaseField(canBeNull = false)
    public String brandDescription;

    /**
     * Returns "" for a null description, so the DAO's sort never compares null.
     */
    public String toString() {
        return this.brandDescription != null ? this.brandDescription : "";
    }
}
