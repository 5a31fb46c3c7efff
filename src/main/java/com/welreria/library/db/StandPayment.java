/*
 * Persists a locally captured stand payment: the scanned QR text, optional GPS coordinates kept as
 * strings, and a sync retry count that starts at zero. The database assigns the id when the object
 * is first created through the DAO.
 */
package com.welreria.library.db;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * Clase que representa la entidad de pagos de stand
 *
 */
@DatabaseTable(tableName = "standpayments")
public class StandPayment {

    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField(canBeNull = false)
    private String qrData;

    @DatabaseField(canBeNull = true)
    private String gpsLatitude;

    @DatabaseField(canBeNull = true)
    private String gpsLongitude;

    @DatabaseField(canBeNull = false)
    private int syncronizationRetries;

    /**
     * No-argument constructor that ORMLite uses to build objects when it reads rows back.
     */
    private StandPayment() {

    }

    public StandPayment(String qrData, String latitude, String longitude) {
        this.qrData = qrData;
        this.gpsLatitude = latitude;
        this.gpsLongitude = longitude;
        this.syncronizationRetries = 0;
    }

    public String getQrData() {
        return qrData;
    }

    public String getGpsLatitude() {
        return gpsLatitude;
    }

    public String getGpsLongitude() {
        return gpsLongitude;
    }

    public int getId() {
        return id;
    }

    public int getSyncronizationRetries() {
        return syncronizationRetries;
    }

    /**
     * Changes the count only in memory; the stored row keeps its old value until this object is
     * written back with the DAO's inherited update.
     */
    public void setNewSyncronizatonRetry() {
        this.syncronizationRetries++;
    }
}
