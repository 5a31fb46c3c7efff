/*
 * Opens the help center from the home screen and follows three of its exits: contacting support,
 * the user's ticket list and a web page. Robolectric only records started activities, so next()
 * takes each recorded intent, checks its target and builds that activity with the same intent. The
 * chain then goes on from the activity it built.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.TextView;

import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HelpCenterActivity;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.WebViewActivity;
import com.welreria.library.control.WebViewFragment2;

import org.junit.Test;
import org.robolectric.Robolectric;

import zendesk.support.request.RequestActivity;
import zendesk.support.requestlist.RequestListActivity;

/** Job 16: the help center with its support screens (the request tagged with the device and the user's city), and a web page. */
public class HelpCenterTest extends AppRun {

    /** Builds the activity the given one started last, as the system would. */
    private static <T extends android.app.Activity> T next(android.app.Activity from, Class<T> type) {
        // getNextStartedActivity takes the oldest intent not yet consumed, so each call moves on
        // to the next start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Building with the recorded intent passes its extras to the new activity, and setup()
        // runs it to the resumed state.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void helpCenterOpensSupportTicketsAndWebPages() {
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        home.goToHelpCenter();
        HelpCenterActivity help = next(home, HelpCenterActivity.class);

        help.findViewById(R.id.btn_contact_support).performClick();
        RequestActivity request = next(help, RequestActivity.class);
        // The request screen's first content child holds the ticket's text. It must name the
        // subject, carry the device's Android release and end with ", RVT".
        String text = String.valueOf(((TextView) ((android.view.ViewGroup) request.findViewById(android.R.id.content)).getChildAt(0)).getText());
        assertTrue(text, text.contains("Subject: Parking Ticket Android"));
        assertTrue(text, text.contains("Android " + Build.VERSION.RELEASE));
        assertTrue(text, text.endsWith(", RVT"));

        help.findViewById(R.id.btn_my_tickets).performClick();
        next(help, RequestListActivity.class);

        // The page is served by the test server, so the web view's last loaded URL can be compared
        // exactly.
        String url = server.url() + "web/terms";
        help.gotoWebpage(url, WebViewFragment2.WebViewScreenName.PRIVACY_POLICY);
        WebViewActivity web = next(help, WebViewActivity.class);
        idle();
        assertEquals("Privacy policy", String.valueOf(((TextView) web.findViewById(R.id.webview_screen_name)).getText()));
        assertEquals(url, shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
