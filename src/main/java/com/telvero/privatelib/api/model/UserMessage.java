/*
 * Adds a fine number, read from the JSON key "f", to the inherited ticket fields and exposes
 * plate, quantity and limit through getters.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class UserMessage extends TicketDetails {

    @SerializedName(value = "f")
    private String fineNumber;

    public String getFineNumber() {
        return fineNumber;
    }

    public String getLicensePlate() {
        return this.licensePlate;
    }
    public int getQuantity() {
        return this.quantity;
    }
    public String getLimit() {
        return this.limit;
    }
}
