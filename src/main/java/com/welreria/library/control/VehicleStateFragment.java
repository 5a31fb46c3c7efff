/*
 * Lets the user pick a vehicle state from the country list stored in the local database, filtered
 * by the user's country and the system language. Each onResume starts a background thread that
 * loads the list once per instance, copies it, finds any earlier selection in the container, and
 * then fills the SearchText on the UI thread. Picking an item writes it into the
 * VehicleParamsContainer and navigates at once through onDataSaved. Confirm does not write
 * anything; it navigates when saveData succeeds, and it is enabled only if a state is not
 * mandatory or one was already selected.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.LangUtils;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncVehicleCountry;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.VehicleCountryAdapter;
import com.welreria.library.view.VehicleCountryAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

public class VehicleStateFragment extends BaseFragment {

    public static final String TAG = VehicleStateFragment.class.getSimpleName();
    //
    private AQuery aq;
    //
    protected VehicleParamsContainer vehicleParamsContainer;
    //
    private SearchText mSearchText;
    /**
     * mCountries is a cache loaded only when null; mFilteredCountries is rebuilt on every
     * showData, and the SearchText positions index into it.
     */
    private List<SyncVehicleCountry> mCountries;
    private List<SyncVehicleCountry> mFilteredCountries;
    private final int NON_SELECTED_COUNTRY_ID = -1;

    public static VehicleStateFragment newInstance() {
        return new VehicleStateFragment();
    }

    public String getTAG() {
        return TAG;
    }

    /**
     * Here the argument JSON is parsed on every call whenever it is present, replacing any
     * container that is already loaded.
     */
    public void loadArguments() {
        Bundle arguments = getArguments();
        if (arguments != null) {
            String vpcString = arguments.getString("vehicle_container", "");
            if (!TextUtils.isEmpty(vpcString)) {
                Gson gson = new Gson();
                vehicleParamsContainer = gson.fromJson(vpcString, VehicleParamsContainer.class);
            }
        }
        //
        if (vehicleParamsContainer == null)
            vehicleParamsContainer = VehicleParamsContainer.getInstance();
    }


    /**
     * action performed when data are saved. Default action is to go to next fragment
     */
    public void onDataSaved() {
        gotoFragment(vehicleParamsContainer.getNextFragment(getTAG()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_vehicle_state, null);
        FontManager.overrideFonts(v);
        //
        aq = new AQuery(v);
        //

        loadArguments();
        //
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        //
        mSearchText = (SearchText) aq.id(R.id.vehicle_state).getView();
        mSearchText.setSearchTextListener(searchTextListener);
        //
        return v;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        showData();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private void showData() {
        final Activity activity = this.getActivity();
        // Confirm stays disabled and the spinner stays visible until the background load finishes
        // on the UI thread or fails.
        aq.id(R.id.btn_confirm).enabled(false);
        aq.id(R.id.progress_loading).visible();
        //
        new Thread(() -> {

            try {
                // The user's country id and the system language id are the keys for the database
                // lookup.
                String countryId = CommonDataSaver.getInstance().getUserCountry();
                // Get the system languageId
                final int languageId = LangUtils.getSystemLanguageId();
                //
                {
                    // The query runs only once per fragment instance; later resumes reuse the list
                    // loaded on the worker thread.
                    if (mCountries == null) {
                        mCountries = OpenDatabaseHelper.getHelper(activity)
                                .getSyncVehicleCountryDAO().getByVehicleCountryId(countryId,
                                        languageId);
                    }
                }

                //
                mFilteredCountries = new ArrayList<SyncVehicleCountry>();
                //
                mFilteredCountries.addAll(mCountries);

                // -1 means no match; for example, if the saved id equals the third entry's id,
                // selectedValue becomes 2.
                int selectedValue = -1;
                String selectedId = vehicleParamsContainer.getCountryId();
                if (!TextUtils.isEmpty(selectedId)) {
                    int c = 0;
                    for (SyncVehicleCountry country : mFilteredCountries) {
                        //existing
                        if (country.vehicleCountryId.equals(selectedId)) {
                            selectedValue = c;
                            break;
                        }

                        c++;
                    }
                }

                // activity was captured before the thread started and is null if the fragment had
                // no activity at that point, in which case the UI is not updated.
                if (activity != null) {
                    // we need this final variable to be sent to the main thread
                    final int selectedValue1 = selectedValue;
                    // Adapters and view changes must run on the main thread, so they are posted
                    // there.
                    activity.runOnUiThread(() -> {
                        VehicleCountryAdapter adapterCountries = new VehicleCountryAdapter(activity, mFilteredCountries);
                        //
                        VehicleCountryAutoCompleteAdapter autoCompleteAdapterCountries = new VehicleCountryAutoCompleteAdapter(activity,
                                mFilteredCountries, mSearchText.getSpinnerElementViewLayout());
                        //
                        mSearchText.setAdapter(adapterCountries, autoCompleteAdapterCountries);
                        //
                        if (selectedValue1 != -1) {
                            // initialise with values
                            mSearchText.setText(mFilteredCountries.get(selectedValue1).toString());
                        } else {
                            // simulate click to show country spinner list
                            mSearchText.click();
                        }
                        // enable confirm or not?
                        aq.id(R.id.btn_confirm).enabled(!vehicleParamsContainer.isStateMandatory()
                                || selectedValue1 != -1);
                        //
                        aq.id(R.id.progress_loading).invisible();
                    });
                }
            } catch (Exception e) {
                // Errors are logged and the progress view is hidden. The confirm button stays
                // disabled.
                Log.e(getTAG(), e.getMessage());
                // The spinner is hidden on failure, but confirm stays disabled because showData
                // disabled it.
                if (activity != null) {
                    activity.runOnUiThread(() -> aq.id(R.id.progress_loading).invisible());
                }
            }
        }).start();
    }

    /**
     * SearchTextListener for vehicle state SearchText view. Just listen to itemSelected event.
     */
    private SearchTextListener searchTextListener = new SearchTextListener() {
        @Override
        public void onBackClick(View v) {
        }

        @Override
        public void onClick(View v) {
        }

        @Override
        public void onClearClick(View v) {
        }

        @Override
        public void OnItemSelected(View v, int position) {
            // Positions outside the current list, such as -1, are ignored.
            if (position > -1 && position < mFilteredCountries.size()) {
                SyncVehicleCountry vehicleCountry = mFilteredCountries.get(position);
                // The selection is saved and navigation happens immediately, without pressing
                // confirm.
                vehicleParamsContainer.setCountry(vehicleCountry);

                onDataSaved();
            }
        }

        @Override
        public void onLostFocus(View v) {
        }
    };

    private View.OnClickListener onClickListener = (v) -> {
        int id = v.getId();
        if (id == R.id.btn_back) goToBack();
        else if (id == R.id.btn_menu) showSideMenu();
        else if (id == R.id.btn_confirm) {
            // saveData always returns true, so confirm navigates without changing the container.
            if (saveData()) onDataSaved();
        }
    };


    private boolean saveData() {
        //No State for now.
        return verifyState();
    }


    /**
     * No state rule is checked; this always returns true.
     */
    private boolean verifyState() {
        return true;
    }
}
