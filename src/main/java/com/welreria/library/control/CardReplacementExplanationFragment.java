/*
 * Shows the amount options for a card replacement charge and, on confirm, opens the recharge
 * summary in CARD_CHANGE mode. onCreateView reads six parallel lists from the app configuration
 * and wires the back, menu and confirm buttons. onActivityCreated binds the spinner once a
 * currency is known. Each selection copies the values at that index from all six lists into
 * fields, which onConfirmClicked passes on; without a selection, confirm only moves focus to the
 * spinner.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.view.QuantityAdapter;

import java.util.List;

public class CardReplacementExplanationFragment extends BaseFragment {

    private AQuery aq;
    /**
     * Parallel lists from the app configuration, read at the same index: charged amount, base,
     * fee, VAT, amount credited to the balance and bonification.
     */
    private List<Integer> rechargeValues;
    private List<Integer> rechargeValuesBase;
    private List<Integer> rechargeValuesFee;
    private List<Integer> rechargeValuesVat;
    private List<Integer> rechargeAmountToBeAddedToBalanceValues;
    private List<Integer> rechargeBonificationValues;
    /**
     * Values for the current spinner position; selectedAmount stays null until a selection is
     * made, which blocks navigation.
     */
    private Integer selectedAmount;
    private Integer selectedAmountBase;
    private Integer selectedAmountToBeAddedToBalance;
    private Integer selectedFee;
    private Integer selectedVat;
    private Integer selectedBonification;

    //region ES_LIFE_CYCLE

    /*************************************************************************************************
     *                                         70. LIFECYCLE                                         *
     *************************************************************************************************/

    public CardReplacementExplanationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_modify_payment_method, null);
        aq = new AQuery(view);
        FontManager.overrideFonts(view);

        AppConfigurationManager.AppConfiguration cfg = AppConfigurationManager.getInstance().getConfiguration();
        // Lists are read on each view creation, so a recreated view picks up the current
        // configuration.
        rechargeValues = cfg.getCardReplacementValues();
        rechargeValuesBase = cfg.getCardReplacementValuesBase();
        rechargeValuesFee = cfg.getCardReplacementValuesFee();
        rechargeValuesVat = cfg.getCardReplacementValuesVat();
        rechargeAmountToBeAddedToBalanceValues = cfg.getCardReplacementAmountToBeAddedToBalanceValues();
        rechargeBonificationValues = cfg.getCardReplacementBonificationValues();

        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_menu).clicked(clickListener);
        aq.id(R.id.btn_confirm).clicked(clickListener);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String currency = UserModel.single().getUserInfo().getCurrency();

        // The guard checks rechargeValues, but the spinner displays rechargeValuesBase, so both
        // lists must exist and be aligned.
        if (rechargeValues != null && rechargeValues.size() > 0) {
            QuantityAdapter adapter = new QuantityAdapter(getActivity(), rechargeValuesBase, currency);
            aq.id(R.id.s_amount).adapter(adapter).itemSelected(spinnerItemSelectedListener);
        }
    }

    @Override 
    public void onResume() {
        super.onResume();
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.CardReplacementExplanationScreen.getName());
    }

    //endregion

    //region ES_LOGIC

    /*************************************************************************************************
     *                                         71. LOGIC                                             *
     *************************************************************************************************/

    private void onConfirmClicked() {
        // selectedAmount is set only by the spinner listener, so a missing selection moves focus
        // to the spinner instead of opening the summary.
        if (selectedAmount != null) {
            UserRechargeSummaryFragment fragment = new UserRechargeSummaryFragment();
            fragment.setArguments(
                    UserRechargeSummaryFragment.fillArgs(
                            selectedAmount,
                            selectedAmountToBeAddedToBalance,
                            selectedBonification,
                            selectedAmountBase,
                            selectedFee,
                            selectedVat,
                            UserModel.single().getUserInfo().getCurrency(),
                            Enums.PaymentMethodRegistrationMode.CARD_CHANGE
                    ));
            FragmentsSwitcher opener = (FragmentsSwitcher) getActivity();
            opener.switchFragment(fragment);
        } else {
            aq.id(R.id.s_amount).getSpinner().requestFocus();
        }
    }

    //endregion

    //region ES_UI_AND_OTHER

    /*************************************************************************************************
     *                                         91. UI AND OTHER                                         *
     *************************************************************************************************/

    private AdapterView.OnItemSelectedListener spinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
            // The same position indexes all six lists, so every one of them must be at least as
            // long as the displayed base list; a shorter list throws IndexOutOfBoundsException
            // here.
            selectedAmountBase = rechargeValuesBase.get(i);
            selectedAmount = rechargeValues.get(i);
            selectedFee = rechargeValuesFee.get(i);
            selectedVat = rechargeValuesVat.get(i);
            selectedAmountToBeAddedToBalance = rechargeAmountToBeAddedToBalanceValues.get(i);
            selectedBonification = rechargeBonificationValues.get(i);
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Handles the three buttons wired in onCreateView; back and menu go through the
            // hosting activity, which must implement FragmentsSwitcher.
            int id = view.getId();
            if (id == R.id.btn_back) {
                FragmentsSwitcher opener = (FragmentsSwitcher) getActivity();
                opener.back();
            } else if (id == R.id.btn_menu) {
                FragmentsSwitcher opener = (FragmentsSwitcher) getActivity();
                opener.openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                onConfirmClicked();
            }
        }
    };

    //endregion
}
