/*
 * Polls the server for the current parking operations after a confirmed parking, acting as the
 * callback of one query scheduled by UserParkSelectTimeBaseFragment.refreshParkingOperations. On a
 * result of 1 it copies the fetched userParks into the confirm response. If receivedUserParksAreOk
 * accepts them, it saves, moves to the success screen and then dismisses the progress dialog on
 * the UI thread. A rejected list, any other result code and a transport error all call
 * refreshParkingOperations again with numRefresh minus one, so the retry budget counts down until
 * that method reaches zero.
 */
package com.welreria.library.control;

import android.app.Activity;

import androidx.fragment.app.Fragment;

import com.telvero.privatelib.api.ConfirmParkingOperationResponse;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryCurrentParkingOperationsResponse;
import com.welreria.library.view.ProgressWindowDialog;

class ParkingOperationsRefreshCallback implements IntegraBaseApiClient.ApiCallback<QueryCurrentParkingOperationsResponse> {
    final ConfirmParkingOperationResponse confirmParkingOperationResponse;
    final Activity activity;
    final String plate;
    final ProgressWindowDialog pd;
    final Fragment fragment;
    /**
     * Attempts left, counting this one. A chain that starts at 3 makes queries at 3, 2 and 1, and
     * at 0 refreshParkingOperations saves without querying.
     */
    final int numRefresh;

    public ParkingOperationsRefreshCallback(ConfirmParkingOperationResponse confirmParkingOperationResponse, Activity activity, String plate, ProgressWindowDialog pd, Fragment fragment, int numRefresh) {
        this.confirmParkingOperationResponse = confirmParkingOperationResponse;
        this.activity = activity;
        this.plate = plate;
        this.pd = pd;
        this.fragment = fragment;
        this.numRefresh = numRefresh;
    }

    @Override
    public void callback(QueryCurrentParkingOperationsResponse queryCurrentParkingOperationsResponse) {
        if (queryCurrentParkingOperationsResponse.result == 1) {
            // Overwrites the confirm response's list so that the success path saves the freshly
            // queried parks instead of the ones returned by the confirm call.
            confirmParkingOperationResponse.userParks = queryCurrentParkingOperationsResponse.userParks;

            if (UserParkSelectTimeFragment.receivedUserParksAreOk(confirmParkingOperationResponse.userParks, activity)) {
                UserParkSelectTimeBaseFragment.saveParkingOperationsAndGoToSuccess(plate, confirmParkingOperationResponse, pd, activity);
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is dismissed only while the activity is not finishing and the
                        // fragment is still attached, because this callback can arrive after the
                        // user has left the screen.
                        if (pd != null && !activity.isFinishing() && fragment != null && fragment.isAdded()) {
                            pd.dismiss();
                        }
                    }
                });
            } else {
                UserParkSelectTimeBaseFragment.refreshParkingOperations(plate, confirmParkingOperationResponse,
                        pd, numRefresh - 1, fragment, activity);
            }
        } else {
            // A non-OK result uses up an attempt, like a failed query.
            UserParkSelectTimeBaseFragment.refreshParkingOperations(plate, confirmParkingOperationResponse, pd,
                    numRefresh - 1, fragment, activity);
        }
    }

    @Override
    public void error() {
        UserParkSelectTimeBaseFragment.refreshParkingOperations(plate, confirmParkingOperationResponse, pd,
        numRefresh - 1, fragment, activity);
    }
}
