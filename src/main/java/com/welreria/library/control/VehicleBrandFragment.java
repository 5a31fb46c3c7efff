/*
 * Lets the user pick a vehicle brand as one step of a flow driven by a VehicleParamsContainer.
 * onCreateView takes the container from a JSON argument or the shared instance. Each onResume
 * loads the brands for the user's country and system language on a worker thread, then fills the
 * SearchText and preselects the stored brand on the UI thread. Picking a brand writes it to the
 * container and opens the fragment the container names after this TAG. Confirm does the same
 * without changing the brand.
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
import com.welreria.library.db.SyncVehicleBrand;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.VehicleBrandAdapter;
import com.welreria.library.view.VehicleBrandAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

public class VehicleBrandFragment extends BaseFragment {
    public static final String TAG = "VehicleBrandFragment";
    private final int NON_SELECTED_BRAND_ID = -1;

    /**
     * Protected so subclasses work on the same container. loadArguments keeps it once set, so it
     * survives view re-creation.
     */
    protected VehicleParamsContainer vehicleParamsContainer;

    private AQuery aq;
    private SearchText mSearchText;

    /**
     * Read from the database once per fragment instance and reused on later resumes. The filtered
     * copy is rebuilt on each load, and its indexes are the ones the adapters and OnItemSelected
     * use.
     */
    private List<SyncVehicleBrand> mBrands;
    private List<SyncVehicleBrand> mFilteredBrands;

    public static VehicleBrandFragment newInstance() {
        return new VehicleBrandFragment();
    }

    public String getTAG() {
        return TAG;
    }

    /**
     * Load arguments
     */
    public void loadArguments() {
        Bundle args = getArguments();
        if (args != null) {
            String vehicleContainerString = args.getString("vehicle_container", "");
            // JSON is parsed only while no container is held, so a brand chosen earlier in this
            // instance is not overwritten when the view is recreated.
            if (!TextUtils.isEmpty(vehicleContainerString) && vehicleParamsContainer == null) {
                vehicleParamsContainer = new Gson().fromJson(vehicleContainerString, VehicleParamsContainer.class);
            }
        }
        if (vehicleParamsContainer == null) {
            // Without arguments or JSON, the shared container from getInstance is used.
            vehicleParamsContainer = VehicleParamsContainer.getInstance();
        }
    }

    /**
     * Data saved
     */
    public void onDataSaved() {
        // Subclasses override this to change where the flow goes after a save.
        gotoFragment(vehicleParamsContainer.getNextFragment(getTAG()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_vehicle_brand, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        // Must run here, before onResume, because showData reads the container.
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        mSearchText = (SearchText) aq.id(R.id.vehicle_brand).getView();
        mSearchText.setSearchTextListener(searchTextListener);

        return view;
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

    /**
     * Show data
     */
    private void showData() {
        final Activity activity = getActivity();
        // Confirm stays disabled until the list is loaded and the selection is known.
        aq.id(R.id.btn_confirm).enabled(false);
        aq.id(R.id.progress_loading).visible();
        
        new Thread(() -> {
            try {
                String countryId = CommonDataSaver.getInstance().getUserCountry();
                int languageCode = LangUtils.getSystemLanguageId();

                // load brands
                if (mBrands == null) {
                    // The query runs off the main thread, using the activity captured before the
                    // thread started.
                    mBrands = OpenDatabaseHelper
                            .getHelper(activity)
                            .getSyncVehicleBrandDAO()
                            .getByCountryId(countryId, languageCode);
                }

                // load vehicle data
                mFilteredBrands = new ArrayList<>();
                mFilteredBrands.addAll(mBrands);

                // -1 means no stored brand or no match. Example: a stored id equal to the third
                // brand's id gives index 2.
                int defaultBrand = -1;
                String selectedBrandId = vehicleParamsContainer.getBrandId();
                if (!TextUtils.isEmpty(selectedBrandId)) {
                    int index = 0;
                    for (SyncVehicleBrand brand : mFilteredBrands) {
                        if (brand.brandId.equals(selectedBrandId)) {
                            defaultBrand = index;
                            break;
                        }
                        index++;
                    }
                }
                final int selectedBrand = defaultBrand;

                // populate Select Elements
                if (activity != null) {
                    // If the fragment had no activity when showData started, the list is loaded
                    // but never shown.
                    activity.runOnUiThread(() -> {
                        VehicleBrandAdapter vehicleBrandAdapter = new VehicleBrandAdapter(activity, mFilteredBrands);
                        VehicleBrandAutoCompleteAdapter vehicleBrandAutoCompleteAadapter = new VehicleBrandAutoCompleteAdapter(activity, mFilteredBrands,
                                mSearchText.getSpinnerElementViewLayout());

                        mSearchText.setAdapter(vehicleBrandAdapter, vehicleBrandAutoCompleteAadapter);

                        if (selectedBrand != -1) {
                            mSearchText.setText(mFilteredBrands.get(selectedBrand).toString());
                        } else {
                            // With nothing to preselect, the search field is clicked so it opens
                            // for the user.
                            mSearchText.click();
                        }

                        // Example: a mandatory brand with no stored match leaves confirm disabled,
                        // while an optional brand enables it with no selection.
                        aq.id(R.id.btn_confirm).enabled(!vehicleParamsContainer.isBrandMandatory() || selectedBrand != -1);
                        aq.id(R.id.progress_loading).invisible();
                    });
                }
            } catch (Exception e) {
                // A load failure is logged and the spinner is hidden. Confirm stays disabled, and
                // the load runs again on the next resume.
                Log.e(getTAG(), e.getMessage());
                if (activity != null) {
                    activity.runOnUiThread(() -> aq.id(R.id.progress_loading).invisible());
                }
            }
        }).start();
    }

    /**
     * Save data
     */
    private boolean saveData() {

        // verifyBrand returns true, so confirm always goes on to onDataSaved.
        return verifyBrand();
    }

    // ================================================
    //  Verify
    // ================================================

    /**
     * Verify brand
     */
    private boolean verifyBrand() {
        return true;
    }

    //============================
    //  EVENTS
    //============================

    private View.OnClickListener onClickListener = view -> {
        int viewId = view.getId();

        if (viewId == R.id.btn_back) {
            goToBack();
        } else if (viewId == R.id.btn_confirm) {
            if (saveData()) {
                onDataSaved();
            }

        } else if (viewId == R.id.btn_menu) {
            showSideMenu();
        }
    };

    private SearchTextListener searchTextListener = new SearchTextListener() {
        @Override
        public void OnItemSelected(View anchor, int group) {
            // Brand changed
            if (group > -1 && group < mFilteredBrands.size()) {
                SyncVehicleBrand brand = mFilteredBrands.get(group);
                String selectedBrandId = vehicleParamsContainer.getBrandId();
                // Picking a brand different from the stored one clears the model. A first choice,
                // or picking the same brand again, keeps the model.
                if (!TextUtils.isEmpty(selectedBrandId) && !selectedBrandId.equals(brand.brandId)) {
                    vehicleParamsContainer.setModel(null);
                }

                vehicleParamsContainer.setBrand(brand);
                // A selection advances the flow at once, without confirm.
                onDataSaved();
            }
        }

        @Override
        public void onBackClick(View view) {

        }

        @Override
        public void onClearClick(View view) {

        }

        @Override
        public void onClick(View view) {

        }

        @Override
        public void onLostFocus(View anchor) {

        }
    };
}
