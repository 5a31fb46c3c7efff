/*
 * Walks one payment through the mobile payment gateway. The user first registers an account from
 * the recharge menu, and the app's gateway switches once the registration has gone out. A fine
 * typed by its number is then paid by bank transfer instead of from the balance. The info screen
 * shows the payee and the amount, the transfer screen takes a reference, and the summary sends the
 * payment after a delay. The test moves Robolectric's main looper clock forward to let each delay
 * run, and the balance stays at 10000 cents throughout.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.control.ChargeAuthorizedFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.HomeBaseActivity;
import com.welreria.library.control.ParkeaP2CCallFragment;
import com.welreria.library.control.ParkeaP2CInfoFragment;
import com.welreria.library.control.ParkeaP2CTransferFragment;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.TicketNumberFragment;
import com.welreria.library.control.TicketSummaryFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserRechargeFragment;

import org.junit.Test;

import java.time.Duration;

/** Job 23: a user registers a Parkea P2C account (call screen), then pays a fine by bank transfer: info, transfer reference, receipt. */
public class ParkeaP2CTest extends ScanningRun {

    @Test
    public void paysAFineByTransferWithItsReferenceAndKeepsTheBalance() {
        // Turns the gateway on in the test server, so the recharge grid offers mobile payment.
        server.setP2CGateway(true);
        HomeActivity activity = signIn("merchant@example.com", "shop1234");
        waitForScreen(activity, UserParkMapFragment.class);

        // the recharge menu offers the city's mobile payment: the user registers the account paid from
        activity.goToUserBalance();
        RechargeTest.tap(waitForScreen(activity, UserRechargeFragment.class).getView().findViewById(R.id.gridview), "Mobile payment");
        ParkeaP2CCallFragment call = waitForScreen(activity, ParkeaP2CCallFragment.class);
        ((Spinner) call.getView().findViewById(R.id.sp_bank)).setSelection(1);
        idle();
        ((TextView) call.getView().findViewById(R.id.edit_cedula)).setText("12345678");
        ((TextView) call.getView().findViewById(R.id.edit_name)).setText("Marta Shop");
        ((TextView) call.getView().findViewById(R.id.edit_phone)).setText("4141112233");
        click(call, R.id.btn_confirm);
        // the registration goes out after the loading screen's second
        waitForScreen(activity, ChargeAuthorizedFragment.class);
        // Robolectric's paused looper runs delayed tasks only when its clock moves, so this moves
        // it forward by that second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The user's gateway switching to the P2C provider shows the registration came back and
        // was applied.
        waitFor(() -> UserInfo.paymentGatewayIs(Enums.CreditCardProvider.PARKEA_P2C));
        waitForScreen(activity, UserParkMapFragment.class);

        openMenu(activity, HomeBaseActivity.FRAGMENT_PAY_TICKET_MENU);
        QRScanActivity scanner = openedScanner(activity, QRScanActivity.ACTION_SCAN_TICKET);
        // The scanner's ticket area sends the user to type the fine's number instead of scanning
        // it.
        scanner.findViewById(R.id.ticket_layout).performClick();
        returnToApp(activity, scanner);
        TicketNumberFragment number = waitForScreen(activity, TicketNumberFragment.class);
        ((TextView) number.getView().findViewById(R.id.if_et_input)).setText("1001");
        click(number, R.id.btn_confirm);
        click(waitForScreen(activity, TicketSummaryFragment.class), R.id.btn_confirm);

        ParkeaP2CInfoFragment info = waitForScreen(activity, ParkeaP2CInfoFragment.class);
        assertEquals("City Parking Services", text(info, R.id.textview_payment_name));
        assertEquals("J123456789", text(info, R.id.textview_payment_rif));
        assertEquals("€40.00", text(info, R.id.textview_payment_amount));
        assertEquals("Denuncia 1001", text(info, R.id.textview_payment_concept));
        click(info, R.id.btn_confirm);

        ParkeaP2CTransferFragment transfer = waitForScreen(activity, ParkeaP2CTransferFragment.class);
        assertEquals("€40.00", text(transfer, R.id.edit_amount));
        ((TextView) transfer.getView().findViewById(R.id.edit_reference)).setText(" TRF-7788 ");
        click(transfer, R.id.btn_confirm);
        // the summary sends the payment half a second after the reference comes back to it
        waitForScreen(activity, TicketSummaryFragment.class);
        // Moves the looper clock past the half-second delay so the payment goes out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // The receipt is also a TicketSummaryFragment, so only its success title tells it apart
        // from the summary.
        waitFor(() -> shown(activity) instanceof TicketSummaryFragment && shown(activity).getView() != null
                && activity.getString(R.string.ticket_success).equals(text(shown(activity), R.id.ticket_title)));
        assertEquals("€40.00", text(shown(activity), R.id.amount));
        // Still 10000 cents: the fine went by transfer, not from the balance.
        assertEquals(10000, UserModel.single().getUserInfo().getBalance());
    }
}
