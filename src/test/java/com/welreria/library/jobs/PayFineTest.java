package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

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
        waitForScreen(activity, UserParkMapFragment.class);
        openMenu(activity, HomeBaseActivity.FRAGMENT_PAY_TICKET_MENU);
        QRScanActivity scanner = openedScanner(activity, QRScanActivity.ACTION_SCAN_TICKET);
        scanner.findViewById(R.id.ticket_layout).performClick();
        returnToApp(activity, scanner);
        return waitForScreen(activity, TicketNumberFragment.class);
    }

    private void typeFine(TicketNumberFragment screen, String number) {
        ((TextView) screen.getView().findViewById(R.id.if_et_input)).setText(number);
        click(screen, R.id.btn_confirm);
    }

    @Test
    public void paysTheFineTypedAndChargesItsAmountToTheBalance() {
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        typeFine(fineNumberScreen(activity), "F-1001");

        TicketSummaryFragment summary = waitForScreen(activity, TicketSummaryFragment.class);
        assertEquals("1234ABC", text(summary, R.id.license));
        assertEquals("€40.00", text(summary, R.id.amount));
        click(summary, R.id.btn_confirm);

        waitFor(() -> shown(activity) instanceof TicketSummaryFragment && shown(activity) != summary && shown(activity).getView() != null);
        TicketSummaryFragment receipt = (TicketSummaryFragment) shown(activity);
        assertEquals(activity.getString(R.string.ticket_success), text(receipt, R.id.ticket_title));
        assertEquals("€40.00", text(receipt, R.id.amount));
        assertEquals(10000 - 4000, UserModel.single().getUserInfo().getBalance());
    }
}
