/*
 * Lets the user pick a new country from a searchable list built by CountriesLoader.
 * onActivityCreated wires the search view and loads the list. Choosing an entry with a positive id
 * either goes back, when it matches the stored country, or opens UserSelectCityFragment for it.
 * loadBundle and onCountrySelected are public hooks called by this flow, so a subclass can replace
 * the argument handling or the response to a selection.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.CountriesAdapter;
import com.welreria.library.view.CountriesAutoCompleteAdapter;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;

import java.util.ArrayList;

public class UserSelectCountryFragment extends BaseFragment {
	private final static String TAG = UserSelectCountryFragment.class.getSimpleName();
	private AQuery aq;
	private SearchText mSearchTextCountry;
	private ArrayList<CountriesLoader.Country> mCountries;

	public UserSelectCountryFragment() {
		super();
	}

	public static UserSelectCountryFragment getFragment() {

		UserSelectCountryFragment fragment = new UserSelectCountryFragment();

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fr_user_select_country, null);

		FontManager.overrideFonts(rootView);

		aq = new AQuery(rootView);

		aq.id(R.id.btn_back).clicked(buttonsListener);

		mSearchTextCountry = (SearchText) aq.id(R.id.search_country).getView();

		// Called once the views exist. The version here does nothing with the arguments.
		loadBundle(getArguments());

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mSearchTextCountry.setSearchActivity(getActivity());
		mSearchTextCountry.setSearchTextListener(searchTextListener);

		loadCountries();
	}

	@Override
	public void onResume() {
		super.onResume();

		mSearchTextCountry.requestChildFocus();
	}

	private View.OnClickListener buttonsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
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
			// The index is checked against mCountries, the list given to both adapters. Entries
			// whose id is 0 or below are never acted on.
			if (indexSelected >= 0 && indexSelected < mCountries.size()) {
				CountriesLoader.Country country = mCountries.get(indexSelected);

				if (country.getId() > 0) {
					onCountrySelected(country);
				}
			}
		}
	};

	public void loadBundle(Bundle arguments) {

	}

	public void onCountrySelected(CountriesLoader.Country country) {
		doChangeCountry(country);
	}

	/**
	 * Pushes the city screen for the chosen country. The stored country is not changed here.
	 */
	private void gotoSelectCityWithCountry(CountriesLoader.Country country) {
		UserSelectCityFragment fragment = UserSelectCityFragment.getFragment(country);
		FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();

		activity.switchFragment(fragment);
	}


	private void loadCountries() {
		// Reloaded on every onActivityCreated, so both adapters and the selection check always
		// share the list this fragment holds.
		mCountries = CountriesLoader.getAvailableCountries(getResources());
		CountriesAdapter adapter = new CountriesAdapter(getActivity(), mCountries);
		CountriesAutoCompleteAdapter autoCompleteAdapter = new CountriesAutoCompleteAdapter(getActivity(), mCountries,
				mSearchTextCountry.getSpinnerElementViewLayout());

		mSearchTextCountry.setAdapter(adapter, autoCompleteAdapter);
		mSearchTextCountry.getFocus();
	}

	private void doChangeCountry(CountriesLoader.Country country) {
		// Both ids are compared as text, and the stored value must be non-null for equals to work.
		// Country id 34 becomes "34", so it equals a stored "34".
		final String oldCountryId = CommonDataSaver.getInstance().getUserCountry();
		final String newCountryId = String.valueOf(country.getId());

		if (oldCountryId.equals(newCountryId)) {
			// if we selected same country as previous, we just go back
			gotoBack();
		} else {
			gotoSelectCityWithCountry(country);
		}
	}
}
