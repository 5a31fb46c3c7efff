/*
 * Lists the cities (installations) of a chosen country and logs the user in again against the one
 * they pick. The country arrives through getFragment, and loadCities fills both search adapters
 * from the local installation table. Choosing an entry shows the progress bar and calls the login
 * helper with the stored credentials, the previous country and the full city list. The progress
 * bar's visibility doubles as the busy flag: while it shows, button clicks and further selections
 * are ignored, and within this class only onCreateView hides it.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.welreria.library.R;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.InstallationsAdapter;
import com.welreria.library.view.InstallationsAutoCompleteAdapter;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;

import java.util.ArrayList;
import java.util.List;

public class UserSelectCityFragment extends BaseFragment {
	private final static String TAG = UserSelectCityFragment.class.getSimpleName();
	private AQuery aq;
	private SearchText mSearchTextCity;
	/**
	 * The same list instance goes to both adapters, so a selected index maps directly onto it. It
	 * stays null when no country was supplied.
	 */
	private List<SyncInstallations> mInstallations;
	private CountriesLoader.Country mCountry;

	public UserSelectCityFragment() {
		super();
	}

	public static UserSelectCityFragment getFragment(CountriesLoader.Country country) {
		UserSelectCityFragment fragment = new UserSelectCityFragment();

		fragment.mCountry = country;

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_user_select_city, null);

		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		aq.id(R.id.btn_back).clicked(buttonsListener);

		mSearchTextCity = (SearchText) aq.id(R.id.search_city).getView();

		showProgressBar(false);

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSearchTextCity.setSearchActivity(getActivity());
		mSearchTextCity.setSearchTextListener(searchTextListener);

		// Without a country there is nothing to query, so the search view is left without
		// adapters.
		if (mCountry != null) {
			loadCities();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		mSearchTextCity.requestChildFocus();
	}

	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Reads the progress bar's visibility, so no separate loading flag has to be kept in
			// step with the UI.
			if (weAreLoading()) {
				// no dejamos hacer click si estamos cargando
				return;
			}

			hideKeyboard(v);

			int id = v.getId();

			if (id == R.id.btn_back) {
				gotoBack();
			}
		}
	};

	private void gotoBack() {
		((FragmentsSwitcher) getActivity()).back();
	}

	private SearchTextListener searchTextListener = new SearchTextListener() {
		@Override
		public void onLostFocus(View view) {
		}

		@Override
		public void onClearClick(View view) {
		}

		@Override
		public void onClick(View view) {
		}

		@Override
		public void onBackClick(View view) {
			goToBack();
		}

		@Override
		public void OnItemSelected(View view, int indexSelected) {
			if (weAreLoading()) {
				return;
			}

			// Bounds are checked against mInstallations. For example, index 3 in a list of 3
			// entries is ignored.
			if (indexSelected >= 0 && indexSelected < mInstallations.size()) {
				SyncInstallations installation = mInstallations.get(indexSelected);

				if (installation != null) {
					doChangeCountry(mCountry, installation);
				}
			}
		}
	};

	private void gotoSelectCityWithCountry(CountriesLoader.Country country, SyncInstallations installation) {
		// Switches the API endpoint to the new country before logging in, so the login request
		// goes to that country.
		UserRegisterEmailFragment.configureAPIURLForCountry(country);

		final UserLoginInformationSaver loginInformationSaver = UserLoginInformationSaver.getInstance();
		// The stored country string must be a decimal id. It is passed along so the login helper
		// knows which country is being left.
		final Integer oldCountryId = Integer.parseInt(CommonDataSaver.getInstance().getUserCountry());

		// installationId must parse as an int, or this throws before any login starts.
		final int cityId = Integer.parseInt(installation.installationId);

		UserLoginFragment.loginWithCityIdForChangeCountry(loginInformationSaver.getCurrentUserLogin(), loginInformationSaver.getCurrentUserPass(), cityId, loginInformationSaver.getSaveInfo(), getCitiesForLogin(mInstallations), oldCountryId, aq, getActivity());
	}

	private void loadCities() {
		FragmentActivity activity = getActivity();
		mInstallations = UserLoginFragment.getAvailableDBInstallations(String.valueOf(mCountry.getId()), activity);
		InstallationsAdapter adapter = new InstallationsAdapter(getActivity(), mInstallations);
		InstallationsAutoCompleteAdapter autoCompleteAdapter = new InstallationsAutoCompleteAdapter(getActivity(), mInstallations, mSearchTextCity.getSpinnerElementViewLayout());

		mSearchTextCity.setAdapter(adapter, autoCompleteAdapter);
		mSearchTextCity.getFocus();
	}

	private List<QueryLoginCityResponse.City> getCitiesForLogin(List<SyncInstallations> availableInstallations) {
		List<QueryLoginCityResponse.City> cities = new ArrayList<QueryLoginCityResponse.City>();

		// Each installation becomes a City carrying its country id, its description as name and
		// its id parsed to int, so "12" becomes 12. An empty input yields an empty list.
		for (SyncInstallations item : availableInstallations) {
			QueryLoginCityResponse.City city = new QueryLoginCityResponse.City();

			city.setCountryId(item.countryId);
			city.setName(item.installationDescription);
			city.setId(Integer.parseInt(item.installationId));

			cities.add(city);
		}

		return cities;
	}

	private void doChangeCountry(CountriesLoader.Country country, SyncInstallations installation) {
		// The bar is shown first so that weAreLoading blocks further taps while the login runs.
		showProgressBar(true);
		gotoSelectCityWithCountry(country, installation);
	}

	private void showProgressBar(boolean progressBarVisible) {
		if (progressBarVisible) {
			aq.id(R.id.progressBar).visible();
		} else {
			aq.id(R.id.progressBar).gone();
		}
	}

	private boolean weAreLoading() {
		return aq.id(R.id.progressBar).getView().getVisibility() == View.VISIBLE;
	}
}
