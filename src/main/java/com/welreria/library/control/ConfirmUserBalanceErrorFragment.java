/*
 * Shows an error screen after a user balance confirmation fails, with a retry button and a
 * continue button. The registration mode comes from the arguments written by getInstance and falls
 * back to NEW_USER when there are no arguments. The shared click listener reads that mode when
 * continue is pressed to choose the next screen. Every navigation call casts the hosting activity
 * to FragmentsSwitcher, so the host must implement it.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class ConfirmUserBalanceErrorFragment extends BaseFragment {

    private final String TAG = "ConfirmUserBalanceFragment";
    private static final String PARAM_MODE = "param_mode";
    private AQuery aq;
    private Enums.PaymentMethodRegistrationMode mode;

    /**
     * mode must not be null, because its integer value is stored under PARAM_MODE and turned back
     * into the enum in onCreateView.
     */
    public static ConfirmUserBalanceErrorFragment getInstance(Enums.PaymentMethodRegistrationMode mode) {
        ConfirmUserBalanceErrorFragment fragment = new ConfirmUserBalanceErrorFragment();

        Bundle args = new Bundle();
        args.putInt(PARAM_MODE, mode.getValue());
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_confirm_user_balance_error, null);
        FontManager.overrideFonts(v);
        this.aq = new AQuery(v);

        Bundle args = getArguments();
        if (args != null){
            this.mode = Enums.PaymentMethodRegistrationMode.fromInteger(args.getInt(PARAM_MODE));
        }else{
            this.mode = Enums.PaymentMethodRegistrationMode.NEW_USER;
        }

        // Both buttons share one listener, which tells them apart by view id.
        this.aq.id(R.id.btn_retry).clicked(onCLickListener);
        this.aq.id(R.id.btn_continue).clicked(onCLickListener);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ConfirmUserBalanceErrorScreen.getName());
        return v;
    }

    private final View.OnClickListener onCLickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_retry) {
                retry();
            } else if (id == R.id.btn_continue) {
                // NEW_USER goes on to the account created screen and NEW_CARD and CARD_CHANGE
                // return home; any other mode leaves the continue button without effect.
                switch (mode) {
                    case NEW_USER:
                        goToFinish();
                        break;
                    case NEW_CARD:
                    case CARD_CHANGE:
                        goToRechargeMenu();
                        break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * a call to backWithRetry() of class FragmentsSwitcher via activity
     */
    private void retry() {
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        activity.backWithRetry();
    }

    private void goToFinish() {
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        AccountCreatedFragment accountCreatedFragment = new AccountCreatedFragment();
        activity.switchFragment(accountCreatedFragment);
    }

    private void goToRechargeMenu() {
        FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
        activity.gotoHome();
    }

}
