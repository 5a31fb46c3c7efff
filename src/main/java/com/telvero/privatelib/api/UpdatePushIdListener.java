/*
 * Volley listener for push ID update replies that only logs, under the IntegraCommonApiClient tag,
 * whether a non-null response arrived; nothing is reported to callers.
 */
package com.telvero.privatelib.api;

import com.android.volley.Response;
import com.telvero.utilslib.Log;

class UpdatePushIdListener implements Response.Listener<UpdatePushIdResponse> {
    @Override
    public void onResponse(UpdatePushIdResponse response) {
        if (response != null) {
            Log.d("IntegraCommonApiClient", "Push ID is successfully updated");
        } else {
            Log.d("IntegraCommonApiClient", "Push ID Error when update");
        }
    }
}
