/*
 * Checks the screens shown around the start of the app, driving HomeActivity through the AppRun
 * helpers and the test server. The splash test waits for the carrousel pager to hold the server's
 * slides; the two update tests set the server's versions before signing in and read the update
 * screen. The language test picks French on the login form, ends the app, sets a different device
 * locale and starts again, expecting the saved choice; the JVM default locale is restored
 * afterwards.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.utilslib.LangUtils.LanguageCountry;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.SplashCarrouselFragment;
import com.welreria.library.control.UpdateFragment;
import com.welreria.library.control.UserLoginFragment;

import org.junit.Test;

import java.util.Locale;

/** Job 1: the start screens: the server's splash carrousel, the app-update screen, the language choice. */
public class StartJobsTest extends AppRun {

    @Test
    public void splashCarrouselShowsTheServersSlides() {
        HomeActivity activity = startApp();
        View splash = waitForScreen(activity, SplashCarrouselFragment.class).getView();
        ViewPager pager = splash.findViewById(R.id.carousel_pager);
        // Waits for three things at once: the pager's adapter, its three pages and an inflated
        // title view, since the slides arrive from the server after the screen shows.
        waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3 && pager.findViewById(R.id.titleCarrousel) != null);
        assertEquals("Park in seconds", ((TextView) pager.findViewById(R.id.titleCarrousel)).getText().toString());
    }

    @Test
    public void anAppBelowTheMinimumVersionMustUpdate() {
        // The first argument is the minimum version and the second the latest; both at 99.0 put
        // the installed app below the minimum.
        server.setAppVersions("99.0", "99.0");
        View update = waitForScreen(signIn("demo@example.com", "demo1234"), UpdateFragment.class).getView();
        assertEquals("A new version of the app is available with the latest parking zones.",
                ((TextView) update.findViewById(R.id.update_message)).getText().toString());
        // A mandatory update shows its notice and offers no way to postpone it.
        assertEquals(View.VISIBLE, update.findViewById(R.id.mandatory_message).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btn_update_later).getVisibility());
    }

    @Test
    public void anAppBelowTheLatestVersionMayUpdateLaterAndGoOn() {
        // A minimum of 0 with a latest of 99.0 leaves the app allowed but outdated.
        server.setAppVersions("0", "99.0");
        View update = waitForScreen(signIn("demo@example.com", "demo1234"), UpdateFragment.class).getView();
        assertEquals(View.GONE, update.findViewById(R.id.mandatory_message).getVisibility());
        assertEquals(View.VISIBLE, update.findViewById(R.id.btn_update_later).getVisibility());
        update.findViewById(R.id.btn_update_later).performClick();
        // Choosing to update later lets the sign-in finish.
        waitFor(BaseSessionManager::isSignedIn);
    }

    @Test
    public void chosenLanguageIsAppliedAndKeptForTheNextStart() {
        // Locale.getDefault is global to the JVM, so the value is saved here and put back in
        // finally for the other tests.
        Locale before = Locale.getDefault();
        try {
            HomeActivity activity = startApp();
            activity.goToLoginScreen(false);
            Spinner languages = waitForScreen(activity, UserLoginFragment.class).getView().findViewById(R.id.sp_lang);
            int french = 0;
            while (!"fr".equals(((LanguageCountry) languages.getItemAtPosition(french)).language)) french++;
            languages.setSelection(french);
            // idle lets the selection listener run and apply the language.
            idle();
            assertEquals(Locale.FRANCE, Locale.getDefault());
            controller.pause().stop().destroy();

            // A device locale other than French makes sure the second start's selection comes from
            // the kept choice.
            Locale.setDefault(Locale.US); // the device's own language, not the one chosen
            activity = startApp();
            activity.goToLoginScreen(false);
            languages = waitForScreen(activity, UserLoginFragment.class).getView().findViewById(R.id.sp_lang);
            // The restarted login form must preselect the same entry.
            assertEquals(french, languages.getSelectedItemPosition());
        } finally {
            Locale.setDefault(before);
        }
    }
}
