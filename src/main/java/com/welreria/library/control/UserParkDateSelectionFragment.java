/*
 * Lets the user pick parking prebooking days from a server-supplied availability list and passes
 * the choice on to tariff selection. onCreate takes the params container, from a JSON
 * "params_container" argument when present, and resets its dates and period lists. onResume then
 * asks the prebooking availability service for days, using the container's plate, zone and tariff.
 * The callback draws one row per day, showing occupancy, weather, price and a checkbox. Tapping an
 * available row toggles it in mSelectedPeriods, which is kept sorted by initial date and gates the
 * confirm button. Confirm copies the lists into the container and hands it to
 * UserParkTariffSelectionFragment.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingPrebookingAvailabilityResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.welreria.library.R;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;
import com.welreria.library.view.calendarView.CalendarDay;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.joda.time.DateTime;
import org.threeten.bp.LocalDate;

public class UserParkDateSelectionFragment extends BaseFragment {
    public static String TAG = "UserParkDateSelectionFragment";

    /**
     * Period list from the latest successful availability response; stored into the container on
     * confirm.
     */
    private List<QueryParkingPrebookingAvailabilityResponse.Period> mServerPeriodList;
    /**
     * Replaced with a new list on each successful availability response, then stored into the
     * container on confirm.
     */
    private List<QueryParkingPrebookingAvailabilityResponse.Period> mServerPeriodListAsDays;
    /**
     * Days the user has chosen, matched by their initialDate string. Null until configureCalendar
     * runs; manageContinueButtonStatus treats null the same as empty.
     */
    private List<QueryParkingPrebookingAvailabilityResponse.Period> mSelectedPeriods;
    private AQuery aq;
    private ParkingParamsContainer mParkingParamsContainer;
    /**
     * Cached in onCreateView so drawWeatherIcon can look up drawables by name together with
     * mPackageName.
     */
    private Resources mResources;
    private String mPackageName;

    public UserParkDateSelectionFragment() {}

    /**
     * Stores the container directly; in onCreate a bundle holding "params_container" replaces it.
     */
    public UserParkDateSelectionFragment(ParkingParamsContainer mParkingParamsContainer) {
        this.mParkingParamsContainer = mParkingParamsContainer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        // The JSON argument, when present, takes precedence over the container given to the
        // constructor.
        if (bundle != null && bundle.containsKey("params_container")){
            String paramsContainerStr = bundle.getString("params_container");
            mParkingParamsContainer = new Gson().fromJson(paramsContainerStr, ParkingParamsContainer.class);
        }

        // Resetting here nulls the stored period list, so the next onResume fetches fresh
        // availability. It also nulls the stored selection, so configureCalendar starts from an
        // empty selection.
        if (mParkingParamsContainer != null) {
            initializeDates();
            mParkingParamsContainer.setLatestFragmentVisited(TAG);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View loginView = inflater.inflate(R.layout.fr_user_park_date_selection, null);
        FontManager.overrideFonts(loginView);
        aq = new AQuery(loginView);
        // All three buttons share onClickListener, which dispatches on the view id.
        aq.id(R.id.btn_back).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_confirm).clicked(onClickListener);
        mResources = getResources();
        mPackageName = getActivity().getPackageName();
        return loginView;
    }

    /**
     * Clears both single dates and all three period lists held by the container.
     */
    private void initializeDates(){
        mParkingParamsContainer.setInitialDate(null);
        mParkingParamsContainer.setFinalDate(null);
        mParkingParamsContainer.setPeriodList(null);
        mParkingParamsContainer.setPeriodListAsDays(null);
        mParkingParamsContainer.setSelectedPeriodList(null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        final View view = this.getView();
        // The root view must be focusable and focused, otherwise the key listener never receives
        // the BACK key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up event navigates back, so one press calls goBack once; the
                // key-down event returns false and is passed on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                    return true;
                } else {
                    return false;
                }
            }
        });

        // Without a container there are no plate, zone or tariff to query with, so the screen
        // closes.
        if (mParkingParamsContainer == null){
            goBack();
            return;
        }
        // A container that already holds a period list, as queryTariffs stores, skips the
        // availability request.
        if (mParkingParamsContainer.getPeriodList() == null) {
            callCalendarData();
        }
        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.DateSelectionScreen.getName());
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private View.OnClickListener onClickListener = view -> {
        int id = view.getId();
        if (id == R.id.btn_back) {
            goBack();
        } else if (id == R.id.btn_menu) {
            ((FragmentsSwitcher) getActivity()).openSlideMenu();
        } else if (id == R.id.btn_confirm) {
            // Reachable only while the button is enabled, which manageContinueButtonStatus allows
            // only with at least one selected day.
            queryTariffs();
        }
    };

    private void manageContinueButtonStatus(){
        // Enabled only for a non-null, non-empty selection; called after every response and after
        // every toggle.
        aq.id(R.id.btn_confirm).enabled(mSelectedPeriods != null && !mSelectedPeriods.isEmpty());
    }

    private void queryTariffs() {
        // Single dates are cleared and the three lists stored before the container and activity
        // are passed to the static call on UserParkTariffSelectionFragment.
        mParkingParamsContainer.setInitialDate(null);
        mParkingParamsContainer.setFinalDate(null);
        mParkingParamsContainer.setPeriodList(this.mServerPeriodList);
        mParkingParamsContainer.setPeriodListAsDays(this.mServerPeriodListAsDays);
        mParkingParamsContainer.setSelectedPeriodList(this.mSelectedPeriods);
        UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(mParkingParamsContainer, getActivity());
    }

    private void goBack(){
        ((FragmentsSwitcher) getActivity()).back();
    }

    /**
     * Needs both a zone and a tariff in the container; if either is missing it navigates back
     * without querying.
     */
    private void callCalendarData(){
        QueryLoginCityResponse.Zone selectedZone = mParkingParamsContainer.getZone();
        QueryParkingTariffsResponse.Tariff selectedTariff = mParkingParamsContainer.getTariff();

        if (selectedZone == null || selectedTariff == null) {
            goBack();
            return;
        }
        Activity activity = getActivity();
        String pleaseWait = activity.getResources().getString(R.string.pt_summary_query);
        // The progress dialog is dismissed on every callback path and in error().
        final ProgressWindowDialog pd = ProgressWindowDialog.show(pleaseWait, activity);

        // Sends the plate number, the current time formatted by DateTimeUtils, and the zone and
        // tariff ids as strings.
        new IntegraApiClient(getActivity()).queryParkingPrebookingAvailability(mParkingParamsContainer.getPlateNumber(),
                DateTimeUtils.toString(DateTime.now()),
                String.valueOf(selectedZone.getId()),
                String.valueOf(selectedTariff.id), new IntegraBaseApiClient.ApiCallback<QueryParkingPrebookingAvailabilityResponse>() {
            @Override
            public void callback(QueryParkingPrebookingAvailabilityResponse parkingPrebookingAvailabilityResponse) {
                // If the fragment is no longer added, the dialog is closed and no views are
                // touched.
                if (!isAdded()) {
                    aq.dismiss(pd);
                    return;
                }

                // A result of 1 means success; any other code is mapped to a message resource and
                // shown as a toast.
                if (parkingPrebookingAvailabilityResponse.result != 1) {
                    Toast.showToast(activity, UiUtils.getErrorMessageId(parkingPrebookingAvailabilityResponse.result));
                } else {
                    configureCalendar(parkingPrebookingAvailabilityResponse);
                }

                // Runs after a failed result as well. If configureCalendar never ran,
                // mSelectedPeriods is still null and the button stays disabled.
                manageContinueButtonStatus();

                pd.dismiss();
            }

            @Override
            public void error() {
                // Transport failure: only the dialog and an error toast; the confirm button state
                // is left unchanged.
                pd.dismiss();
                Toast.showToast(activity, R.string.error_server);
            }
        });
    }

    private void showNumSelectedDays(){
        // Shows the count of selected days; mSelectedPeriods must be non-null here.
        aq.id(R.id.textview_num_selected_days).text(String.format("%d", mSelectedPeriods.size()));
    }

    /**
     * Rebuilds the day list from scratch, inflating one row per period in the order the server
     * sent them.
     */
    private void fillCalendarDays(List<QueryParkingPrebookingAvailabilityResponse.Period> periods){
        FragmentActivity activity = getActivity();
        LinearLayout calendar_layout = (LinearLayout) aq.id(R.id.calendar_list).getView();
        calendar_layout.removeAllViews();
        calendar_layout.removeAllViews();
        showNumSelectedDays();

        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (QueryParkingPrebookingAvailabilityResponse.Period period : periods) {
            View view = inflater.inflate(R.layout.v_parking_date_item, null);
            FontManager.overrideFonts(view);
            AQuery calendarItem = new AQuery(view);
            String initialDateTxt = period.initialDate;
            calendarItem.id(R.id.textview_day_name).text(UiUtils.getDayName(initialDateTxt, activity));
            calendarItem.id(R.id.textview_day_number).text(UiUtils.formatDateWithDayNumber(initialDateTxt));
            calendarItem.id(R.id.textview_month_name).text(UiUtils.formatDateWithMonthOnly(initialDateTxt));
            TextView calendarOccupation = calendarItem.id(R.id.textview_occupation).getTextView();
            final String occupation;
            int textColor = R.color.text_black;
            String weatherIcon = null;
            String spaceFree = period.freeSpaces;
            String spaceSum = period.totalSpaces;
            // The integer dayType is mapped to an enum, which decides the row's text, colour,
            // visibility and clickability.
            final Enums.eParkingBookingDayType eParkingBookingDayType = Enums.eParkingBookingDayType.fromInt(period.dayType);
            if (period.weather != null){
                weatherIcon = period.weather.icon;
            }
            // Only AVAILABLE rows show the checkbox and amount layouts; the other known types hide
            // them with INVISIBLE, which keeps their space. The default branch leaves visibility
            // unchanged with black text.
            switch (eParkingBookingDayType) {
                case ALREADY_BOOKED:
                    occupation = getString(R.string.parking_dates_day_already_booked);
                    textColor = R.color.background_color;
                    calendarItem.id(R.id.parking_date_selected_layout).invisible();
                    calendarItem.id(R.id.parking_day_amount_layout).invisible();
                    break;
                case AVAILABLE:
                    // For example, 9 free of 12 total reads "9 / 12".
                    occupation = String.format("%s / %s", spaceFree, spaceSum);
                    calendarItem.id(R.id.parking_date_selected_layout).visible();
                    calendarItem.id(R.id.parking_day_amount_layout).visible();
                    break;
                case NO_FREE_SPACE:
                    occupation = getString(R.string.parking_dates_day_no_free_space);
                    textColor = R.color.red_primary;
                    calendarItem.id(R.id.parking_date_selected_layout).invisible();
                    calendarItem.id(R.id.parking_day_amount_layout).invisible();
                    break;
                case NOT_AVAILABLE:
                    occupation = getString(R.string.parking_dates_day_not_available);
                    textColor = R.color.complementary2;
                    calendarItem.id(R.id.parking_date_selected_layout).invisible();
                    calendarItem.id(R.id.parking_day_amount_layout).invisible();
                    break;
                default:
                    occupation = "";
                    break;
            }

            calendarOccupation.setText(occupation);
            calendarOccupation.setTextColor(getResources().getColor(textColor));
            // Free and total spaces arrive as strings and are parsed to ints for the occupancy
            // percentage.
            drawOcuppationIcon(eParkingBookingDayType, Integer.parseInt(spaceFree), Integer.parseInt(spaceSum),
                    calendarItem.id(R.id.textview_occupation).getTextView());
            drawWeatherIcon(eParkingBookingDayType, weatherIcon, calendarItem.id(R.id.imageView_weather).getImageView());
            // Only available days get a click handler. The row is tagged with its initial date,
            // and the handler receives the clicked layout view.
            if (eParkingBookingDayType == Enums.eParkingBookingDayType.AVAILABLE) {
                QueryParkingPrebookingAvailabilityResponse.Period finalPeriod = period;
                calendarItem.id(R.id.parking_date_layout).tag(period.initialDate).clicked(view1 -> selectedParkingDate(finalPeriod, view1));
            }

             calendarItem.id(R.id.textview_day_amount).text(UiUtils.formatMoney(period.amountPlusVat));
            CheckBox checkBox = calendarItem.id(R.id.chbx_date_selected).getCheckBox();
            // The initial check state comes from the container's periodIsSelected.
            checkBox.setChecked(mParkingParamsContainer.periodIsSelected(period));
            calendar_layout.addView(view);
        }
    }

    private void drawOcuppationIcon(Enums.eParkingBookingDayType eParkingBookingDayType, int free, int total, TextView textView){
        // Integer percentage of occupied spaces, e.g. 9 free of 12 gives 25 and the ocupancy_free
        // icon, 3 free of 12 gives 75 and ocupancy_medium. A total of 0 yields 0 instead of dividing by
        // zero.
        int percentage = total == 0 ? 0 : ((total - free) * 100) / total;
        // Only AVAILABLE days get an icon; for other types the 0 resource id clears the left
        // drawable.
        int drawable = 0;
        if (eParkingBookingDayType == Enums.eParkingBookingDayType.AVAILABLE){
            if (percentage >= 80)
                drawable = R.drawable.ocupancy_full_12px;
            else if (percentage >= 50)
                drawable = R.drawable.ocupancy_medium_12px;
            else
                drawable = R.drawable.ocupancy_free_12px;
        }
        textView.setCompoundDrawablesWithIntrinsicBounds(drawable, 0, 0, 0);
    }

    /**
     * The day type is not consulted. A null icon hides the image; otherwise the name is prefixed,
     * so an icon "x" becomes the drawable name "weather_x", resolved at runtime.
     */
    private void drawWeatherIcon(Enums.eParkingBookingDayType eParkingBookingDayType, String weatherIcon, ImageView imageView){
        if (weatherIcon == null) {
            imageView.setVisibility(View.INVISIBLE);
        } else {
            String iconName = String.format("weather_%s", weatherIcon);
            int resId = mResources.getIdentifier(iconName, "drawable", mPackageName);
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles a day. The checkbox state before the click decides whether to remove or add, and the
     * checkbox is flipped only after the list changes. The list is then re-sorted, and the count
     * and button are refreshed.
     */
    private void selectedParkingDate(QueryParkingPrebookingAvailabilityResponse.Period period, View view) {
        // view is the clicked parking_date_layout; the checkbox is searched inside its
        // selected-layout child.
        ViewGroup vg = view.findViewById(R.id.parking_date_selected_layout);
        final CheckBox chbxDateSelected = vg.findViewById(R.id.chbx_date_selected);
        if (chbxDateSelected.isChecked()) {
            removePeriodFromSelectedList(period);
        } else {
            addPeriodToSelectedList(period);
        }
        // Sorts by the parsed initialDate, so a day added out of order, such as the 5th after the
        // 9th, still ends up before it.
        mSelectedPeriods.sort(Comparator.comparing(period1 -> DateTimeUtils.getFromString(period1.initialDate)));
        chbxDateSelected.setChecked(!chbxDateSelected.isChecked());
        showNumSelectedDays();
        manageContinueButtonStatus();
    }

    private void removePeriodFromSelectedList(QueryParkingPrebookingAvailabilityResponse.Period period) {
        // Removes the stored entry that matches by date, which may be a different object from the
        // period passed in.
        QueryParkingPrebookingAvailabilityResponse.Period selectedPeriod = getSelectedPeriod(period);
        if (selectedPeriod != null) {
            mSelectedPeriods.remove(selectedPeriod);
        }
    }

    private void addPeriodToSelectedList(QueryParkingPrebookingAvailabilityResponse.Period period) {
        QueryParkingPrebookingAvailabilityResponse.Period selectedPeriod = getSelectedPeriod(period);
        // The date check keeps each initialDate in the selection at most once.
        if (selectedPeriod == null) {
            mSelectedPeriods.add(period);
        }
    }

    /**
     * Linear search comparing initialDate strings; returns the first match, or null when none
     * matches.
     */
    private QueryParkingPrebookingAvailabilityResponse.Period getSelectedPeriod(QueryParkingPrebookingAvailabilityResponse.Period period) {
        QueryParkingPrebookingAvailabilityResponse.Period returnedPeriod = null;
        for (QueryParkingPrebookingAvailabilityResponse.Period selectedPeriod : mSelectedPeriods) {
            if (selectedPeriod.initialDate.equals(period.initialDate)) {
                returnedPeriod = selectedPeriod;
                break;
            }
        }
        return returnedPeriod;
    }

    private void configureCalendar(QueryParkingPrebookingAvailabilityResponse parkingPrebookingAvailabilityResponse){
        // With no periods in the response the selection becomes an empty list and the calendar is
        // not redrawn.
        if (parkingPrebookingAvailabilityResponse == null || parkingPrebookingAvailabilityResponse.periods == null || parkingPrebookingAvailabilityResponse.periods.periodList == null){
            mSelectedPeriods = new ArrayList<>();
            return;
        }
        mServerPeriodList = parkingPrebookingAvailabilityResponse.periods.periodList;
        mServerPeriodListAsDays = new ArrayList<>();
        // Reuses the selection stored in the container and prunes days the server no longer lists
        // before drawing.
        mSelectedPeriods = mParkingParamsContainer.getSelectedPeriodList();
        if (mSelectedPeriods == null) {
            mSelectedPeriods = new ArrayList<>();
        } else {
            verifySelectedPeriodsStillAvailable(mServerPeriodList, mSelectedPeriods);
        }
        fillCalendarDays(parkingPrebookingAvailabilityResponse.periods.periodList);
    }

    private DateTime getDateTimeFromLocalDate(LocalDate localDate) {
        // Builds a Joda DateTime at midnight in the default time zone from the date fields.
        return new DateTime(localDate.getYear(), localDate.getMonthValue(), localDate.getDayOfMonth(), 0, 0, 0);
    }

    private CalendarDay getCalendarDayFromDateTime(DateTime dateTime) {
        // Converts to a CalendarDay through a threeten LocalDate, keeping only the year, month and
        // day.
        return CalendarDay.from(LocalDate.of(dateTime.year().get(), dateTime.monthOfYear().get(), dateTime.dayOfMonth().get()));
    }

    // Drops selected periods whose initial date is no longer offered by the server.
    private void verifySelectedPeriodsStillAvailable(List<QueryParkingPrebookingAvailabilityResponse.Period> mServerPeriodList, List<QueryParkingPrebookingAvailabilityResponse.Period> mSelectedPeriods) {
        // Index-based so entries can be removed in place. Example: removing the date at index 1
        // moves the next date to index 1, and i-- makes the loop check that index again instead of
        // skipping it.
        for (int i = 0; i < mSelectedPeriods.size(); i++){
            QueryParkingPrebookingAvailabilityResponse.Period selectedPeriod = mSelectedPeriods.get(i);
            boolean stillAvailable = false;
            for (QueryParkingPrebookingAvailabilityResponse.Period period: mServerPeriodList){
                // Matches on the initialDate string only, ignoring the server day's type or free
                // spaces.
                if (period.initialDate.equals(selectedPeriod.initialDate)){
                    stillAvailable = true;
                    break;
                }
            }
            if (!stillAvailable){
                mSelectedPeriods.remove(i);
                i--;
            }
        }
    }
}
