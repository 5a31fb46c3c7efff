/*
 * Walks the registration screens from the login screen: country, email, password and the legal
 * questions, each filled in and confirmed in turn. A new email leads to an account-created
 * message, then a prefilled login and a city choice before the map. An email the server already
 * knows goes straight to its login. A separate test raises the server's legal terms version so
 * that sign-in stops at the terms screen. It then follows the terms link and back, accepts the
 * terms and reaches the map.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.CustomMessageFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.LegalTermsFragment;
import com.welreria.library.control.UserLoginFragment;
import com.welreria.library.control.UserLoginSelectCityFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserRegisterCountryFragment;
import com.welreria.library.control.UserRegisterEmailFragment;
import com.welreria.library.control.UserRegisterPasswordBaseFragment;
import com.welreria.library.control.UserRegisterQuestionsFragment;
import com.welreria.library.control.WebViewFragment2;

import com.welreria.library.view.SearchText;

import org.junit.Test;

import java.time.Duration;

/** Job 3: register with country, email, password and the legal questions, up to the account-created screen. */
public class RegisterTest extends AppRun {

    @Test
    public void newAccountIsCreatedAndSignsInToTheMap() {
        HomeActivity activity = startApp();
        // A new address leads on to the password screen.
        enterEmail(activity, "new.driver@example.com");

        View password = waitForScreen(activity, UserRegisterPasswordBaseFragment.class).getView();
        ((TextView) password.findViewById(R.id.edit_password)).setText("Secret-2026");
        password.findViewById(R.id.btn_next).performClick();

        View questions = waitForScreen(activity, UserRegisterQuestionsFragment.class).getView();
        ViewGroup list = questions.findViewById(R.id.linearlayout_questions);
        ((CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).setChecked(true); // the terms of use, mandatory
        questions.findViewById(R.id.btn_next).performClick();

        View created = waitForScreen(activity, CustomMessageFragment.class).getView();
        // The message screen's label must read the account-created text.
        assertEquals(activity.getString(R.string.aa_account_created_success), ((TextView) created.findViewById(R.id.textview_label)).getText().toString());

        // the message leaves for the login screen, filled in with the new account, which the server now knows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The login screen is filled in with the new account's address.
        View login = waitForScreen(activity, UserLoginFragment.class).getView();
        assertEquals("new.driver@example.com", ((TextView) login.findViewById(R.id.edit_user_name)).getText().toString());
        login.findViewById(R.id.btn_login).performClick();
        SearchText city = waitForScreen(activity, UserLoginSelectCityFragment.class).getView().findViewById(R.id.search_city);
        // The city list arrives after the screen opens, and selecting before the adapter exists
        // would find no cities.
        waitFor(() -> ((AutoCompleteTextView) city.findViewById(R.id.autoCompleteTextView)).getAdapter() != null);
        // Picks the first city offered, which ends the sign-in on the map.
        city.setSelection(0, "");
        waitForScreen(activity, UserParkMapFragment.class);
    }

    @Test
    public void newLegalTermsAreAcceptedBeforeTheMap() {
        // A terms version newer than the one the account accepted makes sign-in stop at the terms
        // screen.
        server.setLegalTermsVersion("2");
        HomeActivity activity = signIn("demo@example.com", "demo1234");
        View terms = waitForScreen(activity, LegalTermsFragment.class).getView();
        // the row's marked words link to the terms page: the stand-in's web page, then back to the terms
        TextView row = (TextView) ((ViewGroup) ((ViewGroup) terms.findViewById(R.id.linearlayout_questions)).getChildAt(0)).getChildAt(1);
        // In each question row, child 1 is the text and child 0 is the checkbox.
        assertEquals("I accept the terms of use", row.getText().toString());
        ((Spanned) row.getText()).getSpans(0, row.length(), ClickableSpan.class)[0].onClick(row);
        View page = waitForScreen(activity, WebViewFragment2.class).getView();
        // The link loads the server's terms page at server.url() plus "web/terms".
        assertEquals(server.url() + "web/terms", shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        page.findViewById(R.id.btn_back).performClick();
        // The terms screen is shown again after the back button, and its view is read afresh from
        // the fragment now shown.
        terms = waitForScreen(activity, LegalTermsFragment.class).getView();
        ViewGroup list = terms.findViewById(R.id.linearlayout_questions);
        ((CheckBox) ((ViewGroup) list.getChildAt(0)).getChildAt(0)).setChecked(true); // the terms of use, mandatory
        terms.findViewById(R.id.btn_accept).performClick();
        // Accepting with the mandatory box checked leads on to the map.
        waitForScreen(activity, UserParkMapFragment.class);

        // the server keeps the version accepted: it asks no more at the next sign-in
        assertFalse(serverLogin("demo@example.com", "demo1234").legaltermsIsEnabled());
    }

    @Test
    public void anEmailAlreadyRegisteredLeadsToItsLogin() {
        HomeActivity activity = startApp();
        enterEmail(activity, "demo@example.com");
        // The known address skips the password and questions and goes to the login screen with the
        // email filled in.
        View login = waitForScreen(activity, UserLoginFragment.class).getView();
        assertEquals("demo@example.com", ((TextView) login.findViewById(R.id.edit_user_name)).getText().toString());
    }

    /** From the login screen: create an account, the first country offered, the email. */
    private void enterEmail(HomeActivity activity, String address) {
        activity.goToLoginScreen(false);
        waitForScreen(activity, UserLoginFragment.class).getView().findViewById(R.id.create_new_user).performClick();
        ViewGroup countries = waitForScreen(activity, UserRegisterCountryFragment.class).getView().findViewById(R.id.linear_layout_available_countries);
        // Only the first country row is clicked; the screen that follows the email depends on
        // whether the server already knows the address.
        countries.getChildAt(0).findViewById(R.id.row_layout).performClick();
        View email = waitForScreen(activity, UserRegisterEmailFragment.class).getView();
        ((TextView) email.findViewById(R.id.edit_user_email)).setText(address);
        email.findViewById(R.id.btn_next).performClick();
    }
}
