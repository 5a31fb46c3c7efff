/*
 * Country step of the login flow, carrying credentials and cities in the same argument keys as the
 * city screen. loadBundle restores them, and choosing a country points the API at that country,
 * fetches its installations and opens city selection with them.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse.City;
import com.welreria.library.utils.CountriesLoader;

import java.util.ArrayList;
import java.util.List;

public class UserLoginSelectCountryFragment extends UserSelectCountryFragment {
	private static String TAG = "UserLoginSelectCountryFragment";
			
	protected List<City> mCities;
	protected String mCitiesJson;
	protected String mUsername;
	protected String mPassword;
	protected boolean mKeepSessionAlive;

	/**
	 * Mirrors the city fragment's factory: null cities become "[]", and a non-null list is copied
	 * before serialization.
	 */
	public static UserLoginSelectCountryFragment getFragment(String username, String password, boolean keepSessionAlive, List<City> cities) {
		UserLoginSelectCountryFragment fragment = new UserLoginSelectCountryFragment();
		Bundle b = new Bundle();
		b.putString(UserLoginSelectCityFragment.PARAM_USERNAME, username);
		b.putString(UserLoginSelectCityFragment.PARAM_PASSWORD, password);
		b.putBoolean(UserLoginSelectCityFragment.PARAM_KEEP_SESSION, keepSessionAlive);

		if(cities == null) {
			cities = new ArrayList<>();
		}else {
			List<City> cities2 = new ArrayList<>(cities);
			cities = cities2;
		}
		b.putString(UserLoginSelectCityFragment.PARAM_CITIES, new Gson().toJson(cities));
		
		fragment.setArguments(b);
		return fragment;
	}

	/**
	 * The API URL is configured before the installations query so the lookup targets the selected
	 * country; the country id is passed as a string.
	 */
	@Override
	public void onCountrySelected(CountriesLoader.Country item) {
		UserRegisterEmailFragment.configureAPIURLForCountry(item); // sets the API URL for the selected country
		
		mCities = UserLoginFragment.getAvailableInstallationsForCountry(String.valueOf(item.getId()), getActivity());
		UserLoginFragment.gotoSelectCity(mUsername, mPassword, mKeepSessionAlive, mCities, getActivity());
	}

	/**
	 * mCities may be null when the stored JSON fails to parse, since getCityListFromJson returns
	 * null on any exception.
	 */
	@Override
	public void loadBundle(Bundle bundle) {
		if (bundle != null) {
			mUsername = bundle.getString(UserLoginSelectCityFragment.PARAM_USERNAME);
			mPassword = bundle.getString(UserLoginSelectCityFragment.PARAM_PASSWORD);
			mKeepSessionAlive = bundle.getBoolean(UserLoginSelectCityFragment.PARAM_KEEP_SESSION);
			
			mCitiesJson = bundle.getString(UserLoginSelectCityFragment.PARAM_CITIES);
			mCities = UserLoginSelectCityFragment.getCityListFromJson(mCitiesJson);
		}
	}
}
