package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.LeaveParkingFragment;
import com.welreria.library.control.LeaveParkingReceiptFragment;
import com.welreria.library.control.ParkingOperationCancelSuccessFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Job 6: the current parkings' panel, leaving early with the refund of the unused time, cancelling. */
public class CurrentParkingsTest extends StreetParkingRun {

    /** A point inside zone 101 (Centre: tariffs Standard and Start and stop). */
    static final LatLng CENTRE = new LatLng(40.003, -3.700);

    /** The demo user (20.00) parks 1234ABC for 30 minutes of Standard (1.20 an hour): 0.60 paid. */
    private Fragment parkedPanel(HomeActivity activity) {
        UserParkCurrentParkingFragment list = park(activity, "1234ABC", "Standard", 3, 12);
        Fragment panel = currentParking(list);
        assertEquals("1234ABC", text(panel, R.id.parking_information_plate));
        assertEquals(2000 - 60, UserModel.single().getUserInfo().getBalance());
        return panel;
    }

    @Test
    public void leavingAtOnceRefundsTheTimeNotUsed() {
        HomeActivity activity = atTheMap(CENTRE);
        click(parkedPanel(activity), R.id.btn_parking_unpark);

        // left at once, the tariff's first step (10 minutes, 0.20) is charged: 0.40 of 0.60 back
        LeaveParkingFragment leave = waitForScreen(activity, LeaveParkingFragment.class);
        assertEquals("€0.40", text(leave, R.id.ul_refund_amount));
        click(leave, R.id.btn_confirm);

        LeaveParkingReceiptFragment receipt = waitForScreen(activity, LeaveParkingReceiptFragment.class);
        assertEquals("1234ABC", text(receipt, R.id.parking_information_plate));
        assertEquals("€0.40", text(receipt, R.id.ul_refund_amount));
        assertEquals(2000 - 60 + 40, UserModel.single().getUserInfo().getBalance());
    }

    @Test
    public void cancellingWithinTheCitysMinutesGivesAllBackAfterTheWarning() {
        HomeActivity activity = atTheMap(CENTRE);
        click(parkedPanel(activity), R.id.btn_parking_cancel);

        // the warning's second button goes on; its label must say so
        PopupWindow warning = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        TextView goOn = warning.getContentView().findViewById(R.id.textview_button_dialog_2);
        assertEquals(activity.getString(R.string.stop_btn2), goOn.getText().toString());
        assertEquals("End parking", goOn.getText().toString());
        warning.getContentView().findViewById(R.id.linear_layout_dialog_button_2).performClick();
        idle();

        ParkingOperationCancelSuccessFragment done = waitForScreen(activity, ParkingOperationCancelSuccessFragment.class);
        assertEquals("Your parking has been cancelled. €0.60 has been refunded.", text(done, R.id.textview_second_label));
        assertEquals(2000, UserModel.single().getUserInfo().getBalance());
    }
}
