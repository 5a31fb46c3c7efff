/*
 * Holds the city, ticket number, plate and notification id of one ticket, plus a total amount.
 * setParams sets the four identifiers together, and clean(), which the constructor runs, nulls
 * those four.
 */
package com.welreria.library.model;

public class TicketParamsContainer {

    private String plate;
    private Integer cityId;
    private String ticketNumber;
    private Integer notificationId;
    /**
     * clean() leaves this alone, so it keeps its last value until setTotalAmount is called again.
     */
    private int totalAmount;

    public TicketParamsContainer() {
        super();
        clean();
    }

    public void setParams(Integer cityId, String ticketNumber, String plate, Integer notificationId) {
        this.cityId = cityId;
        this.ticketNumber = ticketNumber;
        this.plate = plate;
        this.notificationId = notificationId;
    }

    public void setTotalAmount(int amount) {
        this.totalAmount = amount;
    }

    public Integer getCityId() {
        return cityId;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getPlate() {
        return plate;
    }

    public Integer getNotificationId() {
        return notificationId;
    }

    public int getTotalAmount() {
        return totalAmount;
    }

    /**
     * Resets only the values that setParams sets.
     */
    public void clean() {
        cityId = null;
        ticketNumber = null;
        plate = null;
        notificationId = null;
    }
}
