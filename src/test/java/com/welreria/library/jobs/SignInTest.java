/*
 * Drives sign-in through the app's screens on HomeActivity and checks the outcome on
 * BaseSessionManager, the shown message or the test server. loginScreen is the shared first step:
 * it opens the login form and types the credentials, and each caller then clicks its own button.
 * The session test starts the app twice through the shared controller, destroying the first
 * activity in between, so only what the app kept can sign the second start in. The last test
 * writes the old plain preferences before startApp so the app finds them when it starts.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.ForgotPasswordFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserLoginFragment;
import com.welreria.library.control.UserLoginSelectCityFragment;
import com.welreria.library.control.UserLoginSelectCountryFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.view.SearchText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 2: sign in and out, the saved session on the next start, forgot password. */
public class SignInTest extends AppRun {

    /**
     * Opens the login form, waits for its fragment and types both fields without pressing
     * anything, returning the fragment's root view so the caller picks the button to click.
     */
    private View loginScreen(HomeActivity activity, String user, String password) {
        activity.goToLoginScreen(false);
        View view = waitForScreen(activity, UserLoginFragment.class).getView();
        ((TextView) view.findViewById(R.id.edit_user_name)).setText(user);
        ((TextView) view.findViewById(R.id.edit_password)).setText(password);
        return view;
    }

    @Test
    public void signedInSessionIsKeptOnTheNextStartAndLogoutEndsIt() {
        HomeActivity first = startApp();
        View login = loginScreen(first, "demo@example.com", "demo1234");
        // The second start relies on the session being kept, so the save-password toggle is
        // clicked before login.
        login.findViewById(R.id.layout_save_password).performClick();
        login.findViewById(R.id.btn_login).performClick();
        // The country and city screens come between the credentials and the map on this first
        // start.
        chooseTheServersCity(first);
        waitForScreen(first, UserParkMapFragment.class);
        // Pause, stop and destroy follow the activity lifecycle in order, so the next startApp
        // builds a fresh activity that must read the session back rather than keep it in memory.
        controller.pause().stop().destroy();

        HomeActivity second = startApp();
        waitForScreen(second, UserParkMapFragment.class);
        assertTrue(BaseSessionManager.isSignedIn());

        // Logout is taken from the slide menu of the second activity; it must bring back the login
        // screen and clear the session.
        second.findViewById(R.id.slide_menu_logout).performClick();
        waitForScreen(second, UserLoginFragment.class);
        assertFalse(BaseSessionManager.isSignedIn());
    }

    /** A new install asks for the country and the city after the credentials (as signIn answers them). */
    private void chooseTheServersCity(HomeActivity activity) {
        // Picks the first country and the first city; each screen is waited for because the next
        // one only appears after the previous choice.
        SearchText country = waitForScreen(activity, UserLoginSelectCountryFragment.class).getView().findViewById(R.id.search_country);
        country.setSelection(0, "");
        SearchText city = waitForScreen(activity, UserLoginSelectCityFragment.class).getView().findViewById(R.id.search_city);
        // The city field gets its adapter only once the city list has arrived, so the selection
        // waits for it.
        waitFor(() -> ((AutoCompleteTextView) city.findViewById(R.id.autoCompleteTextView)).getAdapter() != null);
        city.setSelection(0, "");
    }

    @Test
    public void wrongPasswordIsShownAndNobodySignsIn() {
        // The error arrives after the server answers, so the message is polled before it is
        // compared with the app's own failure string.
        HomeActivity activity = signIn("demo@example.com", "wrong-pass");
        waitFor(() -> shownMessage() != null);
        assertEquals(activity.getString(R.string.ul_error_fail), shownMessage());
        // Besides the message, the map must not be the shown screen and no session may exist.
        assertFalse(shown(activity) instanceof UserParkMapFragment);
        assertFalse(BaseSessionManager.isSignedIn());
    }

    @Test
    public void forgottenPasswordMailsTheUser() {
        HomeActivity activity = startApp();
        // Empty credentials are enough, since only the forgot-password link on the login form is
        // used.
        loginScreen(activity, "", "").findViewById(R.id.text_forgot_password).performClick();
        View view = waitForScreen(activity, ForgotPasswordFragment.class).getView();
        ((TextView) view.findViewById(R.id.fp_edit_email)).setText("demo@example.com");
        view.findViewById(R.id.btn_restore).performClick();
        waitFor(() -> shownMessage() != null);
        assertEquals(activity.getString(R.string.ul_check_email), shownMessage());
        // The newest mail is the last entry of the server's outbox, and its text must match
        // exactly.
        assertEquals("to demo@example.com: how to choose a new password", server.outbox.get(server.outbox.size() - 1));
    }

    /** An install from before the encrypted settings: its plain login moves to them at the start, and no plain copy stays. */
    @Test
    public void anOldPlainLoginMovesToTheEncryptedSettingsAndLeavesNoPlainCopy() {
        // Writes the old keys straight into the plain preferences file; commit writes
        // synchronously, so the values are on disk before the app starts.
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences("userLoginInformation", Context.MODE_PRIVATE);
        old.edit().putString("userLogin", "demo@example.com").putString("userPass", "demo1234").putBoolean("saving_enabled", true).commit();
        startApp();
        assertEquals("demo1234", UserLoginInformationSaver.getInstance().getCurrentUserPass());
        // None of the three old keys may remain once the password has moved.
        assertFalse(old.contains("userLogin") || old.contains("userPass") || old.contains("saving_enabled"));
    }
}
