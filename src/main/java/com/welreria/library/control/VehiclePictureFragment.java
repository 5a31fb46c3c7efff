package com.welreria.library.control;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ImageUtils;

public class VehiclePictureFragment extends BaseFragment {

	public static final String TAG = "VehiclePictureFragment";

	protected VehicleParamsContainer vehicleParamsContainer;
	private AQuery aq;

	/**
	 * Request code matched in onActivityResult.
	 */
	private final static int REQUEST_IMAGE_CAPTURE = 1;

	private ActivityResultLauncher<String> requestPermissionLauncher;

	public String getTAG() {
		return TAG;
	}

	/**
	 * Instantiate a new instance
	 * 
	 * @return the new instance
	 */
	public static VehiclePictureFragment newInstance() {

		VehiclePictureFragment rfr = new VehiclePictureFragment();

		return rfr;
	}
	
	/**
	 * Registered in the constructor because AndroidX requires registration before the fragment is
	 * created. A denied permission does nothing.
	 */
	public VehiclePictureFragment() {
		requestPermissionLauncher =
				registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
					if (isGranted) {
						takePhoto();
					}
				});
	}

	public void loadArguments() {

		Bundle args = getArguments();

		if (args != null) {
			String jsonData = args.getString("vehicle_container", "");
			if (!TextUtils.isEmpty(jsonData)) {
				Gson gson = new Gson();
				vehicleParamsContainer = gson.fromJson(jsonData, VehicleParamsContainer.class);
			}
		}

		// Safe check to avoid any nullity, create a new one
		if (vehicleParamsContainer == null) {
			vehicleParamsContainer = VehicleParamsContainer.getInstance();
		}
	}

	public void onDataSaved() {

		BaseFragment nextTag = vehicleParamsContainer.getNextFragment(getTAG());

		gotoFragment(nextTag);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fr_vehicle_picture, null);
		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		/*
		 * Loads the entering data
		 */
		loadArguments();

		aq.id(R.id.btn_confirm).clicked(onClickListener);
		aq.id(R.id.btn_menu).clicked(onClickListener);
		aq.id(R.id.btn_back).clicked(onClickListener);
		aq.id(R.id.relativelayout_add_photo).clicked(onClickListener);

		return rootView;
	}

	private View.OnClickListener onClickListener = v -> {
		int id = v.getId();
		if (id == R.id.btn_back) {
			goToBack();
		} else if (id == R.id.btn_confirm) {
			if (saveData()) {
				onDataSaved();
			}
		} else if (id == R.id.btn_menu) {
			showSideMenu();
		} else if (id == R.id.relativelayout_add_photo) {
			showCamera();
		}
	};

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();

		showData();

		// Runs after showData, so the state reflects the stored picture.
		setContinueButtonStatus();

		// Hide the keyboard from the beginning
		hideKeyboard(getView());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// resultCode is not checked. A cancelled capture usually returns a null intent, which
		// savePhoto treats as no change.
		switch (requestCode) {

			case REQUEST_IMAGE_CAPTURE:
				savePhoto(intent);
				break;

		}

	}

	/**
	 * Shows the field data
	 */
	private void showData() {

		CheckBox chkAutoPay = aq.id(R.id.checkbox_auto_pay).getCheckBox();

		// Vehicle picture
		ImageView imgVehicle = aq.id(R.id.iv_vehicle_image).getImageView();
		// A stored picture is kept as Base64 and decoded here. Otherwise the default image for the
		// vehicle type is shown.
		if (vehicleParamsContainer.hasPicture()) {
			// Stored picture
			imgVehicle.setImageBitmap(
					ImageUtils.getImageFromBase64Format(vehicleParamsContainer.getPictureData()));
		} else {
			// Vehicle Type image
			imgVehicle = aq.id(R.id.iv_vehicle_image).getImageView();
			imgVehicle.setImageResource(VehicleTypeFragment.getVehicleDefaultImage(vehicleParamsContainer.getVehicleTypeAsEnum()));
		}

		// Auto pay
		if (vehicleParamsContainer.isVehicleAutoPayEnabled()) {
			// A null auto-pay value shows as unchecked.
			chkAutoPay.setChecked(vehicleParamsContainer.getAutoPayEnabled() != null && vehicleParamsContainer.getAutoPayEnabled());
		} else {
			aq.id(R.id.linear_layout_auto_pay).invisible();
		}

		// Applied after the enabled check, so mandatory forces the box checked and locked. When
		// auto-pay is not enabled, saveData still stores null.
		if (vehicleParamsContainer.isAutoPayMandatory()) {
			chkAutoPay.setChecked(true);
			chkAutoPay.setEnabled(false);
		}

		// Buttons
		if (!vehicleParamsContainer.isVehiclePictureEnabled()) {
			// Removes the add-photo area, so only a picture already stored can show.
			aq.id(R.id.relativelayout_add_photo).gone();
		}
	}

	/**
	 * Gets the user input and saves it to the vehicle parameters container
	 * 
	 * @returns true if everything is valid and can continue
	 */
	private boolean saveData() {

		boolean verified = verifyPhoto();

		// In case everything is ok
		if (verified) {

			// Null, not false, is stored when vehicle auto-pay is not enabled.
			Boolean autoPay = null;

			if (vehicleParamsContainer.isVehicleAutoPayEnabled()) {
				autoPay = aq.id(R.id.checkbox_auto_pay).isChecked();
			}
			vehicleParamsContainer.setAutoPayEnabled(autoPay);
		}

		return verified;
	}

	/**
	 * Set the status of the continue button, enabled/disabled
	 */
	private void setContinueButtonStatus() {

		boolean verified = verifyPhoto();

		// Enable the next button in case all options are verified ok
		aq.id(R.id.btn_confirm).enabled(verified);
	}

	/**
	 * Verifies the picture
	 * 
	 * @return true if everything is valid and can continue
	 */
	private boolean verifyPhoto() {

		// Only a mandatory picture can block continuing.
		boolean isOK = true;

		if (vehicleParamsContainer.isPictureMandatory()) {
			isOK = vehicleParamsContainer.hasPicture();
		}

		return isOK;
	}

	/**
	 * Checks the permission to access the camera and requests it in case it is
	 * required
	 */
	private void showCamera() {
		boolean permissionGranted = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
		if (permissionGranted) {
			takePhoto();
		} else {
			try {
				// launch can throw if the fragment is no longer attached; that case is only
				// logged.
				requestPermissionLauncher.launch(Manifest.permission.CAMERA);
			} catch (Exception ex) {
				Log.e(TAG, ex.getMessage());
			}
		}
	}

	/**
	 * Intents the system to take a photo
	 */
	private void takePhoto() {
		// Without EXTRA_OUTPUT, the camera app returns a small thumbnail in the "data" extra.
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		try {
			// Thrown when no app handles image capture.
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		} catch (ActivityNotFoundException e) {
			// No camera app available, nothing to do
		}
	}

	/**
	 * Saves the picture taken by the camera
	 *
	 * @param intent the camera result holding the picture
	 */
	private void savePhoto(Intent intent) {

		Bitmap imageBitmap = null;
		// Defines the picture
		if (intent != null) {

			Bundle extras = intent.getExtras();
			if (extras != null) {
				imageBitmap = (Bitmap) extras.get("data");

				if (imageBitmap != null) {
					aq.id(R.id.iv_vehicle_image).getImageView().setImageBitmap(imageBitmap);
				} else {
					// Vehicle Type image
					aq.id(R.id.iv_vehicle_image).getImageView()
							.setImageResource(VehicleTypeFragment.getVehicleDefaultImage(vehicleParamsContainer.getVehicleTypeAsEnum()));
				}

				// Runs even when the bitmap is null, but only when the result has extras.
				vehicleParamsContainer.setPicture(imageBitmap);
			}
		}

		// Set button enabled
		setContinueButtonStatus();
	}
}
