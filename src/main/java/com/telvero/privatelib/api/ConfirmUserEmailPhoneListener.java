package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class ConfirmUserEmailPhoneListener implements Response.Listener<ConfirmUserEmailPhoneResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ConfirmUserEmailPhoneResponse response) {
        // A null response goes to error(). Only a non-null response with
        // result -27 signs out.
        if(response == null) {
            callback.error();
            return;
        }
        if(response.result == -27) {
            callback.error();
            SessionManager.single().signOut();
            return;
        }

        callback.callback(response);
    }
}
