package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.welreria.library.AppRun;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.services.SynchronizerCommonService;
import com.welreria.library.services.CloudMessagingService;
import com.welreria.library.utils.ParkingExpireReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Job 21: what runs in the background, driven as the system drives it. */
public class BackgroundTest extends AppRun {

    private List<Notification> posted() {
        Context app = RuntimeEnvironment.getApplication();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification n) {
        return String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    @Test
    public void pushMessageAndExpiryAlarmBecomeNotifications() {
        startApp();

        Bundle push = new Bundle();
        push.putString("type", String.valueOf(CloudMessagingService.TYPE_FINED));
        push.putString("title", "Fine");
        push.putString("text1", "A fine for 1234ABC");
        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));

        Intent alarm = new Intent(RuntimeEnvironment.getApplication(), ParkingExpireReceiver.class).setAction("notification");
        alarm.putExtra("type", "2");
        alarm.putExtra("message", "Parking of 5678XYZ ends at 10:30");
        new ParkingExpireReceiver().onReceive(RuntimeEnvironment.getApplication(), alarm);

        List<Notification> posted = posted();
        assertEquals(2, posted.size());
        assertEquals("Fine", String.valueOf(posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertTrue(posted.stream().anyMatch(n -> text(n).equals("A fine for 1234ABC")));
        assertTrue(posted.stream().anyMatch(n -> text(n).equals("Parking of 5678XYZ ends at 10:30")));
    }

    /** Signs in through the app's client as the login screen does and hands the answer's table versions to the synchronizer. */
    @Test
    public void synchronizerFillsTheDatabaseWithTheRegistries() throws Exception {
        HomeActivity activity = startApp();
        AtomicReference<QueryLoginCityResponse> login = new AtomicReference<>();
        new IntegraApiClient(activity).queryLoginCityBackground("demo@example.com", "demo1234", 1001, false,
                new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {
                    @Override public void callback(QueryLoginCityResponse response) { login.set(response); }
                    @Override public void error() { throw new AssertionError("no answer"); }
                });
        waitFor(() -> login.get() != null);
        QueryLoginCityResponse response = login.get();

        activity.startSyncService(SynchronizerCommonService.eSyncInstallationDataMode.FULL, "1",
                response.syncTablesVersions, response.cityOpt.plateManagement);
        OpenDatabaseHelper db = OpenDatabaseHelper.getHelper(activity);
        waitFor(() -> versionOf(() -> db.getSyncVehicleColorDAO().getSyncVersion("1")) == 2
                && versionOf(() -> db.getSyncVehicleModelDAO().getSyncVersion("1")) == 1);

        assertEquals("Blue", db.getSyncVehicleColorDAO().getByColorId("4", "1").colorDescription);
        assertEquals(3, db.getSyncVehicleModelDAO().queryForAll().size());
        assertEquals(1, db.getSyncLiteralDAO().getSyncVersion("1"));
    }

    private interface Version { long get() throws Exception; }

    private static long versionOf(Version v) {
        try { return v.get(); } catch (Exception e) { return -1; }
    }

    @Test
    public void pushOfAnUnknownTypeShowsNothing() {
        startApp();
        Bundle push = new Bundle();
        push.putString("type", "80");
        push.putString("text1", "Leave");
        Robolectric.buildService(CloudMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        assertEquals(0, posted().size());
    }
}
