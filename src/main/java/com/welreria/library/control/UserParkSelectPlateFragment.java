/*
 * Lists the user's saved licence plates, or the plates of current parking operations, and sends a
 * tapped plate into the flow picked by the mode given at construction. Those flows are zone-tariff
 * parking, service-map parking, leaving a parking, fine payment, off-street ticket payment, or
 * plain plate management. onCreateView wires the buttons and the search box, onActivityCreated
 * fills the list according to the mode, and onResume replays a pending selection, restores parking
 * parameters from the arguments and listens for a newly added plate. The nested adapter binds each
 * plate to a row using local database lookups, while a swipe helper gives rows edit and delete
 * buttons. Server calls show a progress dialog and move on by casting the activity to
 * FragmentsSwitcher, so the host activity has to implement that interface or the casts throw
 * ClassCastException.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.androidquery.AQuery;
import com.google.gson.Gson;
import com.telvero.privatelib.api.DeleteLicensePlateResponse;
import com.telvero.privatelib.api.DeleteLicensePlateServiceResponse;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.QueryCarExitforPaymentResponse;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingNearConfigurationsResponse;
import com.telvero.privatelib.api.QueryParkingTariffsResponse;
import com.telvero.privatelib.api.QueryUnParkingOperationResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.LangUtils;
import com.welreria.library.R;
import com.welreria.library.db.DAOPlateImage;
import com.welreria.library.db.DBModelPlateImage;
import com.welreria.library.db.DBModelStreetSectionsTariffs;
import com.welreria.library.db.DatabaseCommonHelper;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.SyncVehicleBrandDAO;
import com.welreria.library.db.SyncVehicleCountryDAO;
import com.welreria.library.db.SyncVehicleModelDAO;
import com.welreria.library.db.SyncVehicleTypeDAO;
import com.welreria.library.model.ParkingParamsContainer;
import com.welreria.library.model.VehicleParamsContainer;
import com.welreria.library.utils.CLocation;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.ImageUtils;
import com.welreria.library.utils.SwipeHelper;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.List;

public class UserParkSelectPlateFragment extends BaseFragment {

    /**
     * Passed as the origin to getNextFragment when the add-vehicle or edit-vehicle flow is opened
     * from this screen.
     */
    public static final String TAG = "UserParkSelectPlateFragment";
    /**
     * Milliseconds handed to Handler.postDelayed before the first row is swiped open to show its
     * buttons.
     */
    public static final int SHOW_ROW_SWIPE_ANIMATION_DELAY = 500;

    /**
     * The mode decides what onActivityCreated loads into the list and what plateSelected does with
     * a tapped plate; in Management a tap has no effect, and only the swipe buttons act.
     */
    public enum eSelectPlateMode {Unpark, Park, Management, PayTicket, OffstreetPark}

    private AQuery aq;
    /**
     * The no-argument constructor leaves this default, so such an instance lists every saved plate
     * for management.
     */
    private eSelectPlateMode mode = eSelectPlateMode.Management;
    /**
     * Full list behind the search filter. It is the list passed to fillPlateNumbersList, or, after
     * a deletion, that same list refilled with every saved plate.
     */
    private ArrayList<UserDataCommon.UserLicencePlate> plates;
    /**
     * The adapter keeps this exact instance as its data, so filtering and reloading clear and
     * refill it in place and then notify the adapter instead of assigning a new list.
     */
    private ArrayList<UserDataCommon.UserLicencePlate> filteredPlates;
    private VehiclesRecyclerAdapter platesRecyclerViewAdapter;
    private RecyclerView platesRecyclerView;
    /**
     * Set when Park or OffstreetPark mode found no saved plates and opened the add-plate flow; if
     * onActivityCreated runs again and there are still none, the user goes home instead of being
     * sent back to add-plate again.
     */
    private boolean fromAddPlate = false;
    /**
     * Carries plate, zone, off-street zone and tariff through the parking flows. It comes from the
     * constructor, is rebuilt from the arguments in onResume, or is replaced by
     * gotoParkingMapWithUserPlate; the off-street helpers do nothing while it is null.
     */
    private ParkingParamsContainer mParkingParamsContainer = null;
    /**
     * Cached result of loadCurrentUnparkingOperations: once it is set, later loads reuse it
     * without a server call, and in Unpark mode plateSelected matches the tapped plate against its
     * refund list.
     */
    private QueryUnParkingOperationResponse.Refunds mRefunds;
    /**
     * Argument key under which a ParkingParamsContainer is stored as a JSON string; onResume reads
     * it with Gson after a switch back.
     */
    public static String BUNDLE_ARGS_PARKING_CONTAINER = "parking_container";
    /**
     * Filters the saved plates in Park and OffstreetPark modes; in Park mode, All leads to the
     * tariff query, AllButNormal to a service-specific map, and any other value to nothing.
     */
    private Enums.eTypeOfServiceType typeOfServiceType = Enums.eTypeOfServiceType.All;

    private SwipeHelper swipeHelper;

    public UserParkSelectPlateFragment() {}

    /**
     * Park mode limited to plates of the given service type; the container starts null and has to
     * be set before a plate is picked through the All branch.
     */
    public UserParkSelectPlateFragment(Enums.eTypeOfServiceType tos) {
        mode = eSelectPlateMode.Park;
        typeOfServiceType = tos;
        mParkingParamsContainer = null;
    }

    /**
     * No plate is preselected, because onResume only replays a non-empty unParkingPlate.
     */
    public UserParkSelectPlateFragment(eSelectPlateMode mode) {
        this.mode = mode;
        unParkingPlate = "";
        mParkingParamsContainer = null;
    }

    public UserParkSelectPlateFragment(ParkingParamsContainer parkingParams, eSelectPlateMode mode) {
        this.mode = mode;
        unParkingPlate = "";
        mParkingParamsContainer = parkingParams;
    }

    /**
     * Unpark mode with a plate given in advance: onResume calls plateSelected with it on every
     * resume, since nothing shown clears the field afterwards.
     */
    public UserParkSelectPlateFragment(String unParkingPlate) {
        mode = eSelectPlateMode.Unpark;
        this.unParkingPlate = unParkingPlate;
        mParkingParamsContainer = null;
    }

    /**
     * Same cleanup with no parking parameters to reset.
     */
    public static void updateLocalPlates(UserDataCommon.UserLicencePlate plate, Activity activity) {
        updateLocalPlates(plate, null, activity);
    }

    /**
     * Removes every local reference to a deleted plate: the plate store, preferred plates, last
     * and most used plate, and favourite areas tied to it, and then saves the user info once. User
     * info is saved only when preferences exist, and parkingParams is reset only when user info
     * and user data both exist, because that check sits inside the userData block.
     */
    public static void updateLocalPlates(UserDataCommon.UserLicencePlate plate, ParkingParamsContainer parkingParams, final Activity activity) {

        PlateNumbersManager.getInstance(activity).removePlate(plate);

        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) {
            UserDataCommon userData = userInfo.getUserData();
            if (userData != null) {
                UserDataCommon.UserPreferences userPreferences = userData.userPreferences;
                if (userPreferences != null) {
                    UserDataCommon.PreferredPlateList preferredPlates = userPreferences.getPreferredPlates();
                    if (preferredPlates != null && preferredPlates.preferredPlatesList != null) {
                        // Each removal is followed by a step back so the element that moved into
                        // the freed slot is checked too. For [A, B, B, C] with plate B: at i=1 the
                        // first B is removed, giving [A, B, C], i drops to 0 and the loop's
                        // increment brings it back to 1, where the second B is also removed.
                        for(int i = 0; i < preferredPlates.preferredPlatesList.size(); i++) {
                            String tmpPlate = preferredPlates.preferredPlatesList.get(i).plate;
                            if (tmpPlate.equals(plate.plate)) {
                                preferredPlates.preferredPlatesList.remove(i);
                                --i;
                            }
                        }
                    }

                    // The emptiness check comes first so a null preference is never dereferenced;
                    // a match is reset to an empty string rather than null.
                    if (!TextUtils.isEmpty(userPreferences.lastUsedPlate) && userPreferences.lastUsedPlate.equals(plate.plate)) {
                        userPreferences.lastUsedPlate = "";
                    }

                    if (!TextUtils.isEmpty(userPreferences.mostUsedPlate) && userPreferences.mostUsedPlate.equals(plate.plate)) {
                        userPreferences.mostUsedPlate = "";
                    }

                    // Favourite areas bound to the deleted plate are removed with the same
                    // step-back loop.
                    List<UserDataCommon.FavouriteArea> favouriteAreasList = userPreferences.getFavouriteAreas().favouriteAreasList;
                    for(int i = 0; i < favouriteAreasList.size(); i++) {
                        UserDataCommon.FavouriteArea favouriteArea = favouriteAreasList.get(i);
                        if (favouriteArea.plate.equals(plate.plate)) {
                            favouriteAreasList.remove(i);
                            --i;
                        }
                    }
                    UserModel.single().saveUserInfo(userInfo);
                }

                // An ongoing parking flow that had this plate chosen drops it, so the deleted
                // plate is not used later in that flow.
                if (parkingParams != null) {
                    String lastUsedPlate = parkingParams.getPlateNumber();
                    if (!TextUtils.isEmpty(lastUsedPlate) && lastUsedPlate.equals(plate.plate)) {
                        parkingParams.setPlateNumber("");
                    }
                }
            }
        }
    }

    /**
     * Asks the server for the unparking operation of one plate, with card type, card number and
     * device id. When the answer succeeds with at least one refund, the first refund opens
     * LeaveParkingFragment together with the plate, encrypted data and token. Every other answer
     * ends in a toast.
     */
    public static void queryUnParkingOperation(final String plate, String pDeviceId, String cardTypes, final String cardNumber, final String encryptPody, final String tokenizedPan, final Activity activity) {
        // The owner activity is set so the dialog belongs to the same activity the callback
        // checks.
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        pd.setOwnerActivity(activity);
        IntegraApiClient apiClient = new IntegraApiClient(activity);

        apiClient.queryUnParkingOperation(plate, pDeviceId, cardTypes, cardNumber, new IntegraBaseApiClient.ApiCallback<QueryUnParkingOperationResponse>() {
            @Override
            public void callback(QueryUnParkingOperationResponse response) {
                // Once the activity is finishing, the callback returns before the dialog or any
                // fragment is touched.
                if (activity.isFinishing())
                    return;

                if (pd != null)
                    pd.dismiss();

                // Success without any refund is not treated as a parking to leave: the server's
                // own "unpark not allowed" text is shown when present, otherwise the generic
                // message for code -4.
                if (response.result == 1) {
                    QueryUnParkingOperationResponse.Refunds refunds = response.refunds;
                    if (refunds != null) {
                        List<QueryUnParkingOperationResponse.Refund> refund = refunds.refundList;
                        if (refund != null && !refund.isEmpty()) {
                            // The first refund is taken even if the list has several; this static
                            // path never offers a choice.
                            QueryUnParkingOperationResponse.Refund fr = response.refunds.refundList.get(0);

                            LeaveParkingFragment f = new LeaveParkingFragment();
                            f.setArguments(LeaveParkingBaseFragment.packInfoToBundle(plate, encryptPody, tokenizedPan, fr));

                            ((FragmentsSwitcher) activity).switchFragment(f);
                            return;
                        }
                    }
                    if (!TextUtils.isEmpty(response.literalUnparkNotAllowed)) {
                        reportMessage(response.literalUnparkNotAllowed, activity);
                    } else {
                        reportError(UiUtils.getErrorMessageId(-4), activity);
                    }
                    return;
                }

                // Code -4 shows the server's literal text, code -27 shows nothing at all, and any
                // other code is mapped to a string resource by UiUtils.getErrorMessageId.
                if (response.result == -4) {
                    reportMessage(response.literalUnparkNotAllowed, activity);
                    return;
                }
                else if (response.result != -27) {
                    reportError(UiUtils.getErrorMessageId(response.result), activity);
                }
            }

            @Override
            public void error() {
                // On a transport error the toast and the dismissal happen only while the activity
                // is still alive.
                if (!activity.isFinishing()) {
                    reportError(R.string.error_server, activity);
                    if (pd != null)
                        pd.dismiss();
                }
            }
        });
    }

    /**
     * Builds the tariff list of a street section from the tariff ids stored in the container,
     * resolving each id against the cached city data and dropping ids that city data does not
     * know. Example: ids ["12","15"] with only 12 known gives one tariff, which is set on the
     * container and goes straight to the time-step query; zero or two or more open the tariff
     * selection screen. Nothing happens when the container has no street-section tariffs.
     */
    public static void loadParkingStreetSectionsTariffs(final ParkingParamsContainer parkingParams, final Activity activity) {
        DBModelStreetSectionsTariffs streetSectionsTariffs = parkingParams.getStreetSectionsTariffs();
        if (streetSectionsTariffs != null && streetSectionsTariffs.tariffList != null) {
            QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
            QueryParkingTariffsResponse.Tariffs userTariffs = new QueryParkingTariffsResponse.Tariffs();
            userTariffs.tariffsList = new ArrayList<>();
            for (String tariffId : streetSectionsTariffs.tariffList) {
                // Ids are stored as strings, so a non-numeric id makes Integer.parseInt throw
                // NumberFormatException here.
                QueryParkingTariffsResponse.Tariff tariff = cityData.getTariffById(Integer.parseInt(tariffId));
                if (tariff != null)
                    userTariffs.tariffsList.add(tariff);
            }
            if (userTariffs.tariffsList.size() == 1) {
                parkingParams.setTariff(userTariffs.tariffsList.get(0));
                UserParkTariffSelectionFragment.callQueryParkingOperationWithTimeSteps(parkingParams, activity);
                return;
            }

            UserParkTariffSelectionFragment f = new UserParkTariffSelectionFragment(parkingParams, userTariffs, parkingParams.getZone());
            ((FragmentsSwitcher) activity).switchFragmentWithMarker(f, "selectTariff");
        }
    }

    /**
     * A null container returns at once with no dialog. Otherwise near configurations are queried
     * for the container's physical location, which may be null, and stored in the cached city data
     * before the selection screen opens.
     */
    public static void loadParkingNearConfigurations(final ParkingParamsContainer parkingParamsContainer, final Activity activity) {
        if (parkingParamsContainer == null)
            return;
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);

        CLocation cLocationCopy = parkingParamsContainer.getLocation();
        // The physical location is null when the container has no location or the location carries
        // no physical fix; the request is still sent.
        Location phyLocation = cLocationCopy != null && cLocationCopy.getPhyLocation() != null ? cLocationCopy.getPhyLocation() : null;

        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.queryParkingNearConfigurations(phyLocation, new IntegraBaseApiClient.ApiCallback<QueryParkingNearConfigurationsResponse>() {
            @Override
            public void callback(QueryParkingNearConfigurationsResponse response) {
                if (activity.isFinishing())
                    return;

                if (pd != null)
                    pd.dismiss();

                // On success the city data is rebuilt from the configurations, or from null when
                // the response has none, and saved before the next screen opens, so that screen
                // sees the new data.
                if (response.resultCode == 1) {
                    QueryLoginCityResponse cityData = CityDataSaver.getInstance().getCityData();
                    if (response.configuration != null && response.configuration.configurations != null) {
                        cityData.createInfoTar(response.configuration.configurations);
                    } else {
                        cityData.createInfoTar(null);
                    }

                    CityDataSaver.getInstance().saveCityData(cityData);

                    UserParkSelectNearConfigurationFragment f = UserParkSelectNearConfigurationFragment.getFragment(parkingParamsContainer, response.configuration);
                    ((FragmentsSwitcher) activity).switchFragment(f);
                    return;
                }

                reportError(UiUtils.getErrorMessageId(response.resultCode), activity);
            }

            @Override
            public void error() {
                if (activity.isFinishing())
                    return;

                if (pd != null)
                    pd.dismiss();

                reportError(R.string.error_server, activity);
            }
        });
    }

    /**
     * Picks how tariffs are obtained for the plate and zone in the container: the
     * near-configuration query when the configuration is on-air, the street-section tariffs when
     * that feature is on and the container holds such tariffs, and the server tariff query
     * otherwise.
     */
    public static void queryForParkingWithZoneAndPlate(final ParkingParamsContainer parkingParamsContainer, final Activity activity) {

        AppConfigurationManager.AppConfiguration appConfiguration = AppConfigurationManager.getInstance().getConfiguration();
        if (appConfiguration.onAir) {
            loadParkingNearConfigurations(parkingParamsContainer, activity);
        } else {
            if (appConfiguration.isParkingWithStreetSections() && parkingParamsContainer.thereAreStreetSectionTariffs()) {
                loadParkingStreetSectionsTariffs(parkingParamsContainer, activity);
            } else {
                loadZoneTarifFromServer(parkingParamsContainer, activity);
            }
        }
    }

    /**
     * Requests the zone's tariffs for the plate, parking space, location and merchant flag. With
     * no zone in the container, nothing happens and no dialog appears. On success it either
     * continues with one tariff directly or opens the tariff selection screen; on failure it shows
     * an error.
     */
    public static void loadZoneTarifFromServer(final ParkingParamsContainer parkingParamsContainer, final Activity activity) {
        CLocation cLocationCopy = parkingParamsContainer.getLocation();
        final QueryLoginCityResponse.Zone zoneCopy = parkingParamsContainer.getZone();
        String plateNumber = parkingParamsContainer.getPlateNumber();
        Location phyLocation = cLocationCopy != null && cLocationCopy.getPhyLocation() != null ? cLocationCopy.getPhyLocation() : null;

        if (zoneCopy != null) {
            final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
            pd.setOwnerActivity(activity);

            IntegraApiClient apiClient = new IntegraApiClient(activity);
            apiClient.queryParkingTariffs(plateNumber, zoneCopy.getId(), parkingParamsContainer.getParkingSpace(), phyLocation, parkingParamsContainer.isMerchantMode(), new IntegraBaseApiClient.ApiCallback<QueryParkingTariffsResponse>() {
                @Override
                public void callback(QueryParkingTariffsResponse response) {
                    if (activity.isFinishing())
                        return;

                    if (pd != null)
                        pd.dismiss();

                    if (response.resultCode == 1) {
                        // A tariff already in the container wins over the list from the server;
                        // plateSelected in Park mode clears it before calling, so on that path
                        // only the one-selectable case below skips the selection screen.
                        QueryParkingTariffsResponse.Tariff storedTariff = parkingParamsContainer.getTariff();
                        if (storedTariff != null && response.tariffs != null) {
                            // Looks up the stored tariff in the response; the stored instance is kept as is
                            for (QueryParkingTariffsResponse.Tariff tariff : response.tariffs.tariffsList) {
                                if (tariff.id == storedTariff.id) {
                                    break;
                                }
                            }
                        }

                        parkingParamsContainer.setZone(zoneCopy);
                        // Goes straight on when a tariff is already stored, or when the response
                        // has exactly one selectable tariff. Example: stored tariff null and the
                        // list [A not selectable, B selectable] gives a count of 1, so the loop
                        // picks B and its zone info for this zone id; zoneInfo stays null when the
                        // stored tariff is used.
                        if (storedTariff != null || (response.tariffs != null && response.tariffs.getSelectableTariffNumber() == 1)) {
                            QueryParkingTariffsResponse.Tariff tariff = storedTariff;
                            QueryParkingTariffsResponse.ZonesInfo zoneInfo = null;
                            if (tariff == null) {
                                // The auto-selected amount is cleared only when the tariff is
                                // chosen automatically from the response.
                                parkingParamsContainer.setAutoSelectAmount(null);
                                for (QueryParkingTariffsResponse.Tariff currentTariff : response.tariffs.tariffsList) {
                                    if (currentTariff.isSelectable()) {
                                        tariff = currentTariff;
                                        zoneInfo = currentTariff.zones.getZoneInfo(String.valueOf(zoneCopy.getId()));
                                        break;
                                    }
                                }
                            }

                            parkingParamsContainer.setTariff(tariff);
                            UserParkTariffSelectionFragment.selectedTariff(tariff, zoneInfo, parkingParamsContainer, activity);
                        } else {
                            // With several selectable tariffs, or none, the user chooses on the
                            // selection screen, which receives the full response list and the
                            // zone; it opens with the marker "selectTariff".
                            UserParkTariffSelectionFragment f = new UserParkTariffSelectionFragment(parkingParamsContainer, response.tariffs, zoneCopy);
                            ((FragmentsSwitcher) activity).switchFragmentWithMarker(f, "selectTariff");
                        }
                    } else {
                        // Code -28 with a custom message shows that server text in a dialog;
                        // without a message, or for any other code, the mapped error string is
                        // shown.
                        if ((response.resultCode == -28) && !TextUtils.isEmpty(response.customMessage)) {
                            showTariffCustomErrorMessage(response.customMessage, activity);
                        } else {
                            reportError(UiUtils.getErrorMessageId(response.resultCode), activity);
                        }
                    }
                }

                @Override
                public void error() {
                    if (activity.isFinishing())
                        return;

                    if (pd != null)
                        pd.dismiss();

                    reportError(R.string.error_server, activity);
                }
            });
        }
    }

    /**
     * Shows a server message in a vertical toast dialog with one OK button. The message is split
     * on the pipe character: the first part goes in as the first text argument, and the second
     * part as the second argument, or null when there is no pipe. "A|B" gives "A" and "B"; "A"
     * alone gives "A" and null.
     */
    public static void showTariffCustomErrorMessage(String message, Activity activity) {
        List<String> buttonLabels = new ArrayList<>();
        buttonLabels.add(activity.getString(R.string.ok));

        List<View.OnClickListener> buttonListeners = new ArrayList<>();
        // The OK listener does nothing itself; the button only has to exist.
        buttonListeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        // The pipe is escaped because String.split takes a regular expression, where a bare pipe
        // means alternation and would split between every character.
        String[] parts = message.split("\\|");
        Toast.showToastVertical(parts[0], parts.length > 1 ? parts[1] : null, activity, "", buttonListeners, buttonLabels);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fr_user_select_park_plate, null);

        FontManager.overrideFonts(view);

        // AQuery is bound to this fragment's view; every later aq.id lookup, and the aq.dismiss
        // calls in the callbacks, go through it.
        aq = new AQuery(view);

        // Only the off-street mode sets its title here; the other modes set titles in
        // onActivityCreated.
        if (mode == eSelectPlateMode.OffstreetPark)
            aq.id(R.id.title).text(getResources().getString(R.string.uld_menu_offstreet));

        aq.id(R.id.btn_confirm).clicked(onClickListener);
        aq.id(R.id.btn_menu).clicked(onClickListener);
        aq.id(R.id.btn_back).clicked(onClickListener);

        // Each edit of the search box refilters the list through searchPlateTextWatcher.
        aq.id(R.id.search_plate).getTextView().addTextChangedListener(searchPlateTextWatcher);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list content depends on the mode; the list view itself is filled only through
        // fillPlateNumbersList, so the Unpark branch leaves it empty until the server answers.
        final FragmentActivity fragmentActivity = getActivity();

        switch (mode) {
            case Management:
                // Management and PayTicket list every saved plate, whatever its service type.
                fillPlateNumbersList(PlateNumbersManager.getInstance(fragmentActivity).getSavedPlateNumbers());
                aq.id(R.id.title).text(R.string.menu_user_plates);
                aq.id(R.id.text_title).text(R.string.ustandpay_label);
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateManagementScreen.getName());
                break;

            case OffstreetPark:
            case Park: {
                // Park and OffstreetPark list only plates of the service type given to the
                // constructor.
                ArrayList<UserDataCommon.UserLicencePlate> savedPlates = PlateNumbersManager.getInstance(fragmentActivity)
                        .getSavedPlateNumbers(typeOfServiceType);
                // With no matching plate the user is sent to add one; if onActivityCreated runs
                // again and there is still none, fromAddPlate sends the user home instead of
                // repeating the add flow.
                if (savedPlates == null || savedPlates.isEmpty()) {
                    if (fromAddPlate) {
                        ((FragmentsSwitcher) fragmentActivity).gotoHome();
                    } else {
                        gotoAddPlate();
                        fromAddPlate = true;
                    }
                } else {
                    fillPlateNumbersList(savedPlates);
                }
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlateSelectionScreen.getName());
            } break;

            case PayTicket:
                fillPlateNumbersList(PlateNumbersManager.getInstance(fragmentActivity).getSavedPlateNumbers());
                aq.id(R.id.text_title).text(R.string.ustandpay_label);
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PlatePayTicketScreen.getName());
                break;

            case Unpark:
                // The confirm button, which opens add-plate elsewhere, is hidden because only
                // plates with a running operation are shown here.
                aq.id(R.id.btn_confirm).invisible();
                aq.id(R.id.title).text(R.string.ulp_title);
                aq.id(R.id.text_title).text(R.string.ustandpay_label);
                IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.UnparkPlateSelectionScreen.getName());
                loadCurrentUnparkingOperations();
                break;

            default:
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // A plate given to the Unpark constructor is acted on as soon as the fragment resumes.
        if (!TextUtils.isEmpty(unParkingPlate)) {
            plateSelected(unParkingPlate);
        }

        // After a switch back to this fragment, the parking parameters are rebuilt from the JSON
        // in the arguments, and the plate stored there is selected again so the flow carries on.
        // The marker is cleared first, so this runs once per switch back.
        if (getReloadingFromSwitchBBackMarker()) {
            clearReloadingFromSwitchBackMarker();

            Bundle bundleParams = getArguments();
            if (bundleParams != null && bundleParams.containsKey(BUNDLE_ARGS_PARKING_CONTAINER)) {
                String strParkingParams = bundleParams.getString(BUNDLE_ARGS_PARKING_CONTAINER);
                if (!TextUtils.isEmpty(strParkingParams)) {
                    Gson gson = new Gson();
                    mParkingParamsContainer = gson.fromJson(strParkingParams, ParkingParamsContainer.class);
                    if (mParkingParamsContainer != null && !TextUtils.isEmpty(mParkingParamsContainer.getPlateNumber())) {
                        plateSelected(mParkingParamsContainer.getPlateNumber());
                    }
                }
            }
        }

        // Registers for the add-plate result only while the fragment is added; the listener is
        // tied to the view lifecycle, and a new plate is selected as soon as the result arrives.
        if (isAdded()) {
            getParentFragmentManager().setFragmentResultListener("resultNewPlate", this.getViewLifecycleOwner(),
                (String requestKey, Bundle bundle) -> {
                    if (requestKey.equals("resultNewPlate")) {
                        processNewPlateResult(bundle);
                    }
                }
            );
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // The search box's keyboard is closed whenever the screen is paused.
        hideKeyboard(aq.id(R.id.search_plate).getView());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 3: result of the parking code scan
        if (requestCode == 3 && data != null) {
            // Three outcomes of the scan: a show-message flag opens keyed ticket entry only when
            // ticket numbers are enabled, and returns either way; an explicit pay-code flag always
            // opens keyed entry; and a scanned code is sent for payment.
            boolean bShowGetOsParkingCodeDialog = data.getBooleanExtra("extra_show_message", false);
            String parkingPayCode = data.getStringExtra("extra_scanned_data");
            if (bShowGetOsParkingCodeDialog) {
                if (AppConfigurationManager.getInstance().getConfiguration().isTickNumEnabled()) {
                    goToKeyCodeOffstreet();
                }
                return;
            }
            else if (data.getBooleanExtra("extra_goto_pay_code_fragment", false)) {
                goToKeyCodeOffstreet();
                return;
            }
            else if (!TextUtils.isEmpty(parkingPayCode) && mParkingParamsContainer != null) {
                QueryLoginCityResponse.ZoneOffstreet zoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
                String plateNumber = mParkingParamsContainer.getPlateNumber();
                if (zoneOffstreet != null && !TextUtils.isEmpty(plateNumber))
                    doRequest(parkingPayCode, String.valueOf(zoneOffstreet.getId()), plateNumber , getActivity());
            }
        }
    }

    private static void reportError(int resourceId, Activity activity) {
        Toast.showToast(activity, resourceId);
    }

    private static void reportMessage(String message, Activity activity) {
        Toast.showToast(activity, message);
    }

    private static void goToMainMenu(Activity activity) {
        FragmentsSwitcher switcher = ((FragmentsSwitcher) activity);
        switcher.gotoHome();
    }

    /**
     * The add-plate flow returns the new plate under "newPlate"; an empty or missing value is
     * ignored.
     */
    private void processNewPlateResult(Bundle result) {
        String plateNumber = result.getString("newPlate");
        if (!TextUtils.isEmpty(plateNumber)) {
            plateSelected(plateNumber);
        }
    }

    /**
     * Loads the user's current parking operations that can be left, without naming a plate. The
     * answer is cached in mRefunds so later calls show it without a new request. Success with at
     * least one refund shows the refunds; every other answer sends the user home with a message.
     */
    private void loadCurrentUnparkingOperations() {

        if (mRefunds == null) {
            // The activity is captured before the request so the callback can still report and
            // navigate with it.
            Activity activity = getActivity();
            final ProgressWindowDialog pd = ProgressWindowDialog.show(getString(R.string.pt_summary_query), activity);

            IntegraApiClient apiClient = new IntegraApiClient(activity);
            apiClient.queryUnParkingOperation(new IntegraBaseApiClient.ApiCallback<QueryUnParkingOperationResponse>() {
                @Override
                public void callback(QueryUnParkingOperationResponse response) {
                    // Once the fragment is no longer added, the callback returns before touching
                    // the dialog or the AQuery view.
                    if (!isAdded())
                        return;
                    aq.dismiss(pd);

                    if (response.result == 1) {
                        QueryUnParkingOperationResponse.Refunds refunds = response.refunds;
                        if (refunds != null) {
                            List<QueryUnParkingOperationResponse.Refund> refund = refunds.refundList;
                            if (refund != null && refund.size() > 0) {
                                mRefunds = response.refunds;
                                showRefunds(mRefunds);
                                return;
                            }
                        }
                    }

                    // Success with an empty refund list also ends up in the else branch below and
                    // shows the no-rights message.
                    if (response.result == -4) {
                        reportMessage(response.literalUnparkNotAllowed, activity);
                        ((FragmentsSwitcher) activity).gotoHome();
                    }
                    else {
                        reportError(R.string.error_plate_no_rights_unparking, activity);
                        ((FragmentsSwitcher) activity).gotoHome();
                    }
                }

                @Override
                public void error() {
                    if (isAdded()) {
                        aq.dismiss(pd);
                        reportError(R.string.error_system, activity);
                    }
                }
            });
        }
        else {
            showRefunds(mRefunds);
        }
    }

    /**
     * A single refund skips the list: the switcher's back stack is popped and the leave-parking
     * screen opens for it. Several refunds become a list of distinct plates. Example: refunds for
     * plates X, Y, X give rows X and Y, and tapping X later opens the first refund for X through
     * plateSelected.
     */
    private void showRefunds(QueryUnParkingOperationResponse.Refunds refunds) {
        if (refunds.refundList.size() == 1) {
            Activity activity = getActivity();

            QueryUnParkingOperationResponse.Refund refund = refunds.refundList.get(0);

            FragmentsSwitcher switcher = (FragmentsSwitcher) activity;
            switcher.popBackStack();

            LeaveParkingFragment f = new LeaveParkingFragment();
            f.setArguments(LeaveParkingBaseFragment.packInfoToBundle(refund.plate, refund));

            switcher.switchFragment(f);
        }
        else {
            ArrayList<UserDataCommon.UserLicencePlate> refundsPlates = new ArrayList<>();
            for (QueryUnParkingOperationResponse.Refund refund : refunds.refundList) {
                boolean alreadyAdded = false;
                // Each refund plate is checked against the plates already added; TextUtils.equals
                // also accepts null plates on both sides.
                for (UserDataCommon.UserLicencePlate addedPlate : refundsPlates) {
                    if (TextUtils.equals(addedPlate.plate, refund.plate)) {
                        alreadyAdded = true;
                        break;
                    }
                }
                if (!alreadyAdded) {
                    refundsPlates.add(new UserDataCommon.UserLicencePlate(refund.plate));
                }
            }

            fillPlateNumbersList(refundsPlates);
        }
    }

    /**
     * Makes listPlates the full list and gives the adapter a separate copy to filter. Each call
     * builds a new adapter and a new swipe helper for the same RecyclerView.
     */
    private void fillPlateNumbersList(ArrayList<UserDataCommon.UserLicencePlate> listPlates) {

        Activity fragmentActivity = getActivity();
        plates = listPlates;
        filteredPlates = new ArrayList<>();
        filteredPlates.addAll(plates);

        platesRecyclerView = (RecyclerView) aq.id(R.id.plate_list).getView();
        // The method reference resolves to the UserLicencePlate overload of plateSelected,
        // matching the delegate's single method.
        platesRecyclerViewAdapter = new VehiclesRecyclerAdapter(fragmentActivity, filteredPlates, this::plateSelected);
        platesRecyclerView.setAdapter(platesRecyclerViewAdapter);

        createSwipeHelper(fragmentActivity);
    }

    /**
     * Starts a new parking container holding only the plate and opens the map screen for the
     * plate's own service type. Only LoadAndUnload, ReducedMobility and DrivingSchool lead
     * anywhere; any other type, or a null activity, leaves the screen as it is.
     */
    private void gotoParkingMapWithUserPlate(UserDataCommon.UserLicencePlate plate) {
        final FragmentsSwitcher switcher = (FragmentsSwitcher) getActivity();
        if (switcher != null) {
            mParkingParamsContainer = new ParkingParamsContainer();
            mParkingParamsContainer.setPlateNumber(plate.plate);

            Enums.eTypeOfServiceType typeOfService = Enums.eTypeOfServiceType.fromInteger(plate.getTypeOfServiceType());
            if (typeOfService == Enums.eTypeOfServiceType.LoadAndUnload) {
                UserParkMapLoadAndUnloadFragment f = new UserParkMapLoadAndUnloadFragment(mParkingParamsContainer);
                switcher.switchFragment(f);
            }
            else if (typeOfService == Enums.eTypeOfServiceType.ReducedMobility) {
                UserParkMapReducedMobilityFragment f = new UserParkMapReducedMobilityFragment(mParkingParamsContainer);
                switcher.switchFragment(f);
            }
            else if (typeOfService == Enums.eTypeOfServiceType.DrivingSchool) {
                UserParkMapDrivingSchoolFragment f = new UserParkMapDrivingSchoolFragment(mParkingParamsContainer);
                switcher.switchFragment(f);
            }
        }
    }

    /**
     * Wraps a bare plate number in a plate object with only the plate text set, for the restored,
     * preselected or newly added plates.
     */
    private void plateSelected(String plateNumber) {
        UserDataCommon.UserLicencePlate plate = new UserDataCommon.UserLicencePlate();
        plate.plate = plateNumber;

        plateSelected(plate);
    }

    /**
     * Acts on a tapped or restored plate according to the mode. Nothing happens unless
     * pay-by-plate is enabled in the app configuration, in which case an error is shown, or when
     * the plate text is empty, in which case the tap is ignored.
     */
    private void plateSelected(UserDataCommon.UserLicencePlate plate) {
        FragmentActivity activity = getActivity();
        String plateNumber = plate.plate;
        AppConfigurationManager acm = AppConfigurationManager.getInstance();
        AppConfigurationManager.AppConfiguration config = acm.getConfiguration();
        if (config.isPayByPlateEnabled()) {
            if (!TextUtils.isEmpty(plateNumber)) {
                switch (mode) {
                    case Management:
                        break;

                    case PayTicket:
                        // The fine-quantity query takes the logged-in user's city id along with
                        // the plate.
                        TicketNumberFragment.queryFinePaymentQuantity(UserModel.single().getUserInfo()
                                .getIntCityId(), plateNumber, activity, aq);
                        break;

                    case Unpark:
                        // The first refund whose plate matches opens the leave-parking screen;
                        // when no refund matches, the tap does nothing.
                        if (mRefunds != null && mRefunds.refundList != null) {
                            for (QueryUnParkingOperationResponse.Refund fr : mRefunds.refundList) {
                                if (fr.plate.equals(plateNumber)) {

                                    LeaveParkingFragment f = new LeaveParkingFragment();
                                    f.setArguments(LeaveParkingBaseFragment.packInfoToBundle(fr.plate, fr));

                                    ((FragmentsSwitcher) activity).switchFragment(f);
                                    break;
                                }
                            }
                        }
                        break;

                    case Park: {
                        Enums.eTypeOfServiceType typeOfService = typeOfServiceType;
                        // The All service type runs the tariff lookup for the zone already in the
                        // container; the tariff is cleared first, so loadZoneTarifFromServer picks
                        // one anew.
                        if (typeOfService == Enums.eTypeOfServiceType.All) {
                            if (!UserParkTariffSelectionFragment.validPlate(plateNumber, activity)) {
                                reportError(R.string.wrong_plate, activity);
                            }

                            mParkingParamsContainer.setPlateNumber(plateNumber);
                            mParkingParamsContainer.setTariff(null);

                            queryForParkingWithZoneAndPlate(mParkingParamsContainer,activity);
                        }
                        else if (typeOfService == Enums.eTypeOfServiceType.AllButNormal) {
                            gotoParkingMapWithUserPlate(plate);
                        }
                    } break;

                    case OffstreetPark:
                        // The plate is stored in the container when one exists, and the code
                        // scanner opens next.
                        if (!UserParkTariffSelectionFragment.validPlate(plateNumber, activity)) {
                            reportError(R.string.wrong_plate, activity);
                        }
                        if (mParkingParamsContainer != null)
                            mParkingParamsContainer.setPlateNumber(plateNumber);
                        goToScanCodeOffstreet();
                        break;

                    default:
                        break;
                }
            }
        } else {
            reportError(R.string.cs_pay_by_plate, activity);
        }
    }

    /**
     * Opens the QR scanner for an off-street parking code under request code 3, whose result is
     * handled in onActivityResult. The container is needed, an empty plate shows an error, and
     * without an off-street zone nothing happens.
     */
    private void goToScanCodeOffstreet() {
        if (mParkingParamsContainer != null) {
            QueryLoginCityResponse.ZoneOffstreet zoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
            String plateNumber = mParkingParamsContainer.getPlateNumber();
            if (plateNumber == null || plateNumber.equals("")) {
                reportError(R.string.upsps_title, getActivity());
            }
            else if (zoneOffstreet != null && !TextUtils.isEmpty(plateNumber)) {
                Intent intent = new Intent(getActivity(), QRScanActivity.class);
                intent.setAction("scan_parking_code");
                startActivityForResult(intent, 3);
            }
        }
    }

    /**
     * Keyed alternative to scanning: with a container, a plate and an off-street zone, the
     * ticket-number screen opens with the container.
     */
    private void goToKeyCodeOffstreet() {
        if (mParkingParamsContainer != null) {
            QueryLoginCityResponse.ZoneOffstreet zoneOffstreet = mParkingParamsContainer.getZoneOffstreet();
            String plateNumber = mParkingParamsContainer.getPlateNumber();
            if (plateNumber == null || plateNumber.equals("")) {
                reportError(R.string.upsps_title, getActivity());
            }
            else if (zoneOffstreet != null && !TextUtils.isEmpty(plateNumber)) {
                UserParkOffstreetTicketNumberFragment offstreetTicket = UserParkOffstreetTicketNumberFragment.getFragment(mParkingParamsContainer);
                ((FragmentsSwitcher) getActivity()).switchFragment(offstreetTicket);
            }
        }
    }

    /**
     * Asks the server for the exit payment of a scanned ticket in the given off-street zone, using
     * the MEYPAR operation type. Success opens the summary; codes -39 and -60 show their own
     * messages and return to the home screen; any other code shows the mapped error and stays
     * here.
     */
    private void doRequest(String code, String zoneId, String plate, final Activity activity) {
        final ProgressWindowDialog pd = ProgressWindowDialog.show(activity.getString(R.string.pt_summary_query), activity);
        IntegraApiClient apiClient = new IntegraApiClient(activity);

        apiClient.queryCarExitforPayment(zoneId, code, Enums.OffstreetCarOperationType.MEYPAR, plate, new IntegraBaseApiClient.ApiCallback<QueryCarExitforPaymentResponse>() {
            @Override
            public void callback(QueryCarExitforPaymentResponse response) {
                if (activity.isFinishing())
                    return;

                if (pd != null)
                    pd.dismiss();

                if (response.result == 1) {
                    goToSummaryOffstreet(response, activity);
                } else if (response.result ==  -39) {
                    reportMessage(activity.getResources().getString(R.string.menu_ofpark_ticket_already_paid), activity);
                    goToMainMenu(activity);
                } else if (response.result ==  -60) {
                    // The free-exit message is formatted with the response's maxMinExit value.
                    reportMessage(String.format(activity.getResources().getString(R.string.menu_ofpark_ticket_free_exit), String.valueOf(response.maxMinExit)), activity);
                    goToMainMenu(activity);
                } else {
                    reportError(UiUtils.getErrorMessageId(response.result), activity);
                }
            }

            @Override
            public void error() {
                if (activity.isFinishing())
                    return;

                reportError(R.string.error_server, activity);

                if (pd != null)
                    pd.dismiss();
            }
        });
    }

    /**
     * Copies the payment details from the response one to one into the off-street summary screen
     * and opens it.
     */
    private void goToSummaryOffstreet(QueryCarExitforPaymentResponse response, Activity activity) {

        UserParkOffstreetSumaryFragment userParkOffstreetFragment = UserParkOffstreetSumaryFragment.getFragment(
                response.initialDate,
                response.endDate,
                response.maximumDateForLeavingParking,
                response.currency,
                response.offStreetZoneId,
                response.layout,
                response.operation,
                response.ticketId,
                response.operationTypeId,
                response.plate,
                response.amount,
                response.amountUserCurrency,
                response.fee,
                response.subtotal,
                response.total,
                response.vat,
                response.time,
                response.tariffId);

        ((FragmentsSwitcher) activity).switchFragment(userParkOffstreetFragment);
    }

    /**
     * Cleans every local reference to the deleted plate, then reloads all saved plates, with no
     * service-type filter, into both lists. The filtered list is reset to the full list even if
     * the search box still holds text.
     */
    private void updatePlatesByRemovingPlate(UserDataCommon.UserLicencePlate plate, Activity activity) {
        updateLocalPlates(plate, mParkingParamsContainer, activity);

        plates.clear();
        plates.addAll(PlateNumbersManager.getInstance(activity).getSavedPlateNumbers());
        filteredPlates.clear();
        filteredPlates.addAll(plates);
        platesRecyclerViewAdapter.notifyDataSetChanged();
    }

    /**
     * Deletes a plate registered for a service, identified by plate text, service type id and the
     * saved city selection. The lists are updated only on result 1.
     */
    private void removePlateNumber(final UserDataCommon.UserLicencePlate plate, String idServiceType) {
        final String message = getString(R.string.upps_remove_plate_number);

        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(message, activity);
        int idCity = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();

        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.deleteLicensePlateService(plate.plate, idServiceType, idCity,    new IntegraBaseApiClient.ApiCallback<DeleteLicensePlateServiceResponse>() {
            @Override
            public void callback(DeleteLicensePlateServiceResponse response) {
                aq.dismiss(pd);
                if (response.result == 1) {
                    updatePlatesByRemovingPlate(plate, activity);
                } else {
                    reportError(UiUtils.getErrorMessageId(response.result), activity);
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server, activity);
                aq.dismiss(pd);
            }
        });
    }

    /**
     * Deletes an ordinary plate by its id for the logged-in user's city; the list is updated only
     * on result 1.
     */
    private void removePlateNumber(final UserDataCommon.UserLicencePlate plate) {
        final String message = getString(R.string.upps_remove_plate_number);

        final Activity activity = getActivity();
        final ProgressWindowDialog pd = ProgressWindowDialog.show(message, activity);

        IntegraApiClient apiClient = new IntegraApiClient(activity);
        apiClient.deleteLicensePlate(plate.id, UserModel.single().getUserInfo().getIntCityId(), new IntegraBaseApiClient.ApiCallback<DeleteLicensePlateResponse>() {
            @Override
            public void callback(DeleteLicensePlateResponse response) {
                aq.dismiss(pd);
                if (response.result == 1) {
                    updatePlatesByRemovingPlate(plate, activity);
                } else {
                    reportError(UiUtils.getErrorMessageId(response.result), activity);
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server, activity);
                aq.dismiss(pd);
            }
        });
    }

    /**
     * Case-insensitive substring match on the plate text or, when present, the description.
     * Example: "ab" matches "1234ABC". An empty query restores every plate, and before the list
     * has been filled, typing has no effect.
     */
    private void filterVehicles(String str) {
        if (plates != null) {
            String strLowerCase = str.toLowerCase();
            filteredPlates.clear();
            if (TextUtils.isEmpty(strLowerCase)) {
                filteredPlates.addAll(plates);
            } else {
                for (UserDataCommon.UserLicencePlate plate : plates) {
                    if (plate.plate.toLowerCase().contains(strLowerCase) || (!TextUtils.isEmpty(plate.description) && plate.description.toLowerCase().contains(strLowerCase)))
                        filteredPlates.add(plate);
                }
            }
            platesRecyclerViewAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Back goes home, confirm opens the add-plate flow, and menu opens the side menu.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_back) {
                ((FragmentsSwitcher) getActivity()).gotoHome();
            }
            else if (id == R.id.btn_confirm) {
                gotoAddPlate();
            }
            else if (id == R.id.btn_menu) {
                ((FragmentsSwitcher) getActivity()).openSlideMenu();
            }
        }
    };

    private TextWatcher searchPlateTextWatcher = new TextWatcher() {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
        @Override
        public void afterTextChanged(Editable s) {
            String strPlateSearch = s.toString();
            filterVehicles(strPlateSearch);
        }
    };

    /**
     * The new vehicle flow asks for mandatory fields only, and the container picks the first
     * screen of that flow.
     */
    private void gotoAddPlate() {
        BaseFragment addVehicleFragment = VehicleParamsContainer.getNewInstance(Enums.eVehicleFieldsMode.MANDATORY_FIELDS_ONLY).getNextFragment(TAG);
        ((FragmentsSwitcher) getActivity()).switchFragment(addVehicleFragment);
    }

    /**
     * Edit flow is seeded with the plate and its service type, so the fields start from the stored
     * values.
     */
    private void gotoEditPlate(UserDataCommon.UserLicencePlate plate) {
        BaseFragment editVehicleFragment = VehicleParamsContainer.getNewInstance(plate, Enums.eTypeOfServiceType.fromInteger(plate.getTypeOfServiceType()), getActivity()).getNextFragment(TAG);
        ((FragmentsSwitcher) getActivity()).switchFragment(editVehicleFragment);
    }

    /**
     * Deleting the last saved plate is refused; the count covers every saved plate, not only the
     * filtered rows. A confirmation dialog appears when the user asked for one or when the plate
     * belongs to a service; otherwise the ordinary delete runs at once.
     */
    private void gotoDeletePlate(UserDataCommon.UserLicencePlate plate) {
        if (PlateNumbersManager.getInstance(getActivity()).getSavedPlateNumbers().size() == 1) {
            reportError(R.string.upps_cant_delete, getActivity());
            return;
        }

        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo.confirmBeforeRemoving() || plate.getIdServiceType() > 0) {
            List<String> buttonLabels = new ArrayList<>();
            buttonLabels.add(getString(R.string.upps_confirm));
            buttonLabels.add(getString(R.string.cancel));

            List<View.OnClickListener> buttonListeners = new ArrayList<>();
            // Listeners pair with the labels by index: the first confirms and picks the delete
            // call by whether the plate has a service type id, and the second, cancel, does
            // nothing.
            buttonListeners.add(view -> {
                if (plate.getIdServiceType() > 0) {
                    removePlateNumber(plate, plate.idServiceType);
                } else {
                    removePlateNumber(plate);
                }
            });
            buttonListeners.add(view -> {});
            Toast.showToastVertical(String.format(getString(R.string.upps_remove_confirmation_message), plate.plate), "", getActivity(), getString(R.string.upps_remove_plate_number), true, buttonListeners, buttonLabels);
        } else {
            removePlateNumber(plate);
        }
    }

    /**
     * Looks up the swiped row in the adapter's data, which is the filtered list, so pos refers to
     * the row the user sees; the row is then rebound.
     */
    SwipeHelper.UnderlayButtonClickListener onButtonDeletePlate = new SwipeHelper.UnderlayButtonClickListener() {
        @Override
        public void onClick(int pos) {
            UserDataCommon.UserLicencePlate plateParams = platesRecyclerViewAdapter.getData().get(pos);
            gotoDeletePlate(plateParams);
            platesRecyclerViewAdapter.notifyItemChanged(pos);
        }
    };

    SwipeHelper.UnderlayButtonClickListener onButtonEditPlate = new SwipeHelper.UnderlayButtonClickListener() {
        @Override
        public void onClick(int pos) {
            UserDataCommon.UserLicencePlate plateParams = platesRecyclerViewAdapter.getData().get(pos);
            gotoEditPlate(plateParams);
            platesRecyclerViewAdapter.notifyItemChanged(pos);
        }
    };

    private void createSwipeHelper(Context context) {
        // Each swiped row gets two underlay buttons, edit first and delete second, both without
        // text and each with an icon, a colour and its listener.
        swipeHelper = new SwipeHelper(context) {
            @Override
            public void instantiateUnderlayButton(RecyclerView.ViewHolder viewHolder, List<UnderlayButton> underlayButtons) {
                int id = R.drawable.ic_edit_white;
                int colorBlue = Color.parseColor("#034FC7");
                UnderlayButton editPlateNumberBtn = new UnderlayButton("", id, colorBlue, onButtonEditPlate, context);
                underlayButtons.add(editPlateNumberBtn);

                id = R.drawable.ic_trash_white;
                int colorError = Color.parseColor("#FF4C5A");
                UnderlayButton deletePlateNumberBtn = new UnderlayButton("", id, colorError, onButtonDeletePlate, context);

                underlayButtons.add(deletePlateNumberBtn);
            }
        };

        // The helper is attached to the RecyclerView last filled by fillPlateNumbersList.
        swipeHelper.attachToRecyclerView(platesRecyclerView);

        // Briefly swipes the first row to reveal the edit/delete buttons
        new Handler().postDelayed(() -> {
            // The delayed swipe is skipped when the fragment is gone or the list is empty.
            if (isAdded() && (filteredPlates.size() > 0)) {
                swipeHelper.performSwipeToLeft(platesRecyclerView, platesRecyclerView.getChildAt(0));
            }
        }, SHOW_ROW_SWIPE_ANIMATION_DELAY);
    }

    public interface VehiclesRecyclerAdapterClickDelegate {
        void onClick(UserDataCommon.UserLicencePlate plate);
    }

    /**
     * Binds plates to rows. The list is held by reference, so callers change it in place and
     * notify the adapter. The database DAOs, user country and system language are read once in the
     * constructor, and every description lookup uses those values.
     */
    public static class VehiclesRecyclerAdapter extends RecyclerView.Adapter<VehiclesRecyclerAdapter.ViewHolder> {

        private final Context context;
        private final List<UserDataCommon.UserLicencePlate> data;
        private final VehiclesRecyclerAdapterClickDelegate clickDelegate;
        private SyncVehicleCountryDAO syncVehicleCountriesDAO;
        private SyncVehicleTypeDAO syncVehicleTypeDAO;
        private SyncVehicleBrandDAO syncVehicleBrandDAO;
        private SyncVehicleModelDAO syncVehicleModelDAO;
        private DAOPlateImage daoPlateImage;
        private String userCountry;
        private int language;

        public VehiclesRecyclerAdapter(Context context, List<UserDataCommon.UserLicencePlate> data, VehiclesRecyclerAdapterClickDelegate clickDelegate) {
            this.context = context;
            this.data = data;
            this.clickDelegate = clickDelegate;

            DatabaseCommonHelper openDatabaseHelper = OpenDatabaseHelper.getHelper(context);
            this.syncVehicleCountriesDAO = openDatabaseHelper.getSyncVehicleCountryDAO();
            this.syncVehicleTypeDAO = openDatabaseHelper.getSyncVehicleTypeDAO();
            this.syncVehicleBrandDAO = openDatabaseHelper.getSyncVehicleBrandDAO();
            this.syncVehicleModelDAO = openDatabaseHelper.getSyncVehicleModelDAO();

            this.daoPlateImage = openDatabaseHelper.getDAOPlateImage();

            this.userCountry = CommonDataSaver.getInstance().getUserCountry();
            this.language = LangUtils.getSystemLanguageId();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(context).inflate(R.layout.user_vehicles_row, parent, false);
            FontManager.overrideFonts(v);
            return new ViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, final int position) {
            // The adapter position is read at bind time and captured by the click listener, which
            // reads the plate at that position when the click happens.
            final int pos = holder.getAdapterPosition();
            final UserDataCommon.UserLicencePlate plate  = data.get(pos);

            holder.textViewPlate.setText(plate.plate);
            // The nickname is shown in the description view and hidden when empty, so the row
            // collapses.
            if (TextUtils.isEmpty(plate.nickname)) {
                holder.textViewDescription.setVisibility(View.GONE);
            }
            else {
                holder.textViewDescription.setText(plate.nickname);
                holder.textViewDescription.setVisibility(View.VISIBLE);
            }

            // Country, model and service type texts follow the same rule: an empty result,
            // including a failed lookup, hides the view.
            String stateDescription = getCountryDescription(plate.stateId);
            if (TextUtils.isEmpty(stateDescription)) {
                holder.textViewState.setVisibility(View.GONE);
            }
            else {
                holder.textViewState.setText(stateDescription);
                holder.textViewState.setVisibility(View.VISIBLE);
            }

            // Brand and model are joined with a space and trimmed. Example: brand "Seat" with an
            // empty model gives "Seat"; both empty give "" and the view is hidden.
            String carModelDescription = getVehicleDescription(String.valueOf(plate.brandId), String.valueOf(plate.modelId), plate.vehicleTypeId);
            if (TextUtils.isEmpty(carModelDescription)) {
                holder.textViewCarModel.setVisibility(View.GONE);
            }
            else {
                holder.textViewCarModel.setText(carModelDescription);
                holder.textViewCarModel.setVisibility(View.VISIBLE);
            }

            String serviceTypeDescription = getVehicleServiceTypeDescription(plate.getTypeOfServiceType());
            if (TextUtils.isEmpty(serviceTypeDescription)) {
                holder.textViewServiceType.setVisibility(View.GONE);
            }
            else {
                holder.textViewServiceType.setText(serviceTypeDescription);
                holder.textViewServiceType.setVisibility(View.VISIBLE);
            }

            // isAutopay returns a Boolean, so null counts as off. INVISIBLE keeps the badge's
            // space in the layout, where GONE would remove it.
            holder.containerAutoPlayActivated.setVisibility(plate.isAutopay() != null && plate.isAutopay() ?  View.VISIBLE : View.INVISIBLE);

            holder.vehicleType.setImageResource(getVehicleTypeImage(plate.vehicleTypeId));
            holder.vehicleFavourite.setImageResource(getFavouriteIcon(plate.isFavourite()));
            // Falls back to the default picture for the vehicle type when the plate has no stored
            // image.
            holder.vehiclePicture.setImageBitmap(getVehiclePicture(plate.id, plate.vehicleTypeId));

            holder.container.setOnClickListener((v) -> {
                UserDataCommon.UserLicencePlate plate1  = data.get(pos);
                if (clickDelegate != null) {
                    clickDelegate.onClick(plate1);
                }
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * The helpers below change the shared filtered list directly and give RecyclerView the
         * matching fine-grained notification; the full list is not touched.
         */
        public void removeItem(int position) {
            data.remove(position);
            notifyItemRemoved(position);
        }

        public void restoreItem(UserDataCommon.UserLicencePlate item, int position) {
            data.add(position, item);
            notifyItemInserted(position);
        }

        public void updateItem(UserDataCommon.UserLicencePlate item, int position) {
            data.set(position, item);
            notifyItemChanged(position);
        }

        public List<UserDataCommon.UserLicencePlate> getData() {
            return data;
        }

        /**
         * Reads the plate's stored Base64 image from the local database. A missing row, or any
         * exception while reading or decoding, falls back to the default picture for the vehicle
         * type, decoded from resources on every bind.
         */
        private Bitmap getVehiclePicture(String plateId, int vehicleTypeId) {
            try {
                DBModelPlateImage dbPlateImage = daoPlateImage.getByPlateId(plateId);
                if (dbPlateImage != null) {
                    return ImageUtils.getImageFromBase64Format(dbPlateImage.image);
                }
            } catch (Exception e) {
            }

            return BitmapFactory.decodeResource(context.getResources(), VehicleTypeFragment.getVehicleDefaultImage(Enums.eVehicleType.fromInteger(vehicleTypeId)));
        }
        
        private int getVehicleTypeImage(int vehicleTypeId) {
            Enums.eVehicleType vehicleType = Enums.eVehicleType.fromInteger(vehicleTypeId);
            return VehicleTypeFragment.getVehicleTypeIcon(vehicleType, false);
        }

        private int getFavouriteIcon(Boolean isFavourite) {
            return (isFavourite != null && isFavourite) ? R.drawable.ic_favourite_on : R.drawable.ic_favourite_off_black;
        }

        /**
         * The description is the toString of the DAO result; a null result throws
         * NullPointerException, which the catch turns into an empty string, so the view is hidden.
         */
        private String getCountryDescription(String countryId) {
            String countryDescription = "";
            try {
                countryDescription = syncVehicleCountriesDAO.getByVehicleCountryId(countryId, userCountry, language).toString();
            } catch (Exception e) {
            }
            return countryDescription;
        }

        private String getVehicleTypeDescription(int vehicleTypeId) {
            String vehicleTypeDescription = "";
            try {
                vehicleTypeDescription = syncVehicleTypeDAO.getByTypeId(vehicleTypeId, userCountry, language).toString();
            } catch (Exception e) {
            }
            return vehicleTypeDescription;
        }

        private String getVehicleBrandDescription(String brandId) {
            String vehicleBrandDescription = "";
            try {
                vehicleBrandDescription = syncVehicleBrandDAO.getByBrandId(brandId, userCountry, language).toString();
            } catch (Exception e) {}
            return vehicleBrandDescription;
        }

        private String getVehicleModelDescription(String modelId) {
            String vehicleModelDescription = "";
            try {
                vehicleModelDescription = syncVehicleModelDAO.getByModelId(modelId, userCountry, language).toString();
            } catch (Exception e) {
            }
            return vehicleModelDescription;
        }

        /**
         * Normal plates get no service label. For others, the first city service with the same
         * service type supplies its description; with no match or no service list, the result is
         * an empty string.
         */
        private String getVehicleServiceTypeDescription(int typeOfServiceType) {

            if (typeOfServiceType == Enums.eTypeOfServiceType.Normal.getValue()) {
                return "";
            }

            List<UserInfo.Service> serviceList = UserModel.single().getUserInfo().getCityServiceList().serviceList;
            if (serviceList != null) {
                for (UserInfo.Service service : serviceList) {
                    if (service.getTypeOfServiceType() == typeOfServiceType) {
                        return service.description;
                    }
                }
            }
            return "";
        }

        private String getVehicleDescription(String brandId, String modelId, int vehicleTypeId) {
            String brand = getVehicleBrandDescription(brandId);
            String model = getVehicleModelDescription(modelId);
            return String.format("%s %s", brand, model).trim();
        }


        /**
         * Caches the row's views once per holder and gives the text views the regular font.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView textViewPlate;
            private final TextView textViewDescription;
            private final TextView textViewState;
            private final TextView textViewCarModel;
            private final TextView textViewServiceType;
            private final TextView textViewAutoPlayActivated;
            private final ImageView vehicleType;
            private final ImageView vehicleFavourite;
            private final ImageView vehiclePicture;
            private final View container;
            private final View containerAutoPlayActivated;

            public ViewHolder(View view) {
                super(view);
                container = view;
                containerAutoPlayActivated = view.findViewById(R.id.linear_layout_vehicle_auto_play_activated);
                textViewPlate = view.findViewById(R.id.tv_plate_number);
                textViewDescription = view.findViewById(R.id.tv_vehicle_desc);
                textViewState = view.findViewById(R.id.tv_vehicle_state);
                textViewServiceType = view.findViewById(R.id.tv_vehicle_service_type);
                textViewCarModel = view.findViewById(R.id.tv_vehicle_model);

                textViewAutoPlayActivated = view.findViewById(R.id.tv_auto_play_active);
                vehicleType = view.findViewById(R.id.iv_vehicle_type_image);
                vehicleFavourite = view.findViewById(R.id.iv_vehicle_favourite);
                vehiclePicture = view.findViewById(R.id.iv_vehicle_image);

                textViewPlate.setTypeface(FontManager.POPPINS_REGULAR);
                textViewDescription.setTypeface(FontManager.POPPINS_REGULAR);
                textViewState.setTypeface(FontManager.POPPINS_REGULAR);
                textViewCarModel.setTypeface(FontManager.POPPINS_REGULAR);
                textViewAutoPlayActivated.setTypeface(FontManager.POPPINS_REGULAR);
            }
        }
    }

    /**
     * Plate preselected by the Unpark constructor. It is null for the other constructors except
     * the mode-based ones, which set an empty string; onResume uses TextUtils.isEmpty, so null and
     * empty both mean nothing is preselected.
     */
    private String unParkingPlate;
}
