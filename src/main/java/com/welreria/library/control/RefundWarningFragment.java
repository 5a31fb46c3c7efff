/*
 * Shows a refund warning that names the plate from the arguments. It then either goes back or
 * continues to a time-selection or start-parking fragment, picked by the tariff behaviour, and
 * hands that fragment the same argument Bundle.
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

public class RefundWarningFragment extends BaseFragment {
    private final String TAG = "RefundWarningFragment";

    /**
     * Read from "tariffBehaviour", defaulting to SelectTimeWithSlider when the key is missing; it
     * decides which fragment Continue opens.
     */
    private int behaviour;
    private Bundle params;
    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_refund_warning, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        params = getArguments();
        if (params!=null)
            behaviour = params.getInt("tariffBehaviour", Enums.eTariffBehaviour.SelectTimeWithSlider.getValue());

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_continue).clicked(bottomButtonsListener);

        String messageText = String.format(
                getString(R.string.rw_message1),
                params.getString("plate"));
        aq.id(R.id.tv_message).text(messageText);

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RefundWarning.getName());
        return view;
    }

    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Library R.id values are not constants, so no switch here
            int id = view.getId();
            // Both branches cast the host activity to FragmentsSwitcher, so the activity must
            // implement it or the click throws ClassCastException.
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher)getActivity()).back();
            } else if (id == R.id.btn_continue) {
                if (behaviour == Enums.eTariffBehaviour.SelectTimeWithSlider.getValue()) {
                    UserParkSelectTimeFragment f = new UserParkSelectTimeFragment();
                    // The incoming Bundle is reused unchanged, so the next fragment sees the same
                    // plate and tariffBehaviour values.
                    f.setArguments(params);
                    ((FragmentsSwitcher)getActivity()).switchFragment(f);
                } else {
                    UserParkStartParkingFragment f = new UserParkStartParkingFragment();
                    f.setArguments(params);
                    ((FragmentsSwitcher)getActivity()).switchFragment(f);
                }
            }
        }
    };

}
