package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

/**
 * Results:
 * <respuesta<br/>
 * <ns1:r>numero invàlido</ns1:r> <ccode> Identificador del país<br/>
 * <gpscity>Valor que indica la ciudad en la que se está en caso de que estemos en una sola.</gpscity> <br/>
 * <ComboCityCrit>Indica si hay que muestrar la combo para elegir la ciudad</ComboCityCrit> <br/>
 * <isGPSMandatory>Informa si el GPS es obligatorio</isGPSMandatory> <br/>
 * <isGPSForParkingMandatory>Informa si el GPS es obligatorio para el parking</isGPSForParkingMandatory> <br/>
 * <GPSLogintimeout>Intervalo de tiempo en el login que el sistema esperará para sacar datos de gps</GPSLogintimeout>
 * <GPSParktimeout>Intervalo que aprovecha el sistema para actualizar las posiciones</GPSParktimeout>
 * <LoginAccuracy>Almacena la exactitud de la información de localización.</LoginAccuracy> <br/>
 * <cities>Container de las ciudades</cities><br/>
 * </respuesta>
 */
public class GetListOfCitiesResponse {

    @SerializedName("r")
    public int result;

    /**
     * Integer rather than int, so an absent ccode or gpscity stays null instead of turning into 0.
     */
    @SerializedName("ccode")
    public Integer gpsCountryId;

    @SerializedName("gpscity")
    public Integer cityIdByLocation;

    /**
     * The primitive fields from here on read as 0 or false when the server omits them.
     */
    @SerializedName("ComboCityCrit")
    public int comboCityCriteria;

    @SerializedName("isGPSMandatory")
    public boolean isGPSMandatory;

    @SerializedName("isGPSForParkingMandatory")
    public boolean isGPSForParkingMandatory;

    @SerializedName("GPSLogintimeout")
    public int gpsLoginTimeout;

    @SerializedName("GPSParktimeout")
    public int gpsParkingTimeout;

    @SerializedName("LoginAccuracy")
    public int loginAccuracy;

    /**
     * Reuses the cities type from QueryLoginCityResponse, so both replies depend on the same
     * cities shape.
     */
    @SerializedName("cities")
    public QueryLoginCityResponse.Cities cities;
}
