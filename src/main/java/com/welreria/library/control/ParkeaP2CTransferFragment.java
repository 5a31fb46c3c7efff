/*
 * Collects the user's transfer reference for a PARKEA_P2C payment and hands it to the parking or
 * the ticket flow. The arguments and their parsing mirror ParkeaP2CInfoFragment, and the argument
 * keys are reused from it. The screen shows the payment date and amount for the current mode. On
 * confirm, a non-empty trimmed reference is wrapped in ParkeaP2CDetails. A parking operation
 * passes it to the shared request helper. A ticket payment publishes it as a fragment result and
 * navigates back.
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
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.model.TicketParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;

import org.joda.time.DateTime;

public class ParkeaP2CTransferFragment extends BaseFragment {
    /**
     * Bundle key under which the Gson JSON of the confirmed details is stored in the ticket
     * fragment result.
     */
    public final static String PARAM_P2C_DETAILS = "p2c_details";

    private final static String TAG = "ParkeaP2CTransferFragment";

    /**
     * Null unless the ticket factory received a marker; it selects between backBeforeMarker and a
     * plain back after a ticket confirm.
     */
    private String returnFragmentMarker = null;
    private Enums.PaymentMethodRegistrationMode mode;

    public ParkeaP2CTransferFragment() {
    }

    /**
     * Built like ParkeaP2CInfoFragment's factories and keyed with its constants, so the info
     * screen can forward its containers unchanged.
     */
    public static ParkeaP2CTransferFragment getFragment(ParkingParamsContainer parkingParamsContainer) {
        ParkeaP2CTransferFragment fragment = new ParkeaP2CTransferFragment();
        Gson gson = new Gson();
        String containerJson = gson.toJson(parkingParamsContainer);
        Bundle bundle = new Bundle();
        bundle.putString(ParkeaP2CInfoFragment.PARAM_PARKING_CONTAINER, containerJson);
        bundle.putInt(ParkeaP2CInfoFragment.PARAM_MODE, Enums.PaymentMethodRegistrationMode.PARKING_OPERATION.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    public static ParkeaP2CTransferFragment getFragment(TicketParamsContainer ticketParamsContainer) {
        return getFragment(ticketParamsContainer, null);
    }

    public static ParkeaP2CTransferFragment getFragment(TicketParamsContainer ticketParamsContainer, final String returnFragmentMarker) {
        ParkeaP2CTransferFragment fragment = new ParkeaP2CTransferFragment();
        Gson gson = new Gson();
        String containerJson = gson.toJson(ticketParamsContainer);
        Bundle bundle = new Bundle();
        bundle.putString(ParkeaP2CInfoFragment.PARAM_TICKET_CONTAINER, containerJson);
        bundle.putString(ParkeaP2CInfoFragment.PARAM_RETURN_FRAGMENT_MARKER, returnFragmentMarker);
        bundle.putInt(ParkeaP2CInfoFragment.PARAM_MODE, Enums.PaymentMethodRegistrationMode.TICKET_PAYMENT.getValue());
        fragment.setArguments(bundle);
        return fragment;
    }

    private AQuery aq;

    private ParkingParamsContainer parkingParamsContainer;
    private TicketParamsContainer ticketParamsContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fr_parkea_p2c_transfer, null);

        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        final Bundle arguments = getArguments();
        if (arguments != null) {
            // Only the container for the factory's mode is present; the other stays null because
            // getString returns null for its key.
            mode = Enums.PaymentMethodRegistrationMode.fromInteger(arguments.getInt(ParkeaP2CInfoFragment.PARAM_MODE));
            returnFragmentMarker = arguments.getString(ParkeaP2CInfoFragment.PARAM_RETURN_FRAGMENT_MARKER, null);
            String parkingContainerJson = arguments.getString(ParkeaP2CInfoFragment.PARAM_PARKING_CONTAINER);
            if (!TextUtils.isEmpty(parkingContainerJson)) {
                Gson gson = new Gson();
                parkingParamsContainer = gson.fromJson(parkingContainerJson, ParkingParamsContainer.class);
            }
            String ticketParamsContainerJson = arguments.getString(ParkeaP2CInfoFragment.PARAM_TICKET_CONTAINER);
            if (!TextUtils.isEmpty(ticketParamsContainerJson)) {
                Gson gson = new Gson();
                ticketParamsContainer = gson.fromJson(ticketParamsContainerJson, TicketParamsContainer.class);
            }
        }

        // Only confirm, back and menu exist here, and the listener below handles exactly these
        // three ids.
        aq.id(R.id.btn_confirm).clicked(clickListener);
        aq.id(R.id.btn_back).clicked(clickListener);
        aq.id(R.id.btn_menu).clicked(clickListener);

        loadDataIntoView();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkeaP2CInfoScreen.getName());

        return view;
    }

    /**
     * A parking payment shows the date stored with the tariff query, while a ticket payment shows
     * the current time taken when the view is created. The amount uses the same source as the info
     * screen, so both screens show the same total.
     */
    private void loadDataIntoView() {

        String paymentDate = "";
        String paymentAmount = "";

        switch (mode) {
            case PARKING_OPERATION:
                paymentDate = UiUtils.formatDate(parkingParamsContainer.getQueryTariffDate());
                paymentAmount = UiUtils.formatMoney(parkingParamsContainer.getParkingTimeStep().total);
                break;
            case TICKET_PAYMENT:
                paymentDate = UiUtils.formatDate(new DateTime());
                paymentAmount = UiUtils.formatMoney(ticketParamsContainer.getTotalAmount());
                break;
        }

        aq.id(R.id.edit_payment_date).text(paymentDate);
        aq.id(R.id.edit_amount).text(paymentAmount);

    }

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
     * Trimming makes a reference made only of spaces count as empty.
     */
    private String getTransferReference() {
        return aq.id(R.id.edit_reference).getText().toString().trim();
    }

    /**
     * An empty reference returns silently, with no message and no navigation. Otherwise the
     * details object is built with only the reference set.
     */
    private void confirm() {
        String reference = getTransferReference();
        if (TextUtils.isEmpty(reference)) {
            return;
        }

        ParkeaP2CDetails p2cDetails = new ParkeaP2CDetails();
        p2cDetails.Parkea_p2c_reference = reference;

        switch (mode) {
            case PARKING_OPERATION:
                confirmParkingOperationWithTransferDetails(p2cDetails);
                break;
            case TICKET_PAYMENT:
                confirmTicketOperationWithTransferDetails(p2cDetails);
                break;
        }
    }

    /**
     * Passes the static saved time-step response, the parking container, null, the details, this
     * fragment and its activity to the shared helper in UserParkSelectTimeBaseFragment, which
     * carries on from there.
     */
    private void confirmParkingOperationWithTransferDetails(ParkeaP2CDetails details) {
        UserParkSelectTimeBaseFragment.detectCoordinatesAndDoRequest(QueryParkingOperationWithTimeStepsResponse.savedResponse, parkingParamsContainer, null, details, this, getActivity());
    }

    /**
     * Publishes the details JSON through the activity's FragmentManager under the key "5". The
     * FragmentManager keeps the result until a listener for that key is active, so setting it
     * before navigating back lets the returning screen receive it.
     */
    private void confirmTicketOperationWithTransferDetails(ParkeaP2CDetails details) {
        Bundle bundle = new Bundle();
        Gson gson = new Gson();
        String detailsJson = gson.toJson(details);
        bundle.putString(PARAM_P2C_DETAILS, detailsJson);
        FragmentActivity activity = getActivity();
        activity.getSupportFragmentManager().setFragmentResult(String.valueOf(ParkeaP2CInfoFragment.REQUEST_P2C_DETAILS), bundle);
        // With a marker, navigation goes back through backBeforeMarker; without one, it takes a
        // single back step.
        if (returnFragmentMarker != null) {
            ((FragmentsSwitcher) activity).backBeforeMarker(returnFragmentMarker);
        } else {
            ((FragmentsSwitcher) activity).back();
        }
    }

    /**
     * Dispatches on view id to confirm, back or the slide menu.
     */
    private final View.OnClickListener clickListener = v -> {
        int id = v.getId();
        if (id == R.id.btn_confirm) {
            confirm();
        } else if (id == R.id.btn_back) {
            gotoBack();
        } else if (id == R.id.btn_menu) {
            showMainMenu();
        }
    };
}
