/*
 * Request body carrying only the push registration id under "pushID".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class UpdatePushIdRequest extends BaseRequest {

    @SerializedName("pushID")
    public String pushId;
}
