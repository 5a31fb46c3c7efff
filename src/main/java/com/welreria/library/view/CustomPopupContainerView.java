/*
 * Shows a confirmation popup at the bottom of an activity unless the user has opted out of it
 * through a per-popup "do not show again" setting. The public entry point passes a layout resource
 * to createAndShowPopUp. That method looks up the resource's setting name in a lazily built static
 * map and reads the stored flag. If the flag is set, it runs the delegate at once; otherwise it
 * inflates a shared container, puts the layout inside it, and shows it. Showing waits on a
 * background thread until the activity's root view has a window token, then posts back to the UI
 * thread. Both the continue button and the suppressed case go through continueDelegateWorkflow,
 * which calls onContinue and then dismisses any popup.
 */
package com.welreria.library.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import androidx.annotation.LayoutRes;
import androidx.annotation.MainThread;

import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;

import java.util.HashMap;

/**
 * Gives the ability to show any kind of PopUp.
 *
 */
public class CustomPopupContainerView {

    private static String TAG = "CustomPopupContainerView";

    //region Types and Constants related with PopUp Setting
    private static String SETTING_POPUP_PARKING_START_STOP_CONFIRMATION = "CustomPopupParkingStartStopConfirmationView";
    /**
     * Maps a popup layout resource id to the key under which its "do not show again" flag is
     * stored. It is null until initSettings first runs, and createPopUp refuses any layout that is
     * not in it.
     */
    private static HashMap<Integer, String> settingsNames;
    //endregion

    public interface CustomPopUpDelegate {
        /**
         * Called when the user presses continue. When the popup is suppressed it is also called,
         * synchronously, before showParkingStartStopConfirmation returns.
         */
        @MainThread
        void onContinue();
    }

    @MainThread
    public static void showParkingStartStopConfirmation(CustomPopUpDelegate delegate, Activity activity) {
        // This layout must be a key in settingsNames, and it is also the layout inflated into the
        // container's popup_subview.
        createAndShowPopUp(R.layout.v_custom_popup_parking_start_stop_confirmation, delegate, activity);
    }

    //region PopUp Setup and Show
    @MainThread
    private static void createAndShowPopUp(@LayoutRes int viewRes, CustomPopUpDelegate delegate, Activity activity) {
        // Null means there is nothing to show: either the layout is unknown, or the popup was
        // suppressed and the delegate has already run.
        PopupWindow popUp = createPopUp(viewRes, delegate, activity);
        if (popUp != null) {
            // The decor view's root is both the anchor for showAtLocation and the view whose
            // window token shows that the activity window is attached.
            showPopUp(activity.getWindow().getDecorView().getRootView(), popUp, activity);
        }
    }

    @MainThread
    private static PopupWindow createPopUp(@LayoutRes int viewRes, CustomPopUpDelegate delegate, Activity activity) {
        PopupWindow popUp = null;

        // Must run before the lookup, because settingsNames stays null until its first call.
        initSettings();
        final String settingName = settingsNames.get(viewRes);
        if (settingName == null) {
            Log.e(TAG, "Unknown PopUp Setting. Aborting PopUp.");
            return null;
        }

        boolean doNotShowAgainValue = getSettingValue(settingName);
        if (doNotShowAgainValue) {
            // The user "Do not show again" this popup and we don't show it here. Just execute
            // the workflow as if the user has pressed "continue".
            continueDelegateWorkflow(delegate, popUp);
        } else {
            // User didn't choose to "Do not show again". Show popup as expected.
            popUp = createPopUp(delegate, settingName, activity);
            // Inflate sub-popup and insert into popup_subview
            insertSubView(viewRes, popUp, activity);
        }

        // Still null when the flag was set, so continueDelegateWorkflow received null and
        // dismissed nothing.
        return popUp;
    }

    @MainThread
    private static void showPopUp(View rootView, PopupWindow popUp, Activity activity) {
        // Create thread worker for waiting root view to be attached in order to show popUp
        new Thread(() -> {
            // Polls every 100 ms on the worker thread and stops once the token appears or the
            // activity is finishing or destroyed. An interrupt is swallowed, so polling continues.
            while (rootView.getWindowToken() == null && !activity.isFinishing() && !activity.isDestroyed()) {
                try {
                    Thread.sleep(100);
                } catch (Exception exception) {
                    // Nothing to do
                }
            }

            // The token is checked again because the loop may have ended only because the activity
            // was finishing or destroyed.
            if (activity != null && !activity.isFinishing() && rootView.getWindowToken() != null) {
                activity.runOnUiThread(() -> {
                    // Checked again on the UI thread, since the activity can start finishing
                    // between posting and running.
                    if (!activity.isFinishing()) {
                        popUp.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
                    }
                });
            }
        }).start();
    }

    @MainThread
    private static void insertSubView(@LayoutRes int viewRes, PopupWindow popUp, Activity activity) {
        View subView = null;
        try {
            // An inflation failure is only logged; the popup is still shown, just without the sub
            // view.
            subView = activity.getLayoutInflater().inflate(viewRes, null);
        } catch (Exception exception) {
            Log.e(TAG, exception.getMessage());
        }

        if (subView != null) {
            View popupBody = popUp.getContentView();
            if (popupBody != null) {
                // The container's popup_subview must be a LinearLayout, otherwise this cast throws
                // ClassCastException.
                ViewGroup popupSubView = (LinearLayout) popupBody.findViewById(R.id.popup_subview);
                if (popupSubView != null) {
                    popupSubView.addView(subView);
                }
            }
        }
    }
    //endregion

    //region Popups
    @MainThread
    private static PopupWindow createPopUp(CustomPopUpDelegate delegate, String settingName, Activity activity) {
        View popUpContainerView = activity.getLayoutInflater().inflate(R.layout.v_custom_popup_container, null);
        // MATCH_PARENT in both directions makes the popup cover the whole window behind a tinted
        // background.
        PopupWindow customPopup = new PopupWindow(
                popUpContainerView,
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
        );

        // With outside touches ignored and no focus, this class dismisses the popup only through
        // continueDelegateWorkflow.
        customPopup.setOutsideTouchable(false);
        customPopup.setFocusable(false);

        customPopup.setBackgroundDrawable(new ColorDrawable(IntegraApp.getContext().getResources().getColor(R.color.transparent_white_toast)));

        // Runs the delegate first, then dismisses this popup.
        popUpContainerView.findViewById(R.id.btn_continue).setOnClickListener(
                view -> continueDelegateWorkflow(delegate, customPopup)
        );

        // The whole row takes the click, and view.findViewById searches only that row, so the
        // checkbox must sit inside layout_do_not_show_again.
        popUpContainerView.findViewById(R.id.layout_do_not_show_again).setOnClickListener(
                view -> {
                    CheckBox doNotShowAgain = (CheckBox) view.findViewById(R.id.chbx_do_not_show_again);
                    if (doNotShowAgain != null) {
                        manageDoNotShowAgain(doNotShowAgain, settingName);
                    }
                }
        );

        return customPopup;
    }
    //endregion

    //region "Do not show again" management
    @MainThread
    private static void manageDoNotShowAgain(CheckBox doNotShowAgain, String settingName) {
        // Toggled by hand because the row, not the checkbox, handles the click. Each toggle is
        // saved immediately, so ticking and then unticking before continue leaves the flag false.
        doNotShowAgain.setChecked(!doNotShowAgain.isChecked());
        setSettingValue(doNotShowAgain.isChecked(), settingName);
    }
    //endregion

    //region Listeners clicks
    private static void continueDelegateWorkflow(CustomPopUpDelegate delegate, PopupWindow popUp) {
        if (delegate != null) {
            delegate.onContinue();
        }

        if (popUp != null) {
            popUp.dismiss();
        }
    }
    //endregion

    //region Settings
    private static boolean getSettingValue(String settingKey) {
        // The key is the setting name taken from settingsNames.
        return AppConfigurationManager.getInstance().getDoNotShowAgain(settingKey);
    }

    private static void setSettingValue(boolean value, String settingKey) {
        AppConfigurationManager.getInstance().saveDoNotShowAgain(settingKey, value);
    }

    private static void initSettings() {
        // Built once, on first use. Every new popup layout needs an entry here, or createPopUp
        // logs an error and aborts.
        if (settingsNames == null) {
            settingsNames = new HashMap<>();
            settingsNames.put(R.layout.v_custom_popup_parking_start_stop_confirmation, SETTING_POPUP_PARKING_START_STOP_CONFIRMATION);
        }
    }
    //endregion
}
