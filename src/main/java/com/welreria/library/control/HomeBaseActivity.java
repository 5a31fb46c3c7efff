/*
 * Hosts every screen of the app as fragments inside one drawer layout, keeping its own list-based
 * back stack (backStack) next to the support FragmentManager, plus a map of named markers for
 * jumping back to earlier screens. Navigation requests funnel into the private three-argument
 * switchFragment, which records the fragment, replaces the container and locks or unlocks the side
 * drawer. Session and user-info callbacks, registered only while resumed, rebuild the slide menu
 * and balance label after sign-in and reset the stacks after sign-out. Incoming intents (push
 * notifications, parking widget actions, deep links) go through handleIntent, which may log in
 * through the API client first. A synchronization service is started and bound so other screens
 * can ask whether it is busy.
 */
package com.welreria.library.control;

import android.animation.Animator;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.androidquery.AQuery;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.gson.Gson;
import com.telvero.privatelib.api.IntegraApiClient;
import com.telvero.privatelib.api.IntegraBaseApiClient;
import com.telvero.privatelib.api.IntegraCommonApiClient;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.QueryParkingOperationWithTimeStepsResponse;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.BaseSessionManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.welreria.library.R;
import com.welreria.library.controlBase.RetryFragment;
import com.welreria.library.db.OpenDatabaseHelper;
import com.welreria.library.model.ParkingDetails;
import com.welreria.library.services.CloudMessagingService;
import com.welreria.library.services.SynchronizerBaseService;
import com.welreria.library.services.SynchronizerCommonService;
import com.welreria.library.services.SynchronizerService;
import com.welreria.library.utils.BackPressListener;
import com.welreria.library.utils.ChooserBroadcastReceiver;
import com.welreria.library.utils.CountriesLoader;
import com.welreria.library.utils.FlavourUtils;
import com.welreria.library.utils.FontManager;
import com.welreria.library.utils.LocationSmartManager;
import com.welreria.library.utils.ParkingExpireReceiver;
import com.welreria.library.utils.UiUtils;
import com.welreria.library.view.NavDrawerItem;
import com.welreria.library.view.NavDrawerListAdapter;
import com.welreria.library.view.ProgressWindowDialog;
import com.welreria.library.view.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;

/**
 * Main activity. This activity manages every fragment shown in the APP.
 */
public class HomeBaseActivity extends BaseActivity implements BaseFragmentsSwitcher,
        BaseSessionManager.OnChangeUserSessionListener, UserModel.OnChangeUserInfoListener,
        IntegraBaseApiClient.OnAPIEventListener {

    /**
     * Fragment names are compared with getClass().getSimpleName() and resolved by
     * ClassUtils.getFragmentWithClassName, so a value must equal the simple class name of a
     * fragment unless gotoFragment builds that fragment itself.
     */
    public static final String FRAGMENT_USER_PARK_MAP = "UserParkMapFragment";
    public static final String FRAGMENT_USER_INVITE = "UserInviteFragment";

    public static final String FRAGMENT_STAND_PAYMENT = "StandPaymentFragment";
    /**
     * Values ending in a digit do not name a class; gotoFragment intercepts them, together with
     * FRAGMENT_DUM_PARKING, and builds the configured fragment directly.
     */
    public static final String FRAGMENT_LOAD_AND_UNLOAD_PLATE_SELECTION = "UserSettingsVehiclesFragment2";
    public static final String FRAGMENT_REDUCED_MOBILITY_PLATE_SELECTION = "UserSettingsVehiclesFragment1";
    public static final String FRAGMENT_DUM_SIGNUP = "ServiceTypeSelectionFragment";
    public static final String FRAGMENT_TRANSFER_MONEY = "UserTransferMoneyFragment";
    public static final String FRAGMENT_INVITE_USER = "UserInviteFragment";
    public static final String FRAGMENT_NEW_MERCHANT = "NewMerchantFragment";
    public static final String FRAGMENT_NEW_MERCHANT_RECEIPT = "NewMerchantReceiptFragment";
    public static final String FRAGMENT_NEW_MERCHANT_ADDRESS = "NewMerchantBillingAddressFragment";
    public static final String FRAGMENT_MERCHANT_MENU = "MerchantMenuFragment";
    public static final String FRAGMENT_CARD_REPLACEMENT_EXPLANATION = "CardReplacementExplanationFragment";
    // Constants
    public static final String FRAGMENT_REDUCED_MOBILITY_PARKING = "UserParkMapReducedMobilityFragment";
    public static final String FRAGMENT_LOAD_AND_UNLOAD_PARKING = "UserParkMapLoadAndUnloadFragment";
    public static final String FRAGMENT_DUM_PARKING = "UserParkSelectPlateFragment2";
    public static final String FRAGMENT_SELECT_PLATE_UNPARK = "UserParkSelectPlateFragment";
    public static final String FRAGMENT_RECHARGE_MENU = "UserRechargeFragment";
    public static final String FRAGMENT_USER_SETTINGS_VEHICLES = "UserSettingsVehiclesFragment";
    public static final String FRAGMENT_USER_SETTINGS_MENU = "UserSettingsFragment";
    public static final String FRAGMENT_USER_PARK_OFFSTREET_SELECTION = "UserParkOffstreetSelectionFragment";
    public static final String FRAGMENT_PAY_TICKET_MENU = "PayTicketMenuFragment";
    private static final String TAG = "HomeActivity";
    public static final String FRAGMENT_HISTORY = "HistoryFragment";
    public static final int PARKING_PANEL_REFRESH_RATE = 100;
    /**
     * Extras key whose value is read as a string and parsed to an int; a missing or non-numeric
     * value becomes city 0.
     */
    public static final String EXTRA_CITY_ID = "city_id";
    /**
     * Request codes are used both for the chooser callback PendingIntent in shareApp and for
     * startActivityForResult, so onActivityResult can tell whether the invite came from the menu
     * or from a push.
     */
    public static final int REQUEST_INVITE_FRIENDS_MENU = 1;
    public static final int REQUEST_INVITE_FRIENDS_PUSH = 2;
    /**
     * Static, so the choice made in the side menu outlives this activity instance; gotoFragment
     * updates it for three parking options and getHomeFragment resolves it.
     */
    private static String currentHomeFragment = FRAGMENT_USER_PARK_MAP;
    private ArrayList<NavDrawerItem> navDrawerItems;
    /**
     * Created lazily by addNewIntentListener or removeNewIntentListener; null means nobody has
     * registered yet.
     */
    private ArrayList<NewIntentListener> newIntentListeners;
    protected AQuery aq;
    /** Integra API client */
    private IntegraApiClient client;
    /**
     * Null until onServiceConnected runs; syncServiceIsBusy reports busy while it is null.
     */
    private SynchronizerBaseService.SynchronizerBinder mSyncServiceBinder;
    private DrawerLayout mDrawerLayout;
    private NavDrawerListAdapter mDrawerAdapter;
    private ListView mDrawerList;
    /**
     * Non-empty only while a side-menu choice is being handled by gotoFragment; switchFragment
     * compares it with menuCurrentFragmentName to skip re-opening the same menu entry. Both must
     * be non-null before the first switchFragment, which onCreate ensures.
     */
    private String menuNextFragmentName;
    private String menuCurrentFragmentName;
    /**
     * Only true is assigned to this private flag after its initialiser, so once set it stays set
     * for this activity instance and getCityConfigurations keeps returning true.
     */
    private boolean disableSwitchToMainMenu = false;
    /** Manage of back operation */
    private boolean backOperation = false;
    /**
     * Set by manageNotificationOrParkingIntent; while true, onCreate skips its startup sign-out
     * reset and onResume skips the GPS check. Cleared at the end of onCreate and onNewIntent.
     */
    protected boolean loadingNotificationIntent = false;
    /**
     * Set when a sign-up deep link is handled and cleared on every sign-out.
     */
    protected boolean loadingIntentUserRegistration = false;
    protected Session.Status currentSessionStatus;
    protected DateTime mCityCurrentTime;
    /** Difference between SYSTEM current time and CITY current time of last obtained package */
    protected Seconds mCityCurrentTimeOffset;

    private boolean mBindWithSyncService = false;

    /** Simple name of the last fragment switched to. */
    private String lastFragment = null;

    // Remember if the GPS requisites were already checked.
    private boolean gpsRequisitesChecked = false;
    // Listener for the side menu.
    private View.OnClickListener slideMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.slide_menu_settings) {
                goToUserSettings();
            } else if (id == R.id.slide_menu_support) {
                goToHelpCenter();
            } else if (id == R.id.slide_menu_rate_app) {
                // The view's context is passed because goToRateApp is static and needs a context
                // to start the store activity.
                goToRateApp(v.getContext());
            } else if (id == R.id.slide_menu_logout) {
                logout();
            } else if (id == R.id.panel_balance_menu_click) {
                goToUserBalance();
            } else if (id == R.id.current_parking_layout) {
                goToCurrentParkings();
            }
        }
    };
    // Side menu
    private View slideMenu;
    // Current displayed fragment
    private Fragment currentFragment = null;
    // Fragments. The back stack is needed because the fragments manager "replace" the fragments in the
    // navigation, thus the user "back" needs to go to the previous fragment.
    private List<BaseFragment> backStack = new ArrayList<>();
    /**
     * Maps a marker name to a fragment instance; a marker is usable only while its fragment is
     * still in backStack, and the map is cleared whenever backStack is cleared or trimmed for
     * memory.
     */
    private HashMap<String, BaseFragment> markerMap = new HashMap<>();
    // Connection with the synchronization service.
    protected ServiceConnection mSyncServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the service, cast the IBinder and keep the binder instance
            SynchronizerBaseService.SynchronizerBinder binder = (SynchronizerBaseService.SynchronizerBinder) service;
            mSyncServiceBinder = binder;

            mBindWithSyncService = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBindWithSyncService = false;
        }
    };
    // Sync service intent
    protected Intent synchronizationService;

    /**
     * Gets the home fragment, which is by default the FRAGMENT_USER_PARK_MAP, unless the parking option
     * selected in the side menu changes this behavior.
     *
     * @return the home fragment
     */
    public static BaseFragment getHomeFragment() {
        // Resolves the stored simple name; when the lookup gives null a new UserParkMapFragment is
        // used, so callers always receive a fragment.
        BaseFragment homeFragment = (BaseFragment) ClassUtils.getFragmentWithClassName(currentHomeFragment);
        if (homeFragment == null) {
            homeFragment = new UserParkMapFragment();
        }
        return homeFragment;
    }

    // Launch market for rating the APP.
    public static void goToRateApp(Context context) {
        String packageName = context.getPackageName();

        // Case of Google Play Store
        try {
            // The market scheme opens the store app; when no activity can handle it the
            // ActivityNotFoundException selects the web fallback below.
            Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            context.startActivity(v);
        } catch (ActivityNotFoundException anfe) {
            // Fallback to the web store
            Intent v = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            context.startActivity(v);
        }
    }

    public static void shareApp(Activity activity, boolean requestFromMenu) {
        // ----- Send a custom text saved in the backend ----------
        int requestCode;
        // When the user has no share message from the backend the method does nothing: no
        // analytics event, no chooser and no activity result.
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (!TextUtils.isEmpty(userInfo.shareMessage)) {
            if (requestFromMenu) {
                IntegraApp.sendEventToAnalytics(ScreenAndEventNames.InviteFriendCalledFromMenu.getName());
                requestCode = REQUEST_INVITE_FRIENDS_MENU;
            } else {
                IntegraApp.sendEventToAnalytics(ScreenAndEventNames.InviteFriendCalledFromPush.getName());
                requestCode = REQUEST_INVITE_FRIENDS_PUSH;
            }
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, IntegraApp.getAppName());
            sendIntent.putExtra(Intent.EXTRA_TEXT, userInfo.shareMessage);

            // Register a callback for knowing when a target is chosen.
            PendingIntent shareCallback = PendingIntent.getBroadcast(
                    activity,
                    requestCode,
                    new Intent(activity, ChooserBroadcastReceiver.class),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            // This flag here is required for compatibility with android API 31+
                            | PendingIntent.FLAG_IMMUTABLE);

            // The request code comes back in onActivityResult, which sends the completed or
            // cancelled analytics event for the matching origin.
            activity.startActivityForResult(
                    Intent.createChooser(
                            sendIntent,
                            activity.getString(R.string.invite_friend_share_title),
                            shareCallback.getIntentSender()
                    ),
                    requestCode);
        }
    }

    @Override
    public void onUserSessionSignIn(QueryLoginCityResponse response) {
        // Runs after a successful login, either from the session manager or directly from the
        // login callbacks and showNotification in this class. Steps run in order: clear the
        // logging-out flag, show email and balance, run the sign-in hook, start the info update
        // service, then decide the first screen.
        Log.d(TAG, "Clearing user is logging out");
        CommonDataSaver.getInstance().clearUserIsLoggingOut();

        /** Email label in slide menu */
        Log.d(TAG, "Showing user email");
        currentSessionStatus = BaseSessionManager.session().status;
        String email = BaseSessionManager.session().userName;
        if (email != null) {
            aq.id(R.id.user_email).text(email);
        } else {
            aq.id(R.id.user_email).text("");
        }

        // Init zendesk
        Log.d(TAG, "Init zendesk");
        if (FlavourUtils.zendeskIsEnabled()) {
            // Help-center initialisation runs on a separate thread so it does not delay the rest
            // of sign-in on the UI thread.
            new Thread(() -> HelpCenterBaseActivity.initZendesk(getApplicationContext())).start();
        }

        Log.d(TAG, "Configure balance");
        /** Balance label in slide menu */
        onChangeBalance(response.getBalance());

        Log.d(TAG, "Do work after sign in");
        doWorkAfterSignIn();
        startService(new Intent(this, com.welreria.library.services.UpdateInfoService.class));

        Log.d(TAG, "Show prerequisites");
        /** Respond to login */
        boolean showPrerequisites = showPrerequisites(response);

        Log.d(TAG, "Generate slide menu");
        /** Slide menu */
        boolean disableMenu = getCityConfigurations(response);
        if (!showPrerequisites) {
            if (disableMenu || currentFragmentIsMap()) {
                loadParkings();
            } else {
                gotoHome();
            }
        }

        /** Change color of status bar */
        getWindow().setBackgroundDrawableResource(R.color.text_white);
        getWindow().setStatusBarColor(getResources().getColor(R.color.text_white));

        hideAnimation();
    }

    @Override
    public void onUserSessionSignOut() {
        // Stops the update service started at sign-in, empties both back stacks and the marker
        // map, then lets the hook choose the next screen. Also called from onCreate on a normal
        // launch, so the UI starts in the signed-out state.
        stopService(new Intent(this, com.welreria.library.services.UpdateInfoService.class));
        /** Clear current stack */
        clearBackStack();
        switchFragmentAfterSignOut();
        setBalanceValue("");

        loadingIntentUserRegistration = false;

        getWindow().setBackgroundDrawableResource(R.color.text_white);
    }

    @Override
    public Seconds getCityTimeOffset() {
        return mCityCurrentTimeOffset;
    }

    @Override
    public void onChangeBalance(int balance) {
        // The balance is formatted through UiUtils.formatMoney, and the balance panel's visibility
        // is recomputed because it depends on the balance too.
        setBalanceValue(getBalanceWithCcyValue(balance));
        showSlideMenuBalanceIfNeeded();
    }

    @Override
    public void onNotEnoughBalance() {
        // A missing user info or user data object is treated as an unusable session and signs the
        // user out instead of opening a payment screen.
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo == null) {
            SessionManager.single().signOut();
            return;
        }

        UserDataCommon userData = userInfo.getUserData();
        if (userData == null) {
            SessionManager.single().signOut();
            return;
        }

        // Users with no known payment method go to the recharge menu; others go straight to buying
        // credit, starting from an amount of 0.
        if (getUserInfo().getUserData().isPayMethodUnknown()) {
            switchFragment(new UserRechargeFragment());
        } else {
            switchFragment(UserBuyCreditFragment.getInstance(0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void gotoHome() {
        // If the "mainMenu" marker set by showUserLoggedMenu still points into backStack, that
        // instance is reused and everything above it is dropped; otherwise history is cleared and
        // a fresh home fragment is shown.
        if (!backToMarker("mainMenu")) {
            clearFragmentHistory();
            switchFragment(getHomeFragment());
        }
        // new Handler() binds to the calling thread's Looper, so gotoHome must run on a thread
        // that has one, normally the main thread; initialLoadParkings then runs one second later.
        new Handler().postDelayed(this::initialLoadParkings, 1000);
    }

    // New intent listeners.
    @Override
    public void addNewIntentListener(NewIntentListener listener) {
        // Duplicates are allowed, so a listener added twice is notified twice per intent.
        if (newIntentListeners == null) {
            newIntentListeners = new ArrayList<>();
        }
        newIntentListeners.add(listener);
    }

    @Override
    public void removeNewIntentListener(NewIntentListener listener) {
        if (newIntentListeners == null) {
            newIntentListeners = new ArrayList<>();
        }
        // ArrayList.remove drops only the first matching entry, so a listener added twice needs
        // two removals.
        newIntentListeners.remove(listener);
    }

    private void notifyNewIntentListeners(Intent intent) {
        if (newIntentListeners != null) {
            // The list is iterated directly, so listeners must not add or remove listeners from
            // inside onNewIntent.
            for (NewIntentListener listener : newIntentListeners) {
                listener.onNewIntent(intent);
            }
        }
    }

    /**
     * Removes the entry from backStack and from the FragmentManager in one commit; an out-of-range
     * index or a failed commit is logged, not thrown.
     */
    private void removeFragment(int location) {
        try {
            BaseFragment currentFragment = backStack.remove(location);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.remove(currentFragment);
            transaction.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void clearFragmentHistoryForCriticalMemory() {
        if (backStack != null) {
            // Keep only the first and the last fragments
            while (1 < (backStack.size() - 1)) {
                removeFragment(1);
            }
            // Markers may point at fragments just removed, so all of them are dropped.
            markerMap.clear();
        }
    }

    @Override
    public void clearFragmentHistory() {
        clearBackStack();
    }

    @Override
    public void newCityCurrentTime(DateTime cityTime) {
        mCityCurrentTime = cityTime;

        DateTime now = DateTime.now();

        // Seconds from device time to city time; device 10:00:00 and city 10:00:30 give +30, a
        // city clock 15 seconds behind gives -15.
        mCityCurrentTimeOffset = Seconds.secondsBetween(now, cityTime);
    }

    // Logout
    @Override
    public void logout() {
        SessionManager.single().signOut();
    }

    @Override
    public boolean gpsRequisitesChecked() {
        return gpsRequisitesChecked;
    }

    @Override
    public void setGPSRequisitesChecked() {
        gpsRequisitesChecked = true;
    }

    @Override
    public void disableGoToMainMenu() {
        disableSwitchToMainMenu = true;
    }

    @Override
    public void switchFragmentWithoutCheckBackStack(BaseFragment fragment) {
        // Passes justAddToTheBackStack = true, which bypasses the same-name duplicate check in the
        // private switchFragment; the fragment is still appended to backStack.
        switchFragment(fragment, true, true);
    }

    @Override
    public void switchFragmentWithoutCheckBackStack(BaseFragment fragment, boolean addToBackStack) {
        // The middle argument reaches the parameter named gotomap, which decides whether the
        // fragment is appended to backStack.
        switchFragment(fragment, addToBackStack, true);
    }

    @Override
    public void switchFragment(BaseFragment fragment, boolean addToBackStack) {
        switchFragment(fragment, addToBackStack, false);
    }

    @Override
    public boolean showPrerequisites(QueryLoginCityResponse response) {
        // The login response is not used; the prerequisites screen is always shown.
        return showPrerequisites();
    }

    @Override
    public boolean showPrerequisites() {
        gotoPrerequisites();
        return true;
    }

    @Override
    public void showAnimationLogin() {
        // Does nothing on flavours without a login animation.
        if (!FlavourUtils.hasLoginAnimation()) {
            return;
        }

        LottieAnimationView lav = (LottieAnimationView) aq.id(R.id.animation_view).getView();
        // Plays the boot animation once and hides the overlay when it ends; each call adds another
        // end listener, and all of them call hideAnimation.
        lav.setAnimation(R.raw.boot_animation_2);
        lav.setRepeatCount(0);
        lav.playAnimation();
        lav.addAnimatorListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                hideAnimation();
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // The fake background is hidden here so the screen below shows through the animation,
        // unlike the city-loading animation, which keeps it visible.
        aq.id(R.id.linearlayout_fake_animation_background).invisible();
        aq.id(R.id.relativelayout_login_animation).visible();
    }

    @Override
    public void showAnimationLoadingCity() {
        if (!FlavourUtils.hasLoginAnimation()) {
            return;
        }

        LottieAnimationView lav = (LottieAnimationView) aq.id(R.id.animation_view).getView();
        // Restarts from frame 0 and loops without end, so it keeps running until hideAnimation
        // hides the overlay.
        lav.setAnimation(R.raw.boot_animation_loading_cities);
        lav.setFrame(0);
        lav.setRepeatCount(LottieDrawable.INFINITE);
        lav.setRepeatMode(LottieDrawable.RESTART);
        lav.playAnimation();

        aq.id(R.id.linearlayout_fake_animation_background).visible();
        aq.id(R.id.relativelayout_login_animation).visible();
    }

    @Override
    public void hideAnimation() {
        // Only the overlay container is made invisible; it keeps its place in the layout.
        aq.id(R.id.relativelayout_login_animation).invisible();
    }

    public void gotoPrerequisites() {
        switchFragment(PrerequisitesFragment.getFragment());
    }

    @Override
    public void gotoSupportMenuScreen() {
        goToHelpCenter();
    }

    @Override
    public void gotoHistoryOperationsScreen() {
        switchFragment(new HistoryFragment());
    }

    @Override
    public void gotoLogin() {
        goToLoginScreen(false);
    }

    @Override
    public void switchFragmentWithMarker(BaseFragment fragment, String marker) {
        switchFragmentWithMarker(fragment, marker, true);
    }

    @Override
    public void switchFragmentWithMarker(BaseFragment fragment, String marker, boolean addToBackStack) {
        // Registering a marker replaces any fragment previously stored under that name. The marker
        // is recorded before switchFragment, so it is kept even when the switch is later skipped
        // as a duplicate; a null fragment changes nothing.
        if (marker != null && fragment != null) {
            markerMap.put(marker, fragment);
        }

        if (fragment != null) {
            switchFragment(fragment, addToBackStack);
        }
    }

    @Override
    public boolean backToMarkerWithBundle(String marker, Bundle fragmentBundle) {
        boolean changedFragment = false;

        if (marker != null && markerMap.containsKey(marker)) {
            BaseFragment fragment = markerMap.get(marker);

            if (fragment != null && backStack.contains(fragment)) {
                // One transaction removes the marker fragment and everything above it; with
                // [A,B,C,D] and B marked, position is 1, the loop empties the list down to [A],
                // and the switch below re-appends B, giving [A,B].
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

                // Find fragment with marker
                int position = backStack.lastIndexOf(fragment);

                // Remove the marker fragment and all fragments after it
                while (backStack.size() > position) {
                    BaseFragment currentFragment = backStack.remove(position);
                    transaction.remove(currentFragment);
                }

                try {
                    transaction.commit();
                } catch (IllegalStateException e) {
                    transaction.commitAllowingStateLoss();
                }

                // Update marker fragment
                try {
                    // setArguments throws IllegalStateException once the fragment's state has been
                    // saved; the catch reports it and leaves changedFragment false, so no switch
                    // happens and false is returned even though the stack above was already
                    // removed.
                    fragment.setReloadingFromSwitchBackMarker();
                    if (fragment.getArguments() != null) {
                        fragment.getArguments().clear();
                    }
                    // backToMarker passes null here, so the returning fragment has no arguments.
                    fragment.setArguments(fragmentBundle);
                    changedFragment = true;
                } catch (Exception e) {
                    Log.reportNonFatalException(e);
                }

                if (changedFragment) {
                    switchFragment(fragment);
                }
            }
        }

        return changedFragment;
    }

    @Override
    public boolean backToMarker(String marker) {
        // Returns false, changing nothing, when the marker is unknown or its fragment is no longer
        // in backStack.
        return backToMarkerWithBundle(marker, null);
    }

    @Override
    public boolean backBeforeMarker(String marker) {
        if (marker != null && markerMap.containsKey(marker)) {
            BaseFragment fragment = markerMap.get(marker);

            // Removes the marker fragment and everything above it, then removes and re-shows the
            // fragment just below it. With [A,B,C,D] and C marked: position 2 removes C and D,
            // giving [A,B]; B is taken, position 1 removes it, and switchFragment re-appends it,
            // giving [A,B].
            if (fragment != null && backStack.contains(fragment)) {
                // Find fragment with marker
                int position = backStack.lastIndexOf(fragment);

                // Remove the marker fragment and all fragments after it
                while (backStack.size() > position) {
                    removeFragment(position);
                }

                // Load fragment previous to found fragment
                if (!backStack.isEmpty()) {
                    fragment = backStack.get(backStack.size() - 1);

                    // After the loop the size equals position, so position - 1 is the index of the
                    // new top entry.
                    position--;
                    removeFragment(position);
                    fragment.setReloadingFromSwitchBackMarker();
                    switchFragment(fragment);

                    return true;
                }
            }
        }

        return false;
    }

    // Sync service
    @Override
    public void startSyncService(final SynchronizerCommonService.eSyncInstallationDataMode installationDataMode,
                                 final String countryId, final QueryLoginCityResponse.SyncTablesVersions syncTablesVersions,
                                 final QueryLoginCityResponse.CityOpt.PlateManagement plateManagement) {
        // The table versions and plate settings travel as JSON strings because they go into intent
        // extras; installations mode is NOTHING and only the current server is synchronised.
        String syncInstallationsServerData = new Gson().toJson(syncTablesVersions, QueryLoginCityResponse.SyncTablesVersions.class);
        String plateManagementSettings = new Gson().toJson(plateManagement, QueryLoginCityResponse.CityOpt.PlateManagement.class);
        startSyncService(SynchronizerCommonService.eSyncInstallationsMode.NOTHING, SynchronizerCommonService.eSyncServerMode.CURRENT_SERVER_ONLY, installationDataMode, SynchronizerCommonService.eSyncPlateImagesMode.NOTHING, countryId, syncInstallationsServerData, plateManagementSettings, null);
    }

    @Override
    public void startSyncService(final SynchronizerCommonService.eSyncInstallationsMode installationsMode, final SynchronizerCommonService.eSyncServerMode serverMode) {
        // Installation data and plate images stay NOTHING and all payload strings are null, so
        // only the installations and server modes matter.
        startSyncService(installationsMode, serverMode, SynchronizerCommonService.eSyncInstallationDataMode.NOTHING, SynchronizerCommonService.eSyncPlateImagesMode.NOTHING, null, null, null, null);
    }

    @Override
    public void startSyncService(SynchronizerCommonService.eSyncPlateImagesMode syncPlateImagesMode, UserDataCommon.UserLicensePlates userLicensePlates) {
        // Sends the serialized plates with plate-image mode FULL; installations and installation
        // data stay NOTHING on the current server only.
        String plateImages = new Gson().toJson(userLicensePlates, UserDataCommon.UserLicensePlates.class);

        startSyncService(SynchronizerCommonService.eSyncInstallationsMode.NOTHING, SynchronizerCommonService.eSyncServerMode.CURRENT_SERVER_ONLY, SynchronizerCommonService.eSyncInstallationDataMode.NOTHING, SynchronizerCommonService.eSyncPlateImagesMode.FULL, null, null, null, plateImages);
    }

    /** Sync service */
    @Override
    public boolean syncServiceIsBusy() {
        // Before the service connects, the binder is null and the service is reported busy, so
        // callers wait rather than assume it is idle.
        if (mSyncServiceBinder != null) {
            return mSyncServiceBinder.isBusy();
        } else {
            return true;
        }
    }

    @Override
    public boolean checkNotificationsEnabled() {
        return checkNotificationsAreEnabled();
    }

    @Override
    public String currentFragmentName() {
        // Uses the fully qualified class name, unlike the simple names compared elsewhere; the
        // result is empty before the first successful switch.
        String fragmentName = "";
        if (currentFragment != null) {
            fragmentName = currentFragment.getClass().getName();
        }
        return fragmentName;
    }

    public UserInfo getUserInfo() {
        return UserModel.single().getUserInfo();
    }

    private static ArrayList<AppConfigurationManager.MenuOption> getMainMenuOptions() {
        return HomeCommonActivity.getMainMenuOptions();
    }

    @Override
    public void createSlideMenu() {
        // Slide menu
        AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
        // The adapter and DrawerItemClickListener both index navDrawerItems by list position, so
        // the field must be replaced together with the adapter, as here. mDrawerList must already
        // be found, which onCreate does.
        ArrayList<AppConfigurationManager.MenuOption> menuOptions = getMainMenuOptions();
        navDrawerItems = createSlideMenuItems(menuOptions);
        mDrawerAdapter = new NavDrawerListAdapter(getApplicationContext(), navDrawerItems);
        mDrawerList.setAdapter(mDrawerAdapter);
    }

    @Override
    public void openSlideMenu() {
        //The drawer layout that is coming does not set up a custom status bar color, so we need to do that to be consistent
        if (currentFragment != null && currentFragment instanceof BaseFragment) {
            ((BaseFragment) currentFragment).setDefaultStatusBarColorNow();
        }
        // The drawer opens from the end edge; the status bar colour reset above is undone by
        // onDrawerClosed.
        mDrawerLayout.openDrawer(Gravity.END);
    }

    public void closeSlideMenu() {
        mDrawerLayout.closeDrawers();
    }

    @Override
    public void switchFragment(BaseFragment fragment) {
        switchFragment(fragment, true);
    }

    @Override
    public void switchFragmentPoppingPreviousFragmentCount(BaseFragment newFragment, int amountOfFragmentsToPop) {
        //First pop the desired number of fragments from current fragment
        while (amountOfFragmentsToPop > 0) {
            // popBackStack never removes the last entry, so asking for more pops than size - 1
            // stops early; size 3 with 5 requested removes 2, then the remaining calls do nothing.
            this.popBackStack();
            amountOfFragmentsToPop--;
        }
        //Now swap the view with the new fragment desired
        switchFragment(newFragment);
    }

    @Override
    public void back() {
        onBackPressed();
    }

    @Override
    public void backWithRetry() {
        // onBackPressed sets currentFragment to the fragment returned to before returning, so the
        // retry flag lands on that earlier screen.
        onBackPressed();
        if (currentFragment instanceof RetryFragment) {
            ((RetryFragment) currentFragment).retry = true;
        }
    }

    @Override
    public void backWithoutFinish() {
        // With finishing disabled, running out of screens leads to the login screen instead of
        // closing the activity.
        onBackPressed(false);
    }

    @Override
    public void popBackStack() {
        // Never removes the only remaining entry.
        if (backStack.size() > 1) {
            removeFragment(backStack.size() - 1);
        }
    }

    @Override
    public void onBackPressed() {
        onBackPressed(true);
    }

    /** Clears back stack keeping current fragment (which is last in list)
     *
     * @param maxSize Maximum back stack size to keep
     * @param preservedFragments Number of fragments to keep before the current one
     */
    @Override
    public void clearBackStackPreservingFragments(int maxSize, int preservedFragments) {
        // Keeps index 0, preservedFragments entries before the current one, and the current one;
        // with [A,B,C,D,E,F] and 2 preserved, sizeDiff is 3 and index 1 is removed three times,
        // giving [A,E,F]. Entries are removed from the list only, not from the FragmentManager.
        int sizeDiff = backStack.size() - preservedFragments - 1; // the 1 is current fragment

        if (sizeDiff > 0) {
            if (backStack.size() > 1) { // if only current fragment, there is nothing to remove (avoid removing current fragment)
                for (int i=0; i<sizeDiff; i++) {
                    backStack.remove(1); // Second fragment, first occurs at 0. No need to remove zero
                }
            }
        }

        // Eliminate fragments beyond the maximum size
        if (backStack.size() > maxSize) {
            for (int i=backStack.size()-1; i>maxSize-1; i--) {
                backStack.remove(i);
            }
        }
    }

    public void onBackPressed(Boolean finishOnDoubleBackPressed) {
        // Tells the next switchFragment to use the reverse slide animations.
        backOperation = true;

        int size = backStack.size();
        boolean reactToBackPressed = true;


        //We use onBackPressed listener
        if (size > 0) {
            // A top fragment that implements BackPressListener handles back first; if it returns
            // true the activity does nothing more.
            Fragment fragment = backStack.get(size - 1);
            if (fragment instanceof BackPressListener) {
                boolean reactToBackCallback = ((BackPressListener) fragment).onBackPressed();
                reactToBackPressed = !reactToBackCallback;
            }
        }
        if (reactToBackPressed) {
            if (size > 0) {
                BaseFragment fragment = backStack.get(size - 1);

                // The current screen is removed from both stacks before deciding where to go, so
                // even the branches that leave for login have dropped it.
                removeFragment(size - 1);
                if (size > 1) {
                    // This fragment is now the top of backStack, so the duplicate-name check in
                    // switchFragment does not block it and contains() stops it being appended
                    // twice.
                    BaseFragment currentFragment = backStack.get(size - 2);

                    // Prevent to move back to previous steps
                    if (fragmentIsFirstFragment(currentFragment) && !finishOnDoubleBackPressed) {
                        goToLoginScreen(true);
                    } else {
                        try {
                            getSupportFragmentManager().popBackStack();
                            switchFragment(currentFragment);
                        } catch (Exception e) {
                            Log.reportNonFatalException(e);
                        }
                    }
                } else if (finishOnDoubleBackPressed
                        && !(fragment instanceof UserLoginSelectCityFragment)
                        && !(fragment instanceof UserRegisterCountryFragment)
                        && !(fragment instanceof ForgotPasswordFragment)) { // Last screen, and we should finish the app
                    finish();
                } else {
                    goToLoginScreen(true);
                }
            } else if (!finishOnDoubleBackPressed) {
                goToLoginScreen(false);
            } else {
                // Ensure that there is no more fragment
                finish();
            }
        }
    }

    public void cleanBackOperation() {
        backOperation = false;
    }

    public void goToLoginScreen(boolean reloadNavigation) {
        FlavourUtils.goToLoginScreen(reloadNavigation, this);
    }

    public boolean fragmentIsFirstFragment(Fragment fragment) {
        return FlavourUtils.fragmentIsFirstFragment(fragment);
    }

    public void goToFirstScreen(boolean reloadNavigation) {
        FlavourUtils.goToFirstScreen(reloadNavigation, this);
    }

    /**
     * Reports an error to the user.
     *
     * @param resId string resource of the message
     */
    public void reportError(int resId) {
        Toast.showToast(this, resId);
    }

    /**
     * Reports an error to the user.
     *
     * @param text message to show
     */
    public void reportError(String text) {
        Toast.showToast(this, text);
    }

    public void goToCurrentParkings() {

    }

    public void goToUserBalance() {
        switchFragment(new UserRechargeFragment());
    }

    public void goToHelpCenter() {
        startActivity(new Intent(this, HelpCenterActivity.class));
    }

    /**
     * Also drops every marker, since they may point at fragments no longer in the list.
     */
    public void clearBackStack() {
        if (backStack != null) {
            backStack.clear();
        }
        if (markerMap != null) {
            markerMap.clear();
        }
        FragmentManager fm = getSupportFragmentManager();
        while (fm.getBackStackEntryCount() > 0) {
            fm.popBackStack();
        }
    }

    public boolean alternativeColorHasToBeShown() {
        return BaseSessionManager.isSignedIn();
    }

    @Override
    public void initialLoadParkings() {

    }

    @Override
    public void loadParkings() {

    }

    /** If the map fragment is displayed. */
    public boolean currentFragmentIsMap() {
        // Compares exact classes, so a subclass of UserParkMapFragment does not count as the map.
        return currentFragment != null && //May be null when asking for permission is the first thing we do on open app
                currentFragment.getClass() == UserParkMapFragment.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the invite request codes are handled: success sends the completed event and shows
        // the thank-you dialog, cancel only sends the cancelled event.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_INVITE_FRIENDS_MENU) {
                sendInviteFriendsCompletedEvents(true);
                showInviteFriendsCompletedDialog();
            } else if (requestCode == REQUEST_INVITE_FRIENDS_PUSH) {
                sendInviteFriendsCompletedEvents(false);
                showInviteFriendsCompletedDialog();
            }
        } else if (resultCode == RESULT_CANCELED) {
            if (requestCode == REQUEST_INVITE_FRIENDS_MENU) {
                IntegraApp.sendEventToAnalytics(ScreenAndEventNames.InviteFriendCancelledFromMenu.getName());
            } else if (requestCode == REQUEST_INVITE_FRIENDS_PUSH) {
                IntegraApp.sendEventToAnalytics(ScreenAndEventNames.InviteFriendCancelledFromPush.getName());
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window colours are set here and changed again on sign-in and sign-out.
        getWindow().setBackgroundDrawableResource(R.color.background_color);
        getWindow().setStatusBarColor(getResources().getColor(R.color.background_color));
        setContentView(getLayoutInflater().inflate(R.layout.ac_bottom_bar, null));

        // Both names must be non-null before any switchFragment call, because it calls equals on
        // them and handleIntent below may already switch fragments.
        menuNextFragmentName = "";
        menuCurrentFragmentName = "";

        aq = new AQuery(this);
        FontManager.overrideFonts(aq.id(R.id.drawer_layout).getView());

        // This client is used for the login calls and as the target of the API event listener
        // registered below.
        client = new IntegraApiClient(getApplicationContext());
        // Load slide menu items
        slideMenu = findViewById(R.id.slide_menu);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);

        mDrawerLayout.setScrimColor(getResources().getColor(R.color.transparent_grey));
        // Set the click listener for the list view
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        // Opening brings the menu above other views; closing restores the status bar colour chosen
        // by alternativeColorHasToBeShown.
        mDrawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                //Make menu appear over the other views when it slides in
                slideMenu.bringToFront();
                mDrawerLayout.requestLayout();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                if (HomeBaseActivity.this.alternativeColorHasToBeShown()) {
                    if (HomeBaseActivity.this.currentFragment != null && HomeBaseActivity.this.currentFragment instanceof BaseFragment) {
                        ((BaseFragment) HomeBaseActivity.this.currentFragment).setAlternativeStatusBarColorNow();
                    }
                } else {
                    if (HomeBaseActivity.this.currentFragment != null && HomeBaseActivity.this.currentFragment instanceof BaseFragment) {
                        ((BaseFragment) HomeBaseActivity.this.currentFragment).setDefaultStatusBarColorNow();
                    }
                }
            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        // Slide menu listeners and update
        aq.id(R.id.slide_menu_settings).clicked(this.slideMenuListener);
        aq.id(R.id.panel_balance_menu_click).clicked(this.slideMenuListener);
        aq.id(R.id.current_parking_layout).clicked(this.slideMenuListener);
        aq.id(R.id.slide_menu_support).clicked(this.slideMenuListener);
        aq.id(R.id.slide_menu_rate_app).clicked(this.slideMenuListener);
        aq.id(R.id.slide_menu_logout).clicked(this.slideMenuListener);

        // handleIntent runs after every view and field is set up because notification and
        // deep-link handling can switch fragments and start logins at once.
        currentSessionStatus = BaseSessionManager.session().status;
        handleIntent(getIntent());

        // A notification launch has already started sign-in or login, so the startup sign-out
        // reset is skipped there and only the flag is cleared.
        if (!loadingNotificationIntent) {
            onUserSessionSignOut();
        } else {
            loadingNotificationIntent = false;
        }

        client.addAPIEventListener(this);


        // Blocking work runs off the UI thread: security provider update, the first full
        // synchronisation across all servers, then the doWorkAfterOnCreate hook, which therefore
        // also runs on this thread.
        new Thread(() -> {
            updateAndroidSecurityProvider(HomeBaseActivity.this);

            // Start the sync service in an early stage of execution of the app.
            try {
                UserLoginBaseFragment.startSyncService(HomeBaseActivity.this, SynchronizerCommonService.eSyncInstallationsMode.FULL, SynchronizerCommonService.eSyncServerMode.ALL);
            } catch (Exception e) {
                Log.e(TAG, "Error starting Desktop Widget Service");
            }

            doWorkAfterOnCreate();
        }).start();

    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Subscribe to session change
        SessionManager.single().addChangeUserSessionListener(this);
        // Subscribe to user info changes
        UserModel.single().addChangeUserInfoListener(this);
        // Location polling runs only between resume and pause.
        LocationSmartManager.getInstance().start(); // start polling for location changes

        //Always check requisites to use the map
        gpsRequisitesChecked = false;
        // Skipped while a notification intent is being handled so the GPS check cannot send the
        // user to login in the middle of that flow.
        if (!loadingNotificationIntent) {
            checkGPSRequisites();
        }
        loadParkings();

        /** Clear all notifications */
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Clears every notification the app has posted whenever it comes to the foreground.
        if (notificationManager != null) {
            notificationManager.cancelAll();
        }
        Log.d(TAG, "onResume_end");
    }

    @Override
    public void onPause() {
        super.onPause();

        IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.PauseState.getName());

        SessionManager.single().removeChangeUserSessionListener(this);
        UserModel.single().removeChangeUserInfoListener(this);
        // Matches the start in onResume.
        LocationSmartManager.getInstance().stop(); // stop polling for location changes

        gpsRequisitesChecked = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        try {
            // unbindService throws when this connection is not bound, which happens when no sync
            // service was bound; the catch only logs.
            unbindService(mSyncServiceConnection);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Uri deepLinkData = intent.getData();
        if (deepLinkData != null) {
            Log.d(TAG, "onNewIntent with URL: " + deepLinkData);
        }
        // The intent is handled before listeners are notified, so listeners see the navigation it
        // caused; the flag is cleared here because onResume follows onNewIntent and should run its
        // GPS check.
        handleIntent(intent);

        notifyNewIntentListeners(intent);
        loadingNotificationIntent = false;
    }

    private void resizeWindows(View view) {
        // On API 35 and above, the insets listener sets the view background each time insets are
        // applied and passes the insets through unchanged.
        if (Build.VERSION.SDK_INT >= 35) {
            ViewCompat.setOnApplyWindowInsetsListener(view, (v, insets) -> {
                insets.getInsets(WindowInsetsCompat.Type.systemBars());
                view.setBackgroundColor(getColor(R.color.text_white));
                return insets;
            });
        }
    }

    @Override
    public void onTrimMemory(int level) {
        // When the UI is hidden only the map cache is cleared; at TRIM_MEMORY_COMPLETE the level
        // is only logged.
        switch (level) {
            case TRIM_MEMORY_UI_HIDDEN:
                //Clear map - We only clear the map because we don't expect irreversible data loss from that
                UserParkMapFragment.clearMapCacheFromMemory();
                break;
            case TRIM_MEMORY_COMPLETE:
                Log.e(TAG, "App KILLED!");
                break;
        }
        super.onTrimMemory(level);
    }

    // Builds the slide menu items from the menu options.
    private ArrayList<NavDrawerItem> createSlideMenuItems(ArrayList<AppConfigurationManager.MenuOption> menuOptions) {
        ArrayList<AppConfigurationManager.MenuOption> menuOpt = menuOptions;
        ArrayList<NavDrawerItem> items = new ArrayList<>();
        String title, nextFragment;
        int resOptions, index = 0, icon;
        boolean isShopKeeper, isTicketOperationsEnabled;

        // Shop-keeper and ticket flags are read once and decide whether those two options produce
        // an entry.
        AppConfigurationManager.AppConfiguration configuration = AppConfigurationManager.getInstance().getConfiguration();
        isShopKeeper = configuration.isShopKeeperEnabled();
        isTicketOperationsEnabled = configuration.isTicketOperEnabled();

        nextFragment = null;
        // index counts every option whose function code is known, including those left out of the
        // menu; unknown codes are skipped before index++, so [Park, unknown code, Settings] gives
        // Park 0 and Settings 1.
        for (AppConfigurationManager.MenuOption opc : menuOpt) {
            resOptions = opc.function;
            //Parsing result option
            Enums.MainMenuOptions menuOption = Enums.MainMenuOptions.fromInteger(resOptions);
            if (menuOption == null) {
                continue;
            }

            switch (menuOption) {
                case ParkWithLicensePlate:
                    // Park
                    title = getString(R.string.uld_menu_parking);
                    icon = R.drawable.ic_slide_menu_park;
                    nextFragment = FRAGMENT_USER_PARK_MAP;
                    break;
                case ParkingOffStreet:
                    // Parking offstreet
                    title = getString(R.string.uld_menu_offstreet);
                    icon = R.drawable.ic_slide_menu_offstreet;
                    nextFragment = FRAGMENT_USER_PARK_OFFSTREET_SELECTION;
                    break;
                case UnparkWithLicensePlate:
                    // Unpark
                    title = getString(R.string.ul_receipt_title);
                    icon = R.drawable.ic_unpark_white;
                    nextFragment = FRAGMENT_SELECT_PLATE_UNPARK;
                    break;
                // Both ticket options map to the same pay-ticket entry, so configuring both
                // produces two identical entries.
                case TicketPaymentWithNumber:
                case TicketPaymentWithQR:
                    // Pay ticket.
                    if (isTicketOperationsEnabled) {
                        title = getString(R.string.slide_menu_pay_ticket);
                        icon = R.drawable.ic_slide_menu_pay_ticket;
                        nextFragment = FRAGMENT_PAY_TICKET_MENU;
                    } else {
                        title = null;
                        icon = -1;
                        nextFragment = null;
                    }

                    break;
                // No fragment is set, so this option never appears in the menu.
                case RechargeWithCode:
                    title = getString(R.string.urech_menu_recharge_with_qr);
                    icon = R.drawable.ic_slide_menu_park;
                    nextFragment = null;
                    break;
                case RechargeWithPaymentMethod:
                    // Recharge account.
                    title = getString(R.string.recharge);
                    icon = R.drawable.ic_payment_methods_white;
                    nextFragment = FRAGMENT_RECHARGE_MENU;
                    break;
                case RechargeMenu:
                    // Recharge account.
                    title = getString(R.string.recharge);
                    icon = R.drawable.ic_payment_methods_white;
                    nextFragment = FRAGMENT_RECHARGE_MENU;
                    break;
                case BalanceTransfer:
                    // Transfer credit.
                    title = getString(R.string.urech_menu_transfer_funds);
                    icon = R.drawable.ic_slide_menu_park;
                    nextFragment = FRAGMENT_TRANSFER_MONEY;
                    break;
                case ChangeCard:
                    // Change card.
                    title = getString(R.string.urech_menu_change_card);
                    icon = R.drawable.ic_slide_menu_park;
                    nextFragment = FRAGMENT_CARD_REPLACEMENT_EXPLANATION;
                    break;
                case InviteAFriend:
                    // Invitation.
                    title = getString(R.string.menu_invite);
                    icon = R.drawable.ic_invite_friend_gift_white;
                    nextFragment = FRAGMENT_USER_INVITE;
                    break;
                case Settings:
                    // Settings.
                    title = getString(R.string.usettings_title);
                    icon = R.drawable.ic_settings_white;
                    nextFragment = FRAGMENT_USER_SETTINGS_MENU;
                    break;
                case TollCapufeVIAT:
                    // Stand payment.
                    title = getString(R.string.menu_stand_pay);
                    icon = R.drawable.ic_slide_menu_park;
                    nextFragment = FRAGMENT_STAND_PAYMENT;
                    break;
                case OperationsHistoric:
                    // Show operations
                    title = getString(R.string.uld_menu_history);
                    icon = R.drawable.ic_my_operations_white;
                    nextFragment = FRAGMENT_HISTORY;
                    break;
                case Merchants:
                    // Init Merchants option
                    if (isShopKeeper) {
                        title = getString(R.string.uld_menu_merchant);
                        icon = R.drawable.ic_merchants_white;
                        UserInfo userInfo = UserModel.single().getUserInfo();
                        if (userInfo != null) {
                            if (userInfo.userIsShopKeeper()) {
                                nextFragment = FRAGMENT_MERCHANT_MENU;
                            } else if (userInfo.userIsWaitingToBeShopKeeper()) {
                                nextFragment = FRAGMENT_NEW_MERCHANT_RECEIPT;
                            } else {
                                boolean edicionAvanzadaSeleccionada = false;
                                AppConfigurationManager.AppConfiguration config = AppConfigurationManager.getInstance().getConfiguration();
                                // && binds tighter than ||, so the full form is chosen when
                                // parking is enabled with a non-zero commission or balance
                                // transfer is enabled with a non-zero commission; otherwise only
                                // the billing address screen is shown.
                                if (config.isShopKeeperParkingEnabled() && config.shopKeeperParkComissionPercentatge != 0 ||
                                        config.isShopKeeperBalanceTransferEnabled() && config.shopKeeperBalanceTransComissionPercentatge != 0) {
                                    edicionAvanzadaSeleccionada = true;
                                }

                                if (edicionAvanzadaSeleccionada) {
                                    nextFragment = FRAGMENT_NEW_MERCHANT;
                                } else {
                                    nextFragment = FRAGMENT_NEW_MERCHANT_ADDRESS;
                                }
                            }
                        }
                    } else {
                        title = null;
                        icon = -1;
                        nextFragment = null;
                    }
                    break;
                case ReducedMobility:
                    // Reduced Mobility
                    title = getString(R.string.reduced_mobility_title);
                    icon = R.drawable.ic_reduced_mobility_white;
                    nextFragment = FRAGMENT_REDUCED_MOBILITY_PLATE_SELECTION;
                    break;
                case ReducedMobilityParking:
                    // Reduced Mobility
                    title = getString(R.string.uld_menu_parking_reduced_mobility);
                    icon = R.drawable.ic_reduced_mobility_white;
                    nextFragment = FRAGMENT_REDUCED_MOBILITY_PARKING;
                    break;
                case LoadAndUnLoad:
                    // Load and unload plate selection
                    title = getString(R.string.load_and_unload_title);
                    icon = R.drawable.ic_load_and_unload_white;
                    nextFragment = FRAGMENT_LOAD_AND_UNLOAD_PLATE_SELECTION;
                    break;
                case LoadAndUnLoadParking:
                    // Load and unload
                    title = getString(R.string.uld_menu_parking_dum);
                    icon = R.drawable.ic_load_and_unload_white;
                    nextFragment = FRAGMENT_LOAD_AND_UNLOAD_PARKING;
                    break;
                case DUMSignUp:
                    // Load and unload signup
                    title = getString(R.string.uld_menu_dum_signup);
                    icon = R.drawable.ic_load_and_unload_white;
                    nextFragment = FRAGMENT_DUM_SIGNUP;

                    break;
                case DUMParking:
                    // Load and unload parking
                    title = getString(R.string.uld_menu_dum_parking);
                    icon = R.drawable.ic_load_and_unload_white;
                    nextFragment = FRAGMENT_DUM_PARKING;

                    break;
                default:
                    title = null;
                    icon = -1;
                    nextFragment = null;
                    break;
            }

            // Only options that produced a target fragment become menu entries.
            if (nextFragment != null) {
                // Populating the menu
                items.add(new NavDrawerItem(title, icon, menuOption, index, nextFragment));
            }

            index++;
        }

        // Recomputed here because the menu is rebuilt after the user data changes.
        showSlideMenuBalanceIfNeeded();

        return items;
    }

    private void showSlideMenuBalanceIfNeeded() {
        UserInfo userInfo = UserModel.single().getUserInfo();
        UserDataCommon userData = userInfo != null ? userInfo.getUserData() : null;
        if (userData != null) {
            int payMethod = userData.getPaymentMethod();
            // The switch has only a default branch, so the if chain always runs: a positive
            // balance shows the panel; otherwise it shows only for the four listed payment
            // methods.
            switch (payMethod) {
                //When the user doesn't have a method payment but still having an account balance available fo recharges, it is displayed the balance option
                default:
                    if (userInfo.getBalance() > 0) {
                        aq.id(R.id.panel_balance_menu).visible();
                    } else if (payMethod == UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
                            payMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue() ||
                            payMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_PAYPAL_RECURRENT.getValue() ||
                            payMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD.getValue()) {

                        aq.id(R.id.panel_balance_menu).visible();

                    } else {
                        aq.id(R.id.panel_balance_menu).gone();
                    }
                    break;
            }
        } else {
            // No user data at all hides the balance panel.
            aq.id(R.id.panel_balance_menu).gone();
        }
    }

    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            // installIfNeeded blocks while it updates the platform security provider, which is why
            // onCreate calls this from a background thread; UI work for the repairable case is
            // posted back to the UI thread.
            ProviderInstaller.installIfNeeded(this);
        } catch (GooglePlayServicesRepairableException e) {
            // Thrown when Google Play Services is not installed,
            // up-to-date, or enabled
            callingActivity.runOnUiThread(() -> GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0));
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        } catch (Exception e) {
            Log.e("SecurityException", "Exception checking Google Play installation.");
        }
    }

    private void goToUserSettings() {
        FlavourUtils.goToUserSettings(this);
    }

    // Slide menu
    private void gotoFragment(String name) {

        // Recorded before any redirection below, so the duplicate check in switchFragment compares
        // menu entry names, not the redirected fragment name.
        menuNextFragmentName = name;

        // Names containing "Fragment" become fragments; names containing "Activity" start an
        // activity resolved by class name.
        if (name.contains("Fragment")) {
            BaseFragment f = null;
            if (name.equals(FRAGMENT_SELECT_PLATE_UNPARK)) { // Unpark with license plate
                f = new UserParkSelectPlateFragment(UserParkSelectPlateFragment.eSelectPlateMode.Unpark);
            } else if (name.equals(FRAGMENT_REDUCED_MOBILITY_PLATE_SELECTION)) { // Select plate for reduced mobility operation
                f =
                        new UserSettingsVehiclesFragment(Enums.eTypeOfServiceType.ReducedMobility);
                // Redirection to UserSettingsVehiclesFragment is done
                name = FRAGMENT_USER_SETTINGS_VEHICLES;
            } else if (name.equals(FRAGMENT_LOAD_AND_UNLOAD_PLATE_SELECTION)) { // Select plate for load and unload operation
                f = new UserSettingsVehiclesFragment(Enums.eTypeOfServiceType.LoadAndUnload);
                // Redirection to UserSettingsVehiclesFragment is done
                name = FRAGMENT_USER_SETTINGS_VEHICLES;
            } else if (name.equals(FRAGMENT_DUM_PARKING)) {
                f = new UserParkSelectPlateFragment(Enums.eTypeOfServiceType.AllButNormal);
            } else if (name.equals(FRAGMENT_USER_INVITE)) {
                // Invite opens the share sheet instead of a fragment and returns at once.
                shareApp(this, true);
                return;
            } else {
                f = (BaseFragment) ClassUtils.getFragmentWithClassName(name);
            }

            if (f != null) {
                // Parking-type targets need a usable location unless the position is overridden,
                // and are shown under the "parkingContainer" marker; three of them also become the
                // home fragment.
                if (name.equals(FRAGMENT_USER_PARK_MAP) || name.equals(FRAGMENT_LOAD_AND_UNLOAD_PARKING)
                        || name.equals(FRAGMENT_REDUCED_MOBILITY_PARKING) || name.equals(FRAGMENT_DUM_PARKING)
                        || name.equals(FRAGMENT_USER_PARK_OFFSTREET_SELECTION)) {
                    boolean noGps = false;
                    AppConfigurationManager.AppConfiguration c = AppConfigurationManager.getInstance().getConfiguration();

                    if (f instanceof UserParkMapFragment) {
                        ((UserParkMapFragment) f).ignoreSearchForAnotherCity();
                    }
                    if (name.equals(FRAGMENT_USER_PARK_MAP)) {
                        currentHomeFragment = FRAGMENT_USER_PARK_MAP;
                    } else if (name.equals(FRAGMENT_LOAD_AND_UNLOAD_PARKING)) {
                        currentHomeFragment = FRAGMENT_LOAD_AND_UNLOAD_PARKING;
                    } else if (name.equals(FRAGMENT_REDUCED_MOBILITY_PARKING)) {
                        currentHomeFragment = FRAGMENT_REDUCED_MOBILITY_PARKING;
                    }

                    // Only when overrideGPSPosition is 0 is a real location fix required.
                    if (c.overrideGPSPosition == 0) {
                        noGps = !checkGPS();
                    }

                    if (noGps) {
                        Toast.showToast(this, R.string.parking_gps_mandatory);
                    } else {
                        switchFragmentWithMarker(f, "parkingContainer");
                    }
                } else {
                    switchFragment(f);
                }
            }

            // Runs even when no fragment was built or GPS blocked the switch.
            menuCurrentFragmentName = menuNextFragmentName;
            menuNextFragmentName = "";

        } else if (name.contains("Activity")) {
            Class clazz = ClassUtils.getClass(name, "com.telvero.control");
            if (clazz != null) {
                Intent intent = new Intent(this, clazz);
                startActivity(intent);
            }
        }
    }

    private boolean checkGPS() {
        boolean locationSettingsEnabled;
        Location location;
        LocationSmartManager locMan = LocationSmartManager.getInstance();
        locationSettingsEnabled = locMan.isLocationSettingsEnabled();

        // Returns true only when location settings are on, a location exists and its accuracy
        // radius is within the configured metres; accuracy 35 against a limit of 20 gives false.
        if (locationSettingsEnabled) {
            location = locMan.getLocation();
            if (location != null) {
                AppConfigurationManager.AppConfiguration c = AppConfigurationManager.getInstance().getConfiguration();
                if (location.getAccuracy() > c.overrideGPSPositionPrecisionMinMeter) {
                    locationSettingsEnabled = false;
                }
            } else {
                locationSettingsEnabled = false;
            }
        }

        return locationSettingsEnabled;
    }

    private void selectItem(NavDrawerItem item, int position) {
        // Selecting the entry already on screen only closes the drawer; entries are matched by
        // simple class name.
        if (!currentFragment.getClass().getSimpleName().equals(item.getFragment())) {
            // The parking entry is recognised by its displayed title, and choosing it clears the
            // whole back stack first.
            if (item.getTitle().equals(getString(R.string.uld_menu_parking))) {
                clearBackStack();
            }
            gotoFragment(item.getFragment());
            mDrawerList.setItemChecked(position, true);
        }

        mDrawerLayout.closeDrawer(slideMenu);
    }

    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // Only the three custom actions and ACTION_VIEW are handled; any other action or a
            // null action is ignored.
            if (action.equals("notification") || action.equals("extend_parking") || action.equals("leave_parking")) {
                manageNotificationOrParkingIntent(action, intent);
            } else if (action.equals(Intent.ACTION_VIEW)) {
                manageActionViewIntent(intent);
            }
        }
    }

    private void manageNotificationOrParkingIntent(String action, Intent intent) {
        // Notification to be called.
        int notificationType;

        // Set first so onCreate and onResume skip their usual startup steps while this intent is
        // processed.
        loadingNotificationIntent = true;

        if (action.equals("notification")) {
            ParkingExpireReceiver.releaseSound();
        } else if (action.equals("extend_parking")) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WidgetExtendParking.getName());
        } else if (action.equals("leave_parking")) {
            IntegraApp.sendScreenToAnalytics(ScreenAndEventNames.WidgetLeaveParking.getName());
        }

        try {
            // A missing or non-numeric type becomes 0, which matches no case in
            // showPushNotificationScreen, so no screen opens.
            notificationType = Integer.parseInt(intent.getStringExtra(CloudMessagingService.PARAM_TYPE));
        } catch (NumberFormatException e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
            notificationType = 0;
        }

        // An existing session replays sign-in from cached data; otherwise a login is needed first.
        if (BaseSessionManager.isSignedIn()) { // Not login needed.
            showNotification(notificationType, intent);
        } else { // Login needed.
            doLoginForNotification(notificationType, intent);
        }
    }

    private void doLoginForNotification(int notificationType, Intent intent) {
        String password;
        String email;
        boolean autoSendPin;
        autoSendPin = UserLoginInformationSaver.getInstance().getSaveInfo();
        email = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
        password = UserLoginInformationSaver.getInstance().getCurrentUserPass();
        // Automatic login needs the saved-info flag plus a stored email and password; otherwise
        // the login screen opens with the notification extras as its arguments.
        if (autoSendPin && !TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
            loginWithCityid(email, password, autoSendPin, intent.getExtras(), notificationType);
        } else {
            // Go to login page with the notification extras
            UserLoginFragment fragment = new UserLoginFragment();
            fragment.setArguments(intent.getExtras());
            switchFragment(fragment);
        }
    }

    private void showNotification(int notificationType, Intent intent) {
        // Uses the city data cached from the last login, so no network call is made before the
        // target screen opens.
        QueryLoginCityResponse response = CityDataSaver.getInstance().getCityData();
        IntegraBaseApiClient.setPaymentGateway(response);
        onUserSessionSignIn(response);
        showPushNotificationScreen(intent.getExtras(), notificationType);
    }


    private void manageActionViewIntent(Intent intent) {
        Uri deepLinkData = intent.getData();

        if (deepLinkData != null) {
            List<String> segments = deepLinkData.getPathSegments();
            int segmentsSize = segments == null ? 0 : segments.size();

            // Matches a host of "signup" or a last path segment containing "signup"; for a path
            // /x/signup the segments are [x, signup]. Both checks run, so one link can trigger
            // sign-up and main-menu handling.
            if (deepLinkData.getHost().equals("signup")
                    || (segmentsSize > 0 && segments.get(segmentsSize - 1).contains("signup"))) {
                loadingIntentUserRegistration = true;
                manageSignUpIntent(deepLinkData);
            }

            if (deepLinkData.getHost().equals("mainmenu")) {
                manageMainMenuIntent();
            }
        }
    }

    private void manageSignUpIntent(Uri deepLinkData) {
        String countryId = deepLinkData.getQueryParameter("country");
        String languageId = deepLinkData.getQueryParameter("lang");
        String binOnBankCard = deepLinkData.getQueryParameter("bin");
        clearBackStack();
        // A non-empty country that is not a number throws NumberFormatException out of this
        // method; an empty one passes null as the country.
        switchFragment(UserRegisterPasswordBaseFragment.getFragment(binOnBankCard, countryId, languageId,
                TextUtils.isEmpty(countryId) ? null : CountriesLoader.getCountryById(Integer.parseInt(countryId), this.getResources()), null));
    }

    private void manageMainMenuIntent() {
        // A signed-in user is logged in again with the saved credentials and city, after the back
        // stack is cleared.
        if (BaseSessionManager.isSignedIn()) { // Not login needed.
            String email;
            String password;
            boolean saveInfo;
            int savedUserCitySelection;

            email = UserLoginInformationSaver.getInstance().getCurrentUserLogin();
            password = UserLoginInformationSaver.getInstance().getCurrentUserPass();
            saveInfo = UserLoginInformationSaver.getInstance().getSaveInfo();
            savedUserCitySelection = UserLoginInformationSaver.getInstance().getSavedUserCitySelection();

            // Remove steps in navigation stack.
            clearBackStack();
            loginWithCityid(email, password, savedUserCitySelection, saveInfo);
        } else {
            goToLoginScreen(true);
        }
    }

    private void showUserWarningMessage(Bundle params) {
        // All texts come from notification extras; a missing or non-numeric button function
        // becomes 0, and any error while showing the message is swallowed.
        String msgInfo = params.getString("text1");
        String msgWarn = params.getString("text2");
        String okButton = params.getString("button1_text");
        String cancelButton = params.getString("button2_text");
        String urlLogo = params.getString("url_image");
        String title = params.getString("title");
        int type;
        try {
            type = Integer.parseInt(params.getString("button1_function"));
        } catch (NumberFormatException e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
            type = 0;
        }
        List<String> buttons = new ArrayList<>();

        buttons.add(okButton);
        buttons.add(cancelButton);
        try {
            Toast.showToast(msgInfo, msgWarn, this, title, buttons, false, urlLogo, type);
        } catch (Exception e) {
            // Errors while showing the message are ignored.
        }
    }

    private void showPushNotificationScreen(Bundle extras, int notificationType) {
        if (extras != null) {
            int cityId;
            try {
                String cityIdString = extras.getString(EXTRA_CITY_ID);
                cityId = Integer.parseInt(cityIdString);
            } catch (Exception e) {
                Log.e(TAG, android.util.Log.getStackTraceString(e));
                cityId = 0;
            }
            // getInt returns 0 when the key is missing. Types 1, 2, 3, 9 and 80 open a screen; any
            // other type does nothing.
            int notificationId = extras.getInt("notificationId");
            switch (notificationType) {
                case 1:
                    // User did pay ticket. Shows the ticket screen.
                    showTicket(extras, cityId, notificationId);
                    break;

                case 2:
                    // Shows the screen of a parking that is about to expire.
                    showParkingTime(extras, cityId, notificationId);
                    break;

                case 3:
                    // Parking receipt.
                    showParkingReceipt(extras, cityId, notificationId);
                    break;

                case 9:
                    // User warning.
                    showUserWarningMessage(extras);
                    break;

                case 80:
                    // User might want to leave active parking.
                    showLeaveParking(extras, cityId, notificationId);
                    break;
            }
        }
    }

    private void loginWithCityid(String email, String password, int cityId, boolean autoSendPin) {
        ProgressWindowDialog dialog = ProgressWindowDialog.show(getString(
                R.string.ul_performing_login), this);
        client.queryLoginCity(email, password, cityId, autoSendPin, new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {

            @Override
            public void callback(QueryLoginCityResponse queryLoginCityResponse) {
                aq.dismiss(dialog);

                AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
                // When the response carries a web service URL and the API URL was not changed by
                // hand, the database helper is released before the result is used.
                if (queryLoginCityResponse.thereIsWebServiceURL() && !appConfigurationManager.getAPIURLChangedManually()) {
                    // Release the database helper
                    OpenDatabaseHelper.releaseHelper();
                }

                // Result 1 is success: the session is set up and the home fragment shown; any
                // other code shows its mapped error message.
                switch (queryLoginCityResponse.result) {
                    case 1:
                        // Ok. Sets the session user info.
                        onUserSessionSignIn(queryLoginCityResponse);
                        switchFragment(getHomeFragment());
                        break;

                    default:
                        // Error.
                        reportError(UiUtils.getErrorMessageId(queryLoginCityResponse.result));
                        break;
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server);

                aq.dismiss(dialog);
            }
        });
    }

    private void loginWithCityid(String email, String password, boolean autoSendPin, final Bundle extras, final int notificationType) {
        ProgressWindowDialog dialog = ProgressWindowDialog.show(getString(
                R.string.ul_performing_login), this);

        // City id comes from the notification extras; a missing or non-numeric value becomes 0.
        int cityId;
        try {
            String stringCityId = extras.getString(EXTRA_CITY_ID);
            cityId = Integer.parseInt(stringCityId);
        } catch (NumberFormatException e) {
            Log.e(TAG, android.util.Log.getStackTraceString(e));
            cityId = 0;
        }

        // We must not switch to main menu only on this case
        disableSwitchToMainMenu = true;

        client.queryLoginCity(email, password, cityId, autoSendPin, new IntegraBaseApiClient.ApiCallback<QueryLoginCityResponse>() {

            @Override
            public void callback(QueryLoginCityResponse queryLoginCityResponse) {
                aq.dismiss(dialog);

                AppConfigurationManager appConfigurationManager = AppConfigurationManager.getInstance();
                if (queryLoginCityResponse.thereIsWebServiceURL() && !appConfigurationManager.getAPIURLChangedManually()) {
                    // Release the database helper
                    OpenDatabaseHelper.releaseHelper();
                }

                switch (queryLoginCityResponse.result) {
                    case 1:
                        // Ok. Sets the session user info.
                        onUserSessionSignIn(queryLoginCityResponse);

                        // Check the type of the push notification and go to corresponding screens.
                        showPushNotificationScreen(extras, notificationType);
                        break;

                    default:
                        // Error.
                        reportError(UiUtils.getErrorMessageId(queryLoginCityResponse.result));
                        break;
                }
            }

            @Override
            public void error() {
                reportError(R.string.error_server);

                aq.dismiss(dialog);
            }
        });
    }

    /**
     * Checks the GPS requisites. If the GPS is mandatory, it is enabled and the user is not
     * signed in, it goes to the login screen. If the GPS is not mandatory and it is enabled,
     * the requisites are marked as checked.
     */
    private void checkGPSRequisites() {
        AppConfigurationManager configurationManager = AppConfigurationManager.getInstance();

        if (configurationManager.getConfiguration().isGPSMandatory) {
            // If the GPS is enabled and the user is not logged in, then it goes to the login screen
            if (LocationSmartManager.getInstance().isLocationSettingsEnabled() && !BaseSessionManager.session().isSignedIn()) {
                goToLoginScreen(false);
            }
        } else if (LocationSmartManager.getInstance().isLocationSettingsEnabled()) { // Caso de paises en que el GPS no es obligatorio
            gpsRequisitesChecked = true;
        }
    }

    private void switchFragment(BaseFragment fragment, boolean gotomap, boolean justAddToTheBackStack) {
        // Every navigation call ends here. The order matters: duplicate checks, lastFragment
        // update, backStack append, replace transaction, then drawer lock.
        BaseFragment previousFragment = null;
        String previousFragmentName = null;

        int size = backStack.size();
        if (size > 0) {
            previousFragment = backStack.get(size - 1);
            previousFragmentName = previousFragment.getClass().getSimpleName();
        }

        String currentFragmentName = fragment.getClass().getSimpleName();

        // Avoid switching again to the fragment already selected from the side menu.
        if (!menuNextFragmentName.equals("")) {
            if (menuNextFragmentName.equals(menuCurrentFragmentName)) {
                return;
            }
        } else {
            menuCurrentFragmentName = "";
            if (!justAddToTheBackStack) {
                // Outside the menu, a different instance with the same simple name as the top
                // entry is ignored, except the map; a new HistoryFragment over a HistoryFragment
                // is dropped. The instance already on top always passes.
                if (fragment != previousFragment && !currentFragmentName.equals(FRAGMENT_USER_PARK_MAP)) {
                    if (currentFragmentName.equals(previousFragmentName)) {
                        return;
                    }
                }
            }
        }

        if (gotomap || lastFragment == null || currentFragmentName.equals(FRAGMENT_USER_PARK_MAP)) {
            lastFragment = currentFragmentName;
        }

        // The parameter named gotomap decides whether the fragment joins backStack; contains()
        // keeps each instance there only once.
        if (gotomap) {
            if (!backStack.contains(fragment)) {
                backStack.add(fragment);
            }
        }

        try {
            String tag = fragment.getClass().getSimpleName();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // After a back press the reverse animation is used once, and the flag is cleared so
            // the next forward switch animates normally.
            if (backOperation) {
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_out_right);
                cleanBackOperation();
            } else {
                transaction.setCustomAnimations(R.animator.slide_in_left, R.animator.slide_in_right);
            }


            // commitAllowingStateLoss lets the replace run even after the activity state was
            // saved; the tag is the simple class name.
            transaction.replace(R.id.fragment, fragment, tag).commitAllowingStateLoss();

            // Reached only when the transaction did not throw; on IllegalStateException backStack
            // may already hold the new fragment while currentFragment still points at the old one.
            currentFragment = fragment;

        } catch (IllegalStateException e) {
            // The transaction could not be done; keep the current fragment.
        }

        // Only the map unlocks the drawer; the background image shows on the map and on the
        // parking start screen.
        if (currentFragmentName.equals(FRAGMENT_USER_PARK_MAP)) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            aq.id(R.id.imageView_background).visible();
        } else if (currentFragmentName.equals("UserParkStartParkingFragment")) {
            // Lock the slide menu in the parking start screen
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            aq.id(R.id.imageView_background).visible();
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            aq.id(R.id.imageView_background).invisible();
        }
    }

    private void showUserLoggedMenu() {
        clearBackStack();
        // The "mainMenu" marker set here is what gotoHome later returns to.
        switchFragmentWithMarker(getHomeFragment(), "mainMenu");
    }

    private void showTicket(final Bundle extras, final int cityId, final int notificationId) {
        String strFINE = extras.getString("f");

        // The fine query starts here, and the home screen below is shown without waiting for its
        // result.
        TicketNumberFragment.queryFinePaymentQuantity(strFINE, cityId, notificationId, this, aq);

        showUserLoggedMenu();
    }

    private void showParkingTime(Bundle extras, int cityId, int notificationId) {
        // Only notifications for the city the user is logged in to are handled; others show a
        // different-city error.
        if (loggedInCityId(cityId)) {
            ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);

            // Start/stop parkings can not be extended
            boolean parkingStartStop = parkingDetails.tariffBehaviour == Enums.eTariffBehaviour.StartStop.getValue();

            // Start/stop tariffs cannot be extended, and only the user who started the parking is
            // offered an extension; otherwise nothing opens.
            if (!parkingStartStop && UserLoginInformationSaver.getInstance().getCurrentUserLogin().equals(parkingDetails.email)) {
                extendParkingOperation(parkingDetails, cityId);
            }
        } else {
            reportError(R.string.dialog_different_city);
        }
    }

    private void showParkingReceipt(Bundle extras, int cityId, int notificationId) {
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);
        // Unlike showParkingTime, there is no city or user check before querying the extension.
        extendParkingOperation(parkingDetails, cityId);
    }

    private void showLeaveParking(Bundle extras, int cityId, int notificationId) {
        ParkingDetails parkingDetails = ParkingDetails.fromBundle(extras);

        // Opens plate selection preset with the plate from the notification.
        UserParkSelectPlateFragment parkSelectPlateFragment = new UserParkSelectPlateFragment(parkingDetails.plate);
        switchFragment(parkSelectPlateFragment);
    }

    /**
     * Checks if the given city is the one the user is logged in.
     */
    private boolean loggedInCityId(int cityId) {
        return cityId == UserModel.single().getUserInfo().getIntCityId();
    }

    private void extendParkingOperation(final ParkingDetails selectedParking, final int cityId) {

        final ProgressWindowDialog progress = ProgressWindowDialog.show(getString(R.string.pt_summary_query), this);
        // queryTariffDate is captured once and passed both to the query and to the screen
        // arguments, so the time selection works from the same reference time as the tariff.
        IntegraCommonApiClient client = new IntegraApiClient(this);
        final DateTime queryTariffDate = DateTime.now();

        client.queryParkingOperationWithTimeSteps(
                queryTariffDate,
                selectedParking.plate,
                selectedParking.parkingSector,
                selectedParking.tariffType,
                selectedParking.streetSectionId,
                selectedParking.parkingSpace,
                null,
                null,
                null,
                null,
                selectedParking.isMerchantOperation,
                null,
                null,
                null,
                null,
                new IntegraBaseApiClient.ApiCallback<QueryParkingOperationWithTimeStepsResponse>() {

                    @Override
                    public void callback(QueryParkingOperationWithTimeStepsResponse result) {
                        // The server message is shown when present; otherwise the message mapped
                        // from the result code is used.
                        String message = result.message;
                        String errorMessage = getString(UiUtils.getErrorMessageId(result.result));

                        if (TextUtils.isEmpty(message)) {
                            message = errorMessage;
                        }

                        aq.dismiss(progress);

                        switch (result.result) {
                            case 1:
                                if (!TextUtils.isEmpty(result.messageDetail)) {
                                    Toast.showToast(HomeBaseActivity.this, result.messageDetail);
                                }

                                // The response is stored in a static field for the time selection
                                // screen to read.
                                QueryParkingOperationWithTimeStepsResponse.savedResponse = result;
                                if (result.NoticeChargesNow == Enums.eNoticeChargesNowBehaviour.ShowBeforeConfirm.getValue() &&
                                        !TextUtils.isEmpty(result.NoticeChargesNowLiteral)) {
                                    reportError(result.NoticeChargesNowLiteral);
                                }

                                Fragment f;

                                // Button layout 0 picks the wheel selector; any other value picks
                                // the button selector, both with the same arguments.
                                if (result.getButtonsLayout() == 0) {
                                    f = new UserParkSelectTimeWheelFragment();
                                    f.setArguments(UserParkSelectTimeBaseFragment.fillArgs(selectedParking, cityId, queryTariffDate));
                                } else {
                                    f = new UserParkSelectTimeFragment();
                                    f.setArguments(UserParkSelectTimeBaseFragment.fillArgs(selectedParking, cityId, queryTariffDate));
                                }

                                // Uses justAddToTheBackStack so the duplicate-name check cannot
                                // drop the time selection screen.
                                switchFragment((BaseFragment) f, true, true);
                                break;

                            case -85:
                                reportError(message);
                                break;

                            default:
                                reportError(message);
                        }
                    }

                    @Override
                    public void error() {
                        aq.dismiss(progress);
                        reportError(R.string.error_server);
                    }
                });
    }

    private void setBalanceValue(String balanceValue) {
        /** Balance label in slide menu */
        aq.id(R.id.balance_menu).text(balanceValue);
    }

    /**
     * Gets the formatted balance + currency.
     *
     * @return the formatted balance
     */
    private String getBalanceWithCcyValue(int balance) {
        return UiUtils.formatMoney(balance);
    }

    private boolean getCityConfigurations(QueryLoginCityResponse queryLoginCityResponse) {
        if (queryLoginCityResponse != null
                && queryLoginCityResponse.cityOpt != null) {
            // The subscription type is stored app-wide and any earlier payment method choice is
            // cleared for the new city.
            IntegraApp.subscriptionType = queryLoginCityResponse.cityOpt.subscriptionType;
            IntegraApp.paymentMethod = null;

            // When the city requires a payment method and the user's one is invalid, the
            // invalid-method screen is shown and the main-menu switch is disabled.
            boolean blockAnotherPaymentMethod = queryLoginCityResponse.cityOpt.allownopaymethod != 1
                    && UserModel.single().getUserInfo().getUserData().isPayMethodInvalid();
            if (blockAnotherPaymentMethod) {
                switchFragment(new InvalidPaymentMethodFragment());
                disableSwitchToMainMenu = true;
            }
        }
        // The slide menu is rebuilt on every call, even when the response or its city options are
        // null.
        createSlideMenu();

        return disableSwitchToMainMenu;
    }

    private void sendInviteFriendsCompletedEvents(boolean requestFromMenu) {
        String analyticsEventName;
        if (requestFromMenu) {
            analyticsEventName = ScreenAndEventNames.InviteFriendCompletedFromMenu.getName();
        } else {
            analyticsEventName = ScreenAndEventNames.InviteFriendCompletedFromPush.getName();
        }

        // The event name and error text get the chosen app appended when known, giving "<event>:
        // <app>" and "<event> by <user> using <app>, -99".
        String errorMessage = analyticsEventName + " by " + BaseSessionManager.session().userName;
        String chosenAppName = ChooserBroadcastReceiver.getLastAppChose();

        if (!TextUtils.isEmpty(chosenAppName)) {
            analyticsEventName += ": " + chosenAppName;
            errorMessage += " using " + chosenAppName;
        }

        // Send to analytics
        IntegraApp.sendEventToAnalytics(analyticsEventName);

        // Also reported as a non fatal exception with code -99
        Log.reportNonFatalException(new Exception(errorMessage + ", -99"));
    }

    private void showInviteFriendsCompletedDialog() {
        String okButton = getString(R.string.invite_friends_completed_more);
        String cancelButton = getString(R.string.invite_friends_completed_cancel);
        String message = getString(R.string.invite_friends_completed_message);
        String title = getString(R.string.invite_friends_completed_title);

        List<String> buttons = new ArrayList<>();
        List<View.OnClickListener> listeners = new ArrayList<>();
        buttons.add(okButton);
        buttons.add(cancelButton);
        HomeBaseActivity activity = this;
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "Invite more" re-opens the share sheet as a menu request, so its result is
                // recorded with the menu request code.
                shareApp((Activity) activity, true);

            }
        });
        listeners.add(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        Toast.showToastWithBigImage(message, "", this, title, listeners, buttons, true, R.drawable.ic_gift_send_big);
    }

    /**
     * Starts the Synchronization service to fill the Database with different tables.
     */
    private void startSyncService(
            final SynchronizerCommonService.eSyncInstallationsMode installationsMode,
            final SynchronizerCommonService.eSyncServerMode serverMode,
            final SynchronizerCommonService.eSyncInstallationDataMode installationDataMode,
            final SynchronizerCommonService.eSyncPlateImagesMode plateImagesMode,
            final String countryId,
            final String syncInstallationsServerData,
            final String plateManagementSettings,
            final String plateImages) {
        try {
            // The service is both started, so it keeps running after unbinding, and bound, so
            // mSyncServiceBinder becomes available; any failure is reported and the call returns
            // without retrying.
            synchronizationService = new Intent(getApplicationContext(), SynchronizerService.class);

            // The installations mode determines a full, partial or no synchronization of the databases.
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_SYNC_INSTALLATION_MODE, installationsMode.getValue());

            // Server mode determines to what server do we want to synchronize with.
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_SYNC_SERVER_MODE, serverMode.getValue());

            synchronizationService.putExtra(SynchronizerCommonService.PARAM_SYNC_INSTALLATIONS_DATA_MODE, installationDataMode.getValue());
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_COUNTRY_ID, countryId);
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_SYNC_INSTALLATIONS_SERVER_DATA, syncInstallationsServerData);
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_PLATE_MANAGEMENT_SETTINGS, plateManagementSettings);

            synchronizationService.putExtra(SynchronizerCommonService.PARAM_SYNC_PLATE_IMAGES_MODE, plateImagesMode.getValue());
            synchronizationService.putExtra(SynchronizerCommonService.PARAM_PLATE_IMAGES, plateImages);

            startService(synchronizationService);
            bindService(synchronizationService, mSyncServiceConnection, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            Log.e(TAG, "Error starting Sync service");
            Log.reportNonFatalException(e);
            return;
        }
    }

    /**
     * Hook called during onUserSessionSignIn after the balance is shown and before the
     * prerequisites check; empty here.
     */
    public void doWorkAfterSignIn() {

    }

    /**
     * Hook called at the end of the background thread started in onCreate, so it runs off the UI
     * thread; empty here.
     */
    public void doWorkAfterOnCreate() {

    }

    @Override
    public void goToAds() {

    }

    /**
     * Hook called by onUserSessionSignOut after both back stacks are cleared; it chooses the
     * screen shown after sign-out and is empty here.
     */
    public void switchFragmentAfterSignOut() {

    }

    @Override
    public void onChangeNotifications() {

    }

    /**
     * Registered through addNewIntentListener and called after each new intent has been handled.
     */
    public interface NewIntentListener {
        void onNewIntent(Intent intent);
    }

    /* The click listener for ListView in the navigation drawer */
    public class DrawerItemClickListener implements ListView.OnItemClickListener {
        private DrawerItemClickListener() {
        }

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            // Positions map to navDrawerItems, which holds only the options that produced a target
            // fragment; history is cleared even when selectItem finds the entry already on screen.
            NavDrawerItem item = navDrawerItems.get(position);
            clearFragmentHistory();

            selectItem(item, position);
        }
    }
}
