/*
 * Stores one latitude/longitude point of an installation's geometry per row, placed by
 * polygonNumber and polygonOrder, with start and end dates and the version of its last change;
 * installationGeometryId is what sync movements match on.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.joda.time.DateTime;

/**
 * Clase que representa la entidad de geometría de las instalaciones sincronizada
 *
 */
@DatabaseTable(tableName = "syncinstallationsgeometry")
public class SyncInstallationsGeometry {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    public int version;

    @DatabaseField(canBeNull = false)
    public String installationGeometryId;

    @DatabaseField(canBeNull = false)
    public DateTime endDate;

    @DatabaseField(canBeNull = false)
    public DateTime iniDate;

    @DatabaseField(canBeNull = false)
    public Double latitude;

    @DatabaseField(canBeNull = false)
    public Double longitude;

    @DatabaseField(canBeNull = false)
    public String installationId;

    @DatabaseField(canBeNull = false)
    public int polygonNumber;

    @DatabaseField(canBeNull = false)
    public int polygonOrder;
}
