/*
 * Hands a ConfirmUserQuickData reply to the callback field, which must be set first. A null reply
 * goes to error(), result -27 goes to error() followed by sign-out, and every other result goes to
 * callback().
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class ConfirmUserQuickDataListener implements Response.Listener<ConfirmUserQuickDataResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ConfirmUserQuickDataResponse response) {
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
