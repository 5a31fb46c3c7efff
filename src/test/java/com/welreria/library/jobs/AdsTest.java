package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.VideoView;

import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.AppRun;
import com.welreria.library.R;
import com.welreria.library.control.AdsPollFragment;
import com.welreria.library.control.AdsSelectionFragment;
import com.welreria.library.control.AdsSummaryFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.UserParkMapFragment;
import com.welreria.library.control.VideoPlayerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Job 20: watch an ad in the video player, answer the poll, and get the reward on the balance. */
public class AdsTest extends AppRun {

    private static PopupWindow latestPopup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** The message of the app's next popup (view.Toast shows it a moment after it is asked). */
    private String nextPopupMessage(PopupWindow before) {
        waitFor(() -> latestPopup() != null && latestPopup() != before);
        PopupWindow popup = latestPopup();
        return ((TextView) popup.getContentView().findViewById(R.id.textview_dialog_message)).getText().toString();
    }

    @Test
    public void watchedAdAndAnsweredPollAddTheRewardToTheBalance() {
        HomeActivity home = signIn("demo@example.com", "demo1234");
        waitForScreen(home, UserParkMapFragment.class);
        long balance = UserModel.single().getUserInfo().getBalance();

        home.goToAds();
        waitForScreen(home, AdsSelectionFragment.class).getView().findViewById(R.id.button_ad_3).performClick();
        Intent videoIntent = shadowOf(home).getNextStartedActivityForResult().intent;
        assertTrue(videoIntent.getStringExtra(VideoPlayerActivity.EXTRA_VIDEO_URL).endsWith("GUESS.3gp"));

        // the video plays to its end: the player finishes with RESULT_OK, handed back to the screen
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, videoIntent).setup().get();
        shadowOf((VideoView) player.findViewById(R.id.video_player)).getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        shadowOf(home).receiveResult(videoIntent, Activity.RESULT_OK, null);

        View poll = waitForScreen(home, AdsPollFragment.class).getView();
        PopupWindow before = latestPopup();
        poll.findViewById(R.id.btn_confirm_ad_poll).performClick();
        assertEquals(home.getString(R.string.ads_poll_not_completed), nextPopupMessage(before));
        for (int id : new int[] {R.id.toggleButton_ad_poll_female, R.id.toggleButton_ad_poll_age2,
                R.id.toggleButton_ad_poll_shopping_times_3, R.id.toggleButton_ad_poll_star_5, R.id.toggleButton_ad_poll_star_3,
                R.id.toggleButton_ad_poll_receive_ad_yes}) {
            poll.findViewById(id).performClick();
        }
        // five stars, then the third: the rating goes down to three
        assertTrue(((CompoundButton) poll.findViewById(R.id.toggleButton_ad_poll_star_3)).isChecked());
        assertFalse(((CompoundButton) poll.findViewById(R.id.toggleButton_ad_poll_star_4)).isChecked());
        poll.findViewById(R.id.btn_confirm_ad_poll).performClick();

        waitForScreen(home, AdsSummaryFragment.class);
        assertEquals(balance + 300, UserModel.single().getUserInfo().getBalance());

        // the screen is recreated (e.g. turned) on the summary: the reward is not paid twice
        controller.recreate();
        idle();
        assertEquals(balance + 300, UserModel.single().getUserInfo().getBalance());
    }
}
