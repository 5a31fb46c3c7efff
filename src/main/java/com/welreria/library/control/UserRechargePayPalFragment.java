/*
 * Lets the user pick a PayPal recharge amount, shows its cost breakdown, and confirms the finished
 * payment with the server. The constructor loads six parallel lists from the app configuration,
 * and each spinner selection copies one index of every list into the recharge fields. Continue
 * passes those fields to PaypalCallFragment. When a PaypalResponse is waiting in the static field,
 * onResume sends it once to the server with the device location. The result opens either the
 * receipt screen or the error screen.
 */
package com.welreria.library.control;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SpinnerAdapter;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmRechargeRequest;
import com.telvero.privatelib.api.ConfirmRechargeResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.PaypalResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.C;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;

import java.util.List;

public class UserRechargePayPalFragment extends BaseFragment {

    private static final String TAG = "UserRechargePayPalFragment";

    // Set from outside; sent to the server and cleared in onResume.
    public static PaypalResponse paypalResponse;

    private AQuery aq;


    /**
     * Stays null until the spinner reports a selection, while the other amount fields start at
     * zero.
     */
    private Integer rechargeBaseAmount;
    private Integer rechargeAmount = 0;
    private Integer rechargeAmountToBeAdded = 0;
    private Integer rechargeBonification = 0;
    private Integer rechargeAmountFee = 0;
    private Integer rechargeAmountVat = 0;

    /**
     * These lists are parallel: one index describes the same recharge option in each of them. The
     * spinner is built from rechargeAmountBaseValues, so every other list needs at least as many
     * entries, or get(pos) throws.
     */
    private List<Integer> rechargeAmountValues;
    private List<Integer> rechargeAmountBaseValues;
    private List<Integer> rechargeAmountVatValues;
    private List<Integer> rechargeAmountFeeValues;
    private List<Integer> rechargeAmountToBeAddedToBalanceValues;
    private List<Integer> rechargeBonificationValues;

    private String currency;

    /**
     * Reads the configuration and the user's currency while the fragment is being constructed, so
     * both must already be loaded when it is created.
     */
    public UserRechargePayPalFragment() {

        this.rechargeAmountValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalRechargeValues();
        this.rechargeAmountBaseValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalRechargeBaseValues();
        this.rechargeAmountVatValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalRechargeVatValues();
        this.rechargeAmountFeeValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalRechargeFeeValues();
        this.rechargeAmountToBeAddedToBalanceValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalAmountToBeAddedToBalanceValues();
        this.rechargeBonificationValues = AppConfigurationManager.getInstance().getConfiguration().getPaypalBonificationValues();

        this.currency = UserModel.single().getUserInfo().getCurrency();
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            int id = v.getId();
            if (id == R.id.btn_continue) {
                callToPaypal();

            } else if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();

            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();

            }
        }
    };

    private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        // For example, pos 1 takes the second entry of each list. The PayPal fee is always shown
        // as 0, VAT goes into the associated-fee slot and the fee goes into the service-fee slot.
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

            if (parent.getId() == R.id.amount) {
                rechargeAmount = UserRechargePayPalFragment.this.rechargeAmountValues.get(pos);
                rechargeBaseAmount = UserRechargePayPalFragment.this.rechargeAmountBaseValues.get(pos);
                rechargeAmountToBeAdded = UserRechargePayPalFragment.this.rechargeAmountToBeAddedToBalanceValues.get(pos);
                rechargeBonification = UserRechargePayPalFragment.this.rechargeBonificationValues.get(pos);
                rechargeAmountFee = UserRechargePayPalFragment.this.rechargeAmountFeeValues.get(pos);
                rechargeAmountVat = UserRechargePayPalFragment.this.rechargeAmountVatValues.get(pos);
                showRechargeData(rechargeAmount,0, rechargeAmountVat, rechargeAmountFee,rechargeAmountToBeAdded,rechargeBonification,rechargeBaseAmount);
            }
        }

        public void onNothingSelected(AdapterView<?> parent) {
            // Do nothing.
        }

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_recharge_paypal, null);
        FontManager.overrideFonts(view);
        this.aq = new AQuery(view);
        this.aq.id(R.id.btn_continue).clicked(this.onClickListener);
        this.aq.id(R.id.btn_back).clicked(this.onClickListener);
        this.aq.id(R.id.btn_menu).clicked(this.onClickListener);

        // Fills every label with zero until the spinner fires its first selection.
        showRechargeData(0,0,0,0,0,0,0);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without base values no adapter is set and rechargeAmount stays 0, so Continue does
        // nothing.
        if (rechargeAmountBaseValues != null) {
            // Builds the adapter by reflection from the class name QuantityAdapter in
            // com.welreria.library.view, using a (Context, List, String) constructor.
            SpinnerAdapter adapter = (SpinnerAdapter) ClassUtils.createInstance("QuantityAdapter",
                    new Class[]{Context.class, List.class, String.class},
                    new Object[]{getActivity(), rechargeAmountBaseValues, currency},
                    "com.welreria.library.view");
            this.aq.id(R.id.amount).adapter(adapter).itemSelected(this.onSpinnerItemSelectedListener);
            if (adapter.getCount() > 0) {
                // Selecting index 0 fires the listener, so the figures for the first option appear
                // at once.
                this.aq.id(R.id.amount).setSelection(0);
            }
        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.RechPaypal.getName());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Navigation to the main menu does not return from this method, so the pending-response
        // check below still runs.
        if (!C.paypalIsProperlyConfigured()) {
            goToMainMenu();
        }
        if (paypalResponse != null) {
            sendAuthorizationToServer(paypalResponse);
            // Clearing the field after sending keeps later resumes from confirming the same
            // payment again.
            paypalResponse = null;
        }
    }

    /**
     * The pay button label fills the upps_pay format string with the formatted total.
     */
    private void showRechargeData(int total, int paypalFee, int associatedFee, int serviceFee, int amountToBeCharged, int bonificationAmount, int baseAmount) {
        aq.id(R.id.rs_paypal_fee).text(UiUtils.formatMoney(paypalFee));
        aq.id(R.id.rs_associated_fee).text(UiUtils.formatMoney(associatedFee));
        aq.id(R.id.rs_service_fee).text(UiUtils.formatMoney(serviceFee));
        aq.id(R.id.rs_total).text(UiUtils.formatMoney(total));
        aq.id(R.id.rs_amount_to_be_charged).text(UiUtils.formatMoney(amountToBeCharged));
        aq.id(R.id.rs_bonification_amount).text(UiUtils.formatMoney(bonificationAmount));
        aq.id(R.id.rs_base_amount).text(UiUtils.formatMoney(baseAmount));
        aq.id(R.id.btn_text).text(String.format(getString(R.string.upps_pay), UiUtils.formatMoney(total)));

    }

    private void callToPaypal() {
        // Starts PayPal only when a positive amount has been selected. The base amount fills both
        // of the first two arguments.
        if (this.rechargeAmount > 0) {
            PaypalCallFragment f = PaypalCallFragment.getFragment(rechargeBaseAmount, rechargeBaseAmount,
                    rechargeAmountFee, rechargeAmountVat,
                    rechargeAmount, this.currency);
            ((FragmentsSwitcher) getActivity()).switchFragment(f);
        }
    }


    private Location detectCoordinates() {
        return LocationSmartManager.getInstance().getLocation();
    }

    private void sendAuthorizationToServer(PaypalResponse paypalResponse) {

        String text = this.getString(R.string.tkeys_query);
        final ProgressWindowDialog pd = ProgressWindowDialog.show(text, getActivity());

        Location cc = detectCoordinates();

        // The server confirms the payment from the PayPal token, payment id and payer id, together
        // with the selected base amount.
        ConfirmRechargeRequest confirmRequest = ConfirmRechargeRequest.getRequest(paypalResponse.paypal_token, paypalResponse.paypal_paymentId, paypalResponse.paypal_PayerID, rechargeBaseAmount);
        // If no location is available, both coordinates are sent as null.
        String lat = cc != null ? String.valueOf(cc.getLatitude()) : null;
        String lon = cc != null ? String.valueOf(cc.getLongitude()) : null;
        confirmRequest.gps = new com.telvero.privatelib.api.Location(lat, lon);

        // Reads the balance before the call so the receipt can show the balance before and after
        // the recharge.
        final int oldBalance = UserModel.single().getUserInfo().getBalance();

        new IntegraApiClient(this.aq.getContext()).confirmRecharge(confirmRequest, new IntegraBaseApiClient.ApiCallback<ConfirmRechargeResponse>() {

            @Override
            public void callback(ConfirmRechargeResponse response) {
                // Once the fragment has left its activity, the response is ignored, which avoids
                // touching views or getActivity() after detachment.
                if (UserRechargePayPalFragment.this.isAdded()) {
                    aq.dismiss(pd);
                    // Only result 1 counts as success. Any other value goes to the error screen.
                    if (response.result == 1) {
                        // The receipt fragment is found by class name and its arguments come from
                        // fillArgs called by reflection with (base amount, old balance, new
                        // balance, no card pan, no card type). If no fragment is found, the screen
                        // stays but the balance is still updated.
                        BaseFragment fragment = (BaseFragment) ClassUtils.getFragmentWithClassName("UserRechargeReceiptFragment");
                        if (fragment != null) {
                            fragment.setArguments((Bundle) ClassUtils.executeMethod(fragment, "fillArgs",
                                    new Class[]{int.class, int.class, int.class, String.class, String.class},
                                    new Object[]{UserRechargePayPalFragment.this.rechargeBaseAmount, oldBalance, response.newBal, null, null}));

                            ((FragmentsSwitcher) getActivity()).switchFragment(fragment);
                        }
                        UserModel.single().adjustBalance(response.newBal);
                    } else {
                        showUnknowError();
                    }
                }
            }

            @Override
            public void error() {
                if (UserRechargePayPalFragment.this.isAdded()) {
                    aq.dismiss(pd);
                    showUnknowError();
                }
            }
        });
    }

    /**
     * Failed calls and non-success results both end here.
     */
    private void showUnknowError() {
        ((FragmentsSwitcher) getActivity()).switchFragment(new UserRechargePaypalErrorFragment(), false);
    }
}
