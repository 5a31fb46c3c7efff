/*
 * Shows the refund summary for ending a parking operation and sends the unparking confirmation to
 * the server. onCreateView parses the arguments built by packInfoToBundle, and the tariff's
 * behaviour picks either the hybrid start-stop layout or the normal one; onActivityCreated then
 * fills that layout from the stored refund. The confirm button first gets a location and then
 * calls confirmUnParkingOperation. On success the user's balances are updated, and then either the
 * doWorkWhileCurrentOperationStillAlive hook runs or a receipt fragment replaces this one. The
 * host activity is cast to FragmentsSwitcher throughout, so it must implement it.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.ConfirmUnParkingOperationResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.Arrays;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

public class LeaveParkingBaseFragment extends BaseFragment {

    public static final String TAG = "LeaveParkingFragment";

    private AQuery aq;
    private View fragmentView;
    private IntegraApiClient client;
    private Mode mode;
    private static final String EXTRA_PLATE_NUMBER = "plateNumberparam";
    private static final String EXTRA_RESPONSE = "unparkingResponse";
    private static final String EXTRA_CREDIT_CARD_PAN = "creditCardPan";
    private static final String EXTRA_CREDIT_CARD_TYPE = "creditCardType";

    private String plate;
    private String creditCardPan;
    private String creditCardType;
    /**
     * Balance snapshots taken in onCreateView, before a confirmation can adjust the user's
     * balances.
     */
    private int previousBalance = 0;
    private int previousTimeBalance = 0;


    /**
     * Refund read from the arguments; every fill method and the confirm request read it, so it
     * must be set by parseInfoFromBundle.
     */
    private QueryUnParkingOperationResponse.Refund response;

    private PanelManager mAmountPanelGestureDetector;

    /**
     * Set in parseInfoFromBundle; it decides both which layout is inflated and which fill method
     * runs.
     */
    private Enums.eTariffBehaviour mTariffBehaviour;

    /**
     * Seconds added to the device clock to get city time; it comes from the host activity and may
     * be null.
     */
    private Seconds mCityCurrentTimeOffset;

    /**
     * Shared by the back, menu and confirm buttons wired in onCreateView.
     */
    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            } else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (id == R.id.btn_confirm) {
                detectCoordinatesAndDoRequest();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // Must run before the layout choice below, because it sets mTariffBehaviour.
        parseInfoFromBundle(getArguments());
        // Mode is fixed to EXTENDED here, so fillCommonData shows the fee, tax and total rows.
        mode = Mode.EXTENDED;
        if (mTariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid) {
            fragmentView = inflater.inflate(R.layout.fr_user_stop_hybrid, null);
        }
        else
        {
            fragmentView = inflater.inflate(R.layout.fr_user_leave, null);

        }

        FontManager.overrideFonts(fragmentView);
        aq = new AQuery(fragmentView);

        // Client used later by doRequest for the confirmation call.
        client = new IntegraApiClient(aq.getContext());

        previousBalance = UserModel.single().getUserInfo().getBalance();
        previousTimeBalance = UserModel.single().getUserInfo().getBalanceTime();

        aq.id(R.id.btn_back).clicked(buttonListener);
        aq.id(R.id.btn_menu).clicked(buttonListener);
        aq.id(R.id.btn_confirm).clicked(buttonListener);

        return fragmentView;
    }

    public static Bundle packInfoToBundle(String plateNumber,QueryUnParkingOperationResponse.Refund response){
        // Empty card strings make showCreditCardInfo hide the card row on the hybrid layout.
        return packInfoToBundle(plateNumber,"","",response);
    }

    public static Bundle packInfoToBundle(String plateNumber,String creditCardPan,String sreditCardType,QueryUnParkingOperationResponse.Refund response){
        Bundle b = new Bundle();
        b.putString(EXTRA_PLATE_NUMBER,plateNumber);
        // The refund is stored as a Serializable, and parseInfoFromBundle casts it back.
        b.putSerializable(EXTRA_RESPONSE,response);
        b.putString(EXTRA_CREDIT_CARD_PAN, creditCardPan);
        b.putString(EXTRA_CREDIT_CARD_TYPE, sreditCardType);

        return b;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Read here because the activity exists by now; getCurrentTime retries if this is null.
        mCityCurrentTimeOffset = ((FragmentsSwitcher) getActivity()).getCityTimeOffset();

        // Hybrid tariffs fill the start-stop layout and skip fillLayoutNormal, including its
        // amount-details panel.
        if (mTariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid) {
            fillLayoutStartStopHybrid();
            return;
        }

        fillLayoutNormal();
    }

    /**
     * Level of amount detail in fillCommonData: EXTENDED shows fee, tax and total; SUMMARIZED
     * drops the service fee row; SHORT hides the whole amount block.
     */
    public enum Mode {
        SHORT,
        SUMMARIZED,
        EXTENDED
    }

    @Override
    public void onResume() {
        super.onResume();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UnparkSummaryScreen.getName());
    }

    private void fillCommonData(Activity activity){
        String currency = UserModel.single().getUserInfo().getCityCurrency();
        aq.id(R.id.parking_information_plate).text(response.plate);
        // The refund carries IDs as strings, parsed here, so a non-numeric ID throws
        // NumberFormatException; an unknown tariff or zone hides its row instead.
        QueryParkingTariffsResponse.Tariff tariff = CityDataSaver.getInstance().getCityData().getTariffById(Integer.valueOf(response.tariffId));
        if(tariff !=null) {
            aq.id(R.id.parking_information_tariff).text(tariff.getTariffDescription());
        } else {
            aq.id(R.id.parking_tariff_layout).gone();
        }
        QueryLoginCityResponse.Zone zoneOrSubzone = CityDataSaver.getInstance().getCityData().getZoneOrSubzoneById(Integer.valueOf(response.zoneId));
        if(zoneOrSubzone!=null) {
            aq.id(R.id.parking_information_zone).text(zoneOrSubzone.getZoneDescription());
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }
        // The parking slot row is hidden for every mode.
        aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();

        switch (mode) {
            case EXTENDED:
                aq.id(R.id.parking_receipt_amount_info).visible();
                aq.id(R.id.ul_service_cost_name).text(response.feeLabel);
                aq.id(R.id.ul_service_cost).text(UiUtils.formatMoney(response.fee.intValue(), currency));
                aq.id(R.id.ul_tax_name).text(response.vatLabel);
                aq.id(R.id.ul_tax).text(UiUtils.formatMoney(response.vat.intValue(), currency));
                // The total row takes quantityLabel here, and totalLabel in SUMMARIZED.
                aq.id(R.id.ul_total_name).text(response.quantityLabel);
                // One formatted total fills both the receipt row and the amount-details panel, so
                // the two always match.
                String detail_amount_total_amount = UiUtils.formatMoney(response.total.intValue(), currency);
                aq.id(R.id.ul_total).text(detail_amount_total_amount);
                aq.id(R.id.amount_details_total_amount).text(detail_amount_total_amount);
                break;
            case SUMMARIZED:
                aq.id(R.id.parking_receipt_amount_info).visible();
                aq.id(R.id.ul_layout_service_cost).gone();
                aq.id(R.id.ul_tax_name).text(response.vatLabel);
                aq.id(R.id.ul_tax).text(UiUtils.formatMoney(response.vat.intValue(), currency));
                aq.id(R.id.ul_total_name).text(response.totalLabel);
                String total_amount = UiUtils.formatMoney(response.total.intValue(), currency);
                aq.id(R.id.ul_total).text(total_amount);
                aq.id(R.id.amount_details_total_amount).text(total_amount);
                break;
            case SHORT:
                aq.id(R.id.parking_receipt_amount_info).gone();
                break;
        }
    }

    private void createPanelAmountDetails(){
        View containerLayout = aq.id(R.id.amount_details_layout).getView();
        View creditCardLayout = aq.id(R.id.parking_receipt_amount_info).getView();
        View backgroundView = aq.id(R.id.amount_details_background).getView();

        // The panel manager gets the details container, the amount block, the background view and
        // the callbacks that show or hide the details container.
        mAmountPanelGestureDetector = new PanelManager(containerLayout,
                Arrays.asList(creditCardLayout),
                Arrays.asList(backgroundView),
                this::showAmountDetails,
                this::hideAmountDetails
                );
    }

    private void showAmountDetails(){
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    private void hideAmountDetails(){
        // INVISIBLE keeps the container's layout space, unlike gone.
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }

    private void showCreditCardInfo(String cardPan,String cardType)
    {
        // TextUtils.isEmpty covers both null and empty, so a missing card hides the row.
        if (!TextUtils.isEmpty(cardPan))
        {
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(cardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(cardType));
            return;
        }
        aq.id(R.id.linear_layout_credit_card_info).gone();
    }

    private void fillLayoutStartStopHybrid()
    {
        Activity activity = getActivity();
        String currency = UserModel.single().getUserInfo().getCityCurrency();
        fillCommonData(activity);
        // The layout's confirm_label text is used as a format string, and the subtotal formatted
        // in the city currency fills its placeholder; if the text has no specifier it stays
        // unchanged.
        String confirm_label = String.format(aq.id(R.id.confirm_label).getText().toString(),UiUtils.formatMoney(response.subtotal.intValue(), currency));
        aq.id(R.id.confirm_label).text(confirm_label);
        // The end fields show previousEndDate and the start fields show response.endDate; when
        // parsing yields null, those fields keep their layout text.
        DateTime endDate = DateTimeUtils.getFromString(response.previousEndDate);
        if (endDate != null) {
            aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
            aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
            showEndDayName(endDate);
        }

        DateTime startDate = DateTimeUtils.getFromString(response.endDate);
        if (startDate != null) {
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
            showStartDayName(startDate);

        }

        // tariffTime is turned into display text by getTimeFromMinutes.
        aq.id(R.id.parking_time_elapsed).text(UiUtils.getTimeFromMinutes(response.tariffTime));
        showCreditCardInfo(creditCardPan, creditCardType);
    }

    private void fillLayoutNormal(){
        Activity activity = getActivity();
        String currency = UserModel.single().getUserInfo().getCityCurrency();
        fillCommonData(activity);

        if (UserModel.single().getUserInfo().getBalanceType() == Enums.eBalanceType.Time) {
            aq.id(R.id.linear_layout_credit_card_info).invisible();
        }
        aq.id(R.id.ul_refund_amount).text(UiUtils.formatMoney(response.subtotal.intValue(), currency));
        DateTime endDate = DateTimeUtils.getFromString(response.previousEndDate);
        if (endDate != null) {
            aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
            aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
            showEndDayName(endDate);
        }

        DateTime startDate = DateTimeUtils.getFromString(response.endDate);
        if (startDate != null) {
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
            showStartDayName(startDate);
        }

        aq.id(R.id.parking_time_elapsed).text(UiUtils.getTimeFromMinutes(response.tariffTime));
        aq.id(R.id.linear_layout_credit_card_info).gone();

        // Only the normal layout gets the sliding amount-details panel.
        createPanelAmountDetails();
    }

    private void showStartDayName(DateTime dateTime){
        // Passes the start block's layout, text and image IDs, so one helper serves both the start
        // and end blocks.
        UiUtils.showDayName(dateTime,R.id.start_day_name_layout,R.id.start_day_name_textview, R.id.start_day_name_image,aq,getContext());
    }

    private void showEndDayName(DateTime dateTime){
        UiUtils.showDayName(dateTime,R.id.end_day_name_layout,R.id.end_day_name_textview,R.id.end_day_name_image,aq,getContext());
    }

    private void parseInfoFromBundle(Bundle arguments) {
        if (arguments != null) {
            plate = arguments.getString(EXTRA_PLATE_NUMBER);
            response = (QueryUnParkingOperationResponse.Refund) arguments.getSerializable(EXTRA_RESPONSE);
            creditCardPan = arguments.getString(EXTRA_CREDIT_CARD_PAN, "");
            creditCardType = arguments.getString(EXTRA_CREDIT_CARD_TYPE, "");

            // An unknown tariff falls back to SelectTimeWithSlider, which leads onCreateView to
            // the normal layout.
            QueryParkingTariffsResponse.Tariff tariff = CityDataSaver.getInstance().getCityData().getTariffById(Integer.parseInt(response.tariffId));
            mTariffBehaviour = tariff !=null ? Enums.eTariffBehaviour.fromInteger(tariff.behaviour) : Enums.eTariffBehaviour.SelectTimeWithSlider;
        }
    }

    private void detectCoordinatesAndDoRequest() {
        // This dialog covers the location lookup; each branch dismisses it before doRequest shows
        // its own.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.connection_to_server),getActivity());

        final LocationSmartManager locationSmartManager = LocationSmartManager.getInstance();
        // A known location is used right away without waiting for updates.
        Location location = locationSmartManager.getLocation();
        if(location != null) {
            aq.dismiss(pd);
            doRequest(location);
        } else if(locationSmartManager.isLocationSettingsEnabled()) {
            // Waits for a location update, passing a precision of 25 and a timeout of 3000 to
            // LocationSmartManager; the reply may arrive after the fragment is detached.
            locationSmartManager.addLocationUpdateListener(new LocationSmartManager.LocationUpdateListener() {
                @Override
                public void onLocationUpdated(Location location) {
                    aq.dismiss(pd);
                    doRequest(location);
                }

                @Override
                public float getDessiredPrecission() {
                    return 25;
                }

                @Override
                public int getTimeout() {
                    return 3000;
                }
            });
        } else {
            aq.dismiss(pd);
            // With location settings off, the confirmation is sent with a null location.
            doRequest(null);
        }
    }

    private void doRequest(Location location) {
        final Activity activity = getActivity();
        // A late location callback can land after detach; returning here avoids getString on a
        // detached fragment and casting a null activity.
        if (activity == null || !isAdded()) return;
        final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query),activity);

        // Sends the refund's plate, zone, tariff, street section, quantity, fee, VAT and total
        // with the location.
        client.confirmUnParkingOperation(response.plate, response.zoneId, response.tariffId, response.streetSectionId,response.quantity,response.fee,response.vat,response.total,location, new IntegraBaseApiClient.ApiCallback<ConfirmUnParkingOperationResponse>() {
            @Override
            public void callback(ConfirmUnParkingOperationResponse confirmResponse) {
                // The server reply can arrive after the fragment is detached. Only the query dialog
                // is dismissed then.
                if (!isAdded()) {
                    aq.dismiss(pd);
                    return;
                }

                // A result of 1 means success; any other code is turned into a message by
                // getErrorMessageId.
                if (confirmResponse.result == 1) {
                    // Balances are updated before the hooks run, so subclasses see the new values.
                    UserModel.single().adjustBalance(confirmResponse.newBalance, confirmResponse.newTimeBalance);
                    doWorkAfterConfirm(confirmResponse);

                    DateTime parkingEndDate = UiUtils.getDateTimeFromString(response.endDate);
                    // Compares the new end with city time. For example, end 18:00, device 16:30
                    // and an offset of 3600 give a city time of 17:30, so the operation is still
                    // alive and the hook runs; otherwise the receipt is shown.
                    if (parkingEndDate.isAfter(getCurrentTime())) {
                        doWorkWhileCurrentOperationStillAlive();

                    } else {
                        LeaveParkingReceiptFragment leaveParkingBackgroundFragment = new LeaveParkingReceiptFragment();

                        Bundle args = LeaveParkingReceiptFragment.fillArgs(response.zoneId,
                                response.plate,
                                response.tariffId,
                                response.quantity,
                                response.feeLabel,
                                response.fee,
                                response.vatLabel,
                                response.vat,
                                response.totalLabel,
                                response.total,
                                response.timeBalance,
                                response.initialDate,
                                response.endDate,
                                creditCardPan,
                                creditCardType);
                                leaveParkingBackgroundFragment.setArguments(args);

                        FragmentsSwitcher fragmentsSwitcher = (FragmentsSwitcher) activity;
                        // Parkings are reloaded before switching to the receipt.
                        fragmentsSwitcher.loadParkings();
                        fragmentsSwitcher.switchFragment(leaveParkingBackgroundFragment);
                    }
                } else {
                    Toast.showToast(activity,UiUtils.getErrorMessageId(confirmResponse.result));
                    ((FragmentsSwitcher) activity).back();
                }

                // Dismissed after navigating, in both the success and failure branches.
                aq.dismiss(pd);

                // Warnings from the reply are shown after the dialog closes, whatever the result.
                QueryLoginCityResponse.UserWarnings warnings = confirmResponse.userWarnings;
                if (warnings != null) {
                    UserLoginBaseFragment.showUserWarnings(warnings, activity);
                }
            }

            @Override
            public void error() {
                // The dialog is always dismissed; the toast and back navigation happen only while
                // the fragment is attached.
                aq.dismiss(pd);
                if (isAdded()) {
                    Toast.showToast(activity, R.string.error_server);
                    ((FragmentsSwitcher) activity).back();
                }
            }
        });
    }

    /**
     * Builds city time from a lazily fetched offset and falls back to device time when no offset
     * is known; for example, an offset of -7200 gives two hours before the device clock.
     */
    private DateTime getCurrentTime()
    {
        if(mCityCurrentTimeOffset==null) {
            FragmentActivity activity = getActivity();
            if(activity != null) {
                mCityCurrentTimeOffset = ((FragmentsSwitcher) activity).getCityTimeOffset();
            }
            if(mCityCurrentTimeOffset==null) {
                return new DateTime();
            }
        }

        return DateTime.now().plusSeconds(mCityCurrentTimeOffset.getSeconds());
    }

    /**
     * Empty hooks called from doRequest after a successful confirmation; subclasses override them.
     */
    public void doWorkWhileCurrentOperationStillAlive() {
    }

    public void doWorkAfterConfirm(ConfirmUnParkingOperationResponse confirmResponse) {
    }

}
