/*
 * Defines the contract the host activity implements so fragments can navigate, start syncing and
 * trigger app-wide UI without knowing the activity class. Fragments reach it by casting
 * getActivity(): ForgotPasswordFragment calls back(), and GPSDisabledFargment calls
 * setGPSRequisitesChecked(), back(), backWithoutFinish() and switchFragment(next, false). The
 * methods cover fragment switching with optional history and named markers, back-stack control,
 * sync service start, loading animations, prerequisite checks and jumps to top-level screens.
 */
package com.welreria.library.control;

import android.os.Bundle;

import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.welreria.library.services.SynchronizerCommonService;

import org.joda.time.Seconds;

/**
 * Defines methods of the fragments switcher listener
 */
public interface FragmentsSwitcher extends BaseFragmentsSwitcher {
    public void switchFragment(BaseFragment nextFragment);
    /**
     * GPSDisabledFargment passes false here when it switches to the login fragment.
     */
    public void switchFragment(BaseFragment next, boolean addToHistory);
    public void switchFragmentPoppingPreviousFragmentCount(BaseFragment next, int previousFragmentCount);
    public void switchFragmentWithoutCheckBackStack(BaseFragment nextFragment);
    public void switchFragmentWithoutCheckBackStack(BaseFragment nextFragment, boolean addToHistory);
    /**
     * The String name given here is the same kind of argument that backBeforeMarker, backToMarker
     * and backToMarkerWithBundle take, so callers must use identical names.
     */
    public void switchFragmentWithMarker(BaseFragment nextFragment, String name);
    public void switchFragmentWithMarker(BaseFragment nextFragment, String name, boolean addToHistory);
    public boolean backBeforeMarker(String markerName);
    public boolean backToMarker(String markerName);
    public boolean backToMarkerWithBundle(String markerName, Bundle arguments);
    public void disableGoToMainMenu();
    public void openSlideMenu();
    /**
     * There are three startSyncService overloads. The enum type of the first argument selects the
     * overload, and each overload takes its own extra data.
     */
    public void startSyncService(SynchronizerCommonService.eSyncInstallationsMode mode, SynchronizerCommonService.eSyncServerMode serverMode);
    public void startSyncService(SynchronizerCommonService.eSyncInstallationDataMode mode, String currentInstallationId, QueryLoginCityResponse.SyncTablesVersions mapSyncVersions, QueryLoginCityResponse.CityOpt.PlateManagement userPlateMode);
    public void startSyncService(SynchronizerCommonService.eSyncPlateImagesMode mode, UserDataCommon.UserLicensePlates plates);
    public boolean syncServiceIsBusy();
    public void showAnimationLogin();
    public void showAnimationLoadingCity();
    public void hideAnimation();
    public void createSlideMenu();
    public boolean gpsRequisitesChecked();
    /**
     * GPSDisabledFargment calls this once its activity is created; gpsRequisitesChecked is the
     * matching query.
     */
    public void setGPSRequisitesChecked();
    public boolean checkNotificationsEnabled();
    public void addNewIntentListener(HomeBaseActivity.NewIntentListener newIntentListener);
    public void removeNewIntentListener(HomeBaseActivity.NewIntentListener newIntentListener);
    public void loadParkings();
    public void initialLoadParkings();
    public String currentFragmentName();
    public boolean showPrerequisites();
    public boolean showPrerequisites(QueryLoginCityResponse qlc);
    public void gotoHistoryOperationsScreen();
    public void gotoLogin();
    public void goToAds();
    public void gotoHome();
    public void gotoSupportMenuScreen();
    public void logout();
    public Seconds getCityTimeOffset();
    /**
     * GPSDisabledFargment calls backWithoutFinish when GPS is optional and back when it is
     * mandatory.
     */
    public void backWithoutFinish();
    public void back();
    public void backWithRetry();
    public void clearFragmentHistoryForCriticalMemory();
    public void popBackStack();
    public void clearFragmentHistory();
    public void clearBackStackPreservingFragments(int deletePF, int keepPF);
}
