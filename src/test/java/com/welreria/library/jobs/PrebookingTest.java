/*
 * Books street parking by whole days in a zone that offers a day tariff. Each test goes from the
 * map through the plate and the tariff to a calendar of seven days. One test pays for two days and
 * follows the booking to its receipt. The other chooses days costing more than the balance and
 * checks that the app sends the user to a recharge screen instead.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.Spinner;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.ParkingOperationSuccessFragment;
import com.welreria.library.control.UserBuyCreditFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkDateSelectionFragment;
import com.welreria.library.control.UserParkReceiptPrebookingFragment;
import com.welreria.library.control.UserParkTimePrebookingDaysFragment;

import org.junit.Test;

public class PrebookingTest extends StreetParkingRun {

    /** A point inside zone 103 (Riverside: tariffs Long stay, Start and stop, Day booking). */
    static final LatLng RIVERSIDE = new LatLng(39.995, -3.700);

    @Test
    public void booksTheDaysChosenOnTheCalendarAtTheDayPrice() {
        HomeActivity activity = atTheMap(RIVERSIDE);
        // tomorrow and the day after, 9.00 a day
        chooseDays(activity, 1, 2);

        UserParkTimePrebookingDaysFragment summary = waitForScreen(activity, UserParkTimePrebookingDaysFragment.class);
        // Two days at 9.00 each give 18.00.
        assertEquals("€18.00", text(summary, R.id.total_amount));
        click(summary, R.id.btn_confirm);

        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        // The 1800 paid comes out of the 2000 balance, leaving 200.
        assertEquals(2000 - 1800, UserModel.single().getUserInfo().getBalance());
        UserParkCurrentParkingFragment current = waitForScreen(activity, UserParkCurrentParkingFragment.class);
        click(currentParking(current), R.id.btn_show_receipt);
        assertEquals("€18.00", text(waitForScreen(activity, UserParkReceiptPrebookingFragment.class), R.id.total_amount));
    }

    @Test
    public void daysThatCostMoreThanTheBalanceOfferOnlyRechargesThatCoverTheMissingAmount() {
        HomeActivity activity = atTheMap(RIVERSIDE);
        // three days cost 27.00 of a balance of 20.00: 7.00 are missing, so 5.00 is not offered
        chooseDays(activity, 1, 2, 3);

        UserBuyCreditFragment recharge = waitForScreen(activity, UserBuyCreditFragment.class);
        Spinner amounts = recharge.getView().findViewById(R.id.amount);
        // Two amounts remain and the smallest is 1000; with 7.00 missing, 500 would not cover it.
        assertEquals(2, amounts.getAdapter().getCount());
        assertEquals(1000, amounts.getAdapter().getItem(0));
        // Nothing is charged while the user is sent to recharge.
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());
    }

    /** From the map's zone: the plate, the day tariff, and the days (0 is today) on the calendar. */
    private void chooseDays(HomeActivity activity, int... chosen) {
        chooseTariff(activity, "1234ABC", "Day booking");

        UserParkDateSelectionFragment dates = waitForScreen(activity, UserParkDateSelectionFragment.class);
        ViewGroup days = dates.getView().findViewById(R.id.calendar_list);
        // The calendar rows are added after the screen opens, so clicking before all seven exist
        // would reach a missing child.
        waitFor(() -> days.getChildCount() == 7);
        // Each index is a child position counted from today at 0, so 1 and 2 are tomorrow and the
        // day after.
        for (int day : chosen) days.getChildAt(day).findViewById(R.id.parking_date_layout).performClick();
        // The screen's counter must equal the number of days clicked.
        assertEquals(String.valueOf(chosen.length), text(dates, R.id.textview_num_selected_days));
        click(dates, R.id.btn_confirm);
    }
}
