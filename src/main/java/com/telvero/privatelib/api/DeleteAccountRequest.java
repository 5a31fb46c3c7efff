/*
 * Delete-account body that adds no fields to BaseRequest.
 */
package com.telvero.privatelib.api;

public class DeleteAccountRequest extends BaseRequest {
    /**
     * Returns a fresh instance with only the inherited fields at their defaults.
     */
    public static DeleteAccountRequest getQuery(){
        DeleteAccountRequest request = new DeleteAccountRequest();
        return request;
    }
}
