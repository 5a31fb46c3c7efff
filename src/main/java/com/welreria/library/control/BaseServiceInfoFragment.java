/*
 * Submits a plate service request for the city service of a given type, then refreshes the cached
 * user data and moves to a confirmation screen. saveDataToServer turns the bitmaps into a numbered
 * photo list through getPhotoList, finds the service through getCityService, shows a progress
 * dialog and calls addLicensePlateService. On success it copies infoTar into the saved city data,
 * then calls updateInfoQuery. When that call succeeds, it saves the user info and plate numbers,
 * rebuilds the slide menu and switches to CustomMessagesWithButtonFragment. A failure in either
 * call shows a toast and closes the dialog.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.util.Base64;

import com.telvero.privatelib.api.AddLicensePlateServiceRequest.Photo;
import com.telvero.privatelib.api.AddLicensePlateServiceRequest.PhotoList;
import com.telvero.privatelib.api.AddLicensePlateServiceResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserInfo.CityServiceList;
import com.telvero.privatelib.api.model.UserInfo.Service;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class BaseServiceInfoFragment extends BaseFragment {

	private static String TAG = BaseServiceInfoFragment.class.getSimpleName();

	/**
	 * Encodes each bitmap as a full-quality JPEG, then as Base64 with DEFAULT flags, numbering the
	 * photos from "1". The counter only advances on success, so for three bitmaps where the second
	 * throws, the first and third become "1" and "2". A null list gives an empty PhotoList.
	 */
	public PhotoList getPhotoList(ArrayList<Bitmap> bitmaps) {
		PhotoList photoList = new PhotoList();
		if (bitmaps != null) {
			int i = 1;
			for (Bitmap mImageBimap: bitmaps) {
				try {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					mImageBimap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] b = baos.toByteArray();
					Photo photo = new Photo();

					photo.number = String.valueOf(i);
					photo.image = Base64.encodeToString(b, Base64.DEFAULT);
					photoList.photo.add(photo);
					i++;
				} catch(Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}
		}
		return photoList;
	}

	/**
	 * Returns the first service in the user's city list whose type value equals the enum's value,
	 * or null when the list is missing or nothing matches.
	 */
	public Service getCityService(Enums.eTypeOfServiceType typeOfServiceType) {
		CityServiceList cityServiceList = UserModel.single().getUserInfo().getCityServiceList();
		if (cityServiceList != null) {
			List<Service> serviceList = cityServiceList.serviceList;
			if (serviceList != null) {
				for (Service service:serviceList) {
					if (service.getTypeOfServiceType() == typeOfServiceType.getValue()) {
						return service;
					}
				}
			}
		}
		return null;
	}

	public void saveDataToServer(Enums.eTypeOfServiceType typeOfServiceType, String plateName, int description1, int description2,
							int detail, int explanation, int carDetail, ArrayList<Bitmap> imageList, String insuranceCompanyName,
							 String insurancePolicyNumber, String reparationPeritCompanyName,
							 String keeks, String driverId, String driverFirstName, String driverLastName, String driverIdentityCard,
							 String driverTelephone) {
		// Photos are encoded before the service lookup, so the work is done even when no matching
		// service exists; the method then returns without any dialog or message.
		final int cityID = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();
		PhotoList photoList = getPhotoList(imageList);
		final Service mCityService = getCityService(typeOfServiceType);
		if (mCityService != null) {
			final Activity activity = getActivity();
			String titleProgress = getString(R.string.add_new_plate);
			final Dialog progressDialog = ProgressWindowDialog.show(titleProgress, activity);

			new IntegraApiClient(activity).addLicensePlateService(plateName, cityID, mCityService.idServiceType, mCityService.typeOfServiceType, insuranceCompanyName,
					insurancePolicyNumber, reparationPeritCompanyName, keeks, driverId, driverFirstName, driverLastName, driverIdentityCard,
					driverTelephone, photoList, new IntegraBaseApiClient.ApiCallback<AddLicensePlateServiceResponse>() {
						@Override
						public void callback(AddLicensePlateServiceResponse data) {
							// Each callback acts only while the fragment is still added, so
							// nothing touches the UI after the fragment has been detached.
							if (isAdded()) {
								if (data.result == 1) {
									QueryLoginCityResponse queryLoginCityResponse = CityDataSaver.getInstance().getCityData();
									// Only infoTar is replaced in the cached city data before it
									// is saved back; the rest of the user data comes from the
									// follow-up updateInfoQuery.
									queryLoginCityResponse.infoTar = data.infoTar;
									CityDataSaver.getInstance().saveCityData(queryLoginCityResponse);
									new IntegraApiClient(activity).updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
										@Override
										public void callback(UpdateInfoQueryResponse data) {
											if (isAdded()) {
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
												if (data.result == 1) {
													UserModel.single().saveUserInfo(data);
													// The host activity must be both a
													// HomeCommonActivity and a FragmentsSwitcher, or the
													// two casts that follow throw ClassCastException.
													PlateNumbersManager.getInstance(activity).savePlateNumbers(data.getUserPlateNumbers(), data.getUserPlateNumbersWarning());

													((HomeCommonActivity) activity).createSlideMenu();

													// The five int arguments of saveDataToServer are
													// used only here, to build the confirmation screen,
													// while the insurance and driver strings went into
													// the request.
													CustomMessagesWithButtonFragment customMessagesWithButtonFragment =
															CustomMessagesWithButtonFragment.getFragment(null, description1, description2, detail, explanation, carDetail);

													((FragmentsSwitcher) activity).switchFragment(customMessagesWithButtonFragment);
												} else {
													// UiUtils.getErrorMessageId maps a result code other
													// than 1 to a string resource id.
													Toast.showToast(activity, UiUtils.getErrorMessageId(data.result));
												}
											}
										}

										@Override
										public void error() {
											if (isAdded()) {
												if (progressDialog != null) {
													progressDialog.dismiss();
												}
												Toast.showToast(activity, R.string.error_server);
											}
										}
									});
								} else {
									Toast.showToast(activity, UiUtils.getErrorMessageId(data.result));
									if (progressDialog != null) {
										progressDialog.dismiss();
									}
								}
							}
						}

						@Override
						public void error() {
							if (isAdded()) {
								Toast.showToast(activity, R.string.error_server);
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							}
						}
					});
		}
	}
}
