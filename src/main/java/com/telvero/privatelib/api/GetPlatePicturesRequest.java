/*
 * Builds a picture request for a set of plates by joining their ids into one comma-separated
 * string.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GetPlatePicturesRequest extends BaseRequest {
    @SerializedName("plateids")
    public String plateIdList;

    public static GetPlatePicturesRequest getRequest(List<String> platesId) {
        GetPlatePicturesRequest request = new GetPlatePicturesRequest();
        StringBuilder idsList = new StringBuilder();
        if (platesId != null) {
            int index = 0;
            for (String plateId : platesId) {
                // Only the first id gets no leading comma, so the ids a, b and c become a,b,c. A
                // null or empty list gives an empty string rather than a null field.
                if (index != 0) {
                    idsList.append(",");
                }
                idsList.append(plateId);
                index++;
            }
        }
        request.plateIdList = idsList.toString();
        return request;
    }
}
