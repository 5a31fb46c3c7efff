/*
 * Builds recharge requests in two forms. One sends a type id with a code and leaves quantity null;
 * the other fixes type id 0 and sends an amount, leaving code null.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class QueryRechargeRequest extends BaseRequest {

    @SerializedName(value = "typeid")
    public int typeId;

    @SerializedName(value = "code")
    public String code; //[Pin de recarga si no provee la cantidad]

    @SerializedName(value = "q")
    public Integer quantity; //[Cantidad a añadir]

    public static QueryRechargeRequest getRequest(int typeId, String code) {
        QueryRechargeRequest request = new QueryRechargeRequest();
        request.typeId = typeId;
        request.code = code;

        return request;
    }

    /**
     * typeId is forced to 0 here; the code field stays null because the amount is given directly.
     */
    public static QueryRechargeRequest getRequest(int quantityToAdd) {
        QueryRechargeRequest request = new QueryRechargeRequest();
        request.typeId = 0;
        request.quantity = quantityToAdd;

        return request;
    }
}
