/*
 * Shows the final summary of a merchant cash recharge and, on confirmation, asks the server to
 * transfer the funds. The factory packs the email and three amounts into the fragment arguments.
 * onCreateView copies them into fields and then fills the four summary views, so the same values
 * drive both the display and the transfer request. confirmRecharge sends them through
 * IntegraApiClient while a progress dialog is shown. A result of 1 updates the shared user balance
 * and switches to a success message fragment built around a receipt fragment; any other result, or
 * a network error, shows a toast.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.TransferFundsResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

public class MerchantCashRechargeSummaryFragment extends BaseFragment {

    private final String TAG = MerchantCashRechargeSummaryFragment.class.getSimpleName();
    private AQuery aq;
    private String mEmail;
    private int mRechargeAmount;
    private int mRechargeProfit;
    private int mRechargeToTransfer;
    
    private static final String PARAM_EMAIL = "email";
    private static final String PARAM_RECHARGE_AMOUNT = "recharge_amount";
    private static final String PARAM_RECHARGE_PROFIT = "recharge_profit";
    private static final String PARAM_RECHARGE_TO_TRANSFER = "recharge_to_transfer";

    public MerchantCashRechargeSummaryFragment() {
    }

    /**
     * Create the screen through this factory rather than the constructor, because only here are
     * the values stored in the arguments; without them the fields keep their defaults of null and
     * 0.
     */
    public static MerchantCashRechargeSummaryFragment getFragment(String email, int rechargeAmount, int rechargeProfit, int toTransfer) {
        MerchantCashRechargeSummaryFragment fragment = new MerchantCashRechargeSummaryFragment();
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_EMAIL, email);
        bundle.putInt(PARAM_RECHARGE_AMOUNT, rechargeAmount);
        bundle.putInt(PARAM_RECHARGE_PROFIT, rechargeProfit);
        bundle.putInt(PARAM_RECHARGE_TO_TRANSFER, toTransfer);
        fragment.setArguments(bundle);
        return fragment;
    }

           
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_merchant_cash_recharge_summary, null);
        FontManager.overrideFonts(view);
        // aq must exist before the arguments are read and showSummary runs, since every view
        // update in this class goes through it, including those in the transfer callbacks.
        aq = new AQuery(view);

        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);

        Bundle arguments = getArguments();
        // With no arguments the fields stay null and 0, so the summary shows an empty email and
        // passes zero amounts to formatMoney.
        if (arguments != null) {
            mEmail = arguments.getString(PARAM_EMAIL);
            mRechargeAmount = arguments.getInt(PARAM_RECHARGE_AMOUNT);
            mRechargeProfit = arguments.getInt(PARAM_RECHARGE_PROFIT);
            mRechargeToTransfer = arguments.getInt(PARAM_RECHARGE_TO_TRANSFER);
        }

        showSummary();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.MerchantCashRechargeSummary.getName());
        return view;
    }

    private void showSummary() {
        aq.id(R.id.cr_email).text(mEmail).getView().setSelected(true);
        aq.id(R.id.cr_fee).text(UiUtils.formatMoney(mRechargeProfit));
        aq.id(R.id.cr_final_balance).text(UiUtils.formatMoney(mRechargeToTransfer));
        aq.id(R.id.cr_total).text(UiUtils.formatMoney(mRechargeAmount));
    }

    private void confirmRecharge() {
        final Activity activity = getActivity();
        // The dialog is shown before the request and dismissed in both callbacks, so it stays up
        // until either a response or a network error arrives.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
        IntegraApiClient apiClient = new IntegraApiClient(activity);
        // Both the amount to transfer and the total recharge amount are sent with the recipient
        // email; the fee value is not part of the request.
        apiClient.queryTransferFunds(mRechargeToTransfer, mEmail, "", true, mRechargeAmount, new IntegraBaseApiClient.ApiCallback<TransferFundsResponse>() {
            @Override
            public void callback(TransferFundsResponse transferFundsResponse) {
                // The response can arrive after the user has left this screen. Once the fragment
                // is no longer added its activity and views are gone, so the whole result is
                // ignored, including the dialog dismissal.
                if (isAdded()) {
                    aq.dismiss(pd);
                    int result = transferFundsResponse.result;
                    // 1 means the transfer succeeded
                    if (result == 1) {
                        // The new balance is taken from the response rather than computed locally,
                        // and it is applied to the shared UserModel before the next screen is
                        // shown.
                        UserModel.single().adjustBalance(transferFundsResponse.updatedBalance);
                        MerchantCashRechargeReceiptFragment receiptFragment = MerchantCashRechargeReceiptFragment.getFragment(mEmail, mRechargeAmount, mRechargeProfit, mRechargeToTransfer);
                        if (receiptFragment  != null) {
                            // The receipt is not shown directly: it is wrapped in a message
                            // fragment with the success text and icon, and that message replaces
                            // this screen without the back-stack check.
                            CustomMessageFragment messageFragment = CustomMessageFragment.getFragment(receiptFragment, R.string.recharge_success_message, R.drawable.ic_recharge_success);
                            ((FragmentsSwitcher) getActivity()).switchFragmentWithoutCheckBackStack(messageFragment, false);
                        }
                    } else {
                        // Any result other than 1 is mapped by UiUtils.getErrorMessageId to a
                        // message resource and shown without leaving the screen.
                        Toast.showToast(activity, UiUtils.getErrorMessageId(result));
                    }
                }
            }

            @Override
            public void error() {
                // Same guard as the success path, so there is no dialog dismissal or toast once
                // the fragment is detached.
                if (isAdded()) {
                    aq.dismiss(pd);
                    Toast.showToast(activity, R.string.upzz_toast_network_error);
                }
            }
        });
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

            } else if (id == R.id.btn_confirm) {
                // Confirm is the only path here that contacts the server; back and menu leave
                // without sending anything.
                confirmRecharge();
            }

        }
    };


}
