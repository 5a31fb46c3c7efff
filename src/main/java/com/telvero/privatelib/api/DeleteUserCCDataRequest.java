/*
 * Body that asks for deletion of the stored card data and adds no fields.
 */
package com.telvero.privatelib.api;

public class DeleteUserCCDataRequest extends BaseRequest {

    public static DeleteUserCCDataRequest getRequest() {
        DeleteUserCCDataRequest request = new DeleteUserCCDataRequest();
        return request;
    }
}
