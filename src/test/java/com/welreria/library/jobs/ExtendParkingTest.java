/*
 * Extends a running parking and checks two things: the expiry alarm set when parking, and that
 * only the added time is charged. The alarm's trigger time is measured from a timestamp taken just
 * before parking, then rounded to whole minutes. The wheel then picks 20 more minutes, and the
 * balance falls by that price alone.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.ParkingOperationSuccessFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkSelectTimeWheelConfirmationFragment;
import com.welreria.library.control.UserParkSelectTimeWheelFragment;
import com.welreria.library.utils.ParkingExpireReceiver;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

public class ExtendParkingTest extends StreetParkingRun {

    @Test
    public void extendsTheRunningParkingAndChargesOnlyTheAddedTime() {
        HomeActivity activity = atTheMap(ParkOnStreetTest.CENTRE);
        // 30 minutes of Standard (1.20 an hour) cost 0.60
        long parked = System.currentTimeMillis();
        UserParkCurrentParkingFragment current = park(activity, "1234ABC", "Standard", 3, 12);
        // its expiry alarm warns at the city's minutes (10) before the end
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        // The alarm's pending intent must target ParkingExpireReceiver.
        assertEquals(ParkingExpireReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        // For example, a trigger 1,200,000 ms after parked gives 20 minutes: 30 minutes parked
        // minus the 10-minute warning.
        assertEquals(30 - 10, Math.round((alarm.triggerAtTime - parked) / 60000.0));
        click(currentParking(current), R.id.btn_parking_extend);

        // what is left of the 120-minute maximum: 10 to 90 minutes, in 9 steps; the second is 20 minutes
        UserParkSelectTimeWheelFragment wheel = waitForScreen(activity, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, 2, 9);
        assertEquals("20 min", text(wheel, R.id.textview_time));
        click(wheel, R.id.btn_confirm);

        UserParkSelectTimeWheelConfirmationFragment summary = waitForScreen(activity, UserParkSelectTimeWheelConfirmationFragment.class);
        // 20 minutes at 1.20 an hour = 0.40.
        assertEquals("€0.40", text(summary, R.id.total_amount));
        click(summary, R.id.btn_confirm);

        waitForScreen(activity, ParkingOperationSuccessFragment.class);
        // 2000 - 60 - 40 = 1900: the first 30 minutes and the extension, nothing charged twice.
        assertEquals(2000 - 60 - 40, UserModel.single().getUserInfo().getBalance());
    }
}
