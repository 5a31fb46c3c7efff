/*
 * Holds per-build settings and actions that the shared library code asks for instead of fixing
 * them itself: feature switches with fixed answers, licence plate length limits, colour resources,
 * notification channel strings, and navigation to the login, first and settings screens through
 * the host activity's FragmentsSwitcher. A few answers depend on saved state, as the city checks
 * read the current city id and the minimum plate length reads the user's country. trackEvent sends
 * the same event name to both analytics SDKs.
 */
package com.welreria.library.utils;

import android.app.Activity;
import android.content.Context;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.control.FragmentsSwitcher;
import com.welreria.library.control.SplashCarrouselFragment;
import com.welreria.library.control.UserLoginFragment;
import com.welreria.library.control.UserSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class FlavourUtils {

  /**
   * Fixed answers like this one switch a feature on or off for the whole build.
   */
  public static boolean useNewMultiplePaymentMethodMenu() {
    return true;
  }

  public static boolean hasLoginAnimation() {
    return true;
  }

  public static boolean showCreditCardInfo() {
    return true;
  }

  public static boolean zendeskIsEnabled() {
    return true;
  }
  
  public static boolean appRatingEnabled() {
    return true;
  }

  /**
   * Enables automatic app-event logging only once the Facebook SDK is initialised, so calling this
   * earlier has no effect.
   */
  public static void facebookAutolog() {
    if (FacebookSdk.isInitialized()) {
      FacebookSdk.setAutoLogAppEventsEnabled(true);
    }
  }

  /**
   * Sends the unchanged event name to both the Facebook logger and Adjust, creating a new logger
   * on each call.
   */
  public static void trackEvent(String eventName, Context ctx) {
    AppEventsLogger logger = AppEventsLogger.newLogger(ctx);
    logger.logEvent(eventName);
    AdjustEvent event = new AdjustEvent(eventName);
    Adjust.trackEvent(event);
  }
  
  public static boolean showParkingServiceFee() {
    return true;
  }

  /**
   * Returns a colour resource id, not a colour value, so callers must resolve it through
   * resources.
   */
  public static int getSeekArcProgressBgColor() {
    return R.color.background_color_alternative;
  }
  
  public static boolean cityIsGloucester() {
    // The literal is on the left, so a null city id gives false instead of throwing.
    return "110002".equals(CityDataSaver.getInstance().getCityData().getCityId());
  }

  public static boolean cityIsPrebooking() {
    // Prebooking follows the same single-city check, so both change together.
    return cityIsGloucester();
  }
  
  public static boolean showRateInSelectParkingTimeScreen() {
    return false;
  }
  
  public static boolean thereAreMultipleCities() {
    return true;
  }
  
  public static int getDefaultLoginCityId() {
    return -1;
  }

  public static List<String> getCarrouselUrls() {
    // Returns a new mutable list of five JSON addresses in fixed order on each call.
    List<String> urls = new ArrayList<String>();
    urls.add("https://www.parkapp.example/Resources/splash/brand/01_remote_control/data.json");
    urls.add("https://www.parkapp.example/Resources/splash/brand/02_effortless/data.json");
    urls.add("https://www.parkapp.example/Resources/splash/brand/03_savemoney/data.json");
    urls.add("https://www.parkapp.example/Resources/splash/brand/04_avoidfines/data.json");
    urls.add("https://www.parkapp.example/Resources/splash/brand/05_getinformed/data.json");
    return urls;
  }

  public static int getPlateMinLen() {
    // Three country values lower the minimum to 2; any other value, including null, gives 5.
    String userCountry = CommonDataSaver.getInstance().getUserCountry();
    if ("225".equals(userCountry) ||
        "39".equals(userCountry) ||
        "13".equals(userCountry)) {
      return 2;
    }
    return 5;
  }

  public static int getPlateMaxLen() {
    return 10;
  }

  public static String validatePlate(String plate) {
    // Returns the plate unchanged, as no normalisation is applied.
    return plate;
  }

  public static int getDefaultStatusBarColor() {
    return R.color.background_color;
  }

  public static int getAlternativeStatusBarColor() {
    return R.color.statusbar_color;
  }

  public static void configureLoginFragmentScreen(Activity activity) {
    // Adjust-resize makes the window shrink when the soft keyboard opens instead of being covered
    // by it.
    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  }

  public static void goToLoginScreen(boolean isFromLogout, Activity activity) {
    // The activity must implement FragmentsSwitcher, or the cast throws ClassCastException.
    FragmentsSwitcher fs = ((FragmentsSwitcher)activity);
    fs.switchFragment(UserLoginFragment.getFragment(true), isFromLogout);
  }

  public static boolean fragmentIsFirstFragment(Fragment fragment) {
    // The splash carousel counts as the first screen, matching what goToFirstScreen shows.
    return fragment instanceof SplashCarrouselFragment;
  }

  public static void goToFirstScreen(boolean isFromLogout, Activity activity) {
    FragmentsSwitcher fs = ((FragmentsSwitcher)activity);
    fs.switchFragment(new SplashCarrouselFragment(), isFromLogout);
  }

  /**
   * Allow-list: only the options named below are enabled, and any other option, including ones
   * added to the enum later, falls to the default and is disabled.
   */
  public static boolean isMainMenuOptionEnabled(Enums.MainMenuOptions option) {
    boolean res = false;
    switch (option) {
      case DUMSignUp:
      case ParkingOffStreet:
      case ParkWithLicensePlate:
      case ParkWithSpot:
      case UnparkWithLicensePlate:
      case TicketPaymentWithNumber:
      case TicketPaymentWithQR:
      case RechargeWithCode:
      case RechargeWithQR:
      case RechargeWithPaymentMethod:
      case RechargeWithSpoty:
      case RechargeWithPagatelia:
      case RechargeMenu:
      case BalanceTransfer:
      case ChangeCard:
      case InviteAFriend:
      case ReducedMobility:
      case LoadAndUnLoad:
      case Merchants:
      case Settings:
      case TollCapufeVIAT:
      case OperationsCurrent:
      case OperationsHistoric:
      case Support:
      case ScoreApp:
      case HorizontalLine:
      case VerticalLine:
        res = true;
        break;

      default:
        res = false;
    }
    return res;
  }

  public static void goToUserSettings(Activity activity) {
    ((FragmentsSwitcher) activity).switchFragment(new UserSettingsFragment());
  }

  public static String getNotificationChannelName() {
    return "ParkApp channel";
  }

  public static String getNotificationChannelDescription() {
    return "ParkApp notification channel";
  }

  public static String getNotificationChannel() {
    // Id under which the notification channel is registered and posted to; on Android a new id
    // creates a separate channel instead of renaming the existing one.
    return "iParkMe_channel_id";
  }

}
