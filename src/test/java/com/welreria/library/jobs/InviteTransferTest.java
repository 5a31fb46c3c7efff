/*
 * Money transfers and invitations, checked both on the app's screens and on the test server.
 * transferForm signs in and opens the transfer form through the recharge menu. balanceOf asks the
 * server for another user's balance through a separate sign-in. A refused transfer is detected
 * when a new popup window replaces the one recorded before the tap.
 */
package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserInviteFragment;
import com.welreria.library.control.UserInviteReceiptFragment;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.UserRechargeFragment;
import com.welreria.library.control.UserTransferMoneyFragment;
import com.welreria.library.control.UserTransferMoneyReceiptFragment;
import com.welreria.library.utils.UiUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** Job 17: inviting a friend and transferring money to another user. */
public class InviteTransferTest extends AppRun {

    private HomeActivity activity;

    private void signedIn() {
        activity = signIn("demo@example.com", "demo1234");
        waitForScreen(activity, UserParkMapFragment.class);
    }

    /** The balance the server holds for a user, read through a sign-in of the app's API client. */
    private int balanceOf(String user, String password) {
        // The balance is in hundredths, read from the server, not from the app's UserModel.
        return serverLogin(user, password).getBalance();
    }

    /** Signs in and opens the transfer form from the recharge menu. */
    private View transferForm() {
        signedIn();
        activity.goToUserBalance();
        RechargeTest.option(activity, waitForScreen(activity, UserRechargeFragment.class), R.string.urech_menu_transfer_funds);
        return waitForScreen(activity, UserTransferMoneyFragment.class).getView();
    }

    @Test
    public void transferMovesMoneyToTheOtherUser() {
        View form = transferForm();
        ((TextView) form.findViewById(R.id.et_phone_email)).setText("merchant@example.com");
        Spinner amounts = form.findViewById(R.id.s_amount);
        // Position 1 picks 5.00. The short idle lets the spinner's selection callback run before
        // confirm is tapped.
        amounts.setSelection(1); // 5.00 of 1.00, 5.00, 10.00
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        form.findViewById(R.id.btn_confirm).performClick();

        waitFor(() -> !(shown(activity) instanceof UserTransferMoneyFragment));
        // Advances the main looper's clock by 3 seconds so any delayed work posted after the
        // transfer runs before the receipt is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        View receipt = waitForScreen(activity, UserTransferMoneyReceiptFragment.class).getView();
        String currency = UserModel.single().getUserInfo().getCurrency();
        assertEquals(UiUtils.formatMoney(500, currency), text(receipt, R.id.amount_label));
        // 2000 - 500 = 1500 for the sender; the receiver's 10500 is its 10000 plus the 500.
        assertEquals(UiUtils.formatMoney(1500, currency), text(receipt, R.id.new_balance_label));
        assertEquals(1500, UserModel.single().getUserInfo().getBalance());
        assertEquals(10500, balanceOf("merchant@example.com", "shop1234"));
    }

    @Test
    public void invitationIsSentToTheFriend() {
        signedIn();
        activity.switchFragment(new UserInviteFragment());
        View form = waitForScreen(activity, UserInviteFragment.class).getView();
        ((TextView) form.findViewById(R.id.et_invite_email)).setText("friend@example.com");
        ((TextView) form.findViewById(R.id.et_invite_message)).setText("Park with me");
        form.findViewById(R.id.btn_send_invitation).performClick();

        waitForScreen(activity, UserInviteReceiptFragment.class);
        // server.outbox holds one string per mail sent: recipient, message and sender.
        assertTrue(server.outbox.contains("to friend@example.com: Park with me (from demo@example.com)"));
    }

    @Test
    public void shareOffersTheServersMessage() {
        signedIn();
        activity.switchFragment(new UserInviteFragment());
        waitForScreen(activity, UserInviteFragment.class).getView().findViewById(R.id.btn_share).performClick();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The shared text is exactly the shareMessage the server sent with the user's info.
        assertEquals(UserModel.single().getUserInfo().shareMessage, send.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me on the parking app"));
    }

    @Test
    public void transferToAnUnknownUserIsRefusedAndMovesNothing() {
        View form = transferForm();
        ((TextView) form.findViewById(R.id.et_phone_email)).setText("nobody@example.com");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Recorded before the tap so the wait can tell a new popup from the old one by identity.
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        form.findViewById(R.id.btn_confirm).performClick();

        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
        PopupWindow toast = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup must show the message UiUtils gives for error code -45.
        assertEquals(activity.getString(UiUtils.getErrorMessageId(-45)),
                ((TextView) toast.getContentView().findViewById(R.id.textview_dialog_message)).getText().toString());
        // The form stays on screen, and the server's balance for the sender is still 2000.
        assertTrue(shown(activity) instanceof UserTransferMoneyFragment);
        assertEquals(2000, balanceOf("demo@example.com", "demo1234"));
    }
}
