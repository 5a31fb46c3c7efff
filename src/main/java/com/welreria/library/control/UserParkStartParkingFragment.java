/*
 * Shows the confirmation screen for starting a parking session and sends the start request.
 * onCreateView reads the plate, sector, space and tariff arguments plus a JSON parameters
 * container, and shows the stored card. onActivityCreated then takes the shared static
 * QueryParkingOperationWithTimeStepsResponse.savedResponse, picks a time step, fills dates,
 * duration and an amount breakdown chosen by layout type, and may start parking right away.
 * Starting either follows a confirmation popup or returns from card validation with 3DS details;
 * both paths end in UserParkSelectTimeBaseFragment.confirmParkingOperation, which gets this
 * fragment and its activity. loadData must run before fillView and startParking, since both read
 * the step it selects.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.LayoutType;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserAccountSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.CreditCard3DSUtils;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.CustomPopupContainerView;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

/**
 * Screen state lives in fields: the view helper and arguments are set in onCreateView, the
 * response and chosen step in onActivityCreated, and the host activity in onAttach, so later
 * methods depend on that lifecycle order.
 */
public class UserParkStartParkingFragment extends BaseFragment {

    private static String TAG = "UserParkStartParkingFragment";

    /**
     * Bound to the inflated root in onCreateView; every view lookup goes through it, so no view
     * method may run before onCreateView.
     */
    private AQuery aq;
    /**
     * Created by createPanelAmountDetails only when a step is shown; it stays null on the
     * placeholder path.
     */
    private PanelManager mAmountPanelGestureDetector;
    /**
     * Assigned only for the BSM layout, from fillModifiers, and is null when the response has no
     * modifiers.
     */
    private List<QueryParkingOperationWithTimeStepsResponse.ModifierData> mModifierList;

    /**
     * These start empty, but Bundle.getString returns null for a missing key, so after
     * onCreateView each may hold null.
     */
    private String mPlate = "";
    private String mParkingSector = "";
    private String mParkingSpace = "";
    /**
     * Parsed as an integer in loadData to match additional parking data, so it must be numeric
     * text whenever that list is present.
     */
    private String mTariffType = "";
    private String mTariffDesc = "";
    /**
     * Falls back to the StartStop value when the argument is absent.
     */
    private int mTariffBehaviour = 0;
    /**
     * Deserialized from the "params_container" argument; stays null without arguments, and
     * startParking then sends no request.
     */
    private ParkingParamsContainer mParkingParamsContainer = null;

    /**
     * Copied from the static savedResponse in loadData; selectedStep is the step shown and
     * charged, selectedAdditional the matching tariff-specific data, or null to use the base
     * steps.
     */
    private QueryParkingOperationWithTimeStepsResponse response = null;
    private QueryParkingOperationWithTimeStepsResponse.Step selectedStep = null;
    private QueryParkingOperationWithTimeStepsResponse.ParkingData selectedAdditional = null;

    /**
     * Set in onAttach and used for FragmentsSwitcher navigation, bonification names and the
     * confirm call.
     */
    private Activity mActivity = null;

    public UserParkStartParkingFragment() {
        // Required empty public constructor
    }

    /**
     * Builds one horizontal modifier row: a 5 dp square spacer, the label with a colon appended,
     * and the value right-aligned. applyDimension returns a float that the cast truncates, so at
     * density 1.5 the 5 dp spacer becomes 7 px, not 7.5; both left margins come from 0 dp and are
     * 0 px at any density.
     */
    public static LinearLayout createModifier(String text, String number, Activity context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int color = context.getResources().getColor(R.color.text_black);
        int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);
        int marginLeft2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, displayMetrics);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                size,
                size);

        // Weight 1 lets the label take all width the value does not need, which pushes the value
        // to the row's right edge.
        LinearLayout.LayoutParams layoutParams3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                1);
        layoutParams3.setMargins(marginLeft, 0, 0, 0);

        LinearLayout.LayoutParams layoutParams4 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams4.setMargins(marginLeft2, 0, 0, 0);


        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setLayoutParams(layoutParams);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        View view = new View(context);
        view.setLayoutParams(layoutParams2);
        linearLayout.addView(view);


        TextView textView = new TextView(context);
        textView.setLayoutParams(layoutParams3);
        textView.setTextColor(color);
        textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // A label "Fee" is shown as "Fee:"; setSingleLine keeps long labels to one line.
        textView.setText(text + ":");
        textView.setTypeface(FontManager.POPPINS_REGULAR);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        textView.setSingleLine();
        linearLayout.addView(textView);

        TextView textView2 = new TextView(context);
        textView2.setLayoutParams(layoutParams4);
        textView2.setTextColor(color);
        textView2.setGravity(Gravity.RIGHT);
        textView2.setText(number);
        textView2.setTypeface(FontManager.POPPINS_REGULAR);
        textView2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        textView2.setSingleLine();
        linearLayout.addView(textView2);

        return linearLayout;
    }

    /**
     * Fills the container with one row per modifier and returns the list it rendered, or null when
     * modifiers, their list, or its entries are missing.
     */
    public static List<QueryParkingOperationWithTimeStepsResponse.ModifierData> fillModifiers(
            QueryParkingOperationWithTimeStepsResponse.Modifiers modifiers,
            LinearLayout linearLayout, Activity context) {
        // Clearing happens before the null check, so repeated calls never duplicate rows and an
        // empty input leaves the container empty.
        linearLayout.removeAllViews();
        if (modifiers != null && modifiers.modifierList != null && modifiers.modifierList.size() > 0) {
            List<QueryParkingOperationWithTimeStepsResponse.ModifierData> modifierList = modifiers.modifierList;
            for (QueryParkingOperationWithTimeStepsResponse.ModifierData modifierData : modifierList) {
                linearLayout.addView(createModifier(modifierData.description, modifierData.value, context));
            }
            return modifierList;
        }
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the root's layout_* attributes from XML are not applied
        // against a container.
        View view = inflater.inflate(R.layout.fr_user_park_start_parking, null);
        FontManager.overrideFonts(view);
        aq = new AQuery(view);

        // Missing keys give null strings; tariffBehaviour falls back to the StartStop value.
        Bundle args = getArguments();
        if (args != null) {
            mPlate = args.getString("plate");
            mParkingSector = args.getString("parkingSector");
            mParkingSpace = args.getString("parkingSpace");
            mTariffDesc = args.getString("tariffDesc");
            mTariffType = args.getString("tariffType");
            mTariffBehaviour = args.getInt("tariffBehaviour", Enums.eTariffBehaviour.StartStop.getValue());

            String parkingParamsJson = args.getString("params_container");
            mParkingParamsContainer = new Gson().fromJson(parkingParamsJson, ParkingParamsContainer.class);
        }

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StartParkingScreen.getName());

        // All three buttons share one listener, which dispatches on the clicked view id.
        aq.id(R.id.btn_back).clicked(bottomButtonsListener);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
        aq.id(R.id.pay_button_container).clicked(bottomButtonsListener);

        // Runs here rather than in fillView, so the card panel is set even when no step is
        // available.
        showCreditCardInfo();

        return view;
    }


    /**
     * Back and menu cast mActivity to FragmentsSwitcher, so the host activity must implement it
     * and be attached before a click.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();

            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) mActivity).backWithoutFinish();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) mActivity).openSlideMenu();
            } else if (id == R.id.pay_button_container) {
                // The pay button does not start parking directly; it first asks for confirmation.
                confirmStartParking();
            }
        }
    };

    private void confirmStartParking() {
        // On confirmation the popup runs the no-argument startParking, which sends no 3DS details.
        CustomPopupContainerView.showParkingStartStopConfirmation(
                this::startParking
                , getActivity());
    }

    /**
     * loadData must precede fillView because fillView reads response and selectedStep. The
     * auto-start check comes after both, so startParking sees the chosen step.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadData();
        fillView();

        if (mParkingParamsContainer != null) {
            QueryParkingTariffsResponse.Tariff tariff = mParkingParamsContainer.getTariff();
            if (tariff != null) {
                // An auto-start tariff skips the confirmation popup and the pay button entirely.
                if (tariff.isAutoStart()) {
                    startParking();
                }
            }
        }
    }

    /**
     * Only the card validation request code with RESULT_OK restarts the request; any other result
     * leaves the user on this screen with nothing sent.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 3: result of the 3DS challenge
        if (requestCode == CreditCard3DSUtils.REQUEST_CARD_VALIDATION) {
            if (Activity.RESULT_OK == resultCode) {
                // The retry recomputes every parameter from the same fields and adds the 3DS
                // details taken from the result intent.
                startParking(CreditCard3DSUtils.getThreeDSDetails(data));
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only an Activity context is kept; otherwise mActivity stays null.
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
    }

    /**
     * Reads the user's card from the CityDataSaver singleton, so the city data and its card object
     * must be non-null here. TextUtils.isEmpty treats a null PAN as empty, which hides the panel.
     */
    private void showCreditCardInfo() {
        QueryLoginCityResponse.CreditCardData userCreditCardData = CityDataSaver.getInstance().getCityData()
                .getUserCreditCardData();

        if (!TextUtils.isEmpty(userCreditCardData.creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();

            AQuery aq_credit_card_number = aq.id(R.id.creditcard_textview);
            aq_credit_card_number.text(userCreditCardData.creditCardPan);

            AQuery aq_credit_card_img = aq.id(R.id.creditCard_imageview);
            ImageView aq_credit_card_img_view = aq_credit_card_img.getImageView();
            // The card type is mapped to a drawable by UiUtils.
            int resId = UiUtils.getCreditCardImage(userCreditCardData.creditCardType);
            aq_credit_card_img_view.setImageResource(resId);

        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }

    }

    /**
     * Selects what the screen shows and what startParking sends. Only a response with result 1
     * counts. The first additional parking data whose tariffType equals mTariffType wins; without
     * a match the response's base tariff steps are used. The last step is chosen: with three
     * steps, index 2. An empty or null step list leaves selectedStep null, which sends fillView
     * down its placeholder branch.
     */
    private void loadData() {
        response = QueryParkingOperationWithTimeStepsResponse.savedResponse;
        if (response != null) {
            if (response.result == 1) {
                if (response.additionals != null && response.additionals.parkingDataList != null) {
                    for (QueryParkingOperationWithTimeStepsResponse.ParkingData tmp : response.additionals.parkingDataList) {
                        // Integer.valueOf throws NumberFormatException for null or non-numeric
                        // mTariffType, but only once the additionals list exists.
                        if (tmp.tariffType == Integer.valueOf(mTariffType)) {
                            selectedAdditional = tmp;
                            break;
                        }
                    }
                }

                final List<QueryParkingOperationWithTimeStepsResponse.Step> steps;
                if (selectedAdditional == null) {
                    steps = response.getTariffSteps().getSteps();
                } else {
                    steps = selectedAdditional.tariffSteps.getSteps();
                }

                if (steps != null && steps.size() > 0) {
                    selectedStep = steps.get(steps.size() - 1);
                }
            }
        }
    }

    /**
     * Needs both response and selectedStep; otherwise it writes placeholders. The start time comes
     * from response.initialDate, the end time from the step's tariffDate, and a date that does not
     * parse leaves its own fields untouched.
     */
    private void fillView() {
        if (selectedStep != null && response != null) {

            aq.id(R.id.parking_information_plate).text(mPlate);
            DateTime startDateTime = DateTimeUtils.getFromString(response.initialDate);
            if (startDateTime != null) {
                aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDateTime));
                aq.id(R.id.start_time).text(UiUtils.formatTime(startDateTime));
                showStartDayName(startDateTime);
            }

            DateTime endDateTime = DateTimeUtils.getFromString(selectedStep.tariffDate);
            if (endDateTime != null) {
                aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDateTime));
                aq.id(R.id.end_time).text(UiUtils.formatTime(endDateTime));
                showEndDayName(endDateTime);
            }

            // The step's time is shown through UiUtils.formatMinutes, beside the zone description
            // and tariff text from the arguments.
            aq.id(R.id.parking_information_paidtime).text(UiUtils.formatMinutes(selectedStep.getTime()));
            aq.id(R.id.parking_information_zone).text(UserParkSelectTimeBaseFragment.getZoneSectorDescription(mParkingSector));
            aq.id(R.id.parking_information_tariff).text(mTariffDesc);

            // One formatted total feeds the summary, the details panel and the pay button, so the
            // three always agree.
            String totalAmount = UiUtils.formatMoney(selectedStep.total, response.currency);
            String total    = getString(R.string.preauthorized_amount);
            aq.id(R.id.total_name).text(total);
            aq.id(R.id.total_amount).text(totalAmount);

            aq.id(R.id.amount_details_total_amount_name).text(total);
            aq.id(R.id.amount_details_total_amount).text(totalAmount);

            // The breakdown is filled before the panel manager is built around it; the button is
            // updated last with the same total.
            fillAmounts(selectedStep);
            createPanelAmountDetails();
            updateConfirmButton(selectedStep.total, response.currency);

        } else {
            // On this path the amount-details trigger is hidden and no panel manager is built; the
            // button keeps its unformatted text, and this code never makes it visible.
            aq.id(R.id.start_date).text("--");
            aq.id(R.id.start_time).text("-:-h");
            aq.id(R.id.end_date).text("--");
            aq.id(R.id.end_time).text("");
            aq.id(R.id.parking_information_zone).text("");
            aq.id(R.id.parking_information_tariff).text("");
            aq.id(R.id.parking_receipt_amount_info).gone();
        }
    }

    /**
     * Gives PanelManager the details layout, the trigger view as a static receiver, the background
     * as a view that stays fixed in landscape, and callbacks that toggle the details container.
     */
    private void createPanelAmountDetails() {
        View layout = aq.id(R.id.amount_details_layout).getView();
        View trigger = aq.id(R.id.parking_receipt_amount_info).getView();
        View[] staticInLandscape = new View[] { aq.id(R.id.amount_details_background).getView() };
        View[] staticReceivers = new View[] { trigger };
        List staticReceiverList = Arrays.asList(staticReceivers);
        List staticInLandscapeList = Arrays.asList(staticInLandscape);
        PanelManager.PanelManagerShowListener panelShowListener = this::showAmountDetails;
        PanelManager.PanelManagerHideListener panelHideListener = this::hideAmountDetails;
        mAmountPanelGestureDetector = new PanelManager(
                layout, staticReceiverList, staticInLandscapeList, panelShowListener, panelHideListener);
    }

    private void showAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE rather than GONE keeps the container's space in the layout while hidden.
     */
    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }

    /**
     * Passes the start-day id trio to UiUtils.showDayName; showEndDayName does the same with the
     * end-day ids.
     */
    private void showStartDayName(DateTime startDay) {
        int startDayNameLayout = R.id.start_day_name_layout;
        int startDayNameTextView = R.id.start_day_name_textview;
        int startDayNameIcon = R.id.start_day_name_image;

        UiUtils.showDayName(startDay, startDayNameLayout, startDayNameTextView, startDayNameIcon, aq, getContext());
    }

    private void showEndDayName(DateTime endDay) {
        int endDayNameLayout = R.id.end_day_name_layout;
        int endDayNameTextView = R.id.end_day_name_textview;
        int endDayNameIcon = R.id.end_day_name_image;

        UiUtils.showDayName(endDay, endDayNameLayout, endDayNameTextView, endDayNameIcon, aq, getContext());
    }

    /**
     * Hides all five receipt layouts, then shows exactly one for response.getLayoutType: NO_FEE
     * uses layout 0, VATFEEPLUS 5, BONIFICATION 6, BSM 7, and any other value, null included,
     * falls to layout 1. Amounts are integers passed to UiUtils.formatMoney with the response
     * currency.
     */
    private void fillAmounts(QueryParkingOperationWithTimeStepsResponse.Step selectedStep) {
        aq.id(R.id.linear_layout_receipt_layout_0).gone();
        aq.id(R.id.linear_layout_receipt_layout_1).gone();
        aq.id(R.id.linear_layout_receipt_layout_5).gone();
        aq.id(R.id.linear_layout_receipt_layout_6).gone();
        aq.id(R.id.linear_layout_receipt_layout_7).gone();

        String currency = response.getCurrency();
        LayoutType layoutType = response.getLayoutType();

        if (layoutType == LayoutType.NO_FEE) {
            aq.id(R.id.linear_layout_receipt_layout_0).visible();
        } else if (layoutType == LayoutType.VATFEEPLUS) {
            aq.id(R.id.layout_5_base_name).text(response.serviceParkingLbl);
            // This layout shows the amounts with VAT already included: parking plus VAT, and fee
            // plus VAT.
            aq.id(R.id.layout_5_base).text(UiUtils.formatMoney(selectedStep.q_plus_vat, currency));
            aq.id(R.id.layout_5_service_name).text(response.serviceCostLbl);
            aq.id(R.id.layout_5_service).text(UiUtils.formatMoney(selectedStep.q_fee_plus_vat, currency));
            aq.id(R.id.linear_layout_receipt_layout_5).visible();
        } else if (layoutType == LayoutType.BONIFICATION) {
            aq.id(R.id.layout_6_base_name).text(response.serviceParkingLbl);
            // quantityWithoutBonification is text and must parse as an int. The bonus row shows
            // quantity minus it: with quantity 150 and 200 without bonification, it shows -50.
            int quantityWithoutBonification = Integer.parseInt(selectedStep.quantityWithoutBonification);
            aq.id(R.id.layout_6_base).text(UiUtils.formatMoney(quantityWithoutBonification, currency));
            String bonificationName = UserParkSelectTimeBaseFragment.getBonificationName(selectedStep, response.vehicleType, mActivity);
            aq.id(R.id.layout_6_bonification_name).text(bonificationName);
            int bonusAmount = selectedStep.quantity - quantityWithoutBonification;
            aq.id(R.id.layout_6_bonification).text(UiUtils.formatMoney(bonusAmount, currency));

            // A zero VAT hides the VAT row, and below, a zero fee hides the service row.
            if (selectedStep.vat == 0) {
                aq.id(R.id.linear_layout_layout_6_vat).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_vat).visible();
                aq.id(R.id.layout_6_tax_name).text(response.serviceVATLbl);
                aq.id(R.id.layout_6_tax).text(UiUtils.formatMoney(selectedStep.vat, currency));
            }
            if (selectedStep.fee == 0) {
                aq.id(R.id.linear_layout_layout_6_service_cost).gone();
            } else {
                aq.id(R.id.linear_layout_layout_6_service_cost).visible();
                aq.id(R.id.layout_6_service_name).text(response.serviceFeeVATLbl);
                aq.id(R.id.layout_6_service).text(UiUtils.formatMoney(selectedStep.fee, currency));
            }

            aq.id(R.id.linear_layout_receipt_layout_6).visible();

        } else if (layoutType == LayoutType.BSM) {
            aq.id(R.id.layout_7_base_name).text(response.serviceParkingBaseLbl);
            // Base and variable quantities are shown as the raw strings from the step, without
            // money formatting; the variable row appears only when that string is non-empty.
            aq.id(R.id.layout_7_base).text(selectedStep.parkingBaseQuantity);
            if (!TextUtils.isEmpty(selectedStep.parkingVariableQuantity)) {
                aq.id(R.id.layout_7_variable_name).text(response.serviceParkingVariableLbl);
                aq.id(R.id.layout_7_variable).text(selectedStep.parkingVariableQuantity);
                aq.id(R.id.variable_quantity_layout).visible();
            } else aq.id(R.id.variable_quantity_layout).gone();
            aq.id(R.id.layout_7_cost_name).text(response.serviceParkingLbl);
            aq.id(R.id.layout_7_cost).text(UiUtils.formatMoney(selectedStep.quantity, currency));
            // Defaults to 1, meaning no bonification. "0.8" parses to 0.8, which shows the bonus
            // row and overwrites the cost just set with the pre-bonification amount, while "1.0"
            // parses to 1 and hides it; non-numeric text throws NumberFormatException.
            float percentageBonification = 1;
            if (!TextUtils.isEmpty(selectedStep.percentageBonification)) {
                percentageBonification = Float.parseFloat(selectedStep.percentageBonification);
            }

            if (percentageBonification == 1) {
                aq.id(R.id.layout_7_bonification_row).gone();
            } else {
                int quantityWithoutBonification = Integer.parseInt(selectedStep.quantityWithoutBonification);
                aq.id(R.id.layout_7_cost).text(UiUtils.formatMoney(quantityWithoutBonification, currency));
                String bonificationName = UserParkSelectTimeBaseFragment.getBonificationName(selectedStep, response.vehicleType, mActivity);
                aq.id(R.id.layout_7_bonification_name).text(bonificationName);
                int bonusAmount = selectedStep.quantity - quantityWithoutBonification;
                aq.id(R.id.layout_7_bonification).text(UiUtils.formatMoney(bonusAmount, currency));
                aq.id(R.id.layout_7_bonification_row).visible();
            }

            aq.id(R.id.layout_7_service_name).text(response.serviceCostLbl);
            aq.id(R.id.layout_7_service).text(UiUtils.formatMoney(selectedStep.fee, currency));
            aq.id(R.id.layout_7_tax_name).text(response.serviceVATLbl);
            aq.id(R.id.layout_7_tax).text(UiUtils.formatMoney(selectedStep.vat, currency));

            aq.id(R.id.linear_layout_receipt_layout_7).visible();

            // Only the BSM layout renders modifiers, so mModifierList is set nowhere else.
            mModifierList = fillModifiers(response.modifiers, (LinearLayout) aq.id(R.id.linear_layout_modifiers_container).getView(), getActivity());

        } else {
            aq.id(R.id.layout_1_base_name).text(response.serviceParkingLbl);
            aq.id(R.id.layout_1_base).text(UiUtils.formatMoney(selectedStep.quantity, currency));

            // The build flavour decides whether the service fee row is filled or hidden.
            if (FlavourUtils.showParkingServiceFee()) {
                aq.id(R.id.layout_1_service_name).text(response.serviceCostLbl);
                aq.id(R.id.layout_1_service).text(UiUtils.formatMoney(selectedStep.fee, currency));
            } else {
                aq.id(R.id.linear_layout_layout_1_service_cost).gone();
            }

            aq.id(R.id.layout_1_tax_name).text(response.serviceVATLbl);
            aq.id(R.id.layout_1_tax).text(UiUtils.formatMoney(selectedStep.vat, currency));

            aq.id(R.id.linear_layout_receipt_layout_1).visible();
        }

    }

    /**
     * Uses the button's current text as a format string: a "Pay %s" template with a formatted
     * total of 2.50 becomes "Pay 2.50". After one call the placeholder is gone, so a later call
     * would leave the first amount in place.
     */
    private void updateConfirmButton(int total, String currency) {
        Object[] arguments = new Object[] { UiUtils.formatMoney(total, currency) };
        String text = aq.id(R.id.button_text).getText().toString();
        String buttonText = String.format(text, arguments);

        aq.id(R.id.button_text).text(buttonText);
        aq.id(R.id.btn_confirm).visible();
        aq.id(R.id.btn_confirm).enabled(true);
    }

    /**
     * Entry point for the confirmation popup and auto-start, both of which send no 3DS details.
     */
    private void startParking() {
        startParking(null);
    }

    /**
     * Requires selectedStep. The start time sent is the additional data's initialDate when one was
     * selected, else the response's. Tariff, location, space code and street section come from the
     * parameters container; without it tariff stays null and no request goes out, although the
     * analytics event is still sent.
     */
    private void startParking(ThreeDSDetails threeDSDetails) {
        if (selectedStep != null) {
            String tObsInit;

            if (selectedAdditional == null) {
                tObsInit = response.initialDate;
                DateTime tInit = UiUtils.getDateTimeFromString(tObsInit);
            } else {
                tObsInit = selectedAdditional.initialDate;
                DateTime tInit = UiUtils.getDateTimeFromString(tObsInit);
            }

            QueryParkingTariffsResponse.Tariff tariff = null;
            CLocation cloc = null;
            String spaceCode = null, streetSectionId = null;
            if (mParkingParamsContainer != null) {
                tariff = mParkingParamsContainer.getTariff();
                cloc = mParkingParamsContainer.getLocation();
                spaceCode = mParkingParamsContainer.getSpace();
                streetSectionId = mParkingParamsContainer.getStreetSectionId();
            }

            Location phyLoc = null, selLoc = null;
            boolean isselPositionSet = false;
            // The physical location is taken whenever a location exists; the selected location
            // only when its flag says a position was chosen, else it stays null.
            if (cloc != null) {
                phyLoc = cloc.getPhyLocation();
                isselPositionSet = cloc.getIsselPositionSet();

                if (cloc.getIsselPositionSet()) {
                    selLoc = cloc.getSelLocation();
                }
            }

            // The stored preference is passed as 1 or 0 rather than a boolean.
            int tariffInfoIsVisible = UserAccountSaver.getInstance().getTariffInfoIsVisible() ? 1 : 0;

            // Sent before the tariff check, so this event fires even when no request is made.
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.StartParkingButton.getName());

            // Passes this fragment and the activity so the operation can report back, as the 3DS
            // path in onActivityResult expects.
            if (tariff != null) {
                UserParkSelectTimeBaseFragment.confirmParkingOperation(
                    mPlate
                    , mParkingSector
                    , String.valueOf(tariff.id)
                    , spaceCode
                    , mParkingSpace
                    , streetSectionId
                    , selectedStep.getQuantity()
                    , selectedStep.fee
                    , selectedStep.vat
                    , selectedStep.total
                    , selectedStep.getTime()
                    , response.postpay
                    , selectedStep.timeBalanceUsed
                    , selectedStep.realQ
                    , tObsInit
                    , selectedStep.getTariffDate()
                    , phyLoc
                    , selLoc
                    , isselPositionSet
                    , tariffInfoIsVisible
                    , selectedStep.quantityWithoutBonification
                    , selectedStep
                    , threeDSDetails
                    , null
                    , mParkingParamsContainer
                    , this, mActivity);
            }
        }
    }
}
