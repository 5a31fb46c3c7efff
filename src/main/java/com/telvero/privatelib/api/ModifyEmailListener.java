/*
 * Passes a ModifyEmail reply to the callback field, which must be set beforehand. A null reply
 * calls error(); -27 calls error() and then signs out; every other result goes to callback() for
 * the caller to inspect.
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class ModifyEmailListener implements Response.Listener<ModifyEmailResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ModifyEmailResponse response) {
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
