/*
 * Shows the confirmation screen for a parking purchase chosen on the time wheel, and sends the
 * confirmed purchase to the next step. The fragment rebuilds a ParkingParamsContainer from its
 * JSON argument and fills in the plate, dates, zone, tariff, slot, card and a fee breakdown. It
 * also labels the confirm button with the step total. The public static confirm methods show a
 * multi-day alert first when no 3DS details are given, then confirmStep sends the purchase to the
 * merchant summary, the P2C info screen or the coordinate-detecting request. The static
 * QueryParkingOperationWithTimeStepsResponse.savedResponse is shared state read by the display
 * code and passed on to the request.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class UserParkSelectTimeWheelConfirmationFragment extends BaseFragment {

    private static final String TAG = UserParkSelectTimeWheelConfirmationFragment.class.getSimpleName();

    /**
     * Rebuilt from the "params_container" argument in onCreateView and read by the display methods
     * and by confirm; it stays null when the fragment has no arguments.
     */
    private ParkingParamsContainer mParkingParamsContainer = null;
    /**
     * Set in onAttach only when the context is an Activity; the back and menu buttons cast it to
     * FragmentsSwitcher.
     */
    private Activity mActivity = null;
    private AQuery aq;
    /**
     * The button text as inflated from the layout, kept as a format template because
     * updateConfirmButton later overwrites the visible text.
     */
    private String mConfirmButtonText;
    /**
     * Holds this fragment between onStart and onPause and is null otherwise; this is what the
     * confirm button passes on to confirm.
     */
    private UserParkSelectTimeWheelConfirmationFragment fragmentInstance;

    /**
     * Keeps a reference to the panel controller built in createPanelAmountDetails.
     */
    private PanelManager mAmountPanelGestureDetector;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fr_user_park_time_wheel_confirmation, null);
        FontManager.overrideFonts(view);

        aq = new AQuery(view);

        final Bundle arguments = this.getArguments();
        if (arguments != null) {
            // The caller passes the container as a JSON string, and Gson turns it back into an
            // object.
            final String paramsContainerSerialized = arguments.getString("params_container");
            final Gson gson = new Gson();
            mParkingParamsContainer = gson.fromJson(paramsContainerSerialized, ParkingParamsContainer.class);
        }

        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
        aq.id(R.id.btn_confirm).clicked(bottomButtonsListener);

        // Must be read here, before onActivityCreated calls showParkingData, which replaces the
        // text with the formatted total.
        mConfirmButtonText = aq.id(R.id.button_text).getText().toString();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TimeWheelConfirmationScreen.getName());

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so aq and the deserialized container are already set when the
        // views are filled.
        showParkingData(mParkingParamsContainer);
        showCreditCardInfo();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful card validation leads on to confirm; any other request or result code
        // is ignored here.
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION && resultCode == Activity.RESULT_OK) {
            // wait until the fragment is attached again before confirming with the 3DS result
            new Thread(() -> {
                Activity activity = null;
                // Polls on a separate thread so the UI thread is not blocked while the fragment
                // has no activity; the first non-null activity is used to post back to the UI
                // thread.
                while (activity == null) {
                    activity = getActivity();
                }

                // When getThreeDSDetails returns details, confirm skips the multi-day alert and
                // passes the details through to the request.
                activity.runOnUiThread(() ->
                        confirm(mParkingParamsContainer, CreditCard3DSUtils.getThreeDSDetails(data), this, getActivity())
                );
            }).start();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        fragmentInstance = this;
    }

    @Override
    public void onPause() {
        super.onPause();
        fragmentInstance = null;
    }

    /**
     * Dispatches by view id: back and menu go to the hosting FragmentsSwitcher, and confirm starts
     * the purchase flow.
     */
    private View.OnClickListener bottomButtonsListener = view -> {
        int id = view.getId();
        if (id == R.id.btn_back) {
            ((FragmentsSwitcher) mActivity).backWithoutFinish();
        } else if (id == R.id.btn_menu) {
            ((FragmentsSwitcher) mActivity).openSlideMenu();
        } else if (id == R.id.btn_confirm) {
            // fragmentInstance is null if the fragment has passed onPause, so the null is what
            // reaches confirm in that case.
            confirm(mParkingParamsContainer, fragmentInstance, getActivity());
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity) {
            mActivity = ((Activity) context);
        }
    }

    /**
     * Entry point without 3DS details, so a step covering more than one day always asks the user
     * before confirming.
     */
    public static void confirm(ParkingParamsContainer parkingParamsContainer, BaseFragment fragmentInstance, Activity activity) {
        confirm(parkingParamsContainer, null, fragmentInstance, activity);
    }

    /**
     * Does nothing when the container has no time step. For example, numDays 3 with threeDSDetails
     * null shows the alert, but numDays 3 with details present, or numDays 1, goes straight to
     * confirmStep.
     */
    public static void confirm(ParkingParamsContainer parkingParamsContainer, ThreeDSDetails threeDSDetails, BaseFragment fragmentInstance, Activity activity) {
        final QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep = parkingParamsContainer.getParkingTimeStep();

        if (parkingTimeStep != null) {
            if (parkingTimeStep.numDays > 1 && threeDSDetails == null) {
                showParkingDaysAlert(parkingTimeStep, parkingParamsContainer, fragmentInstance, activity);
            } else {
                confirmStep(parkingTimeStep, parkingParamsContainer, threeDSDetails, fragmentInstance, activity);
            }
        }
    }

    /**
     * Builds a two-button prompt whose text and listener lists are filled in the same order,
     * Confirm first and then Cancel. Confirm proceeds through confirmStep without 3DS details, and
     * Cancel does nothing.
     */
    private static void showParkingDaysAlert(final QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep, final ParkingParamsContainer container, final BaseFragment fragment, final Activity activity) {

        Resources resources = activity.getResources();

        List<String> buttonTexts = new ArrayList<>();
        buttonTexts.add(resources.getString(R.string.confirm));
        buttonTexts.add(resources.getString(R.string.cancel));

        List<View.OnClickListener> onClickListeners = new ArrayList<>();
        onClickListeners.add(view -> confirmStep(parkingTimeStep, container, fragment, activity));
        onClickListeners.add(view -> {
        });

        // The message template receives the number of days and the tariff date, written as a short
        // date followed by a time.
        String message = String.format(resources.getString(R.string.parking_expire_in_n_days),
                String.valueOf(parkingTimeStep.numDays),
                String.format("%s %s", UiUtils.formatDateShort(parkingTimeStep.tariffDate), UiUtils.formatTime(parkingTimeStep.tariffDate)));
        Toast.showToastVertical(message, null, activity, "", onClickListeners, buttonTexts);
    }

    /**
     * Overload for the alert's Confirm button, which has no 3DS details to forward.
     */
    private static void confirmStep(QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep, ParkingParamsContainer parkingParamsContainer, BaseFragment fragmentInstance, Activity activity) {
        confirmStep(parkingTimeStep, parkingParamsContainer, null, fragmentInstance, activity);
    }

    /**
     * Picks one route and does nothing when the container is null. In merchant mode it opens the
     * merchant summary with the zone id, tariff id and initial date converted to strings. If the
     * user's gateway is PARKEA_P2C it opens the P2C info screen. Otherwise it runs the
     * coordinate-detecting request with the saved response and any 3DS details.
     */
    private static void confirmStep(QueryParkingOperationWithTimeStepsResponse.Step parkingTimeStep, ParkingParamsContainer parkingParamsContainer, ThreeDSDetails threeDSDetails, BaseFragment fragmentInstance, Activity activity) {
        final QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        if (parkingParamsContainer != null) {
            if (parkingParamsContainer.isMerchantMode()) {
                UserParkSelectTimeFragment.goToMerchantSummary(parkingParamsContainer.getPlateNumber(),
                        String.valueOf(parkingParamsContainer.getZone().getId()),
                        String.valueOf(parkingParamsContainer.getTariff().id),
                        DateTimeUtils.toString(parkingParamsContainer.getInitialDate()),
                        parkingParamsContainer.getCityCurrency(), parkingParamsContainer.getZone().getZoneDescription(),
                        parkingParamsContainer.getTariff().desc, parkingParamsContainer, activity);
            } else {
                if (paymentGatewayIs(Enums.CreditCardProvider.PARKEA_P2C)) {
                    gotoParkeaP2C(parkingParamsContainer, activity);
                } else {
                    UserParkSelectTimeBaseFragment.detectCoordinatesAndDoRequest(savedResponse, parkingParamsContainer, threeDSDetails, null, fragmentInstance, activity);
                }
            }

        }
    }

    /**
     * The activity is cast to FragmentsSwitcher to switch screens; with a null activity the
     * fragment is created but never shown.
     */
    private static void gotoParkeaP2C(ParkingParamsContainer parkingParamsContainer, Activity activity) {
        ParkeaP2CInfoFragment fr = ParkeaP2CInfoFragment.getFragment(parkingParamsContainer);
        if (activity != null) {
            ((FragmentsSwitcher) activity).switchFragment(fr);
        }
    }

    /**
     * Reads the payment gateway of the current user from the UserModel singleton and compares it
     * with the requested provider.
     */
    private static boolean paymentGatewayIs(Enums.CreditCardProvider creditCardProvider) {
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null && userInfo.getUserData() != null) {
            // Providers are compared by their numeric value. Without user info or its data the gateway never
            // matches.
            return Enums.CreditCardProvider.fromString(userInfo.getUserData().payment_gateway_ccprovider).getValue()
                    == creditCardProvider.getValue();
        }
        return false;
    }

    /**
     * totalAmount is in the same integer units that UiUtils.formatMoney takes elsewhere here. A
     * StartStopHybrid tariff gets the fixed extend-time label and ignores the total. Otherwise the
     * total fills the saved template, so a template "Pay %s" would show "Pay " followed by the
     * formatted amount.
     */
    private void updateConfirmButton(int totalAmount, final String moneyCode) {
        String totalText = UiUtils.formatMoney(totalAmount, moneyCode);

        if (mParkingParamsContainer.getTariff() != null && mParkingParamsContainer.getTariff().behaviour == Enums.eTariffBehaviour.StartStopHybrid.getValue()) {
            aq.id(R.id.button_text).text(getString(R.string.park_extend_time));
        } else {
            aq.id(R.id.button_text).text(String.format(mConfirmButtonText, totalText));
        }

        // Both label branches end with the button shown and enabled.
        aq.id(R.id.btn_confirm).visible();
        aq.id(R.id.btn_confirm).enabled(true);
    }

    /**
     * Fills the start-day widgets by passing their layout, text and image ids to the shared
     * UiUtils helper.
     */
    private void showStartDayName(final DateTime dateLocalTime) {
        UiUtils.showDayName(dateLocalTime, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    /**
     * Same as showStartDayName but for the end-day widgets.
     */
    private void showEndDayName(final DateTime dateLocalTime) {
        UiUtils.showDayName(dateLocalTime, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());

    }

    /**
     * Fills the receipt views from the container. The order matters: the street section runs after
     * the zone, so it overwrites the zone text and re-shows a zone row that was hidden because
     * there was no zone. The confirm button and amount panel are set up last, once the totals are
     * known.
     */
    private void showParkingData(final ParkingParamsContainer parkingParamsContainer) {
        final QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        aq.id(R.id.parking_information_plate).text(parkingParamsContainer.getPlateNumber());

        final DateTime finalDate = parkingParamsContainer.getFinalDate();
        // Date rows are filled only when the date is present; otherwise the layout's defaults
        // stay.
        if (finalDate != null) {
            aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(finalDate));
            aq.id(R.id.end_time).text(UiUtils.formatTime(finalDate));
            showEndDayName(finalDate);
        }
        // The paid time comes from the selected step's time value, formatted as minutes.
        aq.id(R.id.parking_information_paidtime).text(UiUtils.formatMinutes(parkingParamsContainer.getParkingTimeStep().getTime()));


        final QueryLoginCityResponse.Zone zone = parkingParamsContainer.getZone();
        if (zone != null) {
            aq.id(R.id.parking_information_zone).text(zone.getZoneDescription());
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }

        final QueryParkingTariffsResponse.Tariff tariff = parkingParamsContainer.getTariff();
        if (tariff != null) {
            aq.id(R.id.parking_information_tariff).text(tariff.getTariffDescription());
        } else {
            aq.id(R.id.parking_tariff_layout).gone();
        }

        // The slot row appears only when a description exists, and is hidden otherwise.
        if (parkingParamsContainer.getParkingSpaceDescription() != null) {
            aq.id(R.id.parking_slot).text(parkingParamsContainer.getParkingSpaceDescription());
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).visible();
        } else {
            aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();
        }

        // The street section takes over the zone row because it runs after the zone handling.
        if (!TextUtils.isEmpty(parkingParamsContainer.getStreetSectionDescription())) {
            aq.id(R.id.parking_information_zone).text(parkingParamsContainer.getStreetSectionDescription());
            aq.id(R.id.parking_zone_layout).visible();
        }

        final DateTime initialDate = parkingParamsContainer.getInitialDate();
        if (initialDate != null) {
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(initialDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(initialDate));
            showStartDayName(initialDate);
        }

        // Without a saved response the generic "total amount" string is used, instead of the
        // server-provided label.
        String totalName = (savedResponse == null) ? getString(R.string.total_amount) : savedResponse.totalAmountLabel;
        // The same name and total are written to the main summary and to the amount-details panel,
        // so the two always match.
        String totalValue = UiUtils.formatMoney(parkingParamsContainer.getParkingTimeStep().total, parkingParamsContainer.getCityCurrency());


        aq.id(R.id.total_name).text(totalName);
        aq.id(R.id.total_amount).text(totalValue);

        aq.id(R.id.amount_details_total_amount_name).text(totalName);
        aq.id(R.id.amount_details_total_amount).text(totalValue);


        // The breakdown rows depend on the saved response's layout type.
        updateAmounts(parkingParamsContainer);


        updateConfirmButton(parkingParamsContainer.getParkingTimeStep().total, parkingParamsContainer.getCityCurrency());

        // The QR views are always hidden on this screen.
        aq.id(R.id.container_parking_qr_big).gone();
        aq.id(R.id.parking_qr).gone();

        createPanelAmountDetails();
    }

    /**
     * Shows the stored card number and a type icon only when the number is non-empty; otherwise
     * the whole card row is hidden.
     */
    private void showCreditCardInfo() {
        final QueryLoginCityResponse.CreditCardData creditCardData = CityDataSaver.getInstance().getCityData().getUserCreditCardData();

        if (!TextUtils.isEmpty(creditCardData.creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(creditCardData.creditCardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(creditCardData.creditCardType));
        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    /**
     * Hides all five receipt variants first, then shows at most one, chosen by the saved
     * response's layout type. Without a saved response none is shown. Layout 7 is hidden but never
     * shown by this method.
     */
    private void updateAmounts(final ParkingParamsContainer parkingParamsContainer) {
        final QueryParkingOperationWithTimeStepsResponse savedResponse = QueryParkingOperationWithTimeStepsResponse.savedResponse;

        final QueryParkingOperationWithTimeStepsResponse.Step parkingStep = parkingParamsContainer.getParkingTimeStep();
        final String moneyCode = parkingParamsContainer.getCityCurrency();

        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_receipt_layout_7).gone();

        if (savedResponse == null) {
            return;
        }

        final LayoutType layoutType = savedResponse.getLayoutType();

        // NO_FEE shows only a total row, using the server label and the step total.
        if (layoutType == LayoutType.NO_FEE) {

            aq.id(R.id.layout_0_total_amount_name).text(savedResponse.totalAmountLabel);
            aq.id(R.id.layout_0_total_amount).text(UiUtils.formatMoney(parkingStep.total, moneyCode));

            aq.id(R.id.linear_layout_receipt_layout_0).visible();

        } else if (layoutType == LayoutType.VATFEEPLUS) {


            // VATFEEPLUS shows the parking amount and the service cost, each with VAT included.
            aq.id(R.id.layout_5_base_name).text(savedResponse.serviceParkingLbl);
            aq.id(R.id.layout_5_base).text(UiUtils.formatMoney(parkingStep.q_plus_vat, moneyCode));

            aq.id(R.id.layout_5_service_name).text(savedResponse.serviceCostLbl);
            aq.id(R.id.layout_5_service).text(UiUtils.formatMoney(parkingStep.q_fee_plus_vat, moneyCode));

            aq.id(R.id.linear_layout_receipt_layout_5).visible();


        } else if (layoutType == LayoutType.BONIFICATION) {
            // The amount before bonification arrives as a string, and an empty one counts as 0.
            // Example: "200" with quantity 150 shows a base of 200 and a bonification of -50.
            final int withoutBonification = !TextUtils.isEmpty(parkingStep.quantityWithoutBonification) ? Integer.parseInt(parkingStep.quantityWithoutBonification) : 0;
            aq.id(R.id.layout_6_base_name).text(getResources().getString(R.string.pt_receipt_amount));
            aq.id(R.id.layout_6_base).text(UiUtils.formatMoney(withoutBonification, moneyCode));

            String vehicleDescription = UserParkSelectTimeBaseFragment.getBonificationName(parkingStep, savedResponse.vehicleType, mActivity);
            aq.id(R.id.layout_6_bonification_name).text(vehicleDescription);
            aq.id(R.id.layout_6_bonification).text(UiUtils.formatMoney(parkingStep.quantity - withoutBonification, moneyCode));

            // VAT is derived as the VAT-inclusive amount minus the net amount; with q_plus_vat 180
            // and quantity 150 it shows 30, and a result of 0 hides the VAT row.
            final int tax = parkingStep.q_plus_vat - parkingStep.quantity;

            if (tax == 0) {
                aq.id(R.id.linear_layout_layout_6_vat).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_vat).visible();
                aq.id(R.id.layout_6_tax_name).text(savedResponse.serviceVATLbl);
                aq.id(R.id.layout_6_tax).text(UiUtils.formatMoney(tax, moneyCode));
            }

            // A zero service cost hides that row instead of showing a zero amount.
            if (parkingStep.q_fee_plus_vat == 0) {
                aq.id(R.id.linear_layout_layout_6_service_cost).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_service_cost).visible();
                aq.id(R.id.layout_6_service_name).text(savedResponse.serviceFeeVATLbl);
                aq.id(R.id.layout_6_service).text(UiUtils.formatMoney(parkingStep.q_fee_plus_vat, moneyCode));
            }

            aq.id(R.id.linear_layout_receipt_layout_6).visible();


        } else {

            // Any other layout type shows the base amount, an optional service fee and VAT.
            aq.id(R.id.layout_1_base_name).text(getResources().getString(R.string.pt_receipt_amount));
            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(parkingStep.quantity, moneyCode));

            // Whether the service-fee row appears depends on the build flavour.
            if (FlavourUtils.showParkingServiceFee()) {
                aq.id(R.id.layout_1_service_name).text(savedResponse.serviceCostLbl);
                aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(parkingStep.fee, moneyCode));
            } else {
                aq.id(R.id.linear_layout_layout_1_service_cost).gone();
            }

            aq.id(R.id.layout_1_tax_name).text(savedResponse.serviceVATLbl);
            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(parkingStep.vat, moneyCode));

            aq.id(R.id.linear_layout_receipt_layout_1).visible();

        }

    }

    /**
     * Connects the amount-details panel to a PanelManager. The receipt amount view is passed as an
     * open view, the details background as a close view, and two callbacks toggle the details
     * container.
     */
    private void createPanelAmountDetails() {

        final View amountDetailsView = aq.id(R.id.amount_details_layout).getView();

        List<View> openViews = new ArrayList<>();
        openViews.add(aq.id(R.id.parking_receipt_amount_info).getView());

        List<View> closeViews = Arrays.asList(aq.id(R.id.amount_details_background).getView());

        mAmountPanelGestureDetector = new PanelManager(amountDetailsView, openViews, closeViews,
                this::showAmountDetails,
                this::hideAmountDetails
        );
    }

    private void showAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE, so the container keeps its space in the layout while hidden.
     */
    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }
}
