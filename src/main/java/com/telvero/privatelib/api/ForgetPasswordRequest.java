/*
 * Password-reminder body whose factory only puts the given user into the inherited user field.
 */
package com.telvero.privatelib.api;

public class ForgetPasswordRequest extends BaseRequest {

    private ForgetPasswordRequest() {}

    public static ForgetPasswordRequest getRequest(String user){
        ForgetPasswordRequest request = new ForgetPasswordRequest();
        request.user = user;
        return request;
    }
}
