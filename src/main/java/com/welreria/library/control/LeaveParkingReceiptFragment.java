/*
 * Shows the receipt for a parking session that has ended, using values that fillArgs packs into a
 * Bundle and onCreateView reads back. onCreateView looks up the tariff in the cached city data,
 * and its behaviour picks one of two layouts. onActivityCreated then fills that layout through
 * fillLayoutCommon plus a step for that layout, so the behaviour chosen first decides both the
 * view and the fill path. The bottom buttons save or send a capture of the receipt view, asking
 * for storage permission first and finishing in onRequestPermissionsResult. Back always goes to
 * the home screen.
 */
package com.welreria.library.control;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncInstallations;
import com.welreria.library.db.SyncInstallationsDAO;
import com.welreria.library.utils.BackPressListener;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

/**
 * The aq helper assigned in onCreateView is not declared in this class, so it comes from
 * BaseReceiptFragment, and every view lookup goes through it.
 */
public class LeaveParkingReceiptFragment extends BaseReceiptFragment implements BackPressListener {

    public final static String TAG = "LeaveParkingReceiptFragment";

    /**
     * fillArgs stores each value under one of these keys and onCreateView reads it back under the
     * same key; if only one side changes, the field stays at its default (null for strings, 0 for
     * ints).
     */
    public final static String EXTRA_ZONEID = "zoneID";
    public final static String EXTRA_PLATE = "plate";
    public final static String EXTRA_TARIFFID = "tarifID";
    public final static String EXTRA_QUANTITY = "quantity";
    public final static String EXTRA_FEE_LABEL = "feeLabel";
    public final static String EXTRA_FEE = "fee";
    public final static String EXTRA_VAT_LABEL = "vatLabel";
    public final static String EXTRA_VAT = "vat";
    public final static String EXTRA_TOTAL_LABEL = "totalLabel";
    public final static String EXTRA_TOTAL = "total";
    public final static String EXTRA_AMOUNT_TIME = "amountTime";
    public final static String EXTRA_INITIAL_DATE = "initialDate";
    public final static String EXTRA_NEW_ENDDATE = "newenddate";
    public final static String EXTRA_CREDIT_CARD_PAN = "creditcardPan";
    public final static String EXTRA_CREDIT_CARD_TYPE = "creditcardType";
    public final static String EXTRA_SUBTOTAL = "subtotal";
    public final static String EXTRA_SUBTOTAL_LABEL = "subtotalLabel";

    private String zoneId;
    private String plate;
    private String tariffId;
    /**
     * In the non-hybrid layout this value, not total, is what ends up as the refund amount text.
     */
    private int quantity;
    private String feeLabel;
    /**
     * fee, vat and total are integer amounts that are only displayed, through UiUtils.formatMoney
     * with the user's city currency.
     */
    private int fee;
    private String vatLabel;
    private int vat;
    private String totalLabel;
    private int total;
    private int amountTime;
    /**
     * Date strings parsed by DateTimeUtils.getFromString; when parsing gives null, the matching
     * date, time and day-name views are left unfilled.
     */
    private String initialDate;
    private String newendDate;
    private String creditCardPan;
    private String creditCardType;
    /**
     * Kept as a field so the panel manager built in createPanelAmountDetails stays referenced for
     * the fragment's lifetime.
     */
    private PanelManager mAmountPanelGestureDetector;

    private View fragmentView;

    /**
     * Set in onCreateView before inflating and read again in onActivityCreated, so the fill path
     * always matches the layout that was inflated.
     */
    private Enums.eTariffBehaviour mTariffBehaviour;

    /**
     * Returns a Bundle with one entry per parameter, to be set as the fragment's arguments, since
     * onCreateView reads them from getArguments().
     */
    public static Bundle fillArgs(String zoneId,
                                  String plate,
                                  String tariffId,
                                  int quantity,
                                  String feeLabel,
                                  int fee,
                                  String vatLabel,
                                  int vat,
                                  String totalLabel,
                                  int total,
                                  int amountTime,
                                  String initialDate,
                                  String newenddate,
                                  String creditCardPan,
                                  String creditCardType) {
        Bundle args = new Bundle();
        args.putString(EXTRA_ZONEID, zoneId);
        args.putString(EXTRA_PLATE, plate);
        args.putString(EXTRA_TARIFFID, tariffId);
        args.putInt(EXTRA_QUANTITY, quantity);
        args.putString(EXTRA_FEE_LABEL, feeLabel);
        args.putInt(EXTRA_FEE, fee);
        args.putString(EXTRA_VAT_LABEL, vatLabel);
        args.putInt(EXTRA_VAT, vat);
        args.putString(EXTRA_TOTAL_LABEL, totalLabel);
        args.putInt(EXTRA_TOTAL, total);
        args.putInt(EXTRA_AMOUNT_TIME, amountTime);
        args.putString(EXTRA_INITIAL_DATE, initialDate);
        args.putString(EXTRA_NEW_ENDDATE, newenddate);
        args.putString(EXTRA_CREDIT_CARD_PAN, creditCardPan);
        args.putString(EXTRA_CREDIT_CARD_TYPE, creditCardType);
        return args;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Bundle extras = this.getArguments();
        // With no arguments, every field keeps its default and the tariff lookup below is skipped.
        if (extras != null) {
            zoneId = extras.getString(EXTRA_ZONEID);
            plate = extras.getString(EXTRA_PLATE);
            tariffId = extras.getString(EXTRA_TARIFFID);
            quantity = extras.getInt(EXTRA_QUANTITY);
            feeLabel = extras.getString(EXTRA_FEE_LABEL);
            fee = extras.getInt(EXTRA_FEE);
            vatLabel = extras.getString(EXTRA_VAT_LABEL);
            vat = extras.getInt(EXTRA_VAT);
            totalLabel = extras.getString(EXTRA_TOTAL_LABEL);
            total = extras.getInt(EXTRA_TOTAL);
            amountTime = extras.getInt(EXTRA_AMOUNT_TIME);
            initialDate = extras.getString(EXTRA_INITIAL_DATE);
            newendDate = extras.getString(EXTRA_NEW_ENDDATE);
            creditCardPan = extras.getString(EXTRA_CREDIT_CARD_PAN);
            creditCardType = extras.getString(EXTRA_CREDIT_CARD_TYPE);
        }

        QueryParkingTariffsResponse.Tariff tariff = null;
        // An empty or null id skips the lookup; a non-numeric id makes Integer.valueOf throw
        // NumberFormatException.
        if (!TextUtils.isEmpty(tariffId))
            tariff = CityDataSaver.getInstance().getCityData().getTariffById(Integer.valueOf(tariffId));
        if (tariff != null)
            mTariffBehaviour = Enums.eTariffBehaviour.fromInteger(tariff.behaviour);
        else {
            // With no tariff found, the slider behaviour is assumed, which leads to the normal
            // leave-receipt layout.
            mTariffBehaviour = Enums.eTariffBehaviour.SelectTimeWithSlider;
        }

        // Only StartStopHybrid gets the hybrid layout; every other behaviour, including the
        // fallback, uses the leave-receipt layout.
        if (mTariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid)
            fragmentView = inflater.inflate(R.layout.fr_user_stop_hybrid_receipt, null);
        else
            fragmentView = inflater.inflate(R.layout.fr_user_leave_receipt, null);

        FontManager.overrideFonts(fragmentView);

        aq = new AQuery(fragmentView);
        aq.id(R.id.btn_menu).clicked(bottomButtonsListener);
        aq.id(R.id.btn_save_capture).clicked(bottomButtonsListener);
        aq.id(R.id.btn_send_receipt).clicked(bottomButtonsListener);

        return fragmentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The same behaviour that chose the layout chooses the fill method; action buttons are
        // created after the views are filled.
        if (mTariffBehaviour == Enums.eTariffBehaviour.StartStopHybrid)
            fillLayoutStartStopHybrid();
        else
            fillLayoutNormal();

        createActionButtons();
    }

    @Override
    public void onResume() {
        super.onResume();

        //ACTIVATE BACK_PRESS
        View view = getView();
        // The root view must be focusable and focused to receive key events at all.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the ACTION_UP of the back key is consumed, so a single press triggers
                // onBackPressed once rather than on both down and up.
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        onBackPressed();
                        return true;
                    }
                }
                return false;
            }
        });

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.TicketMenuScreen.getName());
    }

    @Override
    public boolean onBackPressed() {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
            switcher.gotoHome();
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is checked because each request asks for one permission; the
        // request code picks saving or sending, and a denial does nothing.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == UiUtils.REQUEST_CAPTURE) {
                UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
            } else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
                UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
            }
        }
    }

    private void fillLayoutCommon() {
        // Starts from the plain warning text; when newendDate is non-empty it is replaced by the
        // formatted warning that includes the end time.
        String warning = getResources().getString(R.string.ul_receipt_warning);
        if (!newendDate.isEmpty())
            warning = String.format(
                    getResources().getString(R.string.ul_receipt_warning_format),
                    UiUtils.formatTime(newendDate));

        aq.id(R.id.parking_information_plate).text(plate);
        TextView tvLpWarning = aq.id(R.id.lp_warning).getTextView();
        if (tvLpWarning != null)
            tvLpWarning.setText(warning);

        // Start and end are filled separately, so a date that fails to parse leaves only its own
        // fields empty.
        DateTime endDate = DateTimeUtils.getFromString(newendDate);
        if (endDate != null) {
            aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
            aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
            showEndDayName(endDate);
        }
        DateTime startDate = DateTimeUtils.getFromString(initialDate);
        if (startDate != null) {
            aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(startDate));
            aq.id(R.id.start_time).text(UiUtils.formatTime(startDate));
            showStartDayName(startDate);
        }


        // The elapsed text is built from both parsed dates, whatever their parse result.
        StringBuilder elapsedTime = new StringBuilder().append(UiUtils.getTimeBeetweenDates(startDate, endDate));
        aq.id(R.id.parking_time_elapsed).text(elapsedTime);

        // The tariff row is hidden when the id matches no tariff in the cached city data.
        QueryParkingTariffsResponse.Tariff tariff = CityDataSaver
                .getInstance().getCityData().getTariffById(Integer.valueOf(tariffId));
        if (tariff != null) {
            aq.id(R.id.parking_information_tariff)
                    .text(tariff.getTariffDescription());
        } else {
            aq.id(R.id.parking_tariff_layout).gone();
        }

        // The id may match a zone or a subzone. The zone text is "<zone description>,
        // <installation description>", where the installation is looked up by the city id; any
        // exception in that lookup, including a null installation, falls back to the zone
        // description alone.
        QueryLoginCityResponse.Zone zone = CityDataSaver
                .getInstance().getCityData().getZoneOrSubzoneById(Integer.valueOf(zoneId));

        if (zone != null) {
            SyncInstallationsDAO syncInstallationsDAO = OpenDatabaseHelper
                    .getHelper(getActivity()).getSyncInstallationsDAO();

            try {
                SyncInstallations installation = syncInstallationsDAO.
                        getByInstallationId(CityDataSaver.getInstance()
                                .getCityData().getCityId());
                aq.id(R.id.parking_information_zone).text(
                        zone.getZoneDescription()
                                + ", "
                                + installation.installationDescription
                );
            } catch (Exception e) {
                aq.id(R.id.parking_information_zone).
                        text(zone.getZoneDescription());
            }
        } else {
            aq.id(R.id.parking_zone_layout).gone();
        }

        // One currency, the user's city currency, is used for every amount on the receipt.
        String currencyId = UserModel.single().getUserInfo().getCityCurrency();

        aq.id(R.id.ul_service_cost_name).text(feeLabel);
        aq.id(R.id.ul_service_cost).text(UiUtils.formatMoney(fee, currencyId));

        aq.id(R.id.ul_tax_name).text(vatLabel);
        aq.id(R.id.ul_tax).text(UiUtils.formatMoney(vat, currencyId));

        aq.id(R.id.ul_total_name).text(totalLabel);
        aq.id(R.id.ul_total).text(UiUtils.formatMoney(total, currencyId));

        // The total label is set a second time, in a separate view from ul_total_name.
        aq.id(R.id.total_name).text(totalLabel);

        // The refund amount starts as the total; fillLayoutNormal overwrites it with quantity
        // afterwards, so only the hybrid layout keeps the total here.
        aq.id(R.id.ul_refund_amount).text(UiUtils.formatMoney(total, currencyId));

        // The parking-slot row is hidden for every receipt this fragment shows.
        aq.id(R.id.linear_layout_parking_receipt_parking_slot).gone();

        // The panel is wired last, after every view it toggles has its content.
        createPanelAmountDetails();
    }

    private void fillLayoutStartStopHybrid() {
        fillLayoutCommon();

        showCreditCardInfo(creditCardPan, creditCardType);
    }

    private void fillLayoutNormal() {
        fillLayoutCommon();

        String currencyId = UserModel.single().getUserInfo().getCityCurrency();
        aq.id(R.id.ul_refund_amount).text(UiUtils.formatMoney(quantity, currencyId));
    }

    private void createPanelAmountDetails() {
        View panel = aq.id(R.id.amount_details_layout).getView();
        View header = aq.id(R.id.parking_receipt_amount_info).getView();
        View footer = aq.id(R.id.amount_details_background).getView();

        // PanelManager takes lists of header and footer views, so each single view is wrapped in a
        // one-element list.
        List headers = Arrays.asList(new View[]{header});
        List footers = Arrays.asList(new View[]{footer});
        mAmountPanelGestureDetector = new PanelManager(
                panel,
                headers,
                footers,
                this::showAmountDetails,
                this::hideAmountDetails);
    }

    private void showAmountDetails() {
        // Showing sets VISIBLE and hiding sets INVISIBLE rather than GONE, so the container keeps
        // its layout space while hidden.
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }

    private void showStartDayName(DateTime dateTime) {
        // Passes the start-date view ids; showEndDayName does the same with the end-date ids.
        UiUtils.showDayName(dateTime, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image, aq, getContext());
    }

    private void showEndDayName(DateTime dateTime) {
        UiUtils.showDayName(dateTime, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image, aq, getContext());
    }

    private void showCreditCardInfo(String creditCardPan, String creditCardType) {
        // The card row appears only when a PAN was passed; its icon is chosen from the card type.
        if (!TextUtils.isEmpty(creditCardPan)) {
            aq.id(R.id.linear_layout_credit_card_info).visible();
            aq.id(R.id.creditcard_textview).text(creditCardPan);
            aq.id(R.id.creditCard_imageview).getImageView().setImageResource(UiUtils.getCreditCardImage(creditCardType));
        } else {
            aq.id(R.id.linear_layout_credit_card_info).gone();
        }
    }

    @Override
    public void createActionButtons() {
        ActionButtons actionButtons = (ActionButtons) aq.id(R.id.action_buttons).getView();
        // The four actions are passed in the order send, save, history, help, which must match the
        // parameter order of createParkingReceiptActionButtons.
        actionButtons.createParkingReceiptActionButtons(
                () -> sendReceipt(),
                () -> saveCapture(),
                () -> gotoHistoryScreen(),
                () -> gotoHelpScreen());
    }

    /**
     * Send and save both act on capture_view. Without storage permission they request
     * WRITE_EXTERNAL_STORAGE with a request code that onRequestPermissionsResult uses to resume
     * the same action.
     */
    private View.OnClickListener bottomButtonsListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            } else if (v.getId() == R.id.btn_send_receipt) {
                if (UiUtils.isStoragePermissionGranted(getActivity())) {
                    UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            UiUtils.REQUEST_SEND_EMAIL);
                }
            } else if (v.getId() == R.id.btn_save_capture) {
                if (UiUtils.isStoragePermissionGranted(getActivity())) {
                    UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
                } else {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            UiUtils.REQUEST_CAPTURE);
                }
            }
        }
    };
}
