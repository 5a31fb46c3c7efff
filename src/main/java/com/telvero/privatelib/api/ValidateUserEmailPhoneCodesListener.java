package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class ValidateUserEmailPhoneCodesListener implements Response.Listener<ValidateUserEmailPhoneCodesResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ValidateUserEmailPhoneCodesResponse response) {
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
