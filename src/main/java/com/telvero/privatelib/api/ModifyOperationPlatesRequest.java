/*
 * Request body that assigns a new plate to an existing operation, identified by its operation id.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyOperationPlatesRequest extends BaseRequest
{
    /**
     * Operation ID
     */
    @SerializedName("ope_id")
    public String operationId;

    /**
     * New plate associated to the operation
     */
    @SerializedName("p")
    public String plate;


    /**
     * Takes plate first and operationId second, the reverse of the field order. Swapping the two
     * strings still compiles but sends the wrong values.
     */
    public static ModifyOperationPlatesRequest getRequest(String plate, String operationId)
    {
        ModifyOperationPlatesRequest request = new ModifyOperationPlatesRequest();

        request.plate = plate;
        request.operationId = operationId;

        return request;
    }
}
