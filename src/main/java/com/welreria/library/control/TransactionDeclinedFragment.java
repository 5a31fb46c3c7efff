/*
 * Shows a declined-transaction screen with two buttons. Retry goes back one screen, and continue
 * moves to a destination chosen by the registration mode. getInstance stores the mode in the
 * arguments and onCreateView reads it back.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

/**
 * Shows a declined card transaction and lets the user retry or continue
 */
public class TransactionDeclinedFragment extends BaseFragment {

    private final String TAG = "TransactionDeclinedFragment";

    /**
     * Set in onCreateView before the buttons get their listener, so it is ready at click time.
     */
    private com.telvero.utilslib.Enums.PaymentMethodRegistrationMode mode;

    private static final String PARAM_MODE = "param_mode";

    private AQuery aq;

    private View.OnClickListener onCLickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_retry) {
                retry();
            } else if (id == R.id.btn_continue) {
                // NEW_USER ends on the account-created screen. NEW_CARD, CARD_CHANGE and
                // EXTEND_PARKING_OPERATION go home. PARKING_OPERATION goes back to the
                // parkingContainer marker. Any other mode does nothing.
                switch (mode) {
                    case NEW_USER:
                        goToFinish();
                        break;
                    case NEW_CARD:
                    case CARD_CHANGE:
                    case EXTEND_PARKING_OPERATION:
                        goToRechargeMenu();
                        break;
                    case PARKING_OPERATION:
                        gotoParkingOperation();
                        break;
                }
            }
        }
    };

    public static TransactionDeclinedFragment getInstance(
            com.telvero.utilslib.Enums.PaymentMethodRegistrationMode mode) {
        TransactionDeclinedFragment frg = new TransactionDeclinedFragment();
        Bundle args = new Bundle();
        // Only the mode's int value is stored; onCreateView maps it back with fromInteger.
        args.putInt(PARAM_MODE, mode.getValue());
        frg.setArguments(args);
        return frg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_transaction_declined, null);
        FontManager.overrideFonts(view);
        this.aq = new AQuery(view);

        final Bundle args = getArguments();
        if (args != null) {
            mode = com.telvero.utilslib.Enums.PaymentMethodRegistrationMode.fromInteger(args
                    .getInt(PARAM_MODE));
        } else {
            // Without arguments, the continue button acts as it does for a new user.
            mode = com.telvero.utilslib.Enums.PaymentMethodRegistrationMode.NEW_USER;
        }

        aq.id(R.id.btn_retry).clicked(onCLickListener);
        aq.id(R.id.btn_continue).clicked(onCLickListener);

        // Send screen name to analytics
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TransactionDeclinedScreen.getName());

        return view;
    }

    private void retry() {
        ((FragmentsSwitcher) getActivity()).back();
    }

    private void goToFinish() {
        ((FragmentsSwitcher) getActivity()).switchFragment(new AccountCreatedFragment());
    }

    private void goToRechargeMenu() {
        ((FragmentsSwitcher) getActivity()).gotoHome();
    }

    private void gotoParkingOperation() {
        ((FragmentsSwitcher) getActivity()).backToMarker("parkingContainer");
    }
}
