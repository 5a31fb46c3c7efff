/*
 * Lets the user pick a vehicle color as one step of a flow driven by a VehicleParamsContainer. The
 * container comes from a JSON argument or the shared instance. Each onResume loads the colors for
 * the user's country and system language on a worker thread, then fills the SearchText and
 * preselects the stored color on the UI thread. Picking a color, or confirming, opens the fragment
 * the container names after this TAG.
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
import com.welreria.library.db.SyncVehicleColor;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.VehicleColorAdapter;
import com.welreria.library.view.VehicleColorAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

public class VehicleColorFragment extends BaseFragment {
    public static final String TAG = "VehicleColorFragment";
    private final int NON_SELECTED_COLOR_ID = -1;

    /**
     * Protected so subclasses work on the same container that loadArguments sets.
     */
    protected VehicleParamsContainer vehicleParamsContainer;

    private AQuery aq;
    private SearchText mSearchText;

    /**
     * The colors are read once per fragment instance. The filtered copy is rebuilt on each load,
     * and its indexes are what the adapters and OnItemSelected use.
     */
    private List<SyncVehicleColor> mColors;
    private List<SyncVehicleColor> mFilteredColors;

    public static VehicleColorFragment newInstance() {
        return new VehicleColorFragment();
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
            // Non-empty JSON replaces any container already held on every call. Each view creation
            // therefore restores the state passed in the arguments and drops changes made since.
            if (!TextUtils.isEmpty(vehicleContainerString)) {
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
        View view = inflater.inflate(R.layout.fr_vehicle_color, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        // Must run before onResume, because showData reads the container.
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        mSearchText = (SearchText) aq.id(R.id.vehicle_color).getView();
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

                // load colors
                if (mColors == null) {
                    // The query runs off the main thread, using the activity captured before the
                    // thread started.
                    mColors = OpenDatabaseHelper
                            .getHelper(activity)
                            .getSyncVehicleColorDAO()
                            .getByCountryId(countryId, languageCode);
                }

                // load vehicle data
                mFilteredColors = new ArrayList<>();
                mFilteredColors.addAll(mColors);

                // -1 means no stored color or no match. Example: a stored id equal to the first
                // color's id gives index 0.
                int defaultColor = -1;
                String selectedColorId = vehicleParamsContainer.getColorId();
                if (!TextUtils.isEmpty(selectedColorId)) {
                    int index = 0;
                    for (SyncVehicleColor color : mFilteredColors) {
                        if (color.colorId.equals(selectedColorId)) {
                            defaultColor = index;
                            break;
                        }
                        index++;
                    }
                }
                final int selectedColor = defaultColor;

                // populate Select Elements
                if (activity != null) {
                    // If the fragment had no activity when showData started, the list is loaded
                    // but never shown.
                    activity.runOnUiThread(() -> {
                        VehicleColorAdapter vehicleColorAdapter = new VehicleColorAdapter(activity, mFilteredColors);
                        VehicleColorAutoCompleteAdapter vehicleColorAutoCompleteAdapter = new VehicleColorAutoCompleteAdapter(activity, mFilteredColors,
                                mSearchText.getSpinnerElementViewLayout());

                        mSearchText.setAdapter(vehicleColorAdapter, vehicleColorAutoCompleteAdapter);

                        if (selectedColor != -1) {
                            mSearchText.setText(mFilteredColors.get(selectedColor).toString());
                        } else {
                            // With nothing to preselect, the search field is clicked so it opens
                            // for the user.
                            mSearchText.click();
                        }

                        // Example: a mandatory color with no stored match leaves confirm disabled,
                        // while an optional color enables it with no selection.
                        aq.id(R.id.btn_confirm).enabled(!vehicleParamsContainer.isColorMandatory() || selectedColor != -1);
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

        // verifyColor returns true, so confirm always goes on to onDataSaved.
        return verifyColor();
    }

    // ================================================
    //  Verify
    // ================================================

    /**
     * Verify color
     */
    private boolean verifyColor() {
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
            // Color changed
            if (group > -1 && group < mFilteredColors.size()) {
                SyncVehicleColor color = mFilteredColors.get(group);

                // Only the color is written; no other field of the container is cleared.
                vehicleParamsContainer.setColor(color);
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
