/*
 * Confirms a completed parking operation and then moves the user on. The view shows an HTML title,
 * an HTML text and an icon. Each comes from a public method a subclass can override, and so does
 * the final destination. Continuing happens when the button is pressed or after 30 seconds. When
 * the flavour enables app rating, the in-app review flow runs first. Then the fragment history is
 * cleared and gotoNextFragment picks the next screen.
 */
package com.welreria.library.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

public class ParkingOperationSuccessFragment extends BaseFragment {
    private final String TAG = "ParkingOperationSuccessFragment";

    private String parkingPlate;
    private String parkingDateTime;

    public ParkingOperationSuccessFragment() {
    }

    /**
     * The plate and date/time are assigned to fields directly; text() reads them when the labels
     * are shown.
     */
    public static ParkingOperationSuccessFragment getFragment(String parkingPlate, String parkingDateTime) {
        ParkingOperationSuccessFragment fragment = new ParkingOperationSuccessFragment();
        fragment.parkingPlate = parkingPlate;
        fragment.parkingDateTime = parkingDateTime;
        return fragment;
    }

    protected AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fr_parking_operation_success, null);

        FontManager.overrideFonts(rootView);

        aq = new AQuery(rootView);

        aq.id(R.id.btn_continue).clicked(onClickListener);

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The labels and icon are filled here rather than in onCreateView, after aq has been
        // created there.
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingSuccessScreen.getName());

        showParkingInfoLabels();

        showIcon();

        // continue automatically after 30 seconds
        new Handler().postDelayed(() -> {
            // The delayed task can run after the user has already left, so it continues only while
            // the fragment is still attached.
            if (getActivity() != null && isAdded())
                continueProcess();
        }, 30000);
    }

    @SuppressLint("ResourceType")
    private void showParkingInfoLabels() {

        // For a color string in #AARRGGBB form, dropping the first three characters leaves the
        // RRGGBB value that the HTML font tag expects.
        String colorAlternative = getResources().getString(R.color.background_color_alternative).substring(3);
        String titleColor = "<font color=#" + colorAlternative + ">";
        String title = titleColor + textTitle() + "</font>";

        aq.id(R.id.textview_first_label).text(Html.fromHtml(title));

        // text() returns HTML with bold parts, so it is passed through fromHtml as well.
        aq.id(R.id.textview_second_label).text(Html.fromHtml(text()));
    }

    public String text() {
        // Bolds the plate and the end time, which formatTimeWithToday formats against the current
        // day.
        return String.format(getString(R.string.parking_session_valid_until), "<b>" + parkingPlate + "</b>", "<b>" + UiUtils.formatTimeWithToday(parkingDateTime, getActivity()) + "</b>");
    }

    public String textTitle() {
        return getString(R.string.parking_success);
    }

    public int iconResource() {
        return R.drawable.ic_parking_success_main;
    }

    private void showIcon() {
        aq.id(R.id.imageview_icon).image(iconResource());
    }

    /**
     * With rating enabled, navigation waits until the review flow ends; otherwise it happens at
     * once.
     */
    private void continueProcess() {
        if (FlavourUtils.appRatingEnabled()) {
            showAppRating();
        } else {
            gotoCurrentParkingScreen();
        }
    }

    private void gotoCurrentParkingScreen() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The history is cleared before switching, so back from the next screen does not return to
        // this one.
        final FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
        switcher.clearFragmentHistory();
        gotoNextFragment(switcher);
    }

    private void showAppRating() {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Both the success and failure paths end in gotoCurrentParkingScreen, and that method
        // rechecks the activity because the callbacks may run after the fragment has detached.
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                // We got the ReviewInfo object
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(task2 -> gotoCurrentParkingScreen());
            } else {
                // Review flow not available, continue anyway
                gotoCurrentParkingScreen();
            }
        });
    }

    /**
     * The default destination; ParkingOperationCancelSuccessFragment overrides it to go home.
     */
    public void gotoNextFragment(FragmentsSwitcher switcher) {
        // go to Parking screen
        BaseFragment newFragment = new UserParkCurrentParkingFragment();
        switcher.switchFragment(newFragment);
    }

    private final View.OnClickListener onClickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_continue) {
            continueProcess();
        }
    };

}
