/*
 * Routes a ConfirmUserData reply to the callback field, which must be set before a response
 * arrives. A null reply calls error(); result -27 calls error() and then signs out; any other
 * result reaches callback().
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class ConfirmUserDataListener implements Response.Listener<ConfirmUserDataResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ConfirmUserDataResponse response) {
        if(response != null) {
            if(response.result == -27) {
                callback.error();
                SessionManager.single().signOut();
            } else {
                callback.callback(response);
            }
        } else {
            callback.error();
        }
    }
}
