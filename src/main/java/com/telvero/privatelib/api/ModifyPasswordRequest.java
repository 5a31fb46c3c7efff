/*
 * Request body for a password change. It carries the current password and the new one, sent under
 * the oldpassw and newpassw keys.
 */
package com.telvero.privatelib.api;

import com.google.gson.annotations.SerializedName;

public class ModifyPasswordRequest extends BaseRequest
{
    /**
     * Current password
     */
    @SerializedName("oldpassw")
    public String oldPassword;

    /**
     * New password
     */
    @SerializedName("newpassw")
    public String newPassword;

    /**
     * Both values are stored as given. Nothing here compares them or checks that either one is
     * non-empty.
     */
    public static ModifyPasswordRequest getRequest(String oldPassword, String newPassword)
    {
        ModifyPasswordRequest request = new ModifyPasswordRequest();

        request.oldPassword = oldPassword;
        request.newPassword = newPassword;

        return request;
    }
}
