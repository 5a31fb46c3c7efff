/*
 * Gson-mapped, Serializable reply describing a plate's last parking operation. Dates and ids are
 * kept as raw strings, while paid minutes and amount are integers that default to 0 when the JSON
 * omits them.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class QueryPlateLastParkingOperationResponse implements Serializable {

    @SerializedName(value = "r")
    public int result;

    @SerializedName(value = "d")
    public String issueDate;

    @SerializedName(value = "ed")
    public String endDate;

    @SerializedName(value = "id")
    public String internalOperationId;

    @SerializedName(value = "bd")
    public String lastOperationInitialDate;

    @SerializedName(value = "u")
    public String userEmail;

    @SerializedName(value = "g")
    public String parkingSector;

    @SerializedName(value = "t")
    public int paidMinutes;

    @SerializedName(value = "q")
    public int ammount;

    /**
     * Holds the tariff id string from "tar_id", not a Tariff object.
     */
    @SerializedName(value = "tar_id")
    public String tariff;

}
