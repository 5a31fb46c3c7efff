/*
 * Static helpers for the UI layer: formatting of money, durations and dates, mapping of server and
 * payment-provider result codes to string resources, screenshot capture and saving, and card-icon
 * lookup. When no currency is passed, the money helpers read the signed-in user's currency from
 * the UserModel singleton. Most date helpers first parse a compact HHmmssddMMyy string through
 * getDateTimeFromString and then format the result with Joda-Time. Screenshots follow one of two
 * paths by API level: from Android 13 the image goes into MediaStore, and earlier versions need
 * the storage permission and write a file under external storage.
 */
package com.welreria.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.androidquery.AQuery;
import com.telvero.privatelib.api.model.UserInfo;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.welreria.library.R;
import com.welreria.library.view.ProgressWindowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Days;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class UiUtils {

    /**
     * Request code that saveScreenshot passes to requestPermissions when it asks for storage
     * access, so the activity's permission result handling has to match on this value.
     */
    public static int REQUEST_CAPTURE = 2;
    public static int REQUEST_SEND_EMAIL = 3;

    /**
     * Second counts that formatMinutes uses to split a total into days, hours and minutes. They
     * are long, so the int-by-long products there are computed in 64-bit arithmetic.
     */
    static long secInMinute = 60;
    static long secInHour = secInMinute * 60;
    static long secInDay = secInHour * 24;

    /**
     * Fills the format_minutes resource with the count, so that resource has to accept one integer
     * argument.
     */
    public static String formatTime(int minutes, Context context) {
        return String.format(context.getString(R.string.format_minutes), minutes);
    }

    /**
     * Passes the signed-in user's currency code, or null when no user info is loaded; with null,
     * the two-argument overload keeps the locale's own currency.
     */
    public static String formatMoney(int money) {
        String currency = null;
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) currency = userInfo.getCurrency();

        return formatMoney(money, currency);
    }

    /**
     * Writes the sign first and formats the absolute value, so the sign comes before any currency
     * symbol, and zero gets no sign. Example: -250 with EUR gives "-" followed by formatMoney(250,
     * "EUR").
     */
    public static String formatMoneyWithSign(int money, String currency) {
        StringBuilder sb = new StringBuilder();

        if (money > 0) {
            sb.append("+");
        } else if (money < 0) {
            sb.append("-");
        }

        sb.append(formatMoney(Math.abs(money), currency));

        return sb.toString();
    }

    /**
     * Amounts arrive as integers in minor units. The locale branch uses the platform currency
     * format of the default locale and swaps in the given ISO code when there is one;
     * Currency.getInstance throws IllegalArgumentException for a code it does not know.
     */
    public static String formatMoney(int money, String currency) {
        // Format with the default locale when available
        Locale locale = Locale.getDefault();
        if (locale != null) {
            NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(locale);
            Currency currencyInstance = null;
            // With a null code the format keeps the currency of the default locale.
            if (currency != null) {
                currencyInstance = Currency.getInstance(currency);
            }
            if (currencyInstance != null) {
                currencyFormat.setCurrency(currencyInstance);
            }
            // The integer is divided by 100 before formatting, so 1999 becomes 19.99 and is then
            // printed in the locale's currency style.
            return currencyFormat.format(money / 100.0);
        }

        // Builds the text by hand and is reached only when Locale.getDefault() returns null.
        StringBuffer str = new StringBuffer();

        // Calculate decimals by currency
        double divisor = 100.0;
        String format = "%.2f";

        // The currency table supplies the decimals for each code. When getCurrencyByCode returns
        // null, the defaults of two decimals and a divisor of 100 stay in place.
        CurrenciesLoader.Currency currencyObj = CurrenciesLoader.
                getCurrencyByCode(currency,
                        com.telvero.utilslib.IntegraApp.getContext().getResources());

        if (currencyObj != null) {
            format = "%." + currencyObj.getDecimals() + "f";
            // Example: a currency with 3 decimals gives the pattern %.3f and a divisor of 1000, so
            // 12345 prints as 12.345.
            divisor = Math.pow(10, currencyObj.getDecimals());
        }

        double moneyAmount = money / divisor;
        String moneyStr = String.format(format, moneyAmount);

        // USD puts its symbol before the number, EUR and CAD put theirs after it, and any other
        // non-empty code is appended as text. Example: 500 in GBP with 2 decimals gives "5.00
        // GBP". A null or empty code leaves only the number.
        if ("USD".equals(currency)) {
            str.append("$ ");
            str.append(moneyStr);
        } else if ("EUR".equals(currency)) {
            str.append(moneyStr);
            str.append(" €");
        } else if ("CAD".equals(currency)) {
            str.append(moneyStr);
            str.append(" $");
        } else {
            str.append(moneyStr);
            if (!TextUtils.isEmpty(currency)) {
                str.append(' ');
                str.append(currency);
            }
        }

        return str.toString();
    }

    /**
     * Shows only the wallet amount when the wallet currency equals the user's. Otherwise the
     * user-currency amount goes in parentheses before the wallet amount, e.g. "(user amount)
     * wallet amount". currency must be non-null because equals is called on it; a user currency
     * that is missing or empty just never matches.
     */
    public static String formatMoney(int moneyUser, int moneyWallet, String currency) {
        StringBuffer str = new StringBuffer();

        String currencyUser = "";
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) currencyUser = userInfo.getCurrency();

        if (currency.equals(currencyUser)) {
            str.append(formatMoney(moneyWallet, currency));
        } else {
            str.append("(");
            str.append(formatMoney(moneyUser, currencyUser));
            str.append(") ");
            str.append(formatMoney(moneyWallet, currency));
        }

        return str.toString();
    }

    /**
     * Makes the same currency comparison as the three-argument formatMoney, but on a mismatch it
     * puts the wallet amount first and the user amount after " / ". currency must be non-null.
     */
    public static String formatMoneyWithSlash(int moneyUser, int moneyWallet, String currency) {
        StringBuffer str = new StringBuffer();

        String currencyUser = "";
        UserInfo userInfo = UserModel.single().getUserInfo();
        if (userInfo != null) currencyUser = userInfo.getCurrency();

        if (currency.equals(currencyUser)) {
            str.append(formatMoney(moneyWallet, currency));
        } else {
            str.append(formatMoney(moneyWallet, currency));
            str.append(" / ");
            str.append(formatMoney(moneyUser, currencyUser));
        }

        return str.toString();
    }

    /**
     * Splits minutes into days, hours and minutes and joins the parts with single spaces. Day and
     * hour parts appear only when they are at least 1, and the minutes part appears even when it
     * is zero. Example: 1570 minutes is 94200 s; one day takes 86400, leaving 7800; two hours take
     * 7200, leaving 600, which is 10 minutes. Any negative input adds no part and returns an empty
     * string.
     */
    public static String formatMinutes(int minutes) {
        Context context = com.telvero.utilslib.IntegraApp.getContext();
        ArrayList<String> vPeriod = new ArrayList<>();

        long allSeconds = minutes * secInMinute;
        int days = (int) (allSeconds / secInDay);
        if (days >= 1) {
            vPeriod.add(String.format(context.getString(R.string.format_days), days));
            allSeconds -= days * secInDay;
        }

        int hours = (int) (allSeconds / secInHour);
        if (hours >= 1) {
            vPeriod.add(String.format(context.getString(R.string.format_hours), hours));
            allSeconds -= hours * secInHour;
        }

        int mins = (int) (allSeconds / secInMinute);
        if (mins >= 0) {
            vPeriod.add(String.format(context.getString(R.string.format_minutes), mins));
        }

        // The first part is written without a leading space, and each later part is preceded by
        // one.
        StringBuilder sb = new StringBuilder();
        if (vPeriod.size() > 0) {
            sb.append(vPeriod.get(0));
            vPeriod.remove(0);
        }

        for (String period : vPeriod) {
            sb.append(" ");
            sb.append(period);
        }

        return sb.toString();
    }

    /**
     * Shortens by replacing every "hr" with "h" and every "min" with "m" in the formatted text, so
     * the result depends on the resource wording; text without those substrings comes back
     * unchanged.
     */
    public static String formatMinutesShortText(int minutes) {
        return formatMinutes(minutes).replace("hr", "h").replace("min", "m");
    }

    /**
     * Maps server result codes to message string resources. getErrorMessageId returns error_system
     * for any code that is not listed.
     */
    private static final HashMap<Integer, Integer> errorMessages = new HashMap() {{
        put(1, R.string.pt_summary_error_no_error);
        put(-2, R.string.upr_error_ope_extensionnotpossible);
        put(-3, R.string.upr_error_ope_platehastowait);
        put(-4, R.string.error_plate_no_rights_unparking);
        put(-5, R.string.pt_summary_error_fine_number_not_found);
        put(-6, R.string.pt_summary_error_fine_type_is_not_payable);
        put(-7, R.string.pt_summary_error_payment_period_has_expired);
        put(-8, R.string.pt_summary_error_fine_number_already_paid);
        put(-11, R.string.ul_error_fail);
        put(-27, R.string.error_session_expired);
        put(-29, R.string.urech_summary_error_invalid_payment_mean);
        put(-30, R.string.urech_summary_error_invalid_code);
        put(-31, R.string.urech_summary_error_expired_code);
        put(-32, R.string.urech_summary_error_code_already_used);
        put(-23, R.string.urech_summary_error_payment_failed);
        put(-24, R.string.urech_summary_error_payment_not_supported);
        put(-28, R.string.upt_error_tariffs_not_available);
        put(-13, R.string.urs_error_first_name);
        put(-14, R.string.urs_error_last_name);
        put(-16, R.string.urs_error_country_code);
        put(-17, R.string.urs_error_cell_number);
        put(-18, R.string.urs_error_email);
        put(-21, R.string.urs_error_cell_number_exists);
        put(-22, R.string.urs_error_email_exists);
        put(-25, R.string.ul_error_invalid_city);
        put(-33, R.string.upsr_error_not_enough_balance);
        put(-34, R.string.upsr_error_resident_parking_exhausted);
        put(-35, R.string.upr_error_ope_expired);
        put(-36, R.string.upr_error_ope_invalidticket_id);
        put(-37, R.string.upr_error_ope_expiredticket_id);
        put(-38, R.string.upr_error_ope_notfound);
        put(-39, R.string.upr_error_ope_alreadyclosed);
        put(-40, R.string.upr_error_ope_alreadyexists);
        put(-41, R.string.upr_error_ope_confirmexecuting); //-41 confirmexecuting
        put(-45, R.string.upr_error_ope_invalidtransfer);
        put(-26, R.string.ul_error_fail);
        put(-45, R.string.upr_error_ope_invalidemail);
        put(-46, R.string.upr_error_ope_invalidemail_disabled);
        put(-44, R.string.upr_error_ope_madridplatform);
        put(-68, R.string.error_restricted_tariff); // -68 error -> error_restricted_tariff
        put(-69, R.string.error69);
        put(-70, R.string.error_plate_in_black_list); // error plateInBlackList
        put(-71, R.string.error_no_parking_required_zero_emissions);
        put(-72, R.string.error_parking_refused_pollution_episode);
        put(-76, R.string.error_incompatible_city_currency);
        put(-77, R.string.error_started_operation_exist_77);
        put(-78, R.string.error_started_operation_not_exist_78);
        put(-79, R.string.error_park_min_time_not_exceeded_79);
        put(-80, R.string.error_near_configurations_not_available_80);
        put(-81, R.string.error_campaign_closed_81);
        put(-82, R.string.error_coupon_cant_be_used_by_existing_users_82);
        put(-83, R.string.error_coupon_has_already_been_used_83);
        put(-86, R.string.error_parking_refused_without_category);
        put(-90, R.string.error_coupon_maximum_daily_use_reached);
        put(-91, R.string.error_coupon_maximum_weekly_use_reached);
        put(-92, R.string.error_coupon_maximum_monthly_use_reached);
        put(-93, R.string.error_coupon_minimum_daily_distint_qrs_not_reached);
        put(-94, R.string.error_coupon_minimum_weekly_distint_qrs_not_reached);
        put(-95, R.string.error_coupon_minimum_monthly_distint_qrs_not_reached);

        put(-84, R.string.error_bsm_not_answering_84);

        put(-101, R.string.error_card_payment_mode_not_applicable);

        put(-104, R.string.upr_error_ope_with_ticket);

        put(-105, R.string.error_occupancy_has_changed);

        put(-106, R.string.modify_plate_is_not_possible);
        put(-107, R.string.error_plate_already_exists);

        put(-15, R.string.error_offstreet_exit_not_exists);
    }};

    /**
     * Maps this provider's result codes to message resources. The lookup method upper-cases the
     * incoming code first, so all keys here are upper case.
     */
    private static final HashMap<String, Integer> payuCallErrorMessages = new HashMap<String, Integer>() {{
        put("ERROR", R.string.payu_error);
        put("APPROVED", R.string.payu_approved);
        put("ANTIFRAUD_REJECTED", R.string.payu_antifraud_rejected);
        put("PAYMENT_NETWORK_REJECTED", R.string.payu_payment_network_rejected);
        put("ENTITY_DECLINED", R.string.payu_entity_declined);
        put("INTERNAL_PAYMENT_PROVIDER_ERROR", R.string.payu_internal_payment_provider_error);
        put("INACTIVE_PAYMENT_PROVIDER", R.string.payu_inactive_payment_provider);
        put("DIGITAL_CERTIFICATE_NOT_FOUND", R.string.payu_digital_certificate_not_found);
        put("INVALID_EXPIRATION_DATE_OR_SECURITY_CODE", R.string.payu_invalid_exp_date_or_sc);
        put("INVALID_RESPONSE_PARTIAL_APPROVAL", R.string.payu_invalid_response_partial_approval);
        put("INSUFFICIENT_FUNDS", R.string.payu_insufficient_funds);
        put("CREDIT_CARD_NOT_AUTHORIZED_FOR_INTERNET_TRANSACTIONS", R.string.payu_credit_card_not_authorized);
        put("INVALID_TRANSACTION", R.string.payu_invalid_transaction);
        put("INVALID_CARD", R.string.payu_invalid_card);
        put("EXPIRED_CARD", R.string.payu_expired_card);
        put("RESTRICTED_CARD", R.string.payu_restricted_card);
        put("CONTACT_THE_ENTITY", R.string.payu_contact_the_entity);
        put("REPEAT_TRANSACTION", R.string.payu_repeat_transaction);
        put("ENTITY_MESSAGING_ERROR", R.string.payu_entity_messaging_error);
        put("BANK_UNREACHABLE", R.string.payu_bank_unreachable);
        put("EXCEEDED_AMOUNT", R.string.payu_exceeded_amount);
        put("NOT_ACCEPTED_TRANSACTION", R.string.payu_not_accepted_transaction);
        put("ERROR_CONVERTING_TRANSACTION_AMOUNTS", R.string.payu_error_converting_trans_amo);
        put("EXPIRED_TRANSACTION", R.string.payu_expired_transaction);
        put("PENDING_TRANSACTION_REVIEW", R.string.payu_pending_transaction_review);
        put("PENDING_TRANSACTION_CONFIRMATION", R.string.payu_pending_transaction_confirmation);
        put("PENDING_TRANSACTION_TRANSMISSION", R.string.payu_pending_transaction_transmission);
        put("PAYMENT_NETWORK_BAD_RESPONSE", R.string.payu_payment_network_bad_resp);
        put("PAYMENT_NETWORK_NO_CONNECTION", R.string.payu_payment_network_no_connection);
        put("PAYMENT_NETWORK_NO_RESPONSE", R.string.payu_payment_network_no_response);
        put("FIX_NOT_REQUIRED", R.string.payu_fix_not_required);
        put("AUTOMATICALLY_FIXED_AND_SUCCESS_REVERSAL", R.string.payu_automatically_fixed_succes_rev);
        put("AUTOMATICALLY_FIXED_AND_UNSUCCESS_REVERSAL", R.string.payu_automatically_fixed_unsucces_rev);
        put("AUTOMATIC_FIXED_NOT_SUPPORTED", R.string.payu_automatically_fixed_not_sup);
        put("NOT_FIXED_FOR_ERROR_STATE", R.string.payu_not_fixed_for_error_state);
        put("ERROR_FIXING_AND_REVERSING", R.string.payu_error_fixing_and_reversing);
        put("ERROR_FIXING_INCOMPLETE_DATA", R.string.payu_error_fixing_incomplete_data);

        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    /**
     * Each of the per-provider tables from here on maps only INVALID_DATETIME, so its lookup
     * method returns the caller's default for every other code.
     */
    private static final HashMap<String, Integer> iecisaCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> ekashuCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> monerisCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> paypalCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> paysafeCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> stripeCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    private static final HashMap<String, Integer> transbankCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> redsysCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
 private static final HashMap<String, Integer> mercadopagoCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> paymayaCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> windcaveCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> parkeaCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> allsecureCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};
    private static final HashMap<String, Integer> paygateCallErrorMessages = new HashMap<String, Integer>() {{
        put("INVALID_DATETIME", R.string.mobile_invalid_datetime);
    }};

    /**
     * Any code not in the table gives error_system. Example: -27 gives error_session_expired, and
     * -3000 gives error_system.
     */
    public static int getErrorMessageId(int error) {
        int nMessage = R.string.error_system;

        if (errorMessages.containsKey(error)) nMessage = errorMessages.get(error);

        return nMessage;
    }

    /**
     * Upper-cases the code before the lookup, so "insufficient_funds" matches INSUFFICIENT_FUNDS
     * and returns the payu_insufficient_funds text. resultCode must be non-null. An unknown code
     * returns defaultValue, and so does a known code when context is null.
     */
    public static String getPayuErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (payuCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = payuCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    /**
     * Works the same way as getPayuErrorMessage but against this provider's one-entry table; the
     * provider methods below follow the same pattern.
     */
    public static String getIecisaErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (iecisaCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = iecisaCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getEkashuErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (ekashuCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = ekashuCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getMonerisErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (monerisCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = monerisCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getPaypalErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (paypalCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = paypalCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getPaysafeErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (paysafeCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = paysafeCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getStripeErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (stripeCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = stripeCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getTransbankErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (transbankCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = transbankCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getRedsysErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (redsysCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = redsysCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    public static String getMercadoPagoErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (mercadopagoCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = mercadopagoCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }
    public static String getPayMayaErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (paymayaCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = mercadopagoCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }
    public static String getWindcaveErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (windcaveCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = windcaveCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }
    public static String getParkeaPagoErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (parkeaCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = parkeaCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }
    public static String getAllsecureErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (allsecureCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = allsecureCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }
    public static String getPaygateErrorMessage(String resultCode, String defaultValue, Context context) {
        String result = defaultValue;
        resultCode = resultCode.toUpperCase();
        if (paygateCallErrorMessages.containsKey(resultCode)) {
            if (context != null) {
                int nMessage = paygateCallErrorMessages.get(resultCode);
                result = context.getString(nMessage);
            }
        }
        return result;
    }

    /**
     * Reads a 12-character string of two digits each for hour, minute, second, day, month and
     * two-digit year. Null or empty input returns null.
     */
    public static DateTime getDateTimeFromString(String dateTime) {
        DateTime dateValue = null;

        if (!TextUtils.isEmpty(dateTime)) {
            // User data
            UserInfo userInfo = UserModel.single().getUserInfo();

            // For users whose country code is 135, the fields are cut out by position and the
            // two-digit year is counted from 2000. A shorter string throws
            // StringIndexOutOfBoundsException, and non-digits throw NumberFormatException.
            if ((userInfo != null) && (userInfo.getUserData() != null) && (userInfo.getUserData().userCountryCode == 135)) {
                // For this country the date is always read in the GMT-6 time zone
                int hour = Integer.parseInt(dateTime.substring(0, 2));
                int minutes = Integer.parseInt(dateTime.substring(2, 4));
                int seconds = Integer.parseInt(dateTime.substring(4, 6));

                int day = Integer.parseInt(dateTime.substring(6, 8));
                int month = Integer.parseInt(dateTime.substring(8, 10));
                int year = Integer.parseInt(dateTime.substring(10, 12));
                year = year + 2000;

                DateTimeZone tz = DateTimeZone.forTimeZone(TimeZone.getTimeZone("GMT-6"));
                dateValue = new DateTime(year, month, day, hour, minutes, seconds, tz);
            } else {
                // Other users get the same layout parsed by Joda in the default time zone. A
                // string that does not fit the pattern throws IllegalArgumentException.
                DateTimeFormatter formatter = DateTimeFormat.forPattern("HHmmssddMMyy");
                dateValue = DateTime.parse(dateTime, formatter);
            }
        }

        return dateValue;
    }

    /**
     * Writes the same HHmmssddMMyy layout that getDateTimeFromString reads, or an empty string for
     * null.
     */
    public static String formatNormalizedDate(DateTime dateValue) {
        String str = "";

        if (dateValue != null) {
            str = dateValue.toString("HHmmssddMMyy");
        }

        return str;
    }

    public static String formatDateShort(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDateShort(dateValue);
    }

    /**
     * Uses Joda's short date style for the default locale, and returns an empty string for null.
     */
    public static String formatDateShort(DateTime dateTime) {
        String str = "";

        if (dateTime != null) {
            str = DateTimeFormat.shortDate().print(dateTime);
        }

        return str;
    }

    public static String formatDate(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDate(dateValue);
    }

    /**
     * Unlike formatDateShort, this returns null rather than an empty string for a null date;
     * formatDateWithDayName does the same.
     */
    public static String formatDate(DateTime dateTime) {
        String str = null;

        if (dateTime != null) {
            str = DateTimeFormat.mediumDate().print(dateTime);
        }

        return str;
    }

    public static String formatDateWithDayName(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDateWithDayName(dateValue);
    }

    public static String formatDateWithDayName(DateTime dateTime) {
        String str = null;

        if (dateTime != null) {
            str = DateTimeFormat.fullDate().print(dateTime);
        }

        return str;
    }

    /**
     * Reads the system 12/24-hour setting. A missing or empty value counts as 24-hour, and
     * otherwise only the exact string "24" does.
     */
    public static boolean timeIn24format() {
        ContentResolver cResolver = com.telvero.utilslib.IntegraApp.getContext().getContentResolver();

        String strTimeFormat = Settings.System.getString(cResolver, Settings.System.TIME_12_24);
        return TextUtils.isEmpty(strTimeFormat) || (strTimeFormat.equals("24"));
    }

    public static String formatTime(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatTime(dateValue);
    }

    /**
     * Uses Joda's short time style for the default locale, with an empty string for null.
     */
    public static String formatTime(DateTime dateTime) {
        String str = "";

        if (dateTime != null) {
            str = DateTimeFormat.shortTime().print(dateTime);
        }

        return str;
    }

    public static String formatTimeDate(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatTimeDate(dateValue);
    }

    public static String formatTimeDate(DateTime dateTime) {
        return UiUtils.formatDate(dateTime) + " | " + UiUtils.formatTime(dateTime);
    }

    /**
     * The day label from getToday ends in a newline, so the label is on the first line and the
     * medium date on the second.
     */
    public static String formatParkingDate(DateTime dateTime, Activity activity) {
        String str = "";

        if (dateTime != null) {
            str = UiUtils.getToday(dateTime, true, activity) + UiUtils.formatDate(dateTime);
        }

        return str;
    }

    public static String formatTimeWithToday(String dateTime, Activity activity) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatTimeWithToday(dateValue, activity);
    }

    /**
     * Puts the time first and the day label second, so getToday's trailing newline ends the
     * string.
     */
    public static String formatTimeWithToday(DateTime dateTime, Activity activity) {
        return UiUtils.formatTime(dateTime) + " - " + UiUtils.getToday(dateTime, true, activity);
    }

    public static String formatDateWithMonthDay(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDateWithMonthDay(dateValue);
    }

    /**
     * Prints the full month name followed by the day without padding, using Joda's default locale.
     */
    public static String formatDateWithMonthDay(DateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MMMM d");

        return formatter.print(dateTime);
    }

    public static String formatDateWithMonthOnly(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDateWithMonthOnly(dateValue);
    }

    public static String formatDateWithMonthOnly(DateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("MMMM");

        return formatter.print(dateTime);
    }

    public static String formatDateWithDayNumber(String dateTime) {
        DateTime dateValue = getDateTimeFromString(dateTime);

        return formatDateWithDayNumber(dateValue);
    }

    /**
     * The dd pattern pads the day to two digits, so day 5 prints as 05.
     */
    public static String formatDateWithDayNumber(DateTime dateTime) {
        DateTimeFormatter formatter = DateTimeFormat.forPattern("dd");

        return formatter.print(dateTime);
    }

    /**
     * date_days holds labels separated by |. Indexes 0 to 6 are chosen by Joda's day of week,
     * where Monday is 1 and so reads index 0, and indexes 7 and 8 serve today and tomorrow. Today
     * and tomorrow are matched by day, month and year against DateTime.now(). Example: a Wednesday
     * that is neither reads dates[2]. When showTime is false only a newline is returned, and a
     * null date or activity returns an empty string.
     */
    public static String getToday(DateTime dateTime, boolean showTime, Activity activity) {
        String date = "";

        if ((dateTime != null) && (activity != null)) {
            // The pipe is quoted because split takes a regular expression, in which a bare |
            // matches the empty string and would split between every character.
            String[] dates = activity.getString(R.string.date_days).split("\\Q|\\E");
            DateTime dateTimeNow = DateTime.now();
            DateTime dateTimeTomorrow = dateTimeNow.plusDays(1);

            if (showTime) {
                if ((dateTime.dayOfMonth().get() == dateTimeNow.dayOfMonth().get()) && (dateTime.monthOfYear().get() == dateTimeNow.monthOfYear().get()) && (dateTime.year().get() == dateTimeNow.year().get())) {
                    date = dates[7] + "\n";
                } else if ((dateTime.dayOfMonth().get() == dateTimeTomorrow.dayOfMonth().get()) && (dateTime.monthOfYear().get() == dateTimeTomorrow.monthOfYear().get()) && (dateTime.year().get() == dateTimeTomorrow.year().get())) {
                    date = dates[8] + "\n";

                } else {
                    date = dates[dateTime.dayOfWeek().get() - 1] + "\n";
                }
            } else {
                date = "\n";
            }
        }

        return date;
    }

    /**
     * Parses with DateTimeUtils.getFromString rather than getDateTimeFromString, so the string
     * must be in whatever form that helper accepts.
     */
    public static String getDayName(String dateTime, Activity activity) {
        DateTime dateValue = DateTimeUtils.getFromString(dateTime);

        return getDayName(dateValue, activity);
    }

    /**
     * Has no null checks, so dateTime and activity must be non-null. Uses the same date_days index
     * scheme as getToday; Sunday, day 7, reads index 6.
     */
    public static String getDayName(DateTime dateTime, Activity activity) {
        String[] dates = activity.getString(R.string.date_days).split("\\Q|\\E");

        return dates[dateTime.dayOfWeek().get() - 1];
    }

    /**
     * A gap of 0 days, or a past day, hides the container. A gap of 1 shows the "tomorrow" text with a red tint on
     * the icon. Any other gap shows the "in n days" text with an orange tint.
     */
    public static void showDayName(DateTime time, int viewContainerId, int vievText, int viewIcon, AQuery aq, Context ctx) {
        int daysGap = DateTimeUtils.numDaysToDate(time);

        String dayName = "";
        String clrCode = "";
        if (daysGap <= 0) {
            dayName = "";
            clrCode = "";
        } else if (daysGap == 1) {
            dayName = ctx.getString(R.string.tomorrow);
            clrCode = "#FF4C5A";
        } else {
            dayName = String.format(ctx.getString(R.string.in_n_days), String.valueOf(daysGap));
            clrCode = "#FF822E";
        }

        if (TextUtils.isEmpty(dayName)) {
            aq.id(viewContainerId).gone();
        } else {
            aq.id(vievText).text(dayName);
            // The color string is parsed on every call and set as the tint of the icon's
            // ImageView. The container is made visible only after the text and tint are in place.
            aq.id(viewIcon).getImageView().setImageTintList(ColorStateList.valueOf(Color.parseColor(clrCode)));
            aq.id(viewContainerId).visible();
        }
    }

    public static String getMonthName(String dateTime, Activity activity) {
        DateTime dateValue = DateTimeUtils.getFromString(dateTime);

        return getMonthName(dateValue, activity);
    }

    /**
     * date_months is split on | and indexed by month number minus one, so month 1 reads index 0. A
     * null date or activity returns an empty string.
     */
    public static String getMonthName(DateTime date, Activity activity) {
        String dateText = "";
        if ((date != null) && (activity != null)) {
            String[] months = activity.getString(R.string.date_months).split("\\Q|\\E");

            dateText = months[date.monthOfYear().get() - 1];
        }

        return dateText;
    }

    /**
     * Only 1, 21, 31, 2, 22, 3 and 23 get a special suffix. Every other value gets "th", including
     * 11, 12 and 13 and anything outside 1 to 31.
     */
    public static String getOrdinalString(int date) {
        if (date == 1 || date == 21 || date == 31) {
            return "st";
        } else if (date == 2 || date == 22) {
            return "nd";
        } else if (date == 3 || date == 23) {
            return "rd";
        }

        return "th";
    }

    /**
     * Counts both ends: Joda's whole-day difference plus one. The same day gives 1 and consecutive
     * days give 2, and only complete 24-hour spans add to the difference.
     */
    public static String getDaysBetweenDates(DateTime startDate, DateTime endDate, Activity activity) {
        int daysBetween = Days.daysBetween(startDate, endDate).getDays();
        daysBetween++;

        return String.format(activity.getString(R.string.paid_days), String.valueOf(daysBetween));
    }

    /**
     * Takes the whole seconds from start to end. When end is before start the count is negative,
     * and getTimeFromSeconds prints it as "0 s".
     */
    public static String getTimeBeetweenDates(DateTime startDate, DateTime endDate) {
        int allSeconds = Seconds.secondsBetween(startDate, endDate).getSeconds();

        return getTimeFromSeconds(allSeconds);
    }

    public static String getTimeFromMinutes(int totalMins) {
        int totalSeconds = totalMins * 60;

        return getTimeFromSeconds(totalSeconds);
    }

    /**
     * Below 60 seconds only seconds are printed; from 60 seconds on, minutes come first and then
     * the remaining seconds. Above 60 minutes the minutes go through formatMinutesShortText: 3725
     * s is 62 minutes plus 5 s, so the short hour-and-minute text is followed by " 5 s". Exactly
     * 3600 s stays "60 m 0 s" because the test is strictly greater.
     */
    public static String getTimeFromSeconds(int allSeconds) {
        StringBuilder sb = new StringBuilder();
        if (allSeconds >= 60) {
            final String minute = " m";

            int totalMins = allSeconds / 60;
            if (totalMins > 60) {
                sb.append(formatMinutesShortText(totalMins));
            } else {
                sb.append(totalMins).append(minute);
            }

            final String second = " s";
            sb.append(" ").append(allSeconds % 60).append(second);
        } else if (allSeconds >= 0) {
            final String second = " s";
            sb.append(allSeconds).append(second);
        } else {
            sb.append("0 s");
        }

        return sb.toString();
    }

    /**
     * Writes PNG data to the given path. PNG is lossless, so the quality value 90 has no effect.
     * An IOException, including a path that cannot be opened, is printed and swallowed.
     */
    public static void savePic(Bitmap bitmap, String strFileName) {
        try {
            FileOutputStream fos = new FileOutputStream(strFileName);
            bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Used on versions before Android 13. Creates a Screenshots folder under external storage,
     * names the file from the current time in yyyyMMdd_HHmmss form and saves the capture through
     * savePic. It then hides the view behind a progress dialog for one second as feedback, as
     * blinkView does. Only NullPointerException is caught here.
     */
    public static void saveCapture(final View view, Activity activity) {
        Bitmap bitmap = null;
        try {
            File folder = new File(Environment.getExternalStorageDirectory(),"Screenshots");
            if (!folder.exists()) {
                folder.mkdirs();
            }

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            final String strFile = new File(Environment.getExternalStorageDirectory(),"Screenshots") + "/"
                    + timeStamp + ".jpg";

            bitmap = takeScreenShot(view);
            UiUtils.savePic(bitmap, strFile);

            view.setVisibility(View.INVISIBLE);
            final ProgressWindowDialog dlgProgress = ProgressWindowDialog.show("",activity);
            // new Handler() binds to the calling thread's Looper, so this method has to be called
            // from a thread that has one, normally the main thread.
            Handler h = new Handler();
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    view.setVisibility(View.VISIBLE);
                    dlgProgress.dismiss();
                }
            },1000);

        }catch(NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when WRITE_EXTERNAL_STORAGE is granted. saveScreenshot uses it to choose between
     * saving now and requesting the permission.
     */
    public static boolean isStoragePermissionGranted(Activity activity) {
        return activity.checkSelfPermission(
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isCameraPermissionGranted(Activity activity) {
        return activity.checkSelfPermission(
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Captures the view, adds it to the shared image store through
     * MediaStore.Images.Media.insertImage, and offers the returned content Uri through a chooser
     * to apps that handle ACTION_SEND with image/png. Every exception is swallowed, including the
     * one from Uri.parse when insertImage returns null, and in that case no chooser appears.
     */
    public static void sendCapture(Activity activity, View v) {
        try {
            final Bitmap bitmap = takeScreenShot(v);

            ContentResolver cResolver = activity.getContentResolver();
            String path = MediaStore.Images.Media.insertImage(cResolver, bitmap, "", null);
            Uri screenshotUri = Uri.parse(path);
            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            emailIntent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            emailIntent.setType("image/png");
            activity.startActivity(Intent.createChooser(emailIntent, "Send using"));
        }catch(Exception ex){
        }
    }

    /**
     * Returns whether Integer.valueOf accepts the string. Null, empty, decimal and out-of-range
     * values all throw NumberFormatException and so give false.
     */
    public static boolean tryParseInt(String value) {
        try {
            Integer.valueOf(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * A card subtype that the enum recognises picks a specific drawable; one without a case in the
     * switch keeps the unknown-card icon. When fromString yields pmstUndefined, the raw string
     * goes to getCreditCardTypeImage, and a return of 0 there also keeps the unknown icon.
     */
    public static int getCreditCardImage(String cardType) {
        int result = R.drawable.ic_credit_card_unknown;

        Enums.ePaymentMeanSubType ePmst = Enums.ePaymentMeanSubType.fromString(cardType);
        if (ePmst != Enums.ePaymentMeanSubType.pmstUndefined) {
            switch (ePmst) {
                case pmstMasterCard:
                    result = R.drawable.ic_credit_card_mastercard;
                    break;
                case pmstVisa:
                    result = R.drawable.ic_credit_card_visa;
                    break;
                case pmstDiscover:
                    result = R.drawable.ic_credit_card_discover;
                    break;
                case pmstAmex:
                    result = R.drawable.ic_credit_card_american_express;
                    break;
                case pmstJCB:
                    result = R.drawable.ic_credit_card_jcb;
                    break;
                case pmstMercadoPagoPro:
                    result = R.drawable.ic_recharge_add_mercadopago;
                    break;
            }
        } else {
            int ret = getCreditCardTypeImage(cardType);
            if (ret != 0) {
                result = ret;
            }
        }

        return result;
    }

    /**
     * Matches exact lowercase keys and returns 0 as the no-match value that getCreditCardImage
     * checks for. A null type throws NullPointerException, since a switch on a String calls
     * hashCode.
     */
    public static int getCreditCardTypeImage(String type)
    {
        switch (type) {
            case "card":
                return R.drawable.ic_recharge_menu_addcard;
            case "wallet":
                return R.drawable.ic_recharge_menu_mercadopago;
            case "parkea_p2c":
                return R.drawable.pagomovil_24px;
            default:
                return 0;
        }
    }

    /**
     * From API 33 on, the capture goes into MediaStore and the view then blinks as feedback; no
     * storage permission is checked on this path. Earlier versions save through saveCapture when
     * the storage permission is held. Otherwise they request it with REQUEST_CAPTURE and save
     * nothing on this call. A null activity does nothing.
     */
    public static void saveScreenshot(View view, Activity activity) {
        if (activity != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                Bitmap screenshot = takeScreenShot(view);
                if (screenshot != null) {
                    // The display name is a fixed prefix plus the ISO-format text of the current
                    // Joda DateTime.
                    saveBitmapIntoGallery(activity, screenshot, Bitmap.CompressFormat.PNG, "image/png", "Blinkay_" + DateTime.now());

                    blinkView(view, activity);
                }
            } else {
                if (isStoragePermissionGranted(activity)) {
                    UiUtils.saveCapture(view, activity);
                } else {
                    ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.
                            WRITE_EXTERNAL_STORAGE}, REQUEST_CAPTURE);
                }
            }
        }
    }

    /**
     * Renders the view through its drawing cache, then crops off a top strip as tall as the top of
     * the window's visible frame, which is read as the status bar height. Example: a 1080x2000
     * view with a frame top of 60 gives a 1080x1940 bitmap taken from y 60.
     */
    public static Bitmap takeScreenShot(View view) {
        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();
        Bitmap bitmap = view.getDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;

        Bitmap bitmap1 = Bitmap.createBitmap(bitmap, 0, statusBarHeight, view.getWidth(), view.getHeight() - statusBarHeight);

        view.destroyDrawingCache();
        return bitmap1;
    }

    /**
     * Converts meters to kilometers with two decimals, so 1534 gives "1.53 Km" where the default
     * locale uses a decimal point; the separator follows the default locale.
     */
    public static String formatDistance(float distance) {
        return String.format("%.2f Km", (float)(distance/1000.0f));
    }

    public static void moveScrollViewToBottom(final ScrollView scrollView) {
    }

    /**
     * The root view's layout params must be WindowManager.LayoutParams, which holds when that root
     * was added as a window; otherwise the cast throws ClassCastException. Sets the dim-behind
     * flag with a dim amount of 0.3 and applies the change with updateViewLayout.
     */
    public static void dimBehind(View v) {
        View container = v.getRootView();
        WindowManager wm = (WindowManager)v.getContext().getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams)container.getLayoutParams();

        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = 0.3f;
        wm.updateViewLayout(container, p);
    }

    /**
     * Hides the view and shows a progress dialog with an empty message. After 1000 ms the calling
     * thread's Handler restores the view and dismisses the dialog, so this must run on a thread
     * that has a Looper.
     */
    public static void blinkView(View v, Activity activity) {
        v.setVisibility(View.INVISIBLE);
        final ProgressWindowDialog dlgProgress = ProgressWindowDialog.show("", activity);
        Handler h = new Handler();
        h.postDelayed(() -> {
            v.setVisibility(View.VISIBLE);
            dlgProgress.dismiss();
        }, 1000);
    }

    /**
     * Creates a MediaStore entry under DCIM with the given name and MIME type, opens its output
     * stream and compresses the bitmap into it at quality 95. RELATIVE_PATH needs API 29, and the
     * only caller runs it from API 33. On success the new content Uri is returned; any failure
     * becomes an IOException, and the method returns null.
     */
    private static Uri saveBitmapIntoGallery(@NonNull Context context, @NonNull Bitmap bitmap, @NonNull Bitmap.CompressFormat format, @NonNull String mimeType, @NonNull String displayName) {
        final ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, displayName);
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);

        final ContentResolver resolver = context.getContentResolver();
        Uri uri = null;

        try {
            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri == null) {
                throw new IOException("Failed to create new MediaStore record.");
            }

            // try-with-resources closes the stream even when compress fails, and the close happens
            // before the catch block deletes the entry.
            try (final OutputStream stream = resolver.openOutputStream(uri)) {
                if (stream == null) {
                    throw new IOException("Failed to open output stream.");
                }

                // compress reports a failure by returning false rather than by throwing, so that
                // case is turned into an IOException to use the same cleanup.
                if (!bitmap.compress(format, 95, stream)) {
                    throw new IOException("Failed to save bitmap.");
                }
            }

        } catch (IOException e) {
            if (uri != null) {
                // Don't leave an orphan entry in the MediaStore
                resolver.delete(uri, null, null);
            }

            return null;
        }

        return uri;
    }
}
