/*
 * Delivers a payment options reply to the callback. Null calls error(); -27 calls error() and then
 * signs out; any other result first updates the client's payment gateway.
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;

class GetSubPayOptionsListener implements Response.Listener<GetSubPayOptionsResponse> {
    /**
     * Must be assigned along with callback, because every reply that is non-null and not -27 is
     * passed to apiClient.setPaymentGateway before callback() runs.
     */
    public IntegraApiClient apiClient;
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(GetSubPayOptionsResponse getSubPayOptionsResponse) {
        if(getSubPayOptionsResponse != null) {
            if(getSubPayOptionsResponse.result == -27) {
                callback.error();
                SessionManager.single().signOut();
            } else {
                apiClient.setPaymentGateway(getSubPayOptionsResponse);
                callback.callback(getSubPayOptionsResponse);
            }
        } else {
            callback.error();
        }

    }
}
