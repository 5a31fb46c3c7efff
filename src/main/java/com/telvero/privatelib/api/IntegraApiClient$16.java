package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class IntegraApiClient$16 implements Response.Listener<ConfirmUserEmailPhoneResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(ConfirmUserEmailPhoneResponse response) {
        // A null response is passed to callback.callback rather than to error(), so the callback
        // must accept null.
        if(response != null && response.result == -27) {
            callback.error();
            SessionManager.single().signOut();
            return;
        }

        callback.callback(response);
    }
}
