/*
 * Delivers a city list reply to the callback field. A null reply calls error(), and -27 calls
 * error() then signs out; any other reply may also update the cached cities first.
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserModel;

class GetListOfCitiesListener implements Response.Listener<GetListOfCitiesResponse> {
    public IntegraBaseApiClient.ApiCallback callback;

    @Override
    public void onResponse(GetListOfCitiesResponse response) {
        if(response != null) {
            if(response.result == -27) {
                callback.error();
                SessionManager.single().signOut();
            } else {
                // Only result 1 stores the cities in UserModel, and it does so before callback()
                // runs; other results still reach callback() but leave the stored list alone.
                if(response.result == 1) {
                    UserModel.single().saveCities(response.cities);
                }

                callback.callback(response);
            }
        } else {
            callback.error();
        }

    }
}
