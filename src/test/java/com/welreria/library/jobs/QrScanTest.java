/*
 * Checks that scanning a fine's QR code from the pay-ticket menu opens that fine's summary with
 * its plate and amount.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.TicketSummaryFragment;
import com.welreria.library.control.UserParkMapFragment;

import org.junit.Test;

/** Job 22: the QR scanner decodes the camera's frame and the app goes on with the code it read. */
public class QrScanTest extends ScanningRun {

    @Test
    public void scannedFineCodeOpensThatFinesSummary() throws Exception {
        HomeActivity activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        openMenu(activity, HomeBaseActivity.FRAGMENT_PAY_TICKET_MENU);

        // openedScanner checks that the app asked for a ticket scan; scan then feeds a frame
        // holding "1001", waits for the scanner to finish and delivers its result to the activity.
        scan(activity, openedScanner(activity, QRScanActivity.ACTION_SCAN_TICKET), "1001");

        TicketSummaryFragment summary = waitForScreen(activity, TicketSummaryFragment.class);
        // The summary must show the scanned number together with the fine's plate and amount.
        assertEquals("1001", text(summary, R.id.fine_number));
        assertEquals("1234ABC", text(summary, R.id.license));
        assertEquals("€40.00", text(summary, R.id.amount));
    }
}
