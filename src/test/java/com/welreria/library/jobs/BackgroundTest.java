/*
 * Drives the app's background parts directly, the way the system would call them, and checks what
 * they leave behind. The app's services and receivers are built with Robolectric or created with
 * new and called directly. The first and last tests push or alarm into CloudMessagingService and
 * ParkingExpireReceiver and count the notifications posted. The two sign-in tests poll the
 * OpenDatabaseHelper DAOs, or read the map-data folder, until the data fetched after sign-in is in
 * place. The widget test creates a ParkingWidget and picks a plate in its configure screen. It
 * then sends an expiration broadcast to the updater receiver and runs the updater service.
 * Finally, it checks the redrawn views and the repeating alarm.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.Spinner;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.PrerequisitesFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.services.DesktopWidgetUpdaterBroadcastReceiver;
import com.welreria.library.services.DesktopWidgetUpdaterService;
import com.welreria.library.services.ParkingWidget;
import com.welreria.library.services.ParkingWidgetConfigureActivity;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.services.CloudMessagingService;
import com.welreria.library.utils.ParkingExpireReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Job 21: what runs in the background, driven as the system drives it. */
public class BackgroundTest extends AppRun {

    /**
     * Reads every notification posted so far through the NotificationManager shadow. Counts
     * therefore cover all of the current test.
     */
    private List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * String.valueOf turns a missing text into "null", so the comparisons never throw on null.
     */
    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushMessageAndExpiryAlarmBecomeNotifications() {
        // The app is started first, so the push and the alarm reach a running app.
        startApp();

        Bundle push = new Bundle();
        // Push data values are strings, so the type constant is sent as its text form.
        push.putString("type", String.valueOf(CloudMessagingService.TYPE_FINED));
        push.putString("title", "Fine");
        push.putString("text1", "A fine for 1234ABC");
        // The service is created and given the message directly, as Firebase would deliver it.
        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        // onReceive is called directly, as it would be when the alarm fires, with action
        // "notification" and type "2".
        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ParkingExpireReceiver.class).setAction("notification");
        alarm.putExtra("type", "2");
        alarm.putExtra("message", "Parking of 5678XYZ ends at 10:30");
        new ParkingExpireReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);

        List<Notification> posted = posted();
        // Exactly two: one from the push and one from the alarm.
        assertEquals(2, posted.size());
        assertTrue(posted.stream().anyMatch(n -> "Fine".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
        assertTrue(posted.stream().anyMatch(n -> text(n).equals("A fine for 1234ABC")));
        assertTrue(posted.stream().anyMatch(n -> text(n).equals("Parking of 5678XYZ ends at 10:30")));
    }

    /** Signing in hands the city's table versions to the synchronizer, which fetches the registries into the database. */
    @Test
    public void synchronizerFillsTheDatabaseWithTheRegistries() throws Exception {
        signIn("demo@example.com", "demo1234");
        // The versions are polled through versionOf, so a DAO call that throws while the sync is
        // still running gives -1 and the wait goes on rather than failing the test.
        waitFor(() -> versionOf(() -> db().getSyncVehicleColorDAO().getSyncVersion("1")) == 2
                && versionOf(() -> db().getSyncVehicleCountryDAO().getSyncVersion("1")) == 1);
        OpenDatabaseHelper db = db();

        assertEquals("Blue", db.getSyncVehicleColorDAO().getByColorId("4", "1").colorDescription);
        assertEquals(3, db.getSyncVehicleModelDAO().queryForAll().size());
        assertEquals(1, db.getSyncLiteralDAO().getSyncVersion("1"));
        // a literal in two languages keeps a row for each
        waitFor(() -> versionOf(() -> db().getSyncLiteralLanguageDAO().getSyncVersion("1")) == 1);
        // The same literal and city ids, differing only in the last argument, give two rows with
        // different text.
        assertEquals("Car", db.getSyncLiteralLanguageDAO().getByLiteralId("1", "1", 1).literal);
        assertEquals("Auto", db.getSyncLiteralLanguageDAO().getByLiteralId("1", "1", 5).literal);
    }

    private static OpenDatabaseHelper db() {
        return OpenDatabaseHelper.getHelper(RuntimeEnvironment.getApplication());
    }

    /**
     * Unlike LongSupplier, this interface lets a lambda throw checked exceptions, which the DAO
     * calls declare.
     */
    private interface Version { long get() throws Exception; }

    /**
     * Returns -1 on any exception; this never equals the awaited versions 2 and 1.
     */
    private static long versionOf(Version v) {
        try { return v.get(); } catch (Exception e) { return -1; }
    }

    /** After sign-in the map of a street-sections city needs its data package: the prerequisites screen fetches and unpacks it. */
    @Test
    public void prerequisitesDownloadTheMapDataPackage() throws Exception {
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        // The version of the map data is kept per folder, and 1 shows the package was fetched and
        // recorded.
        File folder = PrerequisitesFragment.getMapDataFolder(home);
        assertEquals(1, OpenDatabaseHelper.getHelper(home).getMapDataVersionDAO(folder).getMapDataVersion());
        List<String> streets = Files.readAllLines(new File(folder, "streets.txt").toPath());
        // The second line of streets.txt holds semicolon-separated fields of one street.
        assertEquals("2;EXT-2;River Road", streets.get(1));
        // The downloaded archive is not left in the folder once its contents are there.
        assertFalse(new File(folder, "mapdata.zip").exists());
    }

    /** The user places the widget, picks a plate in its configure screen; the updater keeps it current. */
    @Test
    public void widgetShowsTheChosenPlateAndItsRemainingTime() {
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        Context app = RuntimeEnvironment.getApplication();
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // This creates a widget instance with the widget's layout, as a launcher would when the
        // user places it.
        int widgetId = widgets.createWidget(ParkingWidget.class, R.layout.parking_widget);

        Intent configure = new Intent(app, ParkingWidgetConfigureActivity.class).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        ParkingWidgetConfigureActivity screen = Robolectric.buildActivity(ParkingWidgetConfigureActivity.class, configure).setup().get();
        Spinner plates = screen.findViewById(R.id.widget_spinner_plates);
        // Index 1 of the plate list is 5678XYZ. The idle step lets the spinner's selection reach
        // the screen before the add button is clicked.
        plates.setSelection(1);
        idle();
        screen.findViewById(R.id.add_button).performClick();
        // Adding finishes the configure screen and has already drawn the chosen plate on the
        // widget.
        assertTrue(screen.isFinishing());
        assertEquals("5678XYZ", text(widgets.getViewFor(widgetId), R.id.appwidget_plate));

        // a parking of that plate ends in 90 minutes: the app's broadcast reaches the updater
        long end = System.currentTimeMillis() + 90 * 60000L + 30000L;
        Intent expiration = new Intent("ParkingExpirationAction").putExtra("type", "2")
                .putExtra("plate", "5678XYZ").putExtra("endTimeMillis", end);
        // The receiver is called directly with the app's own expiration action, plate and end
        // time.
        new DesktopWidgetUpdaterBroadcastReceiver().onReceive(app, expiration);
        assertEquals("90'", text(widgets.getViewFor(widgetId), R.id.appwidget_text));

        // the updater service keeps a repeating alarm that redraws the widget
        Robolectric.buildIntentService(DesktopWidgetUpdaterService.class, new Intent(app, DesktopWidgetUpdaterService.class))
                .create().handleIntent();
        // After the updater service has handled its intent, its repeating alarm fires every 10,000
        // ms, that is 10 seconds.
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        assertEquals(10000L, alarms.getNextScheduledAlarm().interval);
    }

    @Test
    public void pushOfAnUnknownTypeShowsNothing() {
        // The app is started, so only the unknown push type decides the outcome.
        startApp();
        Bundle push = new Bundle();
        push.putString("type", "80");
        push.putString("text1", "Leave");
        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        // A push of type "80" posts no notification at all.
        assertEquals(0, posted().size());
    }
}
