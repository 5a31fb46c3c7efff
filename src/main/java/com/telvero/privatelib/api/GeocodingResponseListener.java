/*
 * Adapts a geocoding reply to an ApiCallback: a null reply or any status other than "OK" reports
 * error(), otherwise the reply is forwarded; callback must be assigned first.
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;

class GeocodingResponseListener implements Response.Listener<GoogleGeocodingResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(GoogleGeocodingResponse response) {
        if (response == null || !response.status.equals("OK")) {
            callback.error();
            return;
        }

        callback.callback(response);
    }
}
