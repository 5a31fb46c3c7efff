/*
 * Holds three related strings, a zone id, a plate number and a ticket id, set together by
 * setParams and read back through getters. clean resets all three to null, and the constructor
 * calls it, so a new instance starts empty.
 */
package com.welreria.library.model;

public class ParkingOffstreetParamsContainer {

    private String offstreetZoneId;
    private String plateNumber;
    private String ticketId;

    public ParkingOffstreetParamsContainer() {

        this.clean();
    }

    public void setParams(String offstreetZoneId, String plateNumber, String ticketId) {

        this.offstreetZoneId = offstreetZoneId;
        this.plateNumber = plateNumber;
        this.ticketId = ticketId;
    }

    public String getOffstreetZoneId() {

        return this.offstreetZoneId;
    }

    public String getPlateNumber() {

        return this.plateNumber;
    }

    public String getTicketId() {

        return this.ticketId;
    }

    public void clean() {

        this.offstreetZoneId = null;
        this.plateNumber = null;
        this.ticketId = null;
    }
}
