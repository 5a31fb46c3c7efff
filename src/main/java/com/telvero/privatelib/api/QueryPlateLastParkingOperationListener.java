/*
 * Sends any non-null reply to callback(), with no check of its result and no sign-out path. A null
 * reply calls error().
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;

class QueryPlateLastParkingOperationListener implements Response.Listener<QueryPlateLastParkingOperationResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(QueryPlateLastParkingOperationResponse response) {
        if(response != null) {
            callback.callback(response);
        } else {
            callback.error();
        }
    }
}
