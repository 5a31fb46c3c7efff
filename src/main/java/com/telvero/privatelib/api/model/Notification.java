/*
 * Holds one notification record, with user, plate, city id and date-time all kept as strings,
 * which Gson reads and writes under the JSON keys shown.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;

public class Notification {
  @SerializedName("user")
  public String user;
  @SerializedName("plate")
  public String plate;
  @SerializedName("cityId")
  public String cityId;
  @SerializedName("dateTime")
  public String dateTime;

  public Notification(String user, String plate, String cityId, String dateTime) {
    this.user = user;
    this.plate = plate;
    this.cityId = cityId;
    this.dateTime = dateTime;
  }
}
