/*
 * Edits the vehicle nickname held in a shared VehicleParamsContainer and, once the nickname passes
 * verification, moves to the step the container names. onCreateView loads the container and wires
 * the buttons. Each onResume installs a text watcher that enables confirm as the text changes,
 * fills the field with the stored nickname and focuses it after a short delay. Confirm trims the
 * text, verifies it again, and only then stores it and advances.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.welreria.library.R;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.FontManager;

/**
 * Manages the Vehicle Nickname screen.
 */
public class VehicleNicknameFragment extends BaseFragment {

    public static final String TAG = "VehicleNicknameFragment";

    /**
     * Shared with subclasses; the watcher, saveData and verifyNickname all read it, so
     * loadArguments must set it before onResume.
     */
    protected VehicleParamsContainer vehicleParamsContainer;
    private AQuery aq;
    private TextWatcher nicknameWatcher;

    public String getTAG() {
        return TAG;
    }

    /**
     * Instantiate a new instance
     *
     * @return the new instance
     */
    public static VehicleNicknameFragment newInstance() {

        VehicleNicknameFragment rfr = new VehicleNicknameFragment();

        return rfr;
    }

    public void loadArguments() {

        Bundle args = getArguments();

        if (args != null) {
            String jsonData = args.getString("vehicle_container", "");
            if (!TextUtils.isEmpty(jsonData)) {
                // Parsing happens only while no container is held, so when the view is recreated
                // the same instance is kept, along with any nickname already saved into it.
                if (vehicleParamsContainer == null) {
                    Gson gson = new Gson();
                    vehicleParamsContainer = gson.fromJson(jsonData, VehicleParamsContainer.class);
                }
            }
        }

        // Safe check to avoid any nullity, create a new one
        if (vehicleParamsContainer == null) {
            // Without an argument, or with empty JSON, the shared getInstance() container is used.
            vehicleParamsContainer = VehicleParamsContainer.getInstance();
        }
    }

    public void onDataSaved() {

        // The container picks the next screen from this tag; the summary subclass overrides this
        // method to go back instead.
        BaseFragment nextTag = vehicleParamsContainer.getNextFragment(getTAG());

        gotoFragment(nextTag);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fr_vehicle_nickname, null);
        FontManager.overrideFonts(rootView);

        aq = new AQuery(rootView);

        /*
        Loads the entering data
         */
        loadArguments();

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        return rootView;
    }

    private View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_back) {
            goToBack();
        } else if (id == R.id.btn_confirm) {
            // Advances only when the trimmed nickname passes verification.
            if (saveData()) {
                onDataSaved();
            }
        } else if (id == R.id.btn_menu) {
            showSideMenu();
        }
    };


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // showData runs first so the field already holds its text, and the focus request is posted
        // to run 500 ms later.
        showData();

        // sets the keyboard
        (new Handler()).postDelayed(() -> aq.id(R.id.edittext_vehicle_nickname).getView().requestFocus(), 500);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Shows the field data
     */
    private void showData() {

        // Removing the watcher added on an earlier resume keeps only one attached, so each edit is
        // verified once.
        if (nicknameWatcher != null) {
            aq.id(R.id.edittext_vehicle_nickname).getEditText().removeTextChangedListener(nicknameWatcher);
        }
        nicknameWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Checks the raw text, while saveData trims first. With a mandatory nickname, "  "
                // enables confirm here but fails in saveData, so pressing confirm saves nothing
                // and the screen stays.
                boolean verified = verifyNickname(s.toString());

                // Enable the next button in case all options are verified ok
                aq.id(R.id.btn_confirm).enabled(verified);
            }
        };
        // The watcher is added before the text is set, so setting the stored nickname below fires
        // afterTextChanged and gives confirm its initial state, e.g. disabled when the nickname is
        // mandatory and empty.
        aq.id(R.id.edittext_vehicle_nickname).getEditText().addTextChangedListener(nicknameWatcher);

        aq.id(R.id.edittext_vehicle_nickname).text(vehicleParamsContainer.getNickname());
    }

    /**
     * Gets the user input and saves it to the vehicle parameters container
     *
     * @returns true if everything is valid and can continue
     */
    private boolean saveData() {

        // Trimmed so that leading or trailing spaces are neither stored nor counted as content.
        String nickname = aq.id(R.id.edittext_vehicle_nickname).getText().toString().trim();

        boolean verified = verifyNickname(nickname);

        // Use it in case all options are verified ok
        if (verified) {
            // Updates the vehicle container
            vehicleParamsContainer.setNickname(nickname);
        }

        return verified;
    }

    /**
     * Verifies the nickname
     *
     * @return true if everything is valid and can continue
     */
    private boolean verifyNickname(String nickname) {

        boolean isNicknameOK = true;

        // The only rule is that a mandatory nickname must be non-empty: null or "" fails, and any
        // text passes when the nickname is optional.
        if (vehicleParamsContainer.isNicknameMandatory()) {
            if (TextUtils.isEmpty(nickname)) {
                isNicknameOK = false;
            }
        }

        return isNicknameOK;
    }
}
