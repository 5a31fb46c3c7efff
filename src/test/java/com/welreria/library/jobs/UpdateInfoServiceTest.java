package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.UpdateNBlockBalanceforTollResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.services.UpdateInfoService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Job 21: the update-info service, started at sign-in, refreshes the user's info each session timeout. */
public class UpdateInfoServiceTest extends AppRun {

    @Test
    public void refreshBringsTheBalanceChangedOnTheServerIntoTheApp() throws Exception {
        server.setSessionTimeout(1); // minutes: the service's period
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());

        // a call the app's screens don't make: the bridge toll paid from this account, its answer not kept
        AtomicReference<UpdateNBlockBalanceforTollResponse> paid = new AtomicReference<>();
        new IntegraApiClient(home).updateNBlockBalanceforToll(null, "TOLL-1", new IntegraBaseApiClient.ApiCallback<UpdateNBlockBalanceforTollResponse>() {
            @Override public void callback(UpdateNBlockBalanceforTollResponse data) { paid.set(data); }
            @Override public void error() { throw new AssertionError("no answer"); }
        });
        waitFor(() -> paid.get() != null);
        assertEquals(1, paid.get().result);
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());

        // the service's timer fires after a minute
        long end = System.currentTimeMillis() + 90000;
        while (UserModel.single().getUserInfo().getBalance() != 1750) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no refresh");
            idle();
            Thread.sleep(200);
        }

        // signing out stops it: the device ends the service
        home.findViewById(R.id.slide_menu_logout).performClick();
        idle();
        Intent stopped = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService();
        assertEquals(UpdateInfoService.class.getName(), stopped.getComponent().getClassName());
        service(UpdateInfoService.class.getName()).onDestroy();
    }
}
