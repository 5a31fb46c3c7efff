/*
 * Shows the bank transfer details the user needs to pay through the PARKEA_P2C credit card
 * provider, then moves on to ParkeaP2CTransferFragment. A factory method stores either a parking
 * or a ticket container as Gson JSON in the arguments, plus a mode that records which one was
 * stored. onCreateView reads them back, and the mode then picks the amount, the payment concept
 * and the branch taken on confirm. The destination name, RIF, bank and phone come from the cached
 * city data. Each copy button puts the text currently shown in its field on the clipboard.
 */
package com.welreria.library.control;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.ClipboardUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.Toast;

public class ParkeaP2CInfoFragment extends BaseFragment {
    /**
     * String.valueOf turns this into "5", the fragment result key under which
     * ParkeaP2CTransferFragment publishes the entered reference for a ticket payment.
     */
    public final static int REQUEST_P2C_DETAILS = 5;

    /**
     * ParkeaP2CTransferFragment builds and reads its own arguments with these same key constants,
     * so changing a value affects both screens.
     */
    public final static String PARAM_PARKING_CONTAINER = "parking_container";
    public final static String PARAM_TICKET_CONTAINER = "ticket_container";
    public final static String PARAM_RETURN_FRAGMENT_MARKER = "return_fragment_marker";
    public final static String PARAM_MODE = "mode";

    private final static String TAG = "ParkeaP2CInfoFragment";

    /**
     * Only the ticket factory can set this, and it may still be null there; it is passed unchanged
     * to the transfer screen, which uses it to decide how far back to return.
     */
    private String returnFragmentMarker = null;
    /**
     * Chosen by the factory that built the fragment; it decides which container is used for the
     * amount and concept and where confirm leads.
     */
    private Enums.PaymentMethodRegistrationMode mode;

    public ParkeaP2CInfoFragment() {
    }

    /**
     * Parking entry point: stores only the parking container and PARKING_OPERATION, so
     * ticketParamsContainer and returnFragmentMarker stay null after parsing.
     */
    public static ParkeaP2CInfoFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        ParkeaP2CInfoFragment fragment = new ParkeaP2CInfoFragment();
        Gson gson = new Gson();
        String containerJson = gson.toJson(parkingParamsContainer);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_PARKING_CONTAINER, containerJson);
        bundle.putInt(PARAM_MODE, Enums.PaymentMethodRegistrationMode.PARKING_OPERATION.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ParkeaP2CInfoFragment getFragment(TicketParamsContainer ticketParamsContainer) {
        return getFragment(ticketParamsContainer, null);
    }

    /**
     * Ticket entry point: stores the ticket container, the marker and TICKET_PAYMENT; the parking
     * key is absent, so parkingParamsContainer stays null.
     */
    public static ParkeaP2CInfoFragment getFragment(TicketParamsContainer ticketParamsContainer, final String returnFragmentMarker) {
        ParkeaP2CInfoFragment fragment = new ParkeaP2CInfoFragment();
        Gson gson = new Gson();
        String containerJson = gson.toJson(ticketParamsContainer);
        Bundle bundle = new Bundle();
        bundle.putString(PARAM_TICKET_CONTAINER, containerJson);
        bundle.putString(PARAM_RETURN_FRAGMENT_MARKER, returnFragmentMarker);
        bundle.putInt(PARAM_MODE, Enums.PaymentMethodRegistrationMode.TICKET_PAYMENT.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    private AQuery aq;

    private ParkingParamsContainer parkingParamsContainer;
    private TicketParamsContainer ticketParamsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fr_parkea_p2c_info, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Only one container key is present per factory; getString returns null for the absent
            // key, and the isEmpty checks then leave that container null.
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(arguments.getInt(ParkeaP2CInfoFragment.PARAM_MODE));
            returnFragmentMarker = arguments.getString(ParkeaP2CInfoFragment.PARAM_RETURN_FRAGMENT_MARKER, null);
            String parkingContainerJson = arguments.getString(ParkeaP2CInfoFragment.PARAM_PARKING_CONTAINER);
            if (!TextUtils.isEmpty(parkingContainerJson)) {
                Gson gson = new Gson();
                parkingParamsContainer = gson.fromJson(parkingContainerJson, ParkingParamsContainer.class);
            }
            String ticketParamsContainerJson = arguments.getString(PARAM_TICKET_CONTAINER);
            if (!TextUtils.isEmpty(ticketParamsContainerJson)) {
                Gson gson = new Gson();
                ticketParamsContainer = gson.fromJson(ticketParamsContainerJson, TicketParamsContainer.class);
            }
        }

        // Every button shares one listener, which dispatches on the clicked view's id.
        aq.id(R.id.btn_confirm).clicked(clickListener);
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_menu).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_name).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_rif).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_bank).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_phone).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_amount).clicked(clickListener);
        aq.id(R.id.btn_copy_payment_concept).clicked(clickListener);

        // Must come after the arguments are parsed, because showProviderInfo reads mode and the
        // matching container.
        loadDataIntoView();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkeaP2CInfoScreen.getName());

        return view;
    }

    private void loadDataIntoView() {

        // Takes the first entry in the cached credit card data whose ccprovider equals the
        // PARKEA_P2C value; any later matching entry is ignored.
        QueryLoginCityResponse.CCPaymentsData ccPaymentsData = CityDataSaver.getInstance().getCityData().creditCardsData;

        QueryLoginCityResponse.CCPaymentData paymentData = null;
        if (ccPaymentsData != null && ccPaymentsData.paymentDataList != null) {
            for (QueryLoginCityResponse.CCPaymentData details : ccPaymentsData.paymentDataList) {
                if (details.ccprovider == Enums.CreditCardProvider.PARKEA_P2C.getValue()) {
                    paymentData = details;
                    break;
                }
            }
        }

        // Reached when the credit card data is null, its list is null, or no entry matches; the
        // fields are blanked and confirm is disabled so the user cannot continue without
        // destination details.
        if (paymentData == null) {
            // no P2C provider data available
            initializeView();
            return;
        }

        showProviderInfo(paymentData);
    }

    /**
     * Fills the four destination fields straight from the provider entry, then derives the amount
     * and concept from the mode and enables confirm.
     */
    private void showProviderInfo(QueryLoginCityResponse.CCPaymentData paymentData) {
        aq.id(R.id.textview_payment_name).text(paymentData.destinationName);
        aq.id(R.id.textview_payment_rif).text(paymentData.destinationRif);
        aq.id(R.id.textview_payment_bank).text(paymentData.destinationBank);
        aq.id(R.id.textview_payment_phone).text(paymentData.destinationTel);

        String paymentAmount = "";
        // A ticket payment shows the ticket total and a parking operation shows the selected time
        // step total, both formatted with formatMoney; any other mode leaves the amount empty.
        switch (mode) {
            case TICKET_PAYMENT:
                paymentAmount = UiUtils.formatMoney(ticketParamsContainer.getTotalAmount());
                break;
            case PARKING_OPERATION:
                paymentAmount = UiUtils.formatMoney(parkingParamsContainer.getParkingTimeStep().total);
                break;
        }
        aq.id(R.id.textview_payment_amount).text(paymentAmount);

        String paymentConcept = "";
        // A ticket concept is the word "Denuncia" plus the ticket number, so ticket 123 gives
        // "Denuncia 123"; a parking concept is the plate number alone.
        switch (mode) {
            case TICKET_PAYMENT:
                paymentConcept = String.format("Denuncia %s", ticketParamsContainer.getTicketNumber());
                break;
            case PARKING_OPERATION:
                paymentConcept = String.format("%s", parkingParamsContainer.getPlateNumber());
                break;
        }
        aq.id(R.id.textview_payment_concept).text(paymentConcept);

        // Re-enables the button that initializeView disables, in case it was left disabled.
        aq.id(R.id.btn_confirm).enabled(true);
    }

    /**
     * Clears every displayed detail and disables confirm, so no empty payment can be confirmed.
     */
    private void initializeView() {

        aq.id(R.id.textview_payment_name).text("");
        aq.id(R.id.textview_payment_rif).text("");
        aq.id(R.id.textview_payment_bank).text("");
        aq.id(R.id.textview_payment_phone).text("");
        aq.id(R.id.textview_payment_amount).text("");
        aq.id(R.id.textview_payment_concept).text("");

        aq.id(R.id.btn_confirm).enabled(false);
    }

    /**
     * Copies what the field currently shows rather than the source data. For the RIF field, the
     * first character is dropped when the text is longer than one character, so "A12345" is copied
     * as "12345"; a one-character value is copied as is.
     */
    private void copyToClipboardFromTextEdit(int resourceId) {
        String textToCopy = aq.id(resourceId).getText().toString();
        if (resourceId == R.id.textview_payment_rif && textToCopy.length() > 1)
            textToCopy = textToCopy.substring(1); // skip the first character
        copyToClipboard(textToCopy);
    }

    /**
     * Does nothing once the fragment is detached; otherwise it copies the text and confirms the
     * copy with a toast.
     */
    private void copyToClipboard(final String text) {
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            ClipboardUtils.copyText(text, activity);
            Toast.showToast(activity, R.string.copied_to_clipboard);
        }
    }

    /**
     * The navigation helpers cast the host activity to FragmentsSwitcher, so the fragment must be
     * hosted by an activity implementing it.
     */
    private void showMainMenu() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).openSlideMenu();
        }
    }

    private void gotoBack() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).back();
        }
    }

    /**
     * PARKING_OPERATION takes the parking branch; every other mode, TICKET_PAYMENT included, falls
     * to the ticket branch.
     */
    private void confirm() {
        switch (mode) {
            case PARKING_OPERATION:
                confirmParking();
                break;
            default:
                confirmDefault();
                break;
        }
    }

    /**
     * Passes the same parking container on, so the transfer screen shows the same total.
     */
    private void confirmParking() {
        BaseFragment newFragment = ParkeaP2CTransferFragment.getFragment(parkingParamsContainer);
        FragmentActivity activity = getActivity();
        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(newFragment);
        }
    }

    /**
     * Forwards the ticket container together with the return marker, so the transfer screen can
     * return past this screen once the reference is confirmed.
     */
    private void confirmDefault() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            BaseFragment newFragment = ParkeaP2CTransferFragment.getFragment(ticketParamsContainer, returnFragmentMarker);
            ((FragmentsSwitcher) activity).switchFragment(newFragment);
        }
    }

    /**
     * Every copy button maps to its matching text view, so a new copyable field needs both a
     * registration in onCreateView and a branch here.
     */
    private final View.OnClickListener clickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            confirm();
        } else if (id == R.id.btn_back) {
            gotoBack();
        } else if (id == R.id.btn_menu) {
            showMainMenu();
        } else if (id == R.id.btn_copy_payment_name) {
            copyToClipboardFromTextEdit(R.id.textview_payment_name);
        } else if (id == R.id.btn_copy_payment_rif) {
            copyToClipboardFromTextEdit(R.id.textview_payment_rif);
        } else if (id == R.id.btn_copy_payment_bank) {
            copyToClipboardFromTextEdit(R.id.textview_payment_bank);
        } else if (id == R.id.btn_copy_payment_phone) {
            copyToClipboardFromTextEdit(R.id.textview_payment_phone);
        } else if (id == R.id.btn_copy_payment_amount) {
            copyToClipboardFromTextEdit(R.id.textview_payment_amount);
        } else if (id == R.id.btn_copy_payment_concept) {
            copyToClipboardFromTextEdit(R.id.textview_payment_concept);
        }
    };
}
