/*
 * Fills the two hooks: after a confirmed unparking it refreshes stored parking operations from the
 * reply, and while the operation is still running it reloads parkings and opens the
 * current-parking screen.
 */
package com.welreria.library.control;

import androidx.fragment.app.FragmentActivity;

import com.telvero.privatelib.api.ConfirmUnParkingOperationResponse;

public class LeaveParkingFragment extends LeaveParkingBaseFragment{
    @Override
    public void doWorkAfterConfirm(ConfirmUnParkingOperationResponse confirmResponse) {
        FragmentActivity activity = getActivity();
        UserParkCurrentParkingFragment.updateParkingOperations(confirmResponse.userParks, confirmResponse.utcOffset, activity);
    }

    @Override
    public void doWorkWhileCurrentOperationStillAlive() {
        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) getActivity();
        if (fragmentsSwitcher != null) {
            fragmentsSwitcher.loadParkings();
            fragmentsSwitcher.switchFragment(new UserParkCurrentParkingFragment());
        }
    }
}
