/*
 * Declares the navigation and host services that an activity offers to its fragments: fragment
 * switching with optional back stack saving and string markers, back navigation, menus, loading
 * animations, new-intent listeners, synchronisation service starts, parking loads, the city time
 * offset and prerequisite checks. It holds no state or logic; every behaviour comes from the
 * implementing activity.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.welreria.library.services.SynchronizerCommonService;

import org.joda.time.Seconds;

public interface BaseFragmentsSwitcher {

    void gotoHome();

    void gotoSupportMenuScreen();

    void gotoHistoryOperationsScreen();

    void logout();

    /**
     * Markers are plain strings, and backBeforeMarker, backToMarker and backToMarkerWithBundle
     * each report their outcome as a boolean.
     */
    boolean backBeforeMarker(String backMarker);

    void switchFragment(BaseFragment fragment);

    void back();

    void backWithoutFinish();

    void backWithRetry();

    void clearBackStackPreservingFragments(int from, int to);

    void popBackStack();

    void switchFragment(BaseFragment fragment, boolean saveInBackstack);

    void switchFragmentPoppingPreviousFragmentCount(BaseFragment fragment, int othersToPop);

    void switchFragmentWithoutCheckBackStack(BaseFragment fragment);

    void switchFragmentWithoutCheckBackStack(BaseFragment fragment, boolean saveInGackStack);

    void switchFragmentWithMarker(BaseFragment fragment, String marker);

    void switchFragmentWithMarker(BaseFragment fragment, String marker, boolean saveInBackstack);

    void clearFragmentHistory();

    void createSlideMenu();

    void disableGoToMainMenu();

    void goToAds();

    void gotoLogin();

    void showAnimationLoadingCity();

    void hideAnimation();

    void showAnimationLogin();

    boolean backToMarker(String marker);

    boolean backToMarkerWithBundle(String marker, Bundle bundle);

    String currentFragmentName();

    /**
     * The listener type is nested in HomeBaseActivity, so implementers of this interface depend on
     * that class.
     */
    void addNewIntentListener(HomeBaseActivity.NewIntentListener listener);

    void removeNewIntentListener(HomeBaseActivity.NewIntentListener listener);

    /**
     * Three overloads share this name, and the compiler picks one by the enum type of the mode
     * argument; each enum is nested in SynchronizerCommonService.
     */
    void startSyncService(SynchronizerCommonService.eSyncPlateImagesMode mode, UserDataCommon.UserLicensePlates userLicensePlates);

    void startSyncService(SynchronizerCommonService.eSyncInstallationsMode mode, SynchronizerCommonService.eSyncServerMode syncServerMode);

    void startSyncService(SynchronizerCommonService.eSyncInstallationDataMode mode, String idParkingGUID, QueryLoginCityResponse.SyncTablesVersions tablesVersions, QueryLoginCityResponse.CityOpt.PlateManagement plateManagement);

    void initialLoadParkings();

    void loadParkings();

    boolean syncServiceIsBusy();

    Seconds getCityTimeOffset();

    void openSlideMenu();

    void clearFragmentHistoryForCriticalMemory();

    boolean checkNotificationsEnabled();

    void setGPSRequisitesChecked();

    boolean gpsRequisitesChecked();

    boolean showPrerequisites();

    boolean showPrerequisites(QueryLoginCityResponse queryLoginCityResponse);
}
