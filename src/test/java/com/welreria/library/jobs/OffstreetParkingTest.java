package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserParkOffstreetReceiptFragment;
import com.welreria.library.control.UserParkOffstreetSelectionFragment;
import com.welreria.library.control.UserParkOffstreetSumaryFragment;
import com.welreria.library.control.UserParkSelectPlateFragment;

import org.junit.Test;

/** Job 8: leaving a car park: the installation, the ticket's code scanned, a discount, the exit paid. */
public class OffstreetParkingTest extends ScanningRun {

    private static int cents(String money) {
        return Math.round(Float.parseFloat(money.replaceAll("[^0-9.]", "")) * 100);
    }

    @Test
    public void paysTheExitOfTheScannedTicketLessItsDiscount() throws Exception {
        HomeActivity activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        // the menu entry asks for a GPS fix LocationSmartManager never gets here: the screen it opens
        activity.switchFragment(new UserParkOffstreetSelectionFragment());
        ListView installations = waitForScreen(activity, UserParkOffstreetSelectionFragment.class).getView().findViewById(R.id.zone_list);
        installations.performItemClick(installations.getAdapter().getView(0, null, installations), 0, 0);
        idle();
        clickRow(waitForScreen(activity, UserParkSelectPlateFragment.class), "1234ABC");

        // T-1001 entered the Station car park (2.00 an hour) about 95 minutes ago
        scan(activity, openedScanner(activity, QRScanActivity.ACTION_SCAN_PARKING_CODE), "T-1001");
        UserParkOffstreetSumaryFragment summary = waitForScreen(activity, UserParkOffstreetSumaryFragment.class);
        assertEquals("1234ABC", text(summary, R.id.tv_plate_number));
        int exit = cents(text(summary, R.id.total_amount));
        assertEquals(320, exit, 3);

        // D-30 takes 30 minutes (1.00) off the time charged
        click(summary, R.id.btn_scan_discount);
        scan(activity, openedScanner(activity, QRScanActivity.ACTION_SCAN_DISCOUNT), "D-30");
        int discounted = exit - 100;
        waitFor(() -> cents(text(summary, R.id.total_amount)) == discounted);
        assertEquals("€1.00", text(summary, R.id.discounts));
        // the amount row keeps the amount before the discount, beside the discount row
        assertEquals(exit, cents(text(summary, R.id.amount)));
        click(summary, R.id.btn_confirm);

        UserParkOffstreetReceiptFragment receipt = waitForScreen(activity, UserParkOffstreetReceiptFragment.class);
        assertEquals(discounted, cents(text(receipt, R.id.total_amount)));
        assertEquals(2000 - discounted, UserModel.single().getUserInfo().getBalance());
    }
}
