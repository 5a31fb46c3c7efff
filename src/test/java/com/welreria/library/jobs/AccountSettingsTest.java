/*
 * Drives the account settings screens as a user would, then checks the result on the server rather
 * than on the screens. A single test signs in and edits the account data, billing address and
 * password. It then deletes the account and checks the server's login answers before and after.
 * Each settings screen is opened through settingsOption, which reads the activity field, so signIn
 * must assign that field first. The test also waits after each confirm until the edited fragment
 * is no longer shown, so the next step starts from the settings menu.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvero.privatelib.api.GetUserInfoResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserSettingsFragment;
import com.welreria.library.control.UserSettingsModifyPasswordFragment;
import com.welreria.library.control.UserSettingsMyAccountBillingFragment;
import com.welreria.library.control.UserSettingsMyAccountInfoFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Job 13: account settings: account data, billing address, password and account deletion, as the server keeps them. */
public class AccountSettingsTest extends AppRun {

    /**
     * Assigned by the test before any call to settingsOption, which opens menus on it.
     */
    private HomeActivity activity;

    /** Opens the settings menu and taps its option at the given place. */
    private View settingsOption(int position) {
        openMenu(activity, HomeBaseActivity.FRAGMENT_USER_SETTINGS_MENU);
        GridView grid = waitForScreen(activity, UserSettingsFragment.class).getView().findViewById(R.id.gridview);
        // This builds a new item view from the adapter and clicks that view, so only a click
        // listener the adapter sets on the item itself reacts; a GridView item-click listener
        // would not run.
        grid.getAdapter().getView(position, null, grid).performClick();
        idle();
        // Returns whatever fragment is shown once the queued work has run; callers check its class
        // themselves with waitForScreen.
        return shown(activity).getView();
    }

    /**
     * Sets the text directly, with no key events; the id must be a TextView or a subclass such as
     * EditText, or the cast throws.
     */
    private static void type(View screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    /**
     * Asks the server directly through serverLogin, not through the app's screens, and returns its
     * result code for the demo email.
     */
    private int login(String password) {
        return serverLogin("demo@example.com", password).result;
    }

    @Test
    public void accountDataBillingAddressPasswordAndDeletionReachTheServer() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);

        View account = settingsOption(0);
        waitForScreen(activity, UserSettingsMyAccountInfoFragment.class);
        // The fields are not filled at once, so the test waits until the phone shows the account's
        // value before it reads the name and email.
        waitFor(() -> text(account, R.id.editText_phone).equals("600000001"));
        assertEquals("Dana", text(account, R.id.editText_name));
        assertEquals("demo@example.com", text(account, R.id.editText_email));
        // the country/phone-prefix list holds each country of res/xml/collections.xml once
        android.widget.SpinnerAdapter countries = ((android.widget.Spinner) account.findViewById(R.id.sp_phone_code)).getAdapter();
        // Five countries, and the fifth (index 4) shows as code, dash and name.
        assertEquals(5, countries.getCount());
        assertEquals("FR - France", String.valueOf(countries.getItem(4)));
        type(account, R.id.editText_name, "Dora");
        type(account, R.id.editText_phone, "611222333");
        account.findViewById(R.id.btn_confirm).performClick();
        // Confirming leaves the info screen, so waiting for any other fragment shows the save has
        // finished.
        waitFor(() -> !(shown(activity) instanceof UserSettingsMyAccountInfoFragment));
        // back on the settings menu, which names the user's country (the server's country code 1)
        assertEquals("Spain", text(waitForScreen(activity, UserSettingsFragment.class).getView(), R.id.textview_country));

        View billing = settingsOption(0);
        // Option 0 opens the account screen again, and its billing row leads to the billing
        // address form.
        billing.findViewById(R.id.billing_layout).performClick();
        View address = waitForScreen(activity, UserSettingsMyAccountBillingFragment.class).getView();
        type(address, R.id.editText_name, "Demo Ltd");
        type(address, R.id.editText_direction, "Main Street");
        type(address, R.id.editText_citycode, "28001");
        type(address, R.id.editText_city, "Riverton");
        type(address, R.id.editText_cif, "B12345678");
        address.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> !(shown(activity) instanceof UserSettingsMyAccountBillingFragment));

        // A new API client reads the user back from the server. The AtomicReference carries the
        // callback's answer out of the anonymous class to the waiting lambda.
        AtomicReference<GetUserInfoResponse> info = new AtomicReference<>();
        new IntegraApiClient(activity).getUserInfo(new IntegraBaseApiClient.ApiCallback<GetUserInfoResponse>() {
            @Override public void callback(GetUserInfoResponse response) { info.set(response); }
            @Override public void error() { throw new AssertionError("no answer"); }
        });
        waitFor(() -> info.get() != null);
        assertEquals("Dora", info.get().firstname);
        assertEquals("611222333", info.get().userPhone);
        assertEquals("Demo Ltd", info.get().companyName);
        assertEquals("28001", info.get().companyAddressPostalCode);

        // Option 2 of the settings grid is the password change.
        View password = settingsOption(2);
        waitForScreen(activity, UserSettingsModifyPasswordFragment.class);
        type(password, R.id.edit_old_password, "demo1234");
        type(password, R.id.edit_new_password, "Parking#2026!");
        type(password, R.id.edit_repeat_password, "Parking#2026!");
        password.findViewById(R.id.btn_confirm).performClick();
        waitFor(() -> !(shown(activity) instanceof UserSettingsModifyPasswordFragment));

        // The old password now gets -11 and the new one 1, which shows the change reached the
        // server.
        assertEquals(-11, login("demo1234"));
        assertEquals(1, login("Parking#2026!"));

        // the account deleted from the account screen, once confirmed, is gone: its login is refused
        View account2 = settingsOption(0);
        // The popup that is latest before the click is kept, so the wait below can tell the new
        // confirmation popup apart from any earlier one by identity.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        account2.findViewById(R.id.btn_delete_account).performClick();
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
        PopupWindow confirm = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Button 1 of the dialog confirms the deletion.
        confirm.getContentView().findViewById(R.id.linear_layout_dialog_button_1).performClick();
        // A stored login that is null or empty both count as signed out.
        waitFor(() -> UserLoginInformationSaver.getInstance().getCurrentUserLogin() == null
                || UserLoginInformationSaver.getInstance().getCurrentUserLogin().isEmpty());
        // Even the current password now gets the same -11 as the old one did.
        assertEquals(-11, login("Parking#2026!"));
    }
}
