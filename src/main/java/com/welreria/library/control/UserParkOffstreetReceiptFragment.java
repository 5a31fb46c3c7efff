/*
 * Shows the receipt for an off-street parking operation from values passed in as fragment
 * arguments. getFragment packs the values into a Bundle, and onCreateView reads them back into
 * fields. onActivityCreated then renders them in showData before it wires the amount-details panel
 * and the action buttons, so the fields must be filled first. The doSimpleBack flag picks one of
 * two modes: when set, a back button is shown and both it and the hardware back key return to the
 * previous screen; when clear, the back key is consumed with no action. Saving or sending a
 * capture of capture_view continues in onRequestPermissionsResult once the requested permission is
 * granted.
 */
package com.welreria.library.control;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.PanelManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ActionButtons;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class UserParkOffstreetReceiptFragment extends BaseReceiptFragment {
    private static String TAG = UserParkOffstreetReceiptFragment.class.getSimpleName();

    // Parameters for Receipt data
    private boolean mDoSimpleBack = false;

    private String mInitialDate;
    private String mEndDate;
    private String mMaximumDateForLeavingParking;
    private String mCurrency;
    private String mOffstreetZoneId;
    /**
     * Receipt layout variant. showData hides rows for the values 0, 1 and 2, and for any other
     * value leaves every row visible.
     */
    private int mLayout;
    private int mOperation;
    private String mTicketId;
    private int mOperationTypeId;
    private String mPlate;
    private String mParkingZone;
    private int mAmount; // Basic
    private int mTime;
    private int mFee; // Service
    private int mSubtotal;
    private int mTotal;
    private int mVat;
    private String mTariffId;
    /**
     * Kept in a field so the PanelManager driving the amount-details panel stays referenced while
     * the fragment lives.
     */
    private PanelManager mAmountPanelGestureDetector;
    private int mAmountUserCurrency;
    private int mDiscount;

    // Parameters for Activity Transaction
    public static UserParkOffstreetReceiptFragment getFragment(final String initialDate, final String endDate, final String maximumDateForLeavingParking,
                                                               final String currency, final String offstreetZoneId, final int layout, final int operation, final String ticketId,
                                                               final int operationTypeId, final String plate, final String parkingZone, final int amount, final int amountUserCurrency, final int fee,
                                                               final int subtotal, final int total, final int vat, final int time, final String tariffId,
                                                               final int discountCurrency, final Boolean doSimpleBack) {

        // Factory for the receipt. Every value goes into the argument Bundle rather than into
        // fields, so it is kept when the system recreates the fragment, and onCreateView reads it
        // back under the same keys.
        UserParkOffstreetReceiptFragment vFr = new UserParkOffstreetReceiptFragment();
        // The keys are constants of UserParkOffstreetSumaryFragment, so the summary screen and the
        // receipt share one set of parameter names, and a key changed there changes here too.
        Bundle args = new Bundle();

        args.putString(UserParkOffstreetSumaryFragment.PARAM_INITIAL_DATE, initialDate);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_END_DATE, endDate);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_MAXIMUM_DATE_FOR_LEAVING, maximumDateForLeavingParking);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_CURRENCY, currency);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_OFFSTREET_ZONE_ID, offstreetZoneId);

        args.putInt(UserParkOffstreetSumaryFragment.PARAM_LAYOUT, layout);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_OPERATION, operation);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_TICKET_ID, ticketId);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_OPERATION_TYPE_ID, operationTypeId);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_PLATE, plate);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_PARKING_ZONE, parkingZone);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_AMOUNT, amount);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_FEE, fee);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_SUBTOTAL, subtotal);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_TOTAL, total);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_VAT, vat);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_TIME, time);
        args.putString(UserParkOffstreetSumaryFragment.PARAM_TARIFF_ID, tariffId);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_AMOUNT_USER_CURRENCY, amountUserCurrency);
        args.putInt(UserParkOffstreetSumaryFragment.PARAM_DISCOUNT_CURRENCY, discountCurrency);
        // putBoolean takes a primitive, so the Boolean doSimpleBack is unboxed here and must not
        // be null.
        args.putBoolean(UserParkOffstreetSumaryFragment.PARAM_SIMPLE_BACK, doSimpleBack);

        vFr.setArguments(args);

        return vFr;
    }

    /**
     * One listener serves the menu, back, save-capture and send-receipt buttons and acts on the
     * clicked view's id; the back button navigates only in simple-back mode.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
            if (mDoSimpleBack && id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).back();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fr_user_park_offstreet_receipt, null);

        FontManager.overrideFonts(v);

        // aq is bound to this inflated view, and every later lookup by id in this class goes
        // through it, so it must be set before showData runs.
        aq = new AQuery(v);

        Bundle args = getArguments();

        // Without arguments every field keeps its Java default: null strings, zero amounts and
        // simple-back off. The Bundle getters likewise return null, 0 or false for a missing key.
        if (args != null) {

            mInitialDate = args.getString(UserParkOffstreetSumaryFragment.PARAM_INITIAL_DATE);
            mEndDate = args.getString(UserParkOffstreetSumaryFragment.PARAM_END_DATE);
            mMaximumDateForLeavingParking = args.getString(UserParkOffstreetSumaryFragment.PARAM_MAXIMUM_DATE_FOR_LEAVING);
            mCurrency = args.getString(UserParkOffstreetSumaryFragment.PARAM_CURRENCY);
            mOffstreetZoneId = args.getString(UserParkOffstreetSumaryFragment.PARAM_OFFSTREET_ZONE_ID);

            mLayout = args.getInt(UserParkOffstreetSumaryFragment.PARAM_LAYOUT);
            mOperation = args.getInt(UserParkOffstreetSumaryFragment.PARAM_OPERATION);
            mTicketId = args.getString(UserParkOffstreetSumaryFragment.PARAM_TICKET_ID);
            mOperationTypeId = args.getInt(UserParkOffstreetSumaryFragment.PARAM_OPERATION_TYPE_ID);
            mPlate = args.getString(UserParkOffstreetSumaryFragment.PARAM_PLATE);
            mParkingZone = args.getString(UserParkOffstreetSumaryFragment.PARAM_PARKING_ZONE);
            mAmount = args.getInt(UserParkOffstreetSumaryFragment.PARAM_AMOUNT);
            mFee = args.getInt(UserParkOffstreetSumaryFragment.PARAM_FEE);
            mSubtotal = args.getInt(UserParkOffstreetSumaryFragment.PARAM_SUBTOTAL);
            mTotal = args.getInt(UserParkOffstreetSumaryFragment.PARAM_TOTAL);
            mVat = args.getInt(UserParkOffstreetSumaryFragment.PARAM_VAT);
            mTime = args.getInt(UserParkOffstreetSumaryFragment.PARAM_TIME);
            mTariffId = args.getString(UserParkOffstreetSumaryFragment.PARAM_TARIFF_ID);
            mAmountUserCurrency = args.getInt(UserParkOffstreetSumaryFragment.PARAM_AMOUNT_USER_CURRENCY);
            mDiscount = args.getInt(UserParkOffstreetSumaryFragment.PARAM_DISCOUNT_CURRENCY);
            mDoSimpleBack = args.getBoolean(UserParkOffstreetSumaryFragment.PARAM_SIMPLE_BACK);
        }

        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_save_capture).clicked(onClickListener);
        aq.id(R.id.btn_send_receipt).clicked(onClickListener);

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // showData fills text and visibility from the fields set in onCreateView, and the panel
        // and the buttons then attach to views of the same layout.
        showData();
        createPanelAmountDetails();

        createActionButtons();
    }

    @Override
    public void onResume() {
        super.onResume();
        View v = getView();

        // The root view must be focusable and focused to receive key events, otherwise the
        // back-key listener below never fires.
        v.setFocusableInTouchMode(true);
        v.requestFocus();
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the release of the back key is handled. Returning true consumes it in both
                // modes, so outside simple-back mode pressing back leaves the user on the receipt.
                // The press event returns false.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {

                    if (mDoSimpleBack) {
                        ((FragmentsSwitcher) getActivity()).back();
                    }
                    return true;
                }
                return false;
            }
        });

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.ParkingOffstreetReceiptScreen.getName());
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked, so a denial or an empty result does nothing. The
        // request code tells whether the capture was to be saved or sent.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == UiUtils.REQUEST_CAPTURE) {
                UiUtils.saveCapture(aq.id(R.id.capture_view).getView(), getActivity());
            } else if (requestCode == UiUtils.REQUEST_SEND_EMAIL) {
                UiUtils.sendCapture(getActivity(), aq.id(R.id.capture_view).getView());
            }
        }
    }

    /**
     * Links the amount_details_layout view, the amount-info icon and the background view to a
     * PanelManager, which is given showAmountDetails and hideAmountDetails as its show and hide
     * callbacks.
     */
    private void createPanelAmountDetails() {
        final View iconView = aq.id(R.id.amount_details_layout).getView();

        final View amountInfoView = aq.id(R.id.parking_receipt_amount_info).getView();
        // Wrapped in a one-element array, Arrays.asList yields a List<View>; passing the single
        // View straight in, as for amountInfoView, gives the same list shape.
        final View[] colorCoveredView = {aq.id(R.id.amount_details_background).getView()};

        final List<View> iconViews = Arrays.asList(amountInfoView);
        final List<View> colorCoveredViews = Arrays.asList(colorCoveredView);

        final PanelManager.PanelManagerShowListener showListener = this::showAmountDetails;
        final PanelManager.PanelManagerHideListener hideListener = this::hideAmountDetails;

        mAmountPanelGestureDetector = new PanelManager(iconView, iconViews, colorCoveredViews, showListener, hideListener);
    }

    @Override
    public void createActionButtons() {
        final ActionButtons actionButtonsView = (ActionButtons) aq.id(R.id.action_buttons).getView();

        // In order, the four callbacks send the receipt, save a capture, open history and open
        // help. None of these methods is defined in this class; they are reached through the base
        // classes.
        actionButtonsView.createParkingReceiptActionButtons(() -> sendReceipt(),
                () -> saveCapture(),
                () -> gotoHistoryScreen(),
                () -> gotoHelpScreen());
    }

    private void showStartDayName(final DateTime startDate) {
        UiUtils.showDayName(startDate, R.id.start_day_name_layout, R.id.start_day_name_textview, R.id.start_day_name_image,
                aq, getContext());
    }

    private void showEndDayName(final DateTime endDate) {
        UiUtils.showDayName(endDate, R.id.end_day_name_layout, R.id.end_day_name_textview, R.id.end_day_name_image,
                aq, getContext());
    }

    /**
     * In simple-back mode the back button is shown and wired, and the remember and discount rows
     * are hidden. Otherwise the zone description, the maximum exit time and the discount are
     * filled. In both modes the common rows below are then set.
     */
    private void showData() {

        if (mDoSimpleBack) {
            aq.id(R.id.btn_back).visible();
            aq.id(R.id.remember_layout).gone();
            aq.id(R.id.discounts_layout).gone();

            aq.id(R.id.btn_back).clicked(onClickListener);

        } else {
            // Integer.valueOf throws NumberFormatException when mOffstreetZoneId is null or not
            // numeric, so this branch needs a numeric zone id in the arguments.
            aq.id(R.id.tv_parking).text(CityDataSaver.getInstance().getCityData().getZoneOffstreetById(Integer.valueOf(mOffstreetZoneId)).getZoneDescription());
            aq.id(R.id.tv_max_exit_time).text(UiUtils.formatTime(mMaximumDateForLeavingParking));
            aq.id(R.id.discounts).text(UiUtils.formatMoney(mDiscount, mCurrency));
        }

        // Runs after the branch above, so tv_parking shows mParkingZone in both modes and replaces
        // the zone description set in the else branch.
        aq.id(R.id.tv_parking).text(mParkingZone);

        // Start and end go through the same three steps: parse the argument string to a DateTime,
        // show the date and the time, then show the day name through UiUtils.showDayName.
        DateTime initialDate = UiUtils.getDateTimeFromString(mInitialDate);
        aq.id(R.id.start_date).text(UiUtils.formatDateWithMonthDay(initialDate));
        aq.id(R.id.start_time).text(UiUtils.formatTime(initialDate));
        showStartDayName(initialDate);

        DateTime endDate = UiUtils.getDateTimeFromString(mEndDate);
        aq.id(R.id.end_date).text(UiUtils.formatDateWithMonthDay(endDate));
        aq.id(R.id.end_time).text(UiUtils.formatTime(endDate));
        showEndDayName(endDate);

        aq.id(R.id.tv_plate_number).text(mPlate);

        String total_name = getString(R.string.total_amount);
        // The total is formatted from both the user-currency amount and mTotal. The same text goes
        // to the summary row and to the amount-details panel, so both show one value.
        String total_amount = UiUtils.formatMoney(mAmountUserCurrency,mTotal, mCurrency);

        aq.id(R.id.total_name).text(total_name);
        aq.id(R.id.total_amount).text(total_amount);

        aq.id(R.id.amount_details_total_amount_name).text(total_name);
        aq.id(R.id.amount_details_total_amount).text(total_amount);

        aq.id(R.id.tv_rate).text(mTariffId);

        aq.id(R.id.tariff).gone();

        aq.id(R.id.amount).text(UiUtils.formatMoney(mAmount, mCurrency));
        // Discounts are set again here whatever the mode, so in simple-back mode the value is
        // filled even though its row is hidden.
        aq.id(R.id.discounts).text(UiUtils.formatMoney(mDiscount, mCurrency));

        aq.id(R.id.service_amount).text(UiUtils.formatMoney(mFee, mCurrency));
        aq.id(R.id.vat_amount).text(UiUtils.formatMoney(mVat, mCurrency));

        // Hide blocks depending on the receipt layout type
        switch (mLayout) {
            // Layout 0 hides the service, VAT and both bonification rows. Layouts 1 and 2 hide
            // only the bonification rows, so their service and VAT rows stay. Any other value
            // hides none of them.
            case 0:
                aq.id(R.id.service_block).gone();
                aq.id(R.id.vat_block).gone();
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;

            case 1:
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;

            case 2:
                aq.id(R.id.linear_layout_tariff_bonification_base).gone();
                aq.id(R.id.linear_layout_tariff_bonification).gone();
                break;
        }
    }

    private void showAmountDetails() {
        // Hiding uses INVISIBLE, which unlike GONE keeps the panel's space in the layout, so
        // showing and hiding it does not shift the views around it.
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.VISIBLE);
    }

    private void hideAmountDetails() {
        aq.id(R.id.amount_details_container_layout).getView().setVisibility(View.INVISIBLE);
    }
}
