/*
 * Checks two ways the app starts through AppRun: a new install must land on the splash carrousel
 * with its view created, and after signIn the demo account must reach the park map.
 */
package com.welreria.library;

import static org.junit.Assert.assertNotNull;

import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.SplashCarrouselFragment;
import com.welreria.library.control.UserParkMapFragment;

import org.junit.Test;

public class StartTest extends AppRun {

    @Test
    public void newInstallOpensTheSplashCarrousel() {
        HomeActivity activity = startApp();
        assertNotNull(waitForScreen(activity, SplashCarrouselFragment.class).getView());
    }

    @Test
    public void signedInUserReachesTheMap() {
        HomeActivity activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
    }
}
