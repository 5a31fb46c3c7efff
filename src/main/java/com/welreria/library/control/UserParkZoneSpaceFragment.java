/*
 * Asks the user to type a parking space number and resolves it to a zone or subzone id from the
 * cached city data. onCreateView rebuilds the ParkingParamsContainer from its JSON argument, reads
 * the space format from app configuration when that feature is on, prepares the input field with a
 * hint in a custom font, and opens the keyboard. On confirm, the typed text is parsed as an
 * integer and looked up as a zone id; a match is stored in the container and two back-stack steps
 * are popped, while no match shows an error toast. Touches on the background and every button
 * press hide the keyboard.
 */
package com.welreria.library.control;

import android.content.Context;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CustomTypefaceSpan;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

public class UserParkZoneSpaceFragment extends BaseFragment {
    private AQuery aq;
    private String requiredFormat;

    private static final String PARAM_PARKING_PARAMS_CONTAINER = "parking_params_container";
    private ParkingParamsContainer mParkingParamsContainer = null;

    public static UserParkZoneSpaceFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        UserParkZoneSpaceFragment userParkZoneSelectionFragment = new UserParkZoneSpaceFragment();
        Bundle args = new Bundle();
        String jsonParkingParams = new Gson().toJson(parkingParamsContainer);
        args.putString(PARAM_PARKING_PARAMS_CONTAINER, jsonParkingParams);
        userParkZoneSelectionFragment.setArguments(args);
        return userParkZoneSelectionFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_input_fragment, null);
        FontManager.overrideFonts(view);

        Bundle args = getArguments();
        if (args != null) {
            String jsonParkingParams = args.getString(PARAM_PARKING_PARAMS_CONTAINER);
            mParkingParamsContainer = new Gson().fromJson(jsonParkingParams, ParkingParamsContainer.class);
        }

        AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
        // requiredFormat stays null unless space formatting is enabled in the configuration.
        if (config.isSpaceFormatEnabled()) {
            requiredFormat = config.getRequiredFormat();
        }

        aq = new AQuery(view);
        spaceNumber = aq.id(R.id.if_et_input).getEditText();
        spaceNumber.requestFocus();
        CustomTypefaceSpan customTf = new CustomTypefaceSpan(FontManager.POPPINS_REGULAR);
        SpannableString ss = new SpannableString(getResources().getString(R.string.recharge_code_hint));
        // The span runs from 0 to the hint's full length, so the whole hint is drawn in Poppins
        // regular.
        ss.setSpan(customTf, 0, ss.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spaceNumber.setHint(ss);
        aq.id(R.id.ticket_layout).invisible();
        aq.id(R.id.if_title).text(R.string.parking_space_number);
        aq.id(R.id.if_subtitle).text(R.string.type_space_number);
        aq.id(R.id.button_text).text(R.string.confirm_operation);
        aq.id(R.id.btn_back).clicked(onCLickListener);
        aq.id(R.id.btn_menu).clicked(onCLickListener);
        aq.id(R.id.btn_confirm).clicked(onCLickListener);
        showKeyboard();
        // Touching anywhere on the root view hides the keyboard and clears focus, and returning
        // true consumes the touch.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                hideKeyboard();
                return true;
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ZoneSpaceSelectionScreen.getName());
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state rather than forcing it open, so it
        // hides a keyboard that is already showing.
        imm.toggleSoftInput(0, 0);
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(spaceNumber.getWindowToken(), 0);
        spaceNumber.clearFocus();
    }

    private EditText spaceNumber;
    private View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The keyboard is hidden before any navigation so it does not stay open over the next
            // screen.
            hideKeyboard();
            int id = view.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
            // This is a separate if, not an else-if on the back check, but a back press matches
            // neither branch below, so it only navigates back once.
            if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            } else if (id == R.id.btn_confirm) {
                int code = getCode();
                QueryLoginCityResponse.Zone zone = null;
                // A code of 0 comes from unparsable input or a typed "0", and either way no lookup
                // is made, so zone stays null.
                if (code != 0) {
                    zone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(code);
                }
                // A found zone is stored in the container and back() is called twice, leaving this
                // screen and the one beneath it.
                if (zone != null) {
                    mParkingParamsContainer.setZone(zone);
                    ((FragmentsSwitcher) getActivity()).back();
                    ((FragmentsSwitcher) getActivity()).back();
                } else {
                    showErrorCodeToast();
                }
            }
        }
    };

    /**
     * Integer.valueOf accepts signed decimal text, so "042" gives 42, while "", "12a" or a value
     * past the int range throws NumberFormatException, shows the error toast and returns 0.
     */
    private int getCode() {
        int codeTariff = 0;
        try {
            codeTariff = Integer.valueOf(spaceNumber.getText().toString());
        } catch (NumberFormatException e) {
            showErrorCodeToast();
        }
        return codeTariff;
    }

    private void showErrorCodeToast() {
        Toast.showToast(getActivity() , R.string.upzs_toast_wrong_code);
    }
}
