/*
 * Drives the current-parking panel end to end against the test server: park, then leave early,
 * cancel, stop a start-and-stop parking, or change the plate. Balances are in hundredths, so the
 * demo user's 20.00 is 2000, and each test checks both the screens' text and the balance held by
 * UserModel or the server. Dialogs open in their own windows, so dialogWith searches every root
 * view the window manager holds. cityClockPastTheEnd reaches into the leave screen's private
 * response and clock by reflection, so that the confirm tap comes only after the app counts the
 * parking as ended. closeApp tears the activity down after each test.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HistoryFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.UserParkChangePlateFragment;
import com.welreria.library.view.PullRefreshContainerView;
import com.welreria.library.control.LeaveParkingFragment;
import com.welreria.library.control.LeaveParkingReceiptFragment;
import com.welreria.library.control.ParkingOperationCancelSuccessFragment;
import com.welreria.library.control.ParkingOperationSuccessFragment;
import com.welreria.library.control.UserParkReceiptFragment;
import com.welreria.library.control.UserParkStartParkingFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.welreria.library.control.LeaveParkingBaseFragment;
import com.welreria.library.utils.UiUtils;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.After;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/** Job 6: the current parkings' panel, leaving early with the refund of the unused time, cancelling. */
public class CurrentParkingsTest extends StreetParkingRun {

    /** A point inside zone 101 (Centre: tariffs Standard and Start and stop). */
    static final LatLng CENTRE = new LatLng(40.003, -3.700);

    /** The demo user (20.00) parks 1234ABC for 30 minutes of Standard (1.20 an hour): 0.60 paid. */
    private Fragment parkedPanel(HomeActivity activity) {
        UserParkCurrentParkingFragment list = park(activity, "1234ABC", "Standard", 3, 12);
        Fragment panel = currentParking(list);
        assertEquals("1234ABC", text(panel, R.id.parking_information_plate));
        // 2000 - 60: the 0.60 for 30 minutes at 1.20 an hour has been taken from the 20.00
        // balance.
        assertEquals(2000 - 60, UserModel.single().getUserInfo().getBalance());
        return panel;
    }

    /** The app's dialog (view.Toast's popup) on screen with the message. */
    private static View dialogWith(HomeActivity activity, String message) {
        // Each window the shadow window manager tracks for the activity is checked. A dialog is
        // its own window, so it is not found in the activity's view tree.
        for (View root : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            TextView text = root.findViewById(R.id.textview_dialog_message);
            // contentEquals compares the characters of any CharSequence, so a styled text still
            // matches the plain message.
            if (text != null && message.contentEquals(text.getText())) return root;
        }
        // A null result means the dialog is not up yet; callers poll for it inside waitFor.
        return null;
    }

    /**
     * Waits until the screen's city clock (device time plus the offset the app took from the server's
     * times, which come in whole seconds) has reached the end date the server gave the leaving: only
     * then does the app take the parking as ended and show the receipt. A user's tap comes later.
     */
    private void cityClockPastTheEnd(LeaveParkingFragment leave) {
        try {
            // The field and method are looked up on LeaveParkingBaseFragment, where they are
            // declared, and made accessible. The reflective calls work on the LeaveParkingFragment
            // instance passed in.
            Field response = LeaveParkingBaseFragment.class.getDeclaredField("response");
            response.setAccessible(true);
            DateTime end = UiUtils.getDateTimeFromString(((QueryUnParkingOperationResponse.Refund) response.get(leave)).endDate);
            Method now = LeaveParkingBaseFragment.class.getDeclaredMethod("getCurrentTime");
            now.setAccessible(true);
            // The wait ends once end is not after the app's own current time, that is, when now >=
            // end.
            waitFor(() -> {
                try {
                    return !end.isAfter((DateTime) now.invoke(leave));
                } catch (ReflectiveOperationException e) {
                    // Reflection failures here and below are rethrown as AssertionError so the
                    // test fails with the cause attached.
                    throw new AssertionError(e);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The panels refresh on a timer until their screen is destroyed. */
    @After
    public void closeApp() {
        // The lifecycle steps run in order: pause, stop, destroy. When no controller was set,
        // nothing is done.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void leavingAtOnceRefundsTheTimeNotUsed() {
        HomeActivity activity = atTheMap(CENTRE);
        click(parkedPanel(activity), R.id.btn_parking_unpark);

        // left at once, the tariff's first step (10 minutes, 0.20) is charged: 0.40 of 0.60 back
        LeaveParkingFragment leave = waitForScreen(activity, LeaveParkingFragment.class);
        assertEquals("€0.40", text(leave, R.id.ul_refund_amount));
        assertEquals("Stop parking", text(leave, R.id.confirm_label));
        cityClockPastTheEnd(leave);
        click(leave, R.id.btn_confirm);

        LeaveParkingReceiptFragment receipt = waitForScreen(activity, LeaveParkingReceiptFragment.class);
        assertEquals("1234ABC", text(receipt, R.id.parking_information_plate));
        assertEquals("€0.40", text(receipt, R.id.ul_refund_amount));
        // 2000 - 60 + 40 = 1980: the refund of 0.40 lands on the balance.
        assertEquals(2000 - 60 + 40, UserModel.single().getUserInfo().getBalance());

        // the device's Back key on the receipt goes home, to the map
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
        waitForScreen(activity, UserParkMapFragment.class);
    }

    @Test
    public void cancellingWithinTheCitysMinutesGivesAllBackAfterTheWarning() {
        HomeActivity activity = atTheMap(CENTRE);
        Fragment panel = parkedPanel(activity);
        click(panel, R.id.btn_parking_cancel);

        // the warning's first button keeps the parking running on the server
        View[] warning = new View[1];
        waitFor(() -> (warning[0] = dialogWith(activity, activity.getString(R.string.stop_msg1))) != null);
        assertEquals("Keep parking", ((TextView) warning[0].findViewById(R.id.textview_button_dialog_1)).getText().toString());
        warning[0].findViewById(R.id.linear_layout_dialog_button_1).performClick();
        idle();
        // A fresh server sign-in reads the balance the server holds, apart from the app's cached
        // model: still 1940 after keeping the parking.
        assertEquals(2000 - 60, serverLogin("demo@example.com", "demo1234").getBalance());
        // server.received records request names; zero cancels shows the first button sent nothing.
        assertEquals(0, java.util.Collections.frequency(server.received, "CancelParkingOperation"));

        // the second button goes on, once; its label must say so
        click(panel, R.id.btn_parking_cancel);
        waitFor(() -> (warning[0] = dialogWith(activity, activity.getString(R.string.stop_msg1))) != null);
        assertEquals("End parking", ((TextView) warning[0].findViewById(R.id.textview_button_dialog_2)).getText().toString());
        warning[0].findViewById(R.id.linear_layout_dialog_button_2).performClick();
        idle();

        ParkingOperationCancelSuccessFragment done = waitForScreen(activity, ParkingOperationCancelSuccessFragment.class);
        // The whole 0.60 comes back, so the balance returns to exactly 2000, and exactly one
        // cancel request reaches the server.
        assertEquals("Your parking has been cancelled. €0.60 has been refunded.", text(done, R.id.textview_second_label));
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());
        assertEquals(1, java.util.Collections.frequency(server.received, "CancelParkingOperation"));
    }

    @Test
    public void stoppingAStartAndStopParkingChargesTheTimeParked() {
        HomeActivity activity = atTheMap(CENTRE);
        chooseTariff(activity, "1234ABC", "Start and stop");
        click(waitForScreen(activity, UserParkStartParkingFragment.class), R.id.pay_button_container);
        pressContinue();
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        Fragment panel = currentParking(waitForScreen(activity, UserParkCurrentParkingFragment.class));
        // Starting a start-and-stop parking charges nothing up front, so the balance stays at 2000
        // until it is stopped.
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());

        click(panel, R.id.btn_parking_stop);
        View[] popup = new View[1];
        waitFor(() -> (popup[0] = dialogWith(activity, activity.getString(R.string.stop_msg1))) != null);
        popup[0].findViewById(R.id.linear_layout_dialog_button_2).performClick();
        idle();

        // stopped within a minute: the tariff's least time, 5 minutes at 1.00 an hour, is charged
        UserParkReceiptFragment receipt = waitForScreen(activity, UserParkReceiptFragment.class);
        assertEquals("1234ABC", text(receipt, R.id.parking_information_plate));
        // 5 minutes at 100 an hour is 100 × 5 / 60 = 8.33 hundredths, shown as €0.09.
        assertEquals("€0.09", text(receipt, R.id.total_amount));
        assertEquals(1, java.util.Collections.frequency(server.received, "StopParkingOperation"));
    }

    @Test
    public void changingThePlateOfTheRunningParkingMovesItToTheOtherCar() {
        HomeActivity activity = atTheMap(CENTRE);
        parkedPanel(activity);
        openMenu(activity, HomeBaseActivity.FRAGMENT_HISTORY);
        HistoryFragment history = waitForScreen(activity, HistoryFragment.class);
        GridView list = ((PullRefreshContainerView) history.getView().findViewById(R.id.operationsGridViewContainer)).getList();
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View edit = null;
        // Cells are built fresh from the adapter and scanned until the first one that shows its
        // edit-plate button. If no cell shows it, edit stays null and the click below fails the
        // test.
        for (int n = 0; n < list.getAdapter().getCount() && edit == null; n++) {
            View cell = list.getAdapter().getView(n, null, list);
            View button = cell.findViewById(R.id.btn_edit_plate);
            if (button != null && button.getVisibility() == View.VISIBLE) edit = button;
        }
        edit.performClick();
        idle();

        UserParkChangePlateFragment change = waitForScreen(activity, UserParkChangePlateFragment.class);
        ((TextView) change.getView().findViewById(R.id.edit_number)).setText("5678XYZ");
        click(change, R.id.btn_confirm);
        // Waiting until the change-plate screen is gone shows the confirm went through before the
        // panel is reopened.
        waitFor(() -> !(shown(activity) instanceof UserParkChangePlateFragment));

        activity.goToCurrentParkings();
        Fragment panel = currentParking(waitForScreen(activity, UserParkCurrentParkingFragment.class));
        assertEquals("5678XYZ", text(panel, R.id.parking_information_plate));
    }
}
