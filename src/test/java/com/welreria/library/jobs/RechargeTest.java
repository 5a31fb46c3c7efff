/*
 * Covers the ways of topping up the balance from the recharge menu: a typed recharge code, a card
 * charge, PayPal through the gateway page and an OXXO barcode. Each test signs in, opens the menu
 * and taps an entry found by its title text. It then checks the summary or receipt against amounts
 * formatted in the user's currency, and checks the balance in the user model. For gateway payments
 * it also checks a fresh server login. The static option, tap and find helpers are shared with
 * other job tests, and declined or unpaid cases check that the balance stays at 2000.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.UserBuyCreditFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserRechargeCodeFragment;
import com.welreria.library.control.UserRechargeFragment;
import com.welreria.library.control.UserRechargeOxxoBarcodeFragment;
import com.welreria.library.control.UserRechargeOxxoFragment;
import com.welreria.library.control.UserRechargePayPalFragment;
import com.welreria.library.control.UserRechargeReceiptFragment;
import com.welreria.library.control.UserRechargeSummaryFragment;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.utils.UiUtils;

import org.joda.time.DateTime;
import org.junit.Test;

import java.time.Duration;

/** Job 10: recharging the balance from the recharge menu. */
public class RechargeTest extends ScanningRun {

    /**
     * Assigned by openRechargeMenu and read by the instance helpers.
     */
    private HomeActivity activity;

    private void openRechargeMenu() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        activity.goToUserBalance();
    }

    /**
     * idle runs the main looper so the screen that the entry opens is created before the next
     * step.
     */
    private void option(int title) {
        option(activity, waitForScreen(activity, UserRechargeFragment.class), title);
        idle();
    }

    /** Taps the recharge menu's entry with the given title. */
    static void option(HomeActivity activity, UserRechargeFragment menu, int title) {
        tap(menu.getView().findViewById(R.id.gridview), activity.getString(title));
    }

    static void tap(GridView grid, String title) {
        find(grid, title).performClick();
    }

    /** The row of a menu grid with the given title. */
    static View find(GridView grid, String title) {
        // Each row is built from the adapter with no recycled view, so this does not depend on the
        // grid having laid out its children; the first row whose item_title matches is returned.
        for (int n = 0; n < grid.getAdapter().getCount(); n++) {
            View row = grid.getAdapter().getView(n, null, grid);
            if (title.contentEquals(((TextView) row.findViewById(R.id.item_title)).getText())) return row;
        }
        // Reached only when no row matched, which fails the test and names the missing title.
        throw new AssertionError("no menu entry " + title);
    }

    private static String money(int cents) {
        // Formats with the signed-in user's currency, so the expected text matches what the
        // screens show.
        return UiUtils.formatMoney(cents, UserModel.single().getUserInfo().getCurrency());
    }

    private int balance() {
        return UserModel.single().getUserInfo().getBalance();
    }

    /** Confirms the summary and waits past the success message for the receipt. */
    private UserRechargeReceiptFragment confirm(UserRechargeSummaryFragment summary) {
        summary.getView().findViewById(R.id.btn_confirm).performClick();
        // The summary stays shown until the charge answers, and waiting for it to leave avoids
        // idling too early.
        waitFor(() -> !(shown(activity) instanceof UserRechargeSummaryFragment));
        // Three seconds of looper time let the success message's timer move on to the receipt.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return waitForScreen(activity, UserRechargeReceiptFragment.class);
    }

    @Test
    public void typedRechargeCodeRaisesTheBalance() {
        openRechargeMenu();
        option(R.string.recharge_coupons_title);
        // the scanner opens; the user chooses to type the code
        QRScanActivity scanner = openedScanner(activity, QRScanActivity.ACTION_SCAN_RECHARGE_CODE);
        // ticket_layout switches the scanner to typing the code; returnToApp then delivers the
        // scanner's result to the activity.
        scanner.findViewById(R.id.ticket_layout).performClick();
        returnToApp(activity, scanner);
        UserRechargeCodeFragment code = waitForScreen(activity, UserRechargeCodeFragment.class);
        type(code.getView().findViewById(R.id.if_et_input), "RC500");
        code.getView().findViewById(R.id.btn_confirm).performClick();

        UserRechargeSummaryFragment summary = waitForScreen(activity, UserRechargeSummaryFragment.class);
        // The summary shows the balance after the code, 2500.
        assertEquals(money(2500), text(summary, R.id.rs_total));
        UserRechargeReceiptFragment receipt = confirm(summary);
        // The receipt shows the 500 added and the 2500 now held.
        assertEquals(money(500), text(receipt, R.id.rc_recharge_amount));
        assertEquals(money(2500), text(receipt, R.id.rc_updated_amount));
        assertEquals(2500, balance());
    }

    @Test
    public void approvedCardRechargeAddsTheAmount() {
        server.setGatewayApproves(true);
        openRechargeMenu();
        option(R.string.urech_menu_recharge_with_amount);
        UserBuyCreditFragment amount = waitForScreen(activity, UserBuyCreditFragment.class);
        amount.getView().findViewById(R.id.btn_confirm).performClick();

        UserRechargeSummaryFragment summary = waitForScreen(activity, UserRechargeSummaryFragment.class);
        assertEquals(activity.getString(R.string.base_amount), text(summary, R.id.rs_amount_name));
        assertEquals(activity.getString(R.string.bonification_amount), text(summary, R.id.rs_bonification_amount_name));
        assertEquals(activity.getString(R.string.amount_to_be_recharged), text(summary, R.id.rs_amount_to_be_charged_name));
        UserRechargeReceiptFragment receipt = confirm(summary);
        // The balance rises from 2000 to 3000.
        assertEquals(money(3000), text(receipt, R.id.rc_updated_amount));
        assertEquals(3000, balance());
    }

    @Test
    public void declinedCardLeavesTheBalanceAndShowsTheFailure() {
        openRechargeMenu();
        option(R.string.urech_menu_recharge_with_amount);
        waitForScreen(activity, UserBuyCreditFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        View confirm = waitForScreen(activity, UserRechargeSummaryFragment.class).getView().findViewById(R.id.btn_confirm);

        // pressPopup returns the popup's text, which must be the message UiUtils maps from error
        // code -23.
        assertEquals(activity.getString(UiUtils.getErrorMessageId(-23)), pressPopup(confirm::performClick));
        assertEquals(2000, balance());
    }

    /** Pays the PayPal entry's first amount (5.00) on the gateway's page. */
    private void payWithPayPal() throws Exception {
        openRechargeMenu();
        option(R.string.urech_paypal);
        View paypal = waitForScreen(activity, UserRechargePayPalFragment.class).getView();
        // The pay button names the first amount, 500.
        assertEquals(activity.getString(R.string.upps_pay, money(500)), text(paypal, R.id.btn_text));
        paypal.findViewById(R.id.btn_continue).performClick();
        payOnGatewayPage(activity);
    }

    @Test
    public void approvedPayPalPaymentAddsTheAmount() throws Exception {
        server.setGatewayApproves(true);
        payWithPayPal();
        UserRechargeReceiptFragment receipt = waitForScreen(activity, UserRechargeReceiptFragment.class);
        assertEquals(money(2500), text(receipt, R.id.rc_updated_amount));
        assertEquals(2500, balance());
        assertEquals(2500, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void declinedPayPalPaymentLeavesTheBalance() throws Exception {
        payWithPayPal();
        // The decline message appears only after the gateway page returns, so its text is read
        // once it is non-null.
        waitFor(() -> shownMessage() != null);
        assertEquals("The card was declined", shownMessage());
        // After the decline the app goes back to the PayPal screen.
        waitForScreen(activity, UserRechargePayPalFragment.class);
        assertEquals(2000, balance());
        assertEquals(2000, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void oxxoPaymentShowsItsBarcodeAndChargesNothingBeforeItIsPaid() {
        openRechargeMenu();
        option(R.string.urech_oxxo);
        View oxxo = waitForScreen(activity, UserRechargeOxxoFragment.class).getView();
        assertEquals(money(500), text(oxxo, R.id.rs_total));
        oxxo.findViewById(R.id.btn_continue).performClick();

        View barcode = waitForScreen(activity, UserRechargeOxxoBarcodeFragment.class).getView();
        String reference = text(barcode, R.id.rs_payment_number);
        assertEquals(money(500), text(barcode, R.id.rs_total));
        // The payment reference has 32 characters.
        assertEquals(32, reference.length());
        // The reference is shown in eight parts of four, so the last part holds characters 28 to
        // 31.
        assertEquals(reference.substring(28), text(barcode, R.id.text_barcode_part_8)); // eight parts of four
        // The expiry date begins with the date three days from now, formatted by UiUtils.
        assertTrue(text(barcode, R.id.rs_expiration_date).startsWith(UiUtils.formatDate(DateTime.now().plusDays(3))));
        // Showing the barcode charges nothing, so both the model and a fresh server login keep
        // 2000.
        assertEquals(2000, balance());
        assertEquals(2000, serverLogin("demo@example.com", "demo1234").getBalance());
    }
}
