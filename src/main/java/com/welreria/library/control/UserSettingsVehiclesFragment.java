/*
 * Fills in the base fragment's navigation hooks for the vehicles settings screen: each one asks
 * the activity, cast to FragmentsSwitcher, to switch to a new fragment. Service-type modes open
 * their own sign-up fragments, while adding or editing a plate gets its next fragment from
 * VehicleParamsContainer.
 */
package com.welreria.library.control;

import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.utilslib.Enums;
import com.welreria.library.model.VehicleParamsContainer;

public class UserSettingsVehiclesFragment extends UserSettingsVehiclesBaseFragment {

	public static String TAG = "UserSettingsVehiclesFragment";

	public UserSettingsVehiclesFragment() {
		// Empty constructor required for fragment subclasses
	}

	public UserSettingsVehiclesFragment(Enums.eTypeOfServiceType mode) {
		super(mode);
	}

	@Override
	public void goToReducedMobility() {
		((FragmentsSwitcher) getActivity()).switchFragment(new DumSignUpPMRFragment());
	}

	@Override
	public void goToLoadAndUnload() {
		((FragmentsSwitcher) getActivity()).switchFragment(new DumSignUpIndustrialesFragment());
	}

	@Override
	public void goToDrivingSchool() {
		((FragmentsSwitcher) getActivity()).switchFragment(new DumSignUpEscuelaFragment());
	}

	@Override
	public void goToAddNewPlate() {
		// A fresh container with no plate starts the add flow, and TAG tells getNextFragment which
		// screen it came from.
		BaseFragment newFragment = VehicleParamsContainer.getNewInstance().getNextFragment(TAG);
		((FragmentsSwitcher) getActivity()).switchFragment(newFragment);
	}

	@Override
	public void goToEditPlate(UserDataCommon.UserLicencePlate plateToEdit) {
		// Editing passes the chosen plate and the current mode so the next fragment is built for
		// that plate.
		BaseFragment newFragment = VehicleParamsContainer.getNewInstance(plateToEdit, mode, getActivity()).getNextFragment(TAG);
		((FragmentsSwitcher) getActivity()).switchFragment(newFragment);
	}
}
