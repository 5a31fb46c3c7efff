package com.welreria.library.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserModel;
import com.welreria.library.R;
import com.welreria.library.control.CreditCardMenuFragment;
import com.welreria.library.control.HomeActivity;
import com.welreria.library.control.ParkingOperationSuccessFragment;
import com.welreria.library.control.QRScanActivity;
import com.welreria.library.control.RefundWarningFragment;
import com.welreria.library.control.UserParkAdditionalTariffSelectionFragment;
import com.welreria.library.control.UserParkCurrentParkingFragment;
import com.welreria.library.control.UserParkNumberSlotsSelectionFragment;
import com.welreria.library.control.UserParkReceiptFragment;
import com.welreria.library.control.UserParkSelectNearConfigurationFragment;
import com.welreria.library.control.UserParkSelectParkingSpaceFragment;
import com.welreria.library.control.UserParkSelectPlateFragment;
import com.welreria.library.control.UserParkSelectTimeFragment;
import com.welreria.library.control.UserParkSelectTimeWheelConfirmationFragment;
import com.welreria.library.control.UserParkSelectTimeWheelFragment;
import com.welreria.library.control.UserParkStartParkingFragment;
import com.welreria.library.control.UserParkTariffSelectionFragment;
import com.welreria.library.control.UserParkZoneSearchFragment;
import com.welreria.library.control.UserParkZoneSelectionFragment;

import org.junit.Test;

public class ParkOnStreetTest extends StreetParkingRun {

    /** A point inside zone 101 (Centre: tariffs Standard and Start and stop). */
    static final LatLng CENTRE = new LatLng(40.003, -3.700);

    @Test
    public void parksInTheZoneTheMapFoundAndChargesTheTariffForTheTimeChosen() {
        HomeActivity activity = atTheMap(CENTRE);
        chooseTariff(activity, "1234ABC", "Standard");

        // Standard: 1.20 an hour in steps of 10 minutes from 10; the third step is 30 minutes
        UserParkSelectTimeWheelFragment wheel = waitForScreen(activity, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, 3, 12);
        assertEquals("30 min", text(wheel, R.id.textview_time));
        click(wheel, R.id.btn_confirm);

        UserParkSelectTimeWheelConfirmationFragment summary = waitForScreen(activity, UserParkSelectTimeWheelConfirmationFragment.class);
        assertEquals("€0.60", text(summary, R.id.total_amount));
        click(summary, R.id.btn_confirm);

        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        assertEquals(2000 - 60, UserModel.single().getUserInfo().getBalance());

        UserParkCurrentParkingFragment current = waitForScreen(activity, UserParkCurrentParkingFragment.class);
        click(currentParking(current), R.id.btn_show_receipt);
        UserParkReceiptFragment receipt = waitForScreen(activity, UserParkReceiptFragment.class);
        assertEquals("€0.60", text(receipt, R.id.total_amount));
    }

    @Test
    public void aUserWithoutBalanceNorCardIsAskedForACardBeforeChoosingTheTime() {
        HomeActivity activity = atTheMap(CENTRE, "empty@example.com", "empty1234");
        chooseTariff(activity, "4321DCB", "Standard");

        // the city's two card gateways; the parking waits in the screen's arguments
        CreditCardMenuFragment cards = waitForScreen(activity, CreditCardMenuFragment.class);
        assertEquals(2, ((GridView) cards.getView().findViewById(R.id.gridview)).getAdapter().getCount());
        assertEquals(0, UserModel.single().getUserInfo().getBalance());
    }

    @Test
    public void parksInTheZoneChosenFromTheListThatTheMapsLocationRowOpens() {
        // the city lists its zones while they are fewer than 5
        HomeActivity activity = tapMyLocation(5);

        ListView zones = waitForScreen(activity, UserParkZoneSelectionFragment.class).getView().findViewById(R.id.zone_list);
        int north = 0;
        while (!"North".equals(zones.getAdapter().getItem(north))) north++;
        zones.performItemClick(zones.getAdapter().getView(north, null, zones), north, north);
        idle();
        parksInNorth(activity);
    }

    @Test
    public void parksInTheZonePickedOnTheSearchScreenThatTheMapsLocationRowOpens() {
        // the city has more zones than its searcher's minimum: the location row opens the search instead of the list
        HomeActivity activity = tapMyLocation(2);

        View search = waitForScreen(activity, UserParkZoneSearchFragment.class).getView().findViewById(R.id.search_zone);
        waitFor(() -> ((Spinner) search.findViewById(R.id.spinner)).getAdapter() != null);
        // a device tells the spinner's listener of its new selection once, when the spinner lays out
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        try {
            pick(search, "2 - North");
        } finally {
            System.clearProperty("robolectric.useRealSpinnerSelection");
        }
        parksInNorth(activity);
    }

    /** The map's "My location" row tapped, in a city that lets the user override the GPS position. */
    private HomeActivity tapMyLocation(int zoneSearcherMinZones) {
        server.setCityOption("override_gps_position", 1);
        server.setCityOption("zone_searcher_min_zones", zoneSearcherMinZones);
        HomeActivity activity = atTheMap(CENTRE);
        clickRow(shown(activity), "My location");
        return activity;
    }

    /** From the plate screen of zone 102 (North): Standard for 30 minutes, confirmed, and the server charged. */
    private void parksInNorth(HomeActivity activity) {
        UserParkSelectPlateFragment plates = waitForScreen(activity, UserParkSelectPlateFragment.class);
        assertEquals("Select a plate", text(plates, R.id.title));
        clickRow(plates, "1234ABC");
        clickRow(waitForScreen(activity, UserParkTariffSelectionFragment.class), "Standard");
        UserParkSelectTimeWheelFragment wheel = waitForScreen(activity, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, 3, 12);
        click(wheel, R.id.btn_confirm);
        UserParkSelectTimeWheelConfirmationFragment summary = waitForScreen(activity, UserParkSelectTimeWheelConfirmationFragment.class);
        assertEquals("North", text(summary, R.id.parking_information_zone));
        assertEquals("€0.60", text(summary, R.id.total_amount));
        click(summary, R.id.btn_confirm);
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        assertEquals(2000 - 60, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    /** Types the entry's text into the search box and taps it in the box's dropdown. */
    private void pick(View searchBox, String entry) {
        AutoCompleteTextView box = searchBox.findViewById(R.id.autoCompleteTextView);
        box.setText(entry);
        box.getOnItemClickListener().onItemClick(null, null, 0, 0);
        idle();
    }

    @Test
    public void theCarParkFoundInTheMapsSearchBoxShowsItsPanelWhoseContinueAsksForThePlateAndTheTicket() {
        HomeActivity activity = atTheMap(CENTRE);
        Fragment map = shown(activity);
        // the device's WebView reports the car park's info page loaded to the app's client
        shadowOf((WebView) map.getView().findViewById(R.id.webview_parking_info)).performSuccessfulPageLoadClientCallbacks();
        pick(map.getView().findViewById(R.id.search_zone), "201 - Station car park");

        waitFor(map.getView().findViewById(R.id.parking_info_container)::isShown);
        assertEquals("Station car park", text(map, R.id.parking_info_name));
        click(map, R.id.btn_confirm_offstreet_parking);
        UserParkSelectPlateFragment plates = waitForScreen(activity, UserParkSelectPlateFragment.class);
        assertEquals("Off-street parking", text(plates, R.id.title));
        clickRow(plates, "1234ABC");
        assertEquals(QRScanActivity.ACTION_SCAN_PARKING_CODE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void onTheOnAirMapTheUserPicksOneOfTheConfigurationsNearTheCar() {
        server.setCityOption("map_screen_type", 1);
        HomeActivity activity = atTheMap(CENTRE);
        click(shown(activity), R.id.btn_confirm);
        clickRow(waitForScreen(activity, UserParkSelectPlateFragment.class), "1234ABC");

        // zone 101's two tariffs, each a configuration the app starts and stops; Standard's longest time, 2 hours, is paid first
        UserParkSelectNearConfigurationFragment configurations = waitForScreen(activity, UserParkSelectNearConfigurationFragment.class);
        assertEquals(2, ((ViewGroup) configurations.getView().findViewById(R.id.config_list)).getChildCount());
        clickRow(configurations, "Standard");
        UserParkStartParkingFragment start = waitForScreen(activity, UserParkStartParkingFragment.class);
        assertEquals("€2.40", text(start, R.id.total_amount));
        click(start, R.id.pay_button_container);
        pressContinue();
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        assertEquals(2000 - 240, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void theTimeStepsScreenAddsAStepAtEachPressOfItsButton() {
        server.setTimeButtonsLayout(1);
        HomeActivity activity = atTheMap(CENTRE);
        chooseTariff(activity, "1234ABC", "Standard");

        // Standard's least time, 10 minutes, then two steps of 10 more
        UserParkSelectTimeFragment time = waitForScreen(activity, UserParkSelectTimeFragment.class);
        clickRow(time, "+10 min");
        clickRow(time, "+10 min");
        assertEquals("Pay €0.60", text(time, R.id.button_text));
        click(time, R.id.btn_confirm);
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        assertEquals(2000 - 60, serverLogin("demo@example.com", "demo1234").getBalance());
    }

    @Test
    public void aTariffThatTakesNumberedSpacesAsksHowManyAndWhichOnesAndTheServerKeepsThem() {
        // Long stay takes one or two of Riverside's numbered spaces
        server.setSpaceCounts(2, 1, 2);
        HomeActivity activity = atTheMap(PrebookingTest.RIVERSIDE);
        chooseTariff(activity, "1234ABC", "Long stay");
        UserParkNumberSlotsSelectionFragment count = waitForScreen(activity, UserParkNumberSlotsSelectionFragment.class);
        assertNotNull(find(count.getView(), "Spaces: 1"));
        clickRow(count, "Spaces: 2");

        UserParkSelectParkingSpaceFragment spaces = waitForScreen(activity, UserParkSelectParkingSpaceFragment.class);
        View search = spaces.getView().findViewById(R.id.search_parking_space);
        AutoCompleteTextView box = search.findViewById(R.id.autoCompleteTextView);
        waitFor(() -> box.getAdapter() != null);
        Object first = box.getAdapter();
        pick(search, "R-2");
        click(spaces, R.id.btn_confirm);
        assertEquals("Space 2 of 2", text(spaces, R.id.textview_title));
        waitFor(() -> box.getAdapter() != first); // the list for the second space
        pick(search, "R-3");
        click(spaces, R.id.btn_confirm);

        QueryLoginCityResponse login = parksAnHourOfLongStay(activity);
        assertEquals("R-2, R-3", login.getUserData().userParks.userParkList.get(0).getParkingSpacesDescription());
        assertEquals(2000 - 80, login.getBalance());
    }

    @Test
    public void theAdditionalTariffPickedAfterTheTariffParksAtItsOwnPrice() {
        // in zone 102 (North) Standard comes with Long stay as its additional tariff
        server.setAdditionalTariffs(1, 2);
        HomeActivity activity = atTheMap(new LatLng(40.015, -3.700));
        chooseTariff(activity, "1234ABC", "Standard");

        UserParkAdditionalTariffSelectionFragment additional = waitForScreen(activity, UserParkAdditionalTariffSelectionFragment.class);
        assertEquals(2, ((ViewGroup) additional.getView().findViewById(R.id.tariff_list)).getChildCount());
        clickRow(additional, "Long stay");
        QueryLoginCityResponse login = parksAnHourOfLongStay(activity);
        assertEquals("Long stay", login.getUserData().userParks.userParkList.get(0).tariff);
        assertEquals(2000 - 80, login.getBalance());
    }

    /** Long stay (0.80 an hour in 16 steps of 30 minutes from 30; the second is an hour) for an hour, confirmed: what the server then holds of the user. */
    private QueryLoginCityResponse parksAnHourOfLongStay(HomeActivity activity) {
        UserParkSelectTimeWheelFragment wheel = waitForScreen(activity, UserParkSelectTimeWheelFragment.class);
        turnWheel(wheel, 2, 16);
        click(wheel, R.id.btn_confirm);
        UserParkSelectTimeWheelConfirmationFragment summary = waitForScreen(activity, UserParkSelectTimeWheelConfirmationFragment.class);
        assertEquals("€0.80", text(summary, R.id.total_amount));
        click(summary, R.id.btn_confirm);
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        return serverLogin("demo@example.com", "demo1234");
    }

    @Test
    public void aTariffThatRefundsNoUnusedTimeIsWarnedOfBeforeTheTimeIsChosen() {
        server.setTariffRefunds(1, false);
        HomeActivity activity = atTheMap(CENTRE);
        chooseTariff(activity, "1234ABC", "Standard");

        RefundWarningFragment warning = waitForScreen(activity, RefundWarningFragment.class);
        assertEquals("The parking of 1234ABC refunds no unused time: stopping it before its end gives nothing back.", text(warning, R.id.tv_message));
        click(warning, R.id.btn_back);
        clickRow(waitForScreen(activity, UserParkTariffSelectionFragment.class), "Standard");
        click(waitForScreen(activity, RefundWarningFragment.class), R.id.btn_continue);

        // Standard's least time, 10 minutes
        UserParkSelectTimeFragment time = waitForScreen(activity, UserParkSelectTimeFragment.class);
        assertEquals("Pay €0.20", text(time, R.id.button_text));
        click(time, R.id.btn_confirm);
        click(waitForScreen(activity, ParkingOperationSuccessFragment.class), R.id.btn_continue);
        QueryLoginCityResponse login = serverLogin("demo@example.com", "demo1234");
        assertEquals(0, login.getUserData().userParks.userParkList.get(0).refund);
        assertEquals(2000 - 20, login.getBalance());
    }
}
