/*
 * Maps one synchronized installation per row, with its country, currency, descriptions, enabled
 * flag and the version of its last change; installationId is the value the DAO matches server
 * movements on.
 */
package com.welreria.library.db;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.List;

/**
 * Clase que representa la entidad de las instalaciones sincronizadas
 *
 */
@DatabaseTable(tableName = "syncinstallations")
public class SyncInstallations {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String countryId;

    @DatabaseField(canBeNull = false)
    public String currencyId;

    @DatabaseField(canBeNull = false)
    public String installationDescription;

    @DatabaseField(canBeNull = false)
    public boolean installationEnabled;

    @DatabaseField(canBeNull = false)
    public String installationId;

    @DatabaseField(canBeNull = true)
    public String installationShortDescription;

    /**
     * Plain holder with no database annotations, so it is not stored in this table; it groups a
     * list of map points under an installation id and polygon number.
     */
    public static class SyncInstallationPolygon {
        public List<LatLng> polygonPoints;
        public String installationId;
        public int polygonNumber;
    }
}
