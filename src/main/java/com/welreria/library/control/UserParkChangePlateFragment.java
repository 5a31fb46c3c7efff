/*
 * Edits the licence plate of an existing parking operation. newInstance stores the current plate
 * and the operation id as one JSON argument, and onActivityCreated restores them and sets up the
 * plate field. Confirm, or the keyboard's Done key, sends modifyOperationPlates. On result 1,
 * updateInfoQuery is chained to refresh the user model, the cached city data and the stored
 * parking operations. After that refresh, the new plate is handed to the target fragment and the
 * screen goes back. While the view exists, the window uses adjust-resize soft input, and
 * onDestroyView restores the previous mode.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyOperationPlatesResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.UpdateInfoQueryResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.TextUtils;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class UserParkChangePlateFragment extends BaseFragment implements View.OnClickListener {
    public static final int REQUEST_MODIFY_OPERATION_PLATE = 3234;

    /**
     * This is the extras key under which returnPlateToCaller passes the new plate back.
     */
    public static final String PARAM_PLATE = "plate";

    private static String TAG = "UserParkChangePlateFragment";
    private static String PARAM_PARAMS = "params";

    private AQuery aq;
    private Params params;
    /**
     * Saved in onCreateView before being overridden, then put back in onDestroyView.
     */
    private int defaultSoftInputMode;

    private EditText plateNumber;

    public static UserParkChangePlateFragment newInstance(final String currentPlate, final String operationId) {
        final UserParkChangePlateFragment userParkChangePlateFragment = new UserParkChangePlateFragment();
        final Params params = new Params(currentPlate, operationId);
        final Bundle bundle = new Bundle();
        // Both values travel as one JSON string under PARAM_PARAMS and are read back by
        // initWithBundle.
        bundle.putString(PARAM_PARAMS, new Gson().toJson(params));
        userParkChangePlateFragment.setArguments(bundle);
        return userParkChangePlateFragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Window window = getActivity().getWindow();
        defaultSoftInputMode = window.getAttributes().softInputMode;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        final View view = inflater.inflate(R.layout.fr_user_park_change_plate, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        // Set buttons clickable
        aq.id(R.id.btn_back).clicked(this);
        aq.id(R.id.btn_confirm).clicked(this);
        aq.id(R.id.btn_menu).clicked(this);

        // Touching the background hides the keyboard and clears focus. The listener consumes the
        // touch.
        view.setOnTouchListener(mainViewTouchListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Set edit texts text listeners and actions
        initWithBundle(getArguments());
        // initWithBundle must run first, because initializeEditTexts reads params.currentPlate.
        initializeEditTexts();
    }

    @Override
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateCreationScreen.getName());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        getActivity().getWindow().setSoftInputMode(defaultSoftInputMode);
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        // Every click hides the keyboard before acting.
        hideKeyboard();
        if (viewId == R.id.btn_back) {
            ((FragmentsSwitcher) getActivity()).back();
        } else if (viewId == R.id.btn_menu) {
            ((FragmentsSwitcher) getActivity()).openSlideMenu();
        } else if (viewId == R.id.btn_confirm) {
            // The plate is sent in upper case. The minimum length is enforced only indirectly
            // here, through the confirm button's enabled state set by the text watcher.
            modifyPlateNumber(plateNumber.getText().toString().toUpperCase(), params.operationId);
        }
    }

    private void initWithBundle(final Bundle bundle) {
        // params starts as an empty Params, so it is never null. If the bundle is missing or the
        // JSON fails to parse, both fields stay null.
        params = new Params();
        if (bundle != null && bundle.containsKey(PARAM_PARAMS)) {
            try {
                params = new Gson().fromJson(bundle.getString(PARAM_PARAMS), Params.class);
            } catch (final Exception ignored) {
                //Json was wrong or corrupt
            }
        }
    }

    private void initializeEditTexts() {
        plateNumber = aq.id(R.id.edit_number).getEditText();
        // setText fires the text watcher, so the initial plate is also formatted and the confirm
        // button's state is set.
        plateNumber.setText(params.currentPlate);
        plateNumber.setOnEditorActionListener(plateNumberEditorActionListener);
        plateNumber.setOnClickListener(plateNumberOnClickListener);
        plateNumber.setOnFocusChangeListener(plateNumberFocusChangeListener);
        plateNumber.addTextChangedListener(plateNumberTextWatcher);

        // toggleSoftInput flips the keyboard's current visibility, which here is meant to show it
        // as the field gains focus.
        showKeyboard();
        plateNumber.requestFocus();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(aq.id(R.id.edit_number).getView().getWindowToken(), 0);
    }

    private void manageScrollPosition() {
        UiUtils.moveScrollViewToBottom((ScrollView) aq.id(R.id.scrollView_add_plate).getView());
    }

    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, 0);
    }

    private void modifyPlateNumber(final String plate, final String operationId) {
        final Activity activity = getActivity();
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        progressDialog.show();
        final IntegraApiClient client = new IntegraApiClient(activity);
        client.modifyOperationPlates(operationId, plate, new IntegraBaseApiClient.ApiCallback<ModifyOperationPlatesResponse>() {
            @Override
            public void callback(ModifyOperationPlatesResponse result) {
                // AQuery's dismiss also copes with a dialog whose activity has been destroyed.
                aq.dismiss(progressDialog);
                // The dialog is dismissed first. The result is then ignored if the fragment has
                // been detached meanwhile.
                if (!isAdded()) {
                    return;
                }
                final int resultCode = result.result;
                // Result 1 means success. updateUserInfo then shows its own progress dialog for
                // the follow-up query.
                if (resultCode == 1) {
                    // Success
                    updateUserInfo(plate);
                } else {
                    // Failure
                    Toast.showToast(activity, UiUtils.getErrorMessageId(resultCode));
                }
            }

            @Override
            public void error() {
                aq.dismiss(progressDialog);
                if (isAdded()) {
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });
    }

    /**
     * The plate is delivered to the caller before navigating back, while the target fragment is
     * still reachable.
     */
    private void gotoBack(final String plate) {
        returnPlateToCaller(plate);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).back();
        }
    }

    /**
     * Calls the target fragment's onActivityResult directly, with its request code, RESULT_OK and
     * the plate under PARAM_PLATE. This does nothing when no target fragment is set.
     */
    private void returnPlateToCaller(final String plate) {
        final Fragment fragment = getTargetFragment();
        if (fragment != null) {
            final Intent intent = new Intent();
            final Bundle bundle = new Bundle();
            bundle.putString(PARAM_PLATE, plate);
            intent.putExtras(bundle);
            fragment.onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
        }
    }

    private void updateUserInfo(final String newPlate) {
        final Activity activity = getActivity();
        final ProgressWindowDialog progressDialog = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        progressDialog.show();
        final IntegraApiClient client = new IntegraApiClient(activity);
        client.updateInfoQuery(new IntegraBaseApiClient.ApiCallback<UpdateInfoQueryResponse>() {
            @Override
            public void callback(UpdateInfoQueryResponse result) {
                // If the fragment was detached while the query ran, only the dialog is closed.
                if (!isAdded()) {
                    aq.dismiss(progressDialog);
                    return;
                }
                int resultCode = result.result;

                // Save the user data
                if (resultCode == 1) {
                    // Update global(static) user info
                    UserModel.single().saveUserInfo(result);

                    // Update cached city data
                    QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                    // The cached city data gets the refreshed user data and is saved again, so
                    // other screens read the updated state.
                    cityData.setUserData(UserModel.single().getUserInfo().getUserData());
                    CityDataSaver.getInstance().saveCityData(cityData);

                    // Update the stored parking operations
                    UserParkCurrentParkingFragment.updateParkingOperations(result.getUserData().userParks, UserModel.single().getUserInfo().utcoffset, activity);

                    // After all completed update view/go to other view
                    gotoBack(newPlate);
                } else {
                    // Failure
                    Toast.showToast(activity, UiUtils.getErrorMessageId(resultCode));
                }
                // This dismissal runs after both the success path (including gotoBack) and the
                // failure toast.
                progressDialog.dismiss();
            }

            @Override
            public void error() {
                aq.dismiss(progressDialog);
                if (isAdded()) {
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });
    }

    View.OnTouchListener mainViewTouchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            view.clearFocus();
            // Returning true consumes the touch, so the background reacts to nothing else.
            return true;
        }
    };

    // Edit texts listener, actions and text listener

    private TextView.OnEditorActionListener plateNumberEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Handled for the Done action, or a key-down of Enter or D-pad centre.
            if (actionId == EditorInfo.IME_ACTION_DONE || (event != null
                    && ((event.getAction() == KeyEvent.ACTION_DOWN)
                    && ((event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER)
                    || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)))) {
                hideKeyboard();
                // Done or Enter always hides the keyboard. The change is sent only when the text
                // reaches the minimum plate length. True is returned either way, so the editor
                // runs no default action.
                if (plateNumber.getText().length() >= FlavourUtils.getPlateMinLen()) {
                    modifyPlateNumber(plateNumber.getText().toString().toUpperCase(), params.operationId);
                }
                return true;
            }
            return false;
        }
    };

    private View.OnClickListener plateNumberOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(plateNumber.hasFocus()) {
                manageScrollPosition();
            }
        }
    };

    private View.OnFocusChangeListener plateNumberFocusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                manageScrollPosition();
            }
        }
    };

    private TextWatcher plateNumberTextWatcher = new TextWatcher() {

        // Guards against re-entry. The edit.replace below fires afterTextChanged again, and
        // without this flag the call would recurse.
        boolean replacingText = false;

        @Override
        public void onTextChanged(CharSequence text, int start, int before, int count) {
            String inputText = String.valueOf(text);

            // Enabling disabling confirm button, depending on text length
            aq.id(R.id.btn_confirm).enabled((inputText.length() >= FlavourUtils.getPlateMinLen()));
        }

        @Override
        public void beforeTextChanged(CharSequence text, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(final Editable edit) {
            if (!replacingText) {
                replacingText = true;
                String inputText = edit.toString();
                // The input is first reduced to the plate format with the maximum length, and then
                // passed through validatePlate.
                inputText = TextUtils.getStringSatisfyingPlateFormat(inputText, FlavourUtils.getPlateMaxLen());

                // Validate plate
                final String plate = FlavourUtils.validatePlate(inputText);

                // The whole content is swapped for the formatted plate, which triggers the nested
                // callback that the flag above suppresses.
                edit.replace(0, edit.length(), plate);
                replacingText = false;
            }
        }
    };

    /**
     * This is the argument payload. The SerializedName keys fix the JSON field names used by
     * newInstance and initWithBundle.
     */
    public static final class Params {
        @SerializedName("currentPlate")
        public String currentPlate;

        @SerializedName("operationId")
        public String operationId;

        public Params(final String currentPlate, final String operationId) {
            this.currentPlate = currentPlate;
            this.operationId = operationId;
        }

        /**
         * The no-argument constructor leaves both fields null and serves as the fallback when the
         * arguments cannot be read.
         */
        public Params() {}
    }
}
