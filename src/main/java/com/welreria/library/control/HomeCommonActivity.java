/*
 * Home-screen logic shared by the flavours: it builds the main menu from configuration and keeps a
 * strip showing the current parking's time left. While the screen is resumed, it also runs a
 * background pass that sends locally stored toll payments to the server. Parkings are read from
 * the database into parkingList, shown at currentParkingIndex, and refreshed by a Timer. The
 * timer's task reads the list off the main thread and posts UI changes back to it. loadParkings
 * must cancel the old timer before starting a new one, and onPause cancels it and stops the sync
 * pass.
 */
package com.welreria.library.control;

import android.app.Activity;
import android.location.Location;

import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.UpdateNBlockBalanceforTollResponse;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.PlateNumbersManager;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.db.Parking;
import com.welreria.library.db.ParkingDAO;
import com.welreria.library.db.StandPayment;
import com.welreria.library.db.StandPaymentDAO;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.UiUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;

public class HomeCommonActivity extends HomeBaseActivity implements FragmentsSwitcher {

    private final static String TAG = "HomeActivity";
    /**
     * Set by onPause and checked once per stored payment, so a running pass stops before its next
     * payment, not mid-call.
     */
    private boolean capufeSyncronizationMustStop = false;
    /**
     * Prevents a second pass while one is running; cleared only when the background thread
     * finishes.
     */
    private boolean capufeSyncronizationIsRunning = false;
    /**
     * A payment is dropped once its retry count exceeds this, that is, on the first pass after its
     * 21st failed attempt.
     */
    private final static int NUM_CAPUFE_QR_RETRIES = 20;

    private Timer endParkingTimer;
    /**
     * Ids of payments whose server call has not yet called back. The loop adds on a background
     * thread and the callbacks remove, so a later pass cannot resend a payment that is still in
     * flight.
     */
    private final Set<Object> capufePendingIds = Collections.synchronizedSet(new HashSet<Object>());

    /**
     * Can go out of range; showCurrentParking wraps it, a negative value to the last item and a
     * value past the end to zero.
     */
    private int currentParkingIndex;
    private List<Parking> parkingList;

    public HomeCommonActivity() {
        super();
    }

    @Override
    public void goToCurrentParkings() {
        switchFragment(new UserParkCurrentParkingFragment());
    }

    @Override
    public void goToAds()
    {
        switchFragment(new AdsSelectionFragment());
    }

    /**
     * Keeps, in configured order, the options whose function code maps to a known menu option
     * enabled for this flavour. Some options add a companion parking entry right after them when
     * the user has matching plates: load-and-unload, reduced mobility, and DUM sign-up when the
     * user has plates of any of reduced mobility, load-and-unload or driving school.
     */
    public static ArrayList<AppConfigurationManager.MenuOption> getMainMenuOptions() {
        ArrayList<AppConfigurationManager.MenuOption> mainMenuOptions = new ArrayList<>();
        List<AppConfigurationManager.MenuOption> menuOptions = AppConfigurationManager.getInstance().getConfiguration().mainMenu.mainMenuConfig.mainMenuOptions;
        for (AppConfigurationManager.MenuOption option : menuOptions) {
            Enums.MainMenuOptions currentMenuOption = Enums.MainMenuOptions.fromInteger(option.function);
            if (
                    currentMenuOption != null &&
                            FlavourUtils.isMainMenuOptionEnabled(currentMenuOption)
            ) {
                mainMenuOptions.add(option);
                if (currentMenuOption == Enums.MainMenuOptions.LoadAndUnLoad && PlateNumbersManager.getInstance(IntegraApp.getContext()).userHasPlatesOf(Enums.eTypeOfServiceType.LoadAndUnload)) {
                    mainMenuOptions.add(new AppConfigurationManager.MenuOption(Enums.MainMenuOptions.LoadAndUnLoadParking.getValue()));
                }
                if (currentMenuOption == Enums.MainMenuOptions.ReducedMobility && PlateNumbersManager.getInstance(IntegraApp.getContext()).userHasPlatesOf(Enums.eTypeOfServiceType.ReducedMobility)) {
                    mainMenuOptions.add(new AppConfigurationManager.MenuOption(Enums.MainMenuOptions.ReducedMobilityParking.getValue()));
                }
                if (currentMenuOption == Enums.MainMenuOptions.DUMSignUp && (
                        PlateNumbersManager.getInstance(IntegraApp.getContext()).userHasPlatesOf(Enums.eTypeOfServiceType.ReducedMobility) ||
                                PlateNumbersManager.getInstance(IntegraApp.getContext()).userHasPlatesOf(Enums.eTypeOfServiceType.LoadAndUnload) ||
                                PlateNumbersManager.getInstance(IntegraApp.getContext()).userHasPlatesOf(Enums.eTypeOfServiceType.DrivingSchool))) {
                    mainMenuOptions.add(new AppConfigurationManager.MenuOption(Enums.MainMenuOptions.DUMParking.getValue()));
                }
            }
        }
        return mainMenuOptions;
    }

    @Override
    public void loadParkings() {
        currentParkingIndex = 0;
        stopParkingTime();
        loadCurrentParkings();

        showCurrentParking();
        parkingStarted();
    }

    @Override
    public void initialLoadParkings() {
        loadParkings();

        // Only the initial load jumps to the current-parkings screen, and only when at least one
        // parking was found.
        if (parkingList != null && parkingList.size() != 0) {
            switchFragment(new UserParkCurrentParkingFragment());
        }
    }

    @Override
    public void doWorkAfterOnCreate() {
        FlavourUtils.facebookAutolog();
    }

    @Override
    public void doWorkAfterSignIn() {
        FlavourUtils.trackEvent("Login", getApplicationContext());
    }

    @Override
    public void switchFragmentAfterSignOut() {
        //If the current fragment is a fragment coming from a notification, don't reinitialize the app
        if (!loadingIntentUserRegistration) {
            // Anonymous sessions restart at the first screen; otherwise the login screen opens
            // unless a notification intent is being handled.
            if (HomeCommonActivity.this.currentSessionStatus == Session.Status.ANONYMOUS) {
                goToFirstScreen(true);
            }  else {
                if (!loadingNotificationIntent) {
                    goToLoginScreen(false);
                }
            }
        }
    }

    //region EVENTOS
    @Override
    public void onResume() {
        super.onResume();

        // Each resume starts a new pass over the stored payments unless the previous pass is still
        // running.
        capufeSyncronizationStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        capufeSyncronizationStop();
        // The base class's onResume starts it again through loadParkings.
        stopParkingTime();
    }
//endregion

    //Capufe methods >>>>>>>>>>>
    private void capufeSyncronizationStart() {
        // The stop flag is cleared before the running check, so a resume during a still-running
        // pass lets that pass carry on instead of starting another.
        capufeSyncronizationMustStop = false;
        if (!capufeSyncronizationIsRunning) {
            capufeSyncronizationIsRunning = true;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final StandPaymentDAO standPaymentDAO = OpenDatabaseHelper.getHelper(getApplicationContext()).getStandPaymentDAO();
                        List<StandPayment> standPayments = standPaymentDAO.getAllStandPayments();
                        IntegraApiClient integraApiClient = new IntegraApiClient(getApplicationContext());
                        for (final StandPayment standPayment : standPayments) {
                            if (capufeSyncronizationMustStop) {
                                break;
                            }

                            // Payments past the retry limit are deleted without another call. A
                            // failed delete is ignored and tried again on a later pass.
                            if (standPayment.getSyncronizationRetries() > NUM_CAPUFE_QR_RETRIES) {
                                try {
                                    standPaymentDAO.deleteById(standPayment.getId());
                                } catch (Exception e) {
                                    //fail silently
                                }
                                continue;
                            }

                            // add returns false when the id is still in flight from an earlier
                            // pass, so the payment is skipped until its callback removes it.
                            if (!capufePendingIds.add(standPayment.getId())) {
                                continue;
                            }

                            //Call the api to update it
                            Location location = null;
                            // A location is sent only when the payment stored a latitude; the
                            // coordinates are stored as strings and parsed to doubles.
                            if (standPayment.getGpsLatitude() != null) {
                                location = new Location("GPS");
                                location.setLatitude(Double.parseDouble(standPayment.getGpsLatitude()));
                                location.setLongitude(Double.parseDouble(standPayment.getGpsLongitude()));
                            }
                            // On success the returned balance replaces the saved one and the local
                            // payment is deleted. On error the retry count is raised and saved.
                            // Either way the id leaves the pending set so a later pass can handle
                            // it again.
                            integraApiClient.updateNBlockBalanceforToll(location, standPayment.getQrData(), new IntegraBaseApiClient.ApiCallback<UpdateNBlockBalanceforTollResponse>() {
                                @Override
                                public void callback(UpdateNBlockBalanceforTollResponse response) {
                                    UserInfo userInfo = getUserInfo();
                                    userInfo.setBalance(response.userBalance);
                                    UserModel.single().saveUserInfo(userInfo);
                                    try {
                                        standPaymentDAO.deleteById(standPayment.getId());
                                    } catch (Exception e) {
                                        //fail silently
                                    }
                                    capufePendingIds.remove(standPayment.getId());
                                }

                                @Override
                                public void error() {
                                    try {
                                        standPayment.setNewSyncronizatonRetry();
                                        standPaymentDAO.createOrUpdate(standPayment);
                                    } catch (Exception e) {
                                        //fail silently
                                    }
                                    capufePendingIds.remove(standPayment.getId());
                                }
                            });
                        }
                    } catch (Exception e) {
                        //fail silently
                    }
                    // Cleared after the loop whether it finished, was stopped or threw, so the
                    // next resume can start a new pass.
                    capufeSyncronizationIsRunning = false;
                }
            }).start();
        }
    }

    private void capufeSyncronizationStop() {
        capufeSyncronizationMustStop = true;
    }

    //region Parkings methods >>>>>>>
    private void showCurrentParking() {
        // Example: with three parkings, an index of -1 becomes 2 and an index of 3 becomes 0.
        if (parkingList != null && parkingList.size() != 0) {

            if (currentParkingIndex < 0) {
                currentParkingIndex = parkingList.size() - 1;
            }

            if (currentParkingIndex >= parkingList.size()) {
                currentParkingIndex = 0;
            }

            DateTime nowDT = getCurrentTime();
            Parking currentParking = parkingList.get(currentParkingIndex);
            StringBuilder timeBuilder = new StringBuilder();
            // An ended parking shows its overrun with a leading minus, measured from end to now;
            // an active one shows the time left from now to end.
            if (nowDT.isAfter(currentParking.endDate)) {
                //Parking has already ended
                timeBuilder.append("-");
                timeBuilder.append(UiUtils.getTimeBeetweenDates(currentParking.endDate, nowDT));
            } else
                timeBuilder.append(UiUtils.getTimeBeetweenDates(nowDT, currentParking.endDate));
            //show number of hours until parking closes
            aq.id(R.id.current_parking_time).text(timeBuilder);

            //show plate of the parking
            aq.id(R.id.current_plate).text(currentParking.plate);
        } else {
            // With no parkings the index is reset and the strip is hidden.
            currentParkingIndex = 0;
            aq.id(R.id.current_parking_layout).gone();
        }
    }

    /**
     * Loads the signed-in user's parkings for the saved city, ordered by end date. On a query
     * error the previous list is kept, and a null list becomes empty so later size checks need no
     * null test.
     */
    private synchronized void loadCurrentParkings() {
        ParkingDAO parkingDAO = OpenDatabaseHelper.getHelper(this).getParkingDAO();
        if (parkingDAO != null) {
            try {
                UserLoginInformationSaver loginInformationSaver = UserLoginInformationSaver.getInstance();
                parkingList = parkingDAO.getOrderedByEndDate(loginInformationSaver.getCurrentUserLogin(), String.valueOf(loginInformationSaver.getSavedUserCitySelection()));
            } catch (Exception e) {
                //fail silently
            }
        }

        if (parkingList == null) {
            parkingList = new ArrayList<>();
        }
    }

    /**
     * Marks the shown parking hidden, deletes the stored parkings with its plate, then reloads.
     * The hidden flag keeps ticks already posted for the same parking from hiding it again.
     */
    private void hideParking() {
        if (currentParkingIndex < parkingList.size()) {
            Parking parking = parkingList.get(currentParkingIndex);
            if (parking != null) {
                parking.hidden = true;
                //remove parking
                removeParking(parking.plate);
            }
        }
        loadParkings();
    }

    private void removeParking(String plate) {
        ParkingDAO parkingDAO = null;
        try {
            parkingDAO = OpenDatabaseHelper.getHelper(this).getParkingDAO();
        } catch (Exception e) {
            Log.e(TAG, "Error retrieving parkingDAO");
        }
        if (parkingDAO != null) {
            // Matching is by plate, so every listed parking with that plate is deleted, not just
            // the shown one; a failed delete is only logged.
            for (Parking parking : parkingList) {
                if (parking.plate.equals(plate)) {
                    try {
                        parkingDAO.delete(parking);
                    } catch (Exception e) {
                        Log.d(TAG, "Error removing parking for plate: " + plate);
                    }
                }
            }
        }
    }


    private void stopParkingTime() {
        try {
            // Cancelling an already cancelled Timer has no effect, and any error here is ignored.
            if (endParkingTimer != null)
                endParkingTimer.cancel();
        } catch (Exception ignored) {
        }
    }

    /**
     * With parkings, shows the strip and starts a timer that ticks every 100 ms from now; with
     * none, hides the strip and starts no timer.
     */
    private void parkingStarted() {
        if (parkingList.size() > 0) {
            endParkingTimer = new Timer();
            aq.id(R.id.current_parking_layout).visible();
            endParkingTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    final Activity activity = HomeCommonActivity.this;

                    // Takes the list and index once so a single tick works on consistent values
                    // even if the main thread reloads meanwhile.
                    final List<Parking> parkings = parkingList;
                    final int index = currentParkingIndex;
                    if (parkings.size() > 0) {
                        Parking nearestEnd = parkings.get(0);
                        Parking currentVisibleParking = null;

                        if (index >= 0 && index < parkings.size()) {
                            currentVisibleParking = parkings.get(index);
                        }

                        // A tick has three outcomes. If the shown parking has ended, it is hidden
                        // and the strip redrawn. If it is still active, the time left is computed
                        // here and written on the main thread. If the list is empty, parkings are
                        // reloaded. An out-of-range index does nothing on that tick.
                        if (currentVisibleParking != null && currentVisibleParking.endDate.isBefore(getCurrentTime())) {
                            if (activity != null) {
                                final Parking parkingToHide = currentVisibleParking;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!parkingToHide.hidden) {
                                            hideParking();
                                        }
                                        showCurrentParking();
                                    }
                                });

                            }
                        } else if (currentVisibleParking != null) {
                            final String timeString = UiUtils.getTimeBeetweenDates(getCurrentTime(), currentVisibleParking.endDate);
                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        aq.id(R.id.current_parking_time).text(timeString);
                                        showCurrentParking();
                                    }
                                });
                            }
                        }
                    } else {
                        if (activity != null) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadParkings();
                                }
                            });
                        }
                    }
                }
            }, 0, 100);
        } else {
            aq.id(R.id.current_parking_layout).gone();
        }
    }

    /**
     * City time is now plus the city offset in seconds; for example, an offset of 3600 puts it one
     * hour ahead. The offset is fetched once and cached; while none is available, device time is
     * used and the lookup is retried on the next call.
     */
    private DateTime getCurrentTime() {
        if (mCityCurrentTimeOffset == null) {
            mCityCurrentTimeOffset = getCityTimeOffset();
            if (mCityCurrentTimeOffset == null) {
                return new DateTime();
            }
        }
        return DateTime.now().plusSeconds(mCityCurrentTimeOffset.getSeconds());
    }
//endregion
}
