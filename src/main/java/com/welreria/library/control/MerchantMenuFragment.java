/*
 * Shows the merchant's entry menu with back, slide-menu, pay-parking and cash-recharge buttons,
 * and hides the last two according to the app configuration. One shared listener routes taps by
 * view id. Before parking opens the plate-entry screen, it calls
 * clearBackStackPreservingFragments(2, 1) on the activity. Cash recharge simply pushes the
 * quantity screen.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;

public class MerchantMenuFragment extends BaseFragment {

    private final String TAG = MerchantMenuFragment.class.getSimpleName();
    private AQuery aq;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_merchant_menu, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.merchant_menu_pay_parking).clicked(onClickListener);
        aq.id(R.id.merchant_menu_cash_recharge).clicked(onClickListener);


        // The configuration is read once when the view is created, so a change to it shows only
        // the next time this screen is built.
        AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();

        if (!configuration.isShopKeeperParkingEnabled()) {
            // invisible() hides the entry but keeps its layout space, so the other entries do not
            // shift.
            aq.id(R.id.merchant_menu_pay_parking).invisible();
        }

        if (!configuration.isShopKeeperBalanceTransferEnabled()) {
            aq.id(R.id.merchant_menu_cash_recharge).invisible();
        }


        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MerchantMenu.getName());
        return view;
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                goToBack();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)
                        getActivity()).openSlideMenu();
            } else if (id == R.id.merchant_menu_pay_parking) {
                goToParking();
            } else if (id == R.id.merchant_menu_cash_recharge) {
                goToCashRecharge();
            }

        }
    };

    private void goToParking() {
        ((BaseFragmentsSwitcher) getActivity()).clearBackStackPreservingFragments(2, 1);
        // Built with the no-argument constructor, so the plate screen has no arguments and treats
        // this as a new plate rather than an edit.
        MerchantParkingPlateFragment fragment = new MerchantParkingPlateFragment();
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

    private void goToCashRecharge() {
        // Unlike parking, the back stack is left as it is, so back from the quantity screen
        // returns to this menu.
        MerchantCashRechargeQuantityFragment fragment = new MerchantCashRechargeQuantityFragment();
        ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
    }

}
