/*
 * Drives the payment-method screens end to end on a signed-in demo account, then checks both the
 * app's cached user model and a fresh server login. The two card-replacement tests share
 * replaceCard. It walks from the recharge menu through the message, explanation and summary
 * screens to the gateway page, with the gateway either told to approve or left as it is. Popup
 * checks capture the latest popup before acting, so popupAfter waits for a new one rather than an
 * earlier one. The subscription test goes straight to the subscription settings screen instead of
 * the recharge menu.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.CardReplacementExplanationFragment;
import com.welreria.library.control.ChargeAuthorizedFragment;
import com.welreria.library.control.CreditCardMenuFragment;
import com.welreria.library.control.CustomMessagesWithButtonFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserRechargeFragment;
import com.welreria.library.control.UserRechargeSummaryFragment;
import com.welreria.library.control.UserSettingsChangeSubscriptionFragment;
import com.welreria.library.control.RechargePerTransactionInfoMinimumAmountFragment;
import com.welreria.library.control.ChangeSubscriptionSuccessFragment;
import com.welreria.library.utils.UiUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 11: the payment method: card replacement through the gateway page, deleting the card. */
public class PaymentMethodTest extends AppRun {

    /**
     * Set by openRechargeMenu or by the subscription test's own sign-in, so each test assigns it
     * before use.
     */
    private HomeActivity activity;

    private void openRechargeMenu() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        activity.goToUserBalance();
    }

    /**
     * Robolectric's record of the last PopupWindow the application showed; it is null until one
     * has been shown.
     */
    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The app's next message popup after the given one (view/Toast shows it a moment after it is asked). */
    private PopupWindow popupAfter(PopupWindow before) {
        // Both conditions must hold: null means no popup has been shown yet, and the same instance
        // as before means the new message has not appeared.
        waitFor(() -> latestPopup() != null && latestPopup() != before);
        return latestPopup();
    }

    /** Replaces the card from the recharge menu up to the gateway page, choosing the first amount (5.00). */
    private void replaceCard() throws Exception {
        openRechargeMenu();
        RechargeTest.option(activity, waitForScreen(activity, UserRechargeFragment.class), R.string.urech_menu_change_card);
        // Confirms the message screen that opens before the card replacement itself.
        waitForScreen(activity, CustomMessagesWithButtonFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        View amounts = waitForScreen(activity, CardReplacementExplanationFragment.class).getView();
        // Runs 100 ms of queued main-looper work so the explanation screen has settled before its
        // confirm button is pressed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        amounts.findViewById(R.id.btn_confirm).performClick();
        waitForScreen(activity, UserRechargeSummaryFragment.class).getView().findViewById(R.id.btn_confirm).performClick();
        idle();
        // The provider grid is shown only on some paths; when it is, its "Card" entry is tapped,
        // otherwise the flow already leads to the gateway page.
        if (shown(activity) instanceof CreditCardMenuFragment) {
            GridView providers = shown(activity).getView().findViewById(R.id.gridview);
            RechargeTest.tap(providers, "Card");
        }
        payOnGatewayPage(activity);
    }

    @Test
    public void cardReplacedThroughTheApprovedGatewayCreditsTheCharge() throws Exception {
        server.setGatewayApproves(true);
        replaceCard();
        waitForScreen(activity, ChargeAuthorizedFragment.class);
        // waitForScreen alone would not pass the loading screen's delay; advancing the looper one
        // second lets it move on to the map.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its loading screen's pause
        waitForScreen(activity, UserParkMapFragment.class);
        // The balance of 2000 plus the first amount, 500, gives 2500; the server login confirms
        // the credit was stored and not only shown.
        assertEquals(2500, UserModel.single().getUserInfo().getBalance());
        assertEquals(2500, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void declinedGatewayKeepsBalanceAndTellsTheUser() throws Exception {
        // Taken before replaceCard so that a popup shown earlier is not mistaken for the decline
        // message.
        PopupWindow before = latestPopup();
        replaceCard();
        PopupWindow toast = popupAfter(before);
        assertEquals("The card was declined", ((TextView) toast.getContentView().findViewById(R.id.textview_dialog_message)).getText().toString());
        // The gateway is not set to approve here, and the server still reports the unchanged 2000.
        assertEquals(2000, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void deletedCardLeavesNoPaymentMethod() {
        openRechargeMenu();
        View menuView = waitForScreen(activity, UserRechargeFragment.class).getView();
        PopupWindow before = latestPopup();
        menuView.findViewById(R.id.btn_delete_current_payment_method).performClick();
        // The delete button opens a confirmation popup, and its first button confirms the
        // deletion.
        PopupWindow confirm = popupAfter(before);
        confirm.getContentView().findViewById(R.id.linear_layout_dialog_button_1).performClick();
        // Deletion completes asynchronously, so the grid is read only after the model marks the
        // user as having no payment method.
        waitFor(() -> UserModel.single().getUserInfo().getUserData().userWithoutPaymentMethod());

        GridView menu = shown(activity).getView().findViewById(R.id.gridview);
        // find throws AssertionError when the entry is missing, so this line asserts that the menu
        // now offers adding a new card.
        RechargeTest.find(menu, activity.getString(R.string.urech_add_new_card));
        assertTrue(TextUtils.isEmpty(serverLogin("demo@example.com", "demo1234").getUserCreditCardData().creditCardPan));
    }

    @Test
    public void subscriptionChangesToPerTransactionAfterTheMinimumChargeNotice() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
        activity.switchFragment(new UserSettingsChangeSubscriptionFragment());
        waitForScreen(activity, UserSettingsChangeSubscriptionFragment.class).getView().findViewById(R.id.btn_pertransaction).performClick();

        View notice = waitForScreen(activity, RechargePerTransactionInfoMinimumAmountFragment.class).getView();
        // The notice must show the minimum charge, 500, formatted as euros.
        assertEquals(UiUtils.formatMoney(500, "EUR"), ((TextView) notice.findViewById(R.id.tv_pertransaction_info_minimum_amount_message2)).getText().toString());
        notice.findViewById(R.id.btn_confirm).performClick();

        waitForScreen(activity, ChangeSubscriptionSuccessFragment.class);
        assertTrue(UserModel.single().getUserInfo().getUserData().isPerTransactionSuscription());
    }
}
