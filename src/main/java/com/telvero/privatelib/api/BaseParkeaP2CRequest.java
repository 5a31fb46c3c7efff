/*
 * Adds a Parkea P2C reference to the 3-D Secure fields. fillParkeaP2CData copies it and ignores
 * null, and it sets no field that fill3DSData sets, so the two can be called in either order.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;

public class BaseParkeaP2CRequest extends Base3DSRequest {

    @SerializedName("Parkea_p2c_reference")
    public String parkeaP2CReference;



    public void fillParkeaP2CData(ParkeaP2CDetails parkeaP2cDetails) {
        if (parkeaP2cDetails==null) {
            return;
        }
        parkeaP2CReference = parkeaP2cDetails.Parkea_p2c_reference;

    }
}
