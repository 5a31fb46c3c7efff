/*
 * Base fragment that gives each screen its own status bar colour, a soft-input mode, delayed
 * keyboard hiding, toast and dialog helpers, and navigation calls forwarded to the hosting
 * activity. The colour is held as a resource id in statusBarColor. The plain setters only store it
 * and onResume applies it, while the Now variants store it and apply it at once. Each helper first
 * reads getActivity() and does nothing when the fragment is detached. The navigation helpers also
 * need the host activity to implement FragmentsSwitcher, or the cast throws ClassCastException.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment {

    /**
     * Every instance starts with the alternative colour, so a subclass that sets nothing shows
     * that colour on its first onResume.
     */
    public BaseFragment() {
        super();
        setAlternativeStatusBarColor();
    }

    /**
     * Holds a colour resource id, not an ARGB value; it goes through getResources().getColor
     * before it reaches the window.
     */
    public int statusBarColor;

    public void setDefaultStatusBarColor() {
        setStatusBarColor(FlavourUtils.getDefaultStatusBarColor());
    }

    public void setDefaultStatusBarColorNow() {
        setStatusBarColor(FlavourUtils.getDefaultStatusBarColor());
        setStatusBarColor();
    }

    public void setAlternativeStatusBarColorNow() {
        setStatusBarColor(FlavourUtils.getAlternativeStatusBarColor());
        setStatusBarColor();
    }

    public void setAlternativeStatusBarColor() {
        setStatusBarColor(FlavourUtils.getAlternativeStatusBarColor());
    }

    public void setCameraStatusBarColorNow() {
        setStatusBarColor(R.color.text_black);
        setStatusBarColor();
    }

    public void setCleanStatusBarColor() {
        setStatusBarColor(R.color.text_white);
    }

    public void setStatusBarColor(int color) {
        statusBarColor = color;
    }


    /**
     * This flag has no effect inside this class; it is only set, read and cleared through the
     * three methods below.
     */
    private boolean mReloadingFromSwitchBackMarker;

    public void setReloadingFromSwitchBackMarker() {
        mReloadingFromSwitchBackMarker = true;
    }

    public boolean getReloadingFromSwitchBBackMarker() {
        return mReloadingFromSwitchBackMarker;
    }

    public void clearReloadingFromSwitchBackMarker() {
        mReloadingFromSwitchBackMarker = false;
    }

    public void hideKeyboard(final View view) {
        if (view != null) {
            final BaseFragment fragment = this;
            // The 200 ms delay runs on a Handler bound to the calling thread's looper. The
            // fragment may be detached by then, so the runnable checks isAdded() and the activity
            // again before it touches the input service.
            new Handler().postDelayed(() -> {
                final FragmentActivity activity = fragment.getActivity();
                if (fragment.isAdded() && activity != null) {
                    try {
                        InputMethodManager imm = (InputMethodManager) fragment.getActivity()
                                .getSystemService(Activity.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    } catch (Exception e) {
                    }
                }
            }, 200);
        }
    }

    public void showError(int erroResId) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.showToast(activity, erroResId);
        }
    }

    public void showMessage(String msg) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.showToast(activity, msg);
        }
    }

    public void showErrorDialog(int titleResId, int msgResId) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // The text and listener lists are built in step, one entry each, giving a single OK button
        // whose listener is empty.
        List<String> listTextos = new ArrayList<>();
        listTextos.add(activity.getString(R.string.ok));
        List<View.OnClickListener> listActions = new ArrayList<>();
        listActions.add(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            }
        });
        // Title and message are resolved from the application context rather than from the
        // activity.
        Toast.showToastVertical(IntegraApp.getContext().getString(titleResId), IntegraApp.getContext().getString(msgResId), activity, "", listActions, listTextos, true);
    }

    public void goToMainMenu() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).gotoHome();
        }
    }

    public void goToBack() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).back();
        }
    }

    public void showSideMenu() {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).openSlideMenu();
        }
    }

    public void gotoFragment(BaseFragment fragment){
        final FragmentActivity activity = getActivity();
        if (activity != null){
            ((FragmentsSwitcher)activity).switchFragment(fragment);
        }
    }

    public void gotoFragment(BaseFragment fragment, boolean saveInBackstack){
        final FragmentActivity activity = getActivity();
        if (activity != null){
            ((FragmentsSwitcher)activity).switchFragment(fragment, saveInBackstack);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Activity activity = getActivity();
        if (activity != null) {
            // Subclasses change the soft-input mode by overriding getWindowSoftInputMode. The
            // value applies to the whole activity window each time a fragment's activity is
            // created.
            activity.getWindow().setSoftInputMode(getWindowSoftInputMode());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplying the colour on each resume lets a fragment that returns from the back stack
        // restore its own colour after another fragment has changed it.
        setStatusBarColor();
    }

    private void setStatusBarColor() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.getWindow().setStatusBarColor(getResources().getColor(statusBarColor));

        }
    }

    public int getWindowSoftInputMode() {
        return WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
    }

}
