/*
 * Pays fines typed or scanned by their number from the merchant's balance of 10000 cents, against
 * the fines held by the test server. fineNumberScreen takes each test from the map through the
 * scanner to the number screen, and typeFine fills in and confirms that screen. refused confirms a
 * number the server turns down and returns the popup's message. The tests compare the summary's
 * fields and the balance charged, or, for refused fines, check that the screen stays and nothing
 * is charged.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.View;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.TicketNumberFragment;
import com.welreria.library.control.TicketSummaryFragment;
import com.welreria.library.control.UserParkMapFragment;

import org.junit.Test;

/** Job 9: pay a fine by its number: summary, payment from the balance, receipt. */
public class PayFineTest extends ScanningRun {

    /** The menu opens the scanner; the user chooses to type the fine's number instead. */
    private TicketNumberFragment fineNumberScreen(HomeActivity activity) {
        // Waiting for the map first ensures sign-in has finished before the menu is opened.
        waitForScreen(activity, UserParkMapFragment.class);
        openMenu(activity, HomeBaseActivity.FRAGMENT_PAY_TICKET_MENU);
        QRScanActivity scanner = openedScanner(activity, QRScanActivity.ACTION_SCAN_TICKET);
        // Tapping the ticket area chooses typing over scanning; returnToApp then hands control
        // from the scanner back to the activity.
        scanner.findViewById(R.id.ticket_layout).performClick();
        returnToApp(activity, scanner);
        return waitForScreen(activity, TicketNumberFragment.class);
    }

    private void typeFine(TicketNumberFragment screen, String number) {
        // type() fills the number field before confirm is pressed.
        type(screen.getView().findViewById(R.id.if_et_input), number);
        click(screen, R.id.btn_confirm);
    }

    @Test
    public void paysTheFineTypedAndChargesItsAmountToTheBalance() {
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        typeFine(fineNumberScreen(activity), "1001");

        TicketSummaryFragment summary = waitForScreen(activity, TicketSummaryFragment.class);
        assertEquals("1234ABC", text(summary, R.id.license));
        assertEquals("€40.00", text(summary, R.id.amount));
        assertEquals("Overstay", text(summary, R.id.fine_type));
        assertEquals("Parked past the end of the paid time", text(summary, R.id.fine_reason));
        // The three breakdown rows joined into one line: a 40.00 fine with no fee and no VAT.
        assertEquals("Fine €40.00, Fee €0.00, VAT €0.00", text(summary, R.id.rate_label) + " " + text(summary, R.id.rate_amount) + ", "
                + text(summary, R.id.service_label) + " " + text(summary, R.id.service_amount) + ", "
                + text(summary, R.id.vat_label) + " " + text(summary, R.id.vat_amount));
        click(summary, R.id.btn_confirm);

        // The receipt replaces the summary with a new TicketSummaryFragment, so the wait excludes
        // the summary still on screen.
        waitFor(() -> shown(activity) instanceof TicketSummaryFragment && shown(activity) != summary && shown(activity).getView() != null);
        TicketSummaryFragment receipt = (TicketSummaryFragment) shown(activity);
        assertEquals(activity.getString(R.string.ticket_success), text(receipt, R.id.ticket_title));
        assertEquals("€40.00", text(receipt, R.id.amount));
        // 10000 - 4000 cents: the 40.00 fine.
        assertEquals(10000 - 4000, UserModel.single().getUserInfo().getBalance());
    }

    /** A fine with a fee: the payment is the total the summary shows, fee included. */
    @Test
    public void aFineWithAFeeIsPaidWithItsFee() {
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        typeFine(fineNumberScreen(activity), "1005");

        TicketSummaryFragment summary = waitForScreen(activity, TicketSummaryFragment.class);
        // 31.50 is the total with the fee included, and 3150 cents is what the balance loses.
        assertEquals("€31.50", text(summary, R.id.amount));
        click(summary, R.id.btn_confirm);

        waitFor(() -> shown(activity) instanceof TicketSummaryFragment && shown(activity) != summary && shown(activity).getView() != null);
        assertEquals(10000 - 3150, UserModel.single().getUserInfo().getBalance());
    }

    /** The fine number screen's scan area: the scanned fine's summary opens. */
    @Test
    public void theFineNumberScreenScansTheFine() throws Exception {
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        // The number screen's scan area opens the fine scanner again.
        click(fineNumberScreen(activity), R.id.qr_layout);
        scan(activity, openedScanner(activity, QRScanActivity.ACTION_SCAN_TICKET), "1001");

        assertEquals("1001", text(waitForScreen(activity, TicketSummaryFragment.class), R.id.fine_number));
    }

    /** A fine the server can't charge (unknown, paid, expired): the app's message for its answer, the balance untouched. */
    @Test
    public void finesThatCantBePaidShowWhyAndChargeNothing() {
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        TicketNumberFragment screen = fineNumberScreen(activity);
        // The city's term for a fine number, which each expected message takes as the app formats
        // it.
        String lit = AppConfigurationManager.getInstance().getConfiguration().cityFineNumberLit;

        // 9999 is unknown to the server, 1002 is already paid and 1003 is past its payment period;
        // the last two messages also carry the fine's plate.
        assertEquals(activity.getString(R.string.pt_summary_error_fine_number_not_found, lit), refused(screen, "9999"));
        assertEquals(activity.getString(R.string.pt_summary_error_fine_number_already_paid, "1234ABC", lit), refused(screen, "1002"));
        assertEquals(activity.getString(R.string.pt_summary_error_payment_period_has_expired, "5678XYZ", lit), refused(screen, "1003"));
        // No refusal replaced the number screen: the same fragment is still shown.
        assertSame(screen, shown(activity));
        assertEquals(10000, UserModel.single().getUserInfo().getBalance());
    }

    /** Types the number and confirms; returns the message the popup shows, after its OK gives the confirm button back. */
    private String refused(TicketNumberFragment screen, String number) {
        View confirm = screen.getView().findViewById(R.id.btn_confirm);
        type(screen.getView().findViewById(R.id.if_et_input), number);
        String message = pressPopup(confirm::performClick);
        // After OK the confirm button is visible again, so the next number can be confirmed on the
        // same screen.
        assertEquals(View.VISIBLE, confirm.getVisibility());
        return message;
    }
}
