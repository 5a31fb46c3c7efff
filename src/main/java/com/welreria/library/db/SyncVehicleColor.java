/*
 * Maps one row of the syncvehiclecolors table: a color of one country with its sync version, its
 * stored description and an optional literal key that selects localized text.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Database model entity for entity SyncVehicleColor.
 */
@DatabaseTable(tableName = "syncvehiclecolors")
public class SyncVehicleColor {
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = false)
    public String colorId;

    @DatabaseField(canBeNull = true)
    public String literalKey;

    @DatabaseField(canBeNull = false)
    public String colorDescription;

    /**
     * Returns "" for a null description, so the DAO's sort never compares null.
     */
    public String toString() {
        return this.colorDescription != null ? this.colorDescription : "";
    }
}
