/*
 * Merchant jobs against the test server, each starting from a signed-in map screen. First, a user
 * sends a billing address and is then waiting to become a shopkeeper. Next, a merchant recharges a
 * customer for cash: the summary's figures must reappear unchanged on the receipt and match the
 * merchant's balance drop. Last, a merchant pays a customer's parking less a 5% share and mails
 * the receipt. Amounts are in hundredths and compared through UiUtils.formatMoney.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.MerchantCashRechargeQuantityFragment;
import com.welreria.library.control.MerchantCashRechargeReceiptFragment;
import com.welreria.library.control.MerchantCashRechargeSummaryFragment;
import com.welreria.library.control.MerchantMenuFragment;
import com.welreria.library.control.NewMerchantBillingAddressFragment;
import com.welreria.library.control.NewMerchantFragment;
import com.welreria.library.control.NewMerchantReceiptFragment;
import com.welreria.library.control.MerchantParkingPlateFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserParkMapMerchantFragment;
import com.welreria.library.control.UserParkMerchantSendReceiptFragment;
import com.welreria.library.control.UserParkMerchantSendReceiptSuccessFragment;
import com.welreria.library.control.UserParkMerchantSummaryFragment;
import com.welreria.library.control.UserParkReceiptFragment;
import com.welreria.library.control.UserParkSelectTimeWheelConfirmationFragment;
import com.welreria.library.control.UserParkSelectTimeWheelFragment;
import com.welreria.library.control.UserParkTariffSelectionFragment;
import com.welreria.library.utils.UiUtils;

import org.junit.Test;

import java.time.Duration;

/** Job 18: becoming a merchant; a merchant's cash recharge and parking for a customer, with the receipt by email. */
public class MerchantTest extends StreetParkingRun {

    private HomeActivity signedIn(String user, String password) {
        HomeActivity home = signIn(user, password);
        waitForScreen(home, UserParkMapFragment.class);
        return home;
    }

    @Test
    public void userSendsBillingAddressAndWaitsToBeMerchant() {
        HomeActivity home = signedIn("demo@example.com", "demo1234");
        home.switchFragment(new NewMerchantFragment());
        NewMerchantFragment intro = waitForScreen(home, NewMerchantFragment.class);
        assertEquals("+5%", text(intro, R.id.textview_percentage1));
        intro.getView().findViewById(R.id.btn_continue).performClick();

        View form = waitForScreen(home, NewMerchantBillingAddressFragment.class).getView();
        String[] values = {"Corner Shop SL", "Main Street", "12", "28001", "Riverton", "B12345678"};
        int[] ids = {R.id.editText_company, R.id.editText_address_street, R.id.editText_address_number,
                R.id.editText_address_postcode, R.id.editText_address_city, R.id.editText_address_vat};
        // values[n] goes into the field ids[n]; both arrays hold six entries in the same order.
        for (int n = 0; n < ids.length; n++) ((TextView) form.findViewById(ids[n])).setText(values[n]);
        form.findViewById(R.id.btn_continue).performClick();

        waitForScreen(home, NewMerchantReceiptFragment.class);
        // After the receipt screen, the cached user info reports the request as pending.
        assertTrue(UserModel.single().getUserInfo().userIsWaitingToBeShopKeeper());
    }

    @Test
    public void merchantRechargesACustomerForCash() {
        HomeActivity home = signedIn("merchant@example.com", "shop1234");
        // Read before recharging so the merchant's drop in balance can be compared with the amount
        // transferred.
        int balance = UserModel.single().getUserInfo().getBalance();
        home.switchFragment(new MerchantMenuFragment());
        waitForScreen(home, MerchantMenuFragment.class).getView().findViewById(R.id.merchant_menu_cash_recharge).performClick();

        View quantity = waitForScreen(home, MerchantCashRechargeQuantityFragment.class).getView();
        ((Spinner) quantity.findViewById(R.id.s_amount)).setSelection(1);
        ((TextView) quantity.findViewById(R.id.et_email)).setText("demo@example.com");
        // idle() lets the spinner and text changes settle before confirm.
        idle();
        quantity.findViewById(R.id.btn_confirm).performClick();

        MerchantCashRechargeSummaryFragment summary = waitForScreen(home, MerchantCashRechargeSummaryFragment.class);
        // The summary's strings are kept so the receipt can be checked against them word for word.
        String total = text(summary, R.id.cr_total), fee = text(summary, R.id.cr_fee), transfer = text(summary, R.id.cr_final_balance);
        assertEquals(UiUtils.formatMoney(1000), total);
        summary.getView().findViewById(R.id.btn_confirm).performClick();

        // Each poll advances the looper by a second. The receipt counts as shown only once its
        // fragment is on top and has a view.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return shown(home) instanceof MerchantCashRechargeReceiptFragment && shown(home).getView() != null;
        });
        Fragment receipt = shown(home);
        assertEquals("demo@example.com", text(receipt, R.id.cr_email));
        assertEquals(total, text(receipt, R.id.cr_total));
        assertEquals(fee, text(receipt, R.id.cr_fee));
        assertEquals(transfer, text(receipt, R.id.cr_final_balance));
        // The "final balance" figure equals what left the merchant's balance: balance before minus
        // balance now.
        assertEquals(UiUtils.formatMoney(balance - UserModel.single().getUserInfo().getBalance()), transfer);
    }

    @Test
    public void merchantParksForACustomerAndMailsTheReceipt() {
        locationOn();
        HomeActivity home = signedIn("merchant@example.com", "shop1234");
        gpsAt(ParkOnStreetTest.CENTRE);
        int balance = UserModel.single().getUserInfo().getBalance();
        home.switchFragment(new MerchantMenuFragment());
        click(waitForScreen(home, MerchantMenuFragment.class), R.id.merchant_menu_pay_parking);
        MerchantParkingPlateFragment plate = waitForScreen(home, MerchantParkingPlateFragment.class);
        ((TextView) plate.getView().findViewById(R.id.editText_plate)).setText("9999ZZZ");
        click(plate, R.id.btn_continue);

        UserParkMapFragment map = waitForScreen(home, UserParkMapMerchantFragment.class);
        map(map).dragTo(ParkOnStreetTest.CENTRE);
        zoneDetected(home, map);
        click(map, R.id.btn_confirm);
        clickRow(waitForScreen(home, UserParkTariffSelectionFragment.class), "Standard");
        UserParkSelectTimeWheelFragment wheel = waitForScreen(home, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, 3, 12);
        click(wheel, R.id.btn_confirm);
        click(waitForScreen(home, UserParkSelectTimeWheelConfirmationFragment.class), R.id.btn_confirm);

        // 30 minutes of Standard cost 0.60; the merchant keeps its 5% and pays the rest
        UserParkMerchantSummaryFragment summary = waitForScreen(home, UserParkMerchantSummaryFragment.class);
        assertEquals(UiUtils.formatMoney(60), text(summary, R.id.cr_parking_value));
        assertEquals(UiUtils.formatMoney(3), text(summary, R.id.cr_merchant_profit));
        // 60 - 3 = 57: 5% of 0.60 is 0.03, which the merchant keeps.
        assertEquals(UiUtils.formatMoney(57), text(summary, R.id.cr_total));
        click(summary, R.id.btn_confirm);
        UserParkReceiptFragment receipt = waitForScreen(home, UserParkReceiptFragment.class);
        // Only the 57 leaves the merchant's balance.
        assertEquals(balance - 57, UserModel.single().getUserInfo().getBalance());

        click(receipt, R.id.btn_send_receipt);
        UserParkMerchantSendReceiptFragment send = waitForScreen(home, UserParkMerchantSendReceiptFragment.class);
        ((TextView) send.getView().findViewById(R.id.et_email)).setText("customer@example.com");
        click(send, R.id.btn_send);
        waitForScreen(home, UserParkMerchantSendReceiptSuccessFragment.class);
        // The outbox is printed as the failure message. A mail to the customer must be a receipt
        // naming the plate 9999ZZZ.
        assertTrue(server.outbox.toString(), server.outbox.stream().anyMatch(m -> m.startsWith("to customer@example.com: receipt") && m.contains("9999ZZZ")));
    }
}
