/*
 * Lists the countries a user can register in. The country detected from the device's ISO code gets
 * its own box when it is available, and every other available country goes into a second list.
 * Both lists are rebuilt on each resume from CountriesLoader, and each row carries its country
 * code as a view tag. Tapping a row looks the country up again by that code and moves on to the
 * email step, while the back button goes back through FragmentsSwitcher.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.CountriesLoader.Country;
import com.welreria.library.utils.FontManager;

import java.util.ArrayList;

public class UserRegisterCountryFragment extends BaseFragment {

    /**
     * Identificador del fragment para poder retonar hacia atras automaticamente
     */
    public static String FRAGMENT_MARKER = "REGISTRATION_PROCESS";

    private static String TAG = "UserRegisterCountryFragment";

    private AQuery aq;
    private Country mUserCountry;

    public static UserRegisterCountryFragment getFragment() {
        UserRegisterCountryFragment fragment = new UserRegisterCountryFragment();
        return fragment;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            int id = view.getId();

            if (id == R.id.btn_back) {
                gotoLogin();
            }

        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_user_register_country, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // This runs before the first onResume, so the country loads there always follow this
        // clear.
        CountriesLoader.clearCountries();

    }

    @Override
    public void onResume() {
        super.onResume();
        // The detected country must load first, because loadAvailableCountries reads mUserCountry
        // to leave that country out of the second list.
        loadUserCountry();
        loadAvailableCountries();
    }

    private void gotoLogin() {
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        activity.backWithoutFinish();
    }

    private void loadUserCountry() {

        mUserCountry = CountriesLoader.getCountry(LangUtils.getCountryISOCode(), getResources());

        // An unknown or unavailable detected country is reset to null. The detected box is then
        // left untouched, and no country is excluded from the list below.
        if (mUserCountry == null || !mUserCountry.isAvailable()) {
            mUserCountry = null;
            return;
        }

        View row = getActivity().getLayoutInflater().inflate(R.layout.v_country_item, null);
        FontManager.overrideFonts(row);

        AQuery aqRow = new AQuery(row);
        aqRow.id(R.id.country_name).text(mUserCountry.getCountry());

        // The tag holds the code that countryClicked reads back to fetch the Country again.
        aqRow.id(R.id.row_layout).tag(mUserCountry.getCo()).clicked(countryClicked);

        LinearLayout linearLayoutUserCountry = (LinearLayout) aq.id(R.id.linear_layout_detected_country).getView();
        // Clearing first keeps repeated resumes from stacking duplicate rows.
        linearLayoutUserCountry.removeAllViews();
        linearLayoutUserCountry.addView(row);
    }

    private void loadAvailableCountries() {

        ArrayList<Country> availableCountries = CountriesLoader.getAvailableCountries(getResources());

        LinearLayout linearLayoutAvailableCountries = (LinearLayout) aq.id(R.id.linear_layout_available_countries).getView();
        linearLayoutAvailableCountries.removeAllViews();

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        int addedCountries = 0;

        for (Country country : availableCountries) {

            // Countries are matched by id, so a detected country that is also available appears
            // only in the detected box.
            if (mUserCountry != null && mUserCountry.getId() == country.getId()) {
                continue;
            }

            View row = layoutInflater.inflate(R.layout.v_country_item, null);
            FontManager.overrideFonts(row);

            AQuery aqRow = new AQuery(row);
            aqRow.id(R.id.country_name).text(country.getCountry());

            aqRow.id(R.id.row_layout).tag(country.getCo()).clicked(countryClicked);

            linearLayoutAvailableCountries.addView(row);

            addedCountries++;
        }

        // If the only available country is the detected one, no row is added and the
        // more-countries title is hidden.
        if (addedCountries == 0) {
            aq.id(R.id.textview_more_countries_title).gone();
        } else {
            aq.id(R.id.textview_more_countries_title).visible();
        }
    }

    View.OnClickListener countryClicked = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String countryCode = (String) view.getTag();
            Country country = CountriesLoader.getCountry(countryCode, getResources());

            // A lookup that returns null leaves the user on this screen.
            if (country != null) {
                continueWithCountry(country);
            }
        }
    };


    private void continueWithCountry(Country mSelectedCountry) {
        // The chosen country goes to the email step, which sets the API URL from it in
        // onActivityCreated.
        UserRegisterEmailFragment fragment = UserRegisterEmailFragment.getFragment(mSelectedCountry);
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

}
