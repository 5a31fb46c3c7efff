/*
 * Drives a recharge screen where the user picks an amount from a spinner, sees its breakdown and
 * confirms it with the server to get a barcode screen. Subclasses supply the value lists, title,
 * analytics name and recharge type through overridable hooks. onCreateView loads four parallel
 * lists and shows zeros. onActivityCreated fills the spinner, and each selection stores
 * selectedAmount and refreshes the breakdown. Continue sends a confirm request; a reply may ask
 * for 3DS validation, whose activity result re-sends the request with the validation details, and
 * a successful reply opens the barcode fragment matching the recharge type.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmRechargeRequest;
import com.telvero.privatelib.api.ConfirmRechargeResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.QuantityAdapter;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserRechargeDeferredFragment extends BaseFragment {

    private static final String TAG = UserRechargeDeferredFragment.class.getSimpleName();

    private AQuery aq;

    /**
     * Parallel lists indexed by spinner position: gross amount, base, VAT and fee. Each must be at
     * least as long as the first, since a selection reads the same index from all four.
     */
    private List<Integer> rechargeAmountValues;
    private List<Integer> rechargeAmountBaseValues;
    private List<Integer> rechargeAmountVatValues;
    private List<Integer> rechargeAmountFeeValues;

    /**
     * Currency code handed to the amount spinner's adapter; nothing here changes it.
     */
    private String currency = "MXN";

    /**
     * Gross amount of the current selection, shared by the spinner listener and doRequest, which
     * sends it and later passes it as the barcode total. It stays 0 until an item is selected.
     */
    private int selectedAmount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_recharge_deferred, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        // Read on each view creation; the base versions return empty lists, so only subclasses
        // produce selectable amounts.
        rechargeAmountValues = getRechargeAmountValues();
        rechargeAmountBaseValues = getRechargeAmountBaseValues();
        rechargeAmountVatValues = getRechargeAmountVatValues();
        rechargeAmountFeeValues = getRechargeAmountFeeValues();


        aq.id(R.id.btn_continue).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);

        aq.id(R.id.recharge_deferred_title).text(getTextTitle());
        // Zeros stay on screen until a spinner item is selected.
        showRechargeData(0,0,0,0,0);

        IntegraApp.sendScreenToAnalytics(getScreenNameAnalytics());

        return view;
    }

    /**
     * Overridable hooks. The defaults give an empty spinner, a fixed title and analytics name, and
     * an UNKNOWN type.
     */
    public String getScreenNameAnalytics() {
        return "UNKNOWN";
    }

    public String getTextTitle() {
        return "OXXO";
    }

    public List<Integer> getRechargeAmountValues() {
        return new ArrayList<>();
    }

    public List<Integer> getRechargeAmountBaseValues() {
        return new ArrayList<>();
    }

    public List<Integer> getRechargeAmountVatValues() {
        return new ArrayList<>();
    }

    public List<Integer> getRechargeAmountFeeValues() {
        return new ArrayList<>();
    }

    public Enums.eRechargeType getRechargeType() {
        // UNKNOWN matches no case in callToGenerateBarcode, so a successful confirm opens no
        // barcode screen.
        return Enums.eRechargeType.UNKNOWN;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (rechargeAmountBaseValues != null) {

            // Built here rather than in onCreateView because the adapter needs the activity. With
            // an empty list nothing is selected, and Continue would send an amount of 0.
            QuantityAdapter quantityAdapter = new QuantityAdapter(getActivity(), rechargeAmountValues, currency);

            aq.id(R.id.amount).adapter(quantityAdapter).itemSelected(onSpinnerItemSelectedListener);
            if (quantityAdapter.getCount() > 0){
                aq.id(R.id.amount).setSelection(0);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 3 is the request code of the 3DS validation screen
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {
            // A successful validation re-sends the confirm request, now carrying the 3DS details;
            // any other result leaves the screen as it is.
            ThreeDSDetails details = CreditCard3DSUtils.getThreeDSDetails(data);
            doRequest(details);
        }
    }

    private AdapterView.OnItemSelectedListener onSpinnerItemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            if (parent.getId() == R.id.amount) {
                // One position indexes every list: position 2 shows values[2] as total,
                // baseValues[2] as recharge value, plus vatValues[2] and feeValues[2].
                selectedAmount = rechargeAmountValues.get(position);
                showRechargeData(rechargeAmountValues.get(position), 0, rechargeAmountVatValues.get(position), rechargeAmountFeeValues.get(position), rechargeAmountBaseValues.get(position));
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            //Do nothing.
        }

    };

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int id = view.getId();
            if (id == R.id.btn_continue) {
                doRequest();
            } else if (id == R.id.btn_back) {
                ((FragmentsSwitcher)getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher)getActivity()).openSlideMenu();
            }
        }
    };

    /**
     * Fills the breakdown labels and the pay button caption. The second argument is not read, and
     * total feeds both the total label and the button text.
     */
    private void showRechargeData(int total, int unused, int vat, int fee, int rechargeAmount) {
        aq.id(R.id.rs_recharge_value).text(UiUtils.formatMoney(rechargeAmount));
        aq.id(R.id.rs_fee).text(UiUtils.formatMoney(fee));
        aq.id(R.id.rs_total).text(UiUtils.formatMoney(total));
        aq.id(R.id.rs_vat).text(UiUtils.formatMoney(vat));
        aq.id(R.id.button_text).text(String.format(getString(R.string.upps_pay), UiUtils.formatMoney(total)));
    }

    private void callToGenerateBarcode(String barcode, String reference, String expDate, String url, int total, Enums.eRechargeType rechargeType) {
        // A null or empty barcode opens nothing, and neither does a recharge type without a case
        // below.
        if (!TextUtils.isEmpty(barcode)) {

            UserRechargeDeferredBarcodeFragment fragment = null;

            switch (rechargeType) {
                case FARMACIAS_BENAVIDES:
                    fragment = new UserRechargeFarmaciasBenavidesBarcodeFragment();
                    break;
                case FARMACIAS_AHORRO:
                    fragment = new UserRechargeFarmaciasAhorroBarcodeFragment();
                    break;
                case OXXO:
                    fragment = new UserRechargeOxxoBarcodeFragment();
                    break;
                case SEVEN_ELEVEN:
                    fragment = new UserRechargeSevenElevenBarcodeFragment();
                    break;
            }

            if (fragment != null) {
                fragment.setArguments(UserRechargeDeferredBarcodeFragment.fillArgs(barcode, reference, expDate, url, total));

                FragmentsSwitcher activity = (FragmentsSwitcher) getActivity();
                // getActivity() returns null once the fragment is detached.
                if (activity != null) {
                    activity.switchFragment(fragment);
                }
            }
        }
    }

    /**
     * First attempt, sent without 3DS details.
     */
    private void doRequest() {
        doRequest(null);
    }

    private void doRequest(ThreeDSDetails threeDSDetails) {
        final Activity activity = getActivity();
        // When no location is known, the gps field carries null latitude and longitude.
        Location location = LocationSmartManager.getInstance().getLocation();
        // The dialog is dismissed in both callbacks, but only while the fragment is still added.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);
        ConfirmRechargeRequest request = ConfirmRechargeRequest.getRequest(selectedAmount, getRechargeType().getValue(), threeDSDetails);
        request.autoRecharge = 0;

        String latitude = null;
        String longitude = null;

        if (location != null) {
            latitude = String.valueOf(location.getLatitude());
            longitude = String.valueOf(location.getLongitude());
        }
        request.gps = new com.telvero.privatelib.api.Location(latitude, longitude);

        IntegraApiClient client = new IntegraApiClient(activity);
        client.confirmRecharge(request, new IntegraBaseApiClient.ApiCallback<ConfirmRechargeResponse>() {
            @Override
            public void callback(ConfirmRechargeResponse response) {
                // The reply can arrive after the fragment is removed; in that case nothing is
                // touched.
                if (isAdded()) {
                    aq.dismiss(pd);

                    // 1 opens the barcode screen for selectedAmount. 3 starts the 3DS validation,
                    // whose result comes back through onActivityResult. -35 shows the
                    // expired-operation message. Any other code maps to an error message.
                    switch (response.result) {
                        case 1:
                            callToGenerateBarcode(response.barcode, response.reference, response.expDate, response.URL, selectedAmount, getRechargeType());
                            break;
                        case 3:
                            CreditCard3DSUtils.doThreeDSValidationCall(response.ThreeDSURL, response.ccProvider, UserRechargeDeferredFragment.this);
                            break;
                        case -35:
                            Toast.showToast(activity, R.string.error_operation_expired);
                            break;
                        default:
                            Toast.showToast(activity, UiUtils.getErrorMessageId(response.result));
                            break;
                    }
                }
            }

            @Override
            public void error() {
                if (isAdded()) {
                    aq.dismiss(pd);
                    // Transport failures show a generic server error instead of a result-specific
                    // one.
                    Toast.showToast(activity, R.string.error_server);
                }
            }
        });
    }
}
