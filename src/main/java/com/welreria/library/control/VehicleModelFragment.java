/*
 * Lets the user pick a vehicle model for the brand held in a shared VehicleParamsContainer, then
 * moves on to the step the container names. onCreateView builds the container from the
 * "vehicle_container" JSON argument and wires the buttons and the search field. Each onResume
 * calls showData, which loads the brand's models on a worker thread and hands adapters to the
 * search field on the UI thread. Picking an item stores the model and advances at once, while
 * confirm advances through saveData, whose check accepts every case.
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
import com.welreria.library.db.SyncVehicleModel;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.SearchText;
import com.welreria.library.view.SearchTextListener;
import com.welreria.library.view.VehicleModelAdapter;
import com.welreria.library.view.VehicleModelAutoCompleteAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the Vehicle Model screen.
 */
public class VehicleModelFragment extends BaseFragment {

    public static final String TAG = "VehicleModelFragment";

    /**
     * Shared with subclasses; the listeners and showData expect loadArguments to have set it,
     * which onCreateView does before anything else.
     */
    protected VehicleParamsContainer vehicleParamsContainer;
    private AQuery aq;
    private SearchText mSearchText;

    /**
     * Fresh copy of mModels made by each showData run on the worker thread; the adapters and the
     * position passed to OnItemSelected both index into this list.
     */
    private List<SyncVehicleModel> mFilteredModels;
    /**
     * Loaded from the database only while null, so later resumes of the same instance reuse the
     * first result.
     */
    private List<SyncVehicleModel> mModels;
    /**
     * Sentinel index meaning no previously chosen model was found; the UI-thread checks compare
     * against the same value, -1.
     */
    private final int NON_SELECTED_MODEL_ID = -1;

    /**
     * Instantiate a new instance
     *
     * @return the new instance
     */
    public static VehicleModelFragment newInstance() {

        VehicleModelFragment rfr = new VehicleModelFragment();

        return rfr;
    }

    public String getTAG() {
        return TAG;
    }

    /**
     * Each call parses the argument again and replaces any container already held; with no
     * argument or empty JSON it falls back to VehicleParamsContainer.getInstance(), so the field
     * is never null afterwards.
     */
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

        // The container picks the following screen from this fragment's tag; subclasses override
        // this method to go back instead.
        BaseFragment nextTag = vehicleParamsContainer.getNextFragment(getTAG());

        gotoFragment(nextTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fr_vehicle_model, null);
        FontManager.overrideFonts(rootView);

        aq = new AQuery(rootView);

        /*
        Loads the entering data
         */
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        // The layout must hold a SearchText under this id, or the cast throws.
        mSearchText = (SearchText) aq.id(R.id.vehicle_model).getView();
        mSearchText.setSearchTextListener(searchTextListener);

        return rootView;
    }

    private View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goToBack();
        } else if (id == R.id.btn_confirm) {
            // The flow advances only after saveData accepts the input.
            if (saveData()) {
                onDataSaved();
            }
        } else if (id == R.id.btn_menu) {
            showSideMenu();
        }
    };

    private SearchTextListener searchTextListener = new SearchTextListener() {
        @Override
        public void OnItemSelected(View view, int position) {
            // Positions outside the filtered list, such as -1, are ignored; a valid pick saves the
            // model and advances without the confirm button.
            if (position > -1 && position < mFilteredModels.size()) {
                SyncVehicleModel selectedModel = mFilteredModels.get(position);
                vehicleParamsContainer.setModel(selectedModel);
                onDataSaved();
            }
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onClearClick(View v) {

        }

        @Override
        public void onLostFocus(View v) {

        }

        @Override
        public void onBackClick(View v) {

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
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the field data
     */
    private void showData() {

        // Captured before the thread starts; if the fragment is already detached this is null and
        // the UI update below is skipped.
        final Activity activity = getActivity();

        // Disables the button.
        aq.id(R.id.btn_confirm).enabled(false);

        // Starts progress bar
        aq.id(R.id.progress_loading).visible();

        // Database work runs off the UI thread. Confirm stays disabled and the progress bar stays
        // visible until the posted block changes them, which never happens if an exception is
        // caught below.
        new Thread(() -> {

            try {
                CommonDataSaver cDataSaver = CommonDataSaver.getInstance();

                // Get the country and language
                String pais = cDataSaver.getUserCountry();
                int langId = LangUtils.getSystemLanguageId();

                if (mModels == null) {
                    // Get the models of the selected brand
                    mModels = OpenDatabaseHelper.getHelper(activity).getSyncVehicleModelDAO()
                            .getByBrandId(vehicleParamsContainer.getBrandId(), pais, langId);
                }
                mFilteredModels = new ArrayList<>();
                mFilteredModels.addAll(mModels);

                final String vehicleModelId = vehicleParamsContainer.getModelId();

                int _selectedIdx = NON_SELECTED_MODEL_ID;

                // Looks for the previously selected model
                if (!TextUtils.isEmpty(vehicleModelId)) {
                    // Linear search by modelId: with models A, B, C and a stored id matching B,
                    // the index becomes 1; no match leaves -1.
                    int i = 0;
                    for (SyncVehicleModel vehicleModel : mFilteredModels) {
                        if (vehicleModel.modelId.equals(vehicleModelId)) {
                            _selectedIdx = i;
                            break;
                        }
                        i++;
                    }
                }

                if (activity != null) {
                    // Update UI
                    final int selectedIdx = _selectedIdx;
                    // Views may only be touched on the UI thread, so the adapters, text and button
                    // state are applied here using the final copy of the index.
                    activity.runOnUiThread(() -> {
                        //region FILTERING LIST
                        VehicleModelAdapter adapter = new VehicleModelAdapter(activity, mFilteredModels);

                        VehicleModelAutoCompleteAdapter autoAdapater = new VehicleModelAutoCompleteAdapter(activity, mFilteredModels, mSearchText.getSpinnerElementViewLayout());

                        mSearchText.setAdapter(adapter, autoAdapater);

                        // A found model is shown as its toString text; otherwise the search field
                        // is clicked in code. Confirm is then enabled when the model is optional
                        // or one was preselected, so a mandatory model with no prior choice leaves
                        // it disabled and the user must pick from the list.
                        if (selectedIdx != -1) {
                            mSearchText.setText(mFilteredModels.get(selectedIdx).toString());
                        } else {
                            mSearchText.click();
                        }
                        //endregion

                        // Enables the button.
                        aq.id(R.id.btn_confirm).enabled(!vehicleParamsContainer.isModelMandatory() || selectedIdx != -1);

                        // Ends progress bar
                        aq.id(R.id.progress_loading).invisible();
                    });
                }
            } catch (Exception ex) {
                // Only the message is logged; no retry or UI change follows.
                Log.e(getTAG(), ex.getMessage());
            }

        }).start();

    }

    /**
     * Gets the user input and saves it to the vehicle parameters container
     *
     * @returns true if everything is valid and can continue
     */
    private boolean saveData() {

        // Nothing is written to the container here; the model is stored only when an item is
        // picked in the search field.
        boolean verified = verifyModel();


        return verified;
    }

    /**
     * Verifies the model
     *
     * @return true if everything is valid and can continue
     */
    private boolean verifyModel() {

        // No rule rejects input, so saveData always returns true.
        boolean savedData = true;

        return savedData;
    }
}
