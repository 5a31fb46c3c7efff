/*
 * Request that asks the server to invite a friend by email with a message, sent under the keys
 * "friendemail" and "friendmsg".
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class InviteFriendRequest extends BaseRequest {

    @SerializedName("friendemail")
    public String receiverAccount;
    @SerializedName("friendmsg")
    public String emailMessage;

    /**
     * Both values are stored as given; a null one is left out by Gson when the request is
     * serialized.
     */
    public static InviteFriendRequest getRequest(String account, String message){
        InviteFriendRequest request = new InviteFriendRequest();
        request.receiverAccount = account;
        request.emailMessage = message;
        return request;
    }
}
