/*
 * Passes any non-null reply to callback(), whatever its result. There is no -27 sign-out check; a
 * null reply calls error().
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;

class QueryLoginPagateliaListener implements Response.Listener<QueryLoginPagateliaResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(QueryLoginPagateliaResponse response) {
        if(response != null) {
            callback.callback(response);
        } else {
            callback.error();
        }

    }
}
