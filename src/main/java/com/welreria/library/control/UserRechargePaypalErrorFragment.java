/*
 * Shows the screen that follows a failed PayPal recharge. When the activity is created, a vertical
 * toast explains the error and offers a single button that returns to the recharge menu. The
 * continue button also leads to the recharge menu, and the menu button leads to the main menu.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserRechargePaypalErrorFragment extends BaseFragment {

    private static final String TAG = "UserRechargePaypalErrorFragment";

    private AQuery aq;

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.btn_continue) {
                goToRechargeMenu();

            } else if (id == R.id.btn_menu) {
                goToMainMenu();

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_recharge_paypal_error, null);
        FontManager.overrideFonts(view);
        this.aq = new AQuery(view);
        this.aq.id(R.id.btn_continue).clicked(this.onClickListener);
        this.aq.id(R.id.btn_menu).clicked(this.onClickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showError();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechPaypalError.getName());
    }

    private void goToRechargeMenu() {
        // Finds the recharge menu fragment by class name. If no fragment is found, nothing
        // happens.
        BaseFragment f = (BaseFragment) ClassUtils.getFragmentWithClassName("UserRechargeFragment");
        if (f != null) {
            ((FragmentsSwitcher) getActivity()).switchFragment(f, false);
        }
    }


    private void showError() {

        // Labels and listeners are matched by index, so the single label goes with the single
        // listener added below.
        List<String> buttonsLabelsList = new ArrayList<>();
        buttonsLabelsList.add(getString(R.string.urech_paypal_error_back_button));

        List<View.OnClickListener> alOcl = new ArrayList<>();
        alOcl.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToRechargeMenu();
            }
        });

        // The blank title and blank extra argument leave only the explanation text and the back
        // button.
        Toast.showToastVertical(getString(R.string.urech_paypal_error_explanation), "", getActivity(), "", alOcl, buttonsLabelsList, true);
    }

}
