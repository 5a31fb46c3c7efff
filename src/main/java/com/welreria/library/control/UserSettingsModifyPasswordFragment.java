/*
 * Re-checks three password fields on every edit and enables the confirm button only while
 * fieldsAreValid holds. Confirm sends the old and the new password through
 * IntegraApiClient.modifyPassword while a progress dialog shows. A result of 1 stores the new
 * password under the current login and goes back. Any other result shows the message UiUtils maps
 * to that code, and error() shows a network message. Both callbacks do nothing once the fragment
 * is no longer added.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.ModifyPasswordResponse;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

/**
 * Settings screen that changes the password: the current one, and a new one typed twice that
 * follows the sign-up rules. The server checks the current one; once it accepts, the saved login
 * keeps the new password.
 */
public class UserSettingsModifyPasswordFragment extends BaseFragment {

    private static final String TAG = "UserSettingsModifyPasswordFragment";

    private AQuery aq;

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // This runs before the id is checked, so the keyboard closes for back and menu as well
            // as confirm.
            hideKeyboard();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                // savePassword checks the fields again itself, so a click that comes while the
                // button state is stale still sends nothing invalid.
                savePassword();
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Read before aq.id selects the button: fieldsAreValid selects other views of aq.
            boolean valid = fieldsAreValid();
            aq.id(R.id.btn_confirm).enabled(valid);
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_settings_modify_password, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        // The button starts disabled, and only the TextWatcher can enable it, once a field has
        // changed and every rule holds.
        aq.id(R.id.btn_confirm).clicked(onClickListener).enabled(false);

        // One watcher serves all three fields, so an edit to any of them, the repeat included,
        // re-checks the whole form.
        aq.id(R.id.edit_old_password).getEditText().addTextChangedListener(textWatcher);
        aq.id(R.id.edit_new_password).getEditText().addTextChangedListener(textWatcher);
        aq.id(R.id.edit_repeat_password).getEditText().addTextChangedListener(textWatcher);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UserSettingsModifyPassword.getName());

        return view;
    }

    /**
     * The current password is filled in, and the new one meets the sign-up rules and is typed
     * the same twice.
     */
    private boolean fieldsAreValid() {
        // The old password is read untrimmed while the other two are trimmed: a new "Abc1!xyz "
        // and a repeat "Abc1!xyz" compare equal, but spaces around the old one are sent as typed.
        String oldPassword = aq.id(R.id.edit_old_password).getText().toString();
        String newPassword = aq.id(R.id.edit_new_password).getText().toString().trim();
        String repeatPassword = aq.id(R.id.edit_repeat_password).getText().toString().trim();

        // Each rule asks for at least one of its kind (digit, letter, special, upper-case,
        // lower-case). The && chain stops at the first rule that fails.
        return !TextUtils.isEmpty(oldPassword)
                && UserRegisterPasswordBaseFragment.checkPasswordLen(newPassword, UserRegisterPasswordBaseFragment.MIN_PASSWORD_LENGTH)
                && UserRegisterPasswordBaseFragment.checkPasswordMinimumDigits(newPassword, 1)
                && UserRegisterPasswordBaseFragment.checkPasswordMinimumLetters(newPassword, 1)
                && UserRegisterPasswordBaseFragment.checkPasswordMinimumSpecialChars(newPassword, 1)
                && UserRegisterPasswordBaseFragment.checkPasswordMinimumUpperCase(newPassword, 1)
                && UserRegisterPasswordBaseFragment.checkPasswordMinimumLowerCase(newPassword, 1)
                && newPassword.equals(repeatPassword);
    }

    private void savePassword() {
        if (!fieldsAreValid()) {
            return;
        }
        String oldPassword = aq.id(R.id.edit_old_password).getText().toString();
        // The trimmed form is both sent and saved, the same string that passed validation.
        final String newPassword = aq.id(R.id.edit_new_password).getText().toString().trim();

        final Activity activity = getActivity();

        final ProgressWindowDialog pd =
                ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);

        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.modifyPassword(oldPassword, newPassword, new IntegraBaseApiClient.ApiCallback<ModifyPasswordResponse>() {
            @Override
            public void callback(ModifyPasswordResponse result) {
                // The reply can come after the user has left the screen, and isAdded keeps aq and
                // the back call from acting on a detached fragment.
                if (isAdded()) {
                    aq.dismiss(pd);

                    if (result.result == 1) {
                        UserLoginInformationSaver saver = UserLoginInformationSaver.getInstance();
                        // The stored login name stays and only its password changes, so the saved
                        // credentials match what the server now expects.
                        saver.saveUserData(saver.getCurrentUserLogin(), newPassword);

                        Toast.showToast(activity, R.string.usettings_modify_password_done);
                        ((FragmentsSwitcher) activity).back();
                    } else {
                        // The screen stays open for another try, with the message UiUtils picks
                        // for the server's code.
                        Toast.showToast(activity, UiUtils.getErrorMessageId(result.result));
                    }
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    aq.dismiss(pd);

                    // error() carries no result code, so only the generic network message can be
                    // shown.
                    Toast.showToast(activity, R.string.upzz_toast_network_error);
                }
            }
        });
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        // getCurrentFocus is null when no view has focus, and then there is no window token to
        // hide from.
        View focused = getActivity().getCurrentFocus();
        if (focused != null) {
            inputMethodManager.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        }
    }
}
