/*
 * Maps the account and session data, under the JSON keys given in its SerializedName annotations,
 * onto one Gson-bound object with nested types for city services and user messages. Most accessors
 * read stored fields. The derived ones return -1 when a number cannot be parsed, or return an
 * empty list when a nested part is missing. setBalance keeps the balance, paymentStatus and
 * balanceTimeStamp in step. paymentGatewayIs reads the shared instance held by UserModel rather
 * than a passed object.
 */
package com.telvero.privatelib.api.model;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.SignUpStep1Response;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class UserInfo {

    /**
     * Gson applies these keys in both directions: UserModel writes this whole object to JSON with
     * them and reads it back with them, so renaming a key changes the stored form as well.
     */
    @SerializedName("SessionID")
    public String sessionId;

    @SerializedName("bal")
    private int balance;

    @SerializedName(value = "time_bal")
    private int timeBalance;

    @SerializedName(value = "balaver")
    private int balanceAverage;

    @SerializedName(value = "BALCUR")
    private int balanceCurrency;

    @SerializedName(value = "cityDatetime")
    public String cityDatetime;

    @SerializedName(value = "paymode")
    private int paymentMode;

    @SerializedName(value = "paybaldue")
    private int paymentBalanceDue;

    @SerializedName(value = "refund_balance_type")
    private int refundBalanceType;

    @SerializedName(value = "sessiontimeout")
    private int sessiontimeout;

    @SerializedName(value = "cityZONES")
    private String cityZones;

    /**
     * Whatever value is loaded here is replaced by setBalance, which sets 0 for a negative balance
     * and 1 otherwise.
     */
    @SerializedName(value = "PAYSTATUS")
    private int paymentStatus;

    @SerializedName(value = "OPEUSERID")
    private String userUniqueId;

    @SerializedName(value = "cur_city")
    private String cityCurrency;

    @SerializedName(value = "cur")
    private String currency;

    @SerializedName(value = "usr_cur_id")
    public String usr_cur_id;

    @SerializedName(value = "usr_cou_id")
    public String usr_cou_id;

    @SerializedName(value = "cityShortDesc")
    private String cityDescription;

    @SerializedName(value = "cityVERS")
    private String cityVersion;

    @SerializedName(value = "cityID")
    private String cityId;

    @SerializedName(value = "ucode")
    private String ucode;

    /**
     * setBalance overwrites this with the current simplified date on every call;
     * setBalanceTimeStamp can set it directly.
     */
    @SerializedName(value = "baldate")
    private String balanceTimeStamp;

    @SerializedName(value = "@urlmarketvers")
    public Integer updateVersion;           // new app version

    @SerializedName(value = "userDATA")
    private UserData userData;

    @SerializedName(value = "userMSG")
    private UserMSG userMessages;

    @SerializedName(value = "shopkeeperstatus")
    public String shopKeeperStatus;

    @SerializedName(value = "utc_offset")
    public int utcoffset;

    @SerializedName("url1")
    public String url1;

    @SerializedName("url2")
    public String url2;

    @SerializedName("questions")
    public SignUpStep1Response.Questions questions;

    /**
     * Without an annotation Gson uses the field name itself as the key, here and for
     * urlmarketvers.
     */
    public String bckwsurl;

    public String urlmarketvers;

    @SerializedName("sharemessage")
    public String shareMessage;

    //Cities Service List
    @SerializedName(value = "CityServiceList")
    public CityServiceList cityServiceList;

    @SerializedName("StreetSectionsPackageVersion")
    public int streetSectionsPackageVersion;

    @SerializedName("StreetSectionsPackageURL")
    public String streetSectionsPackageURL;

    /**
     * Not transient, so it is included in the JSON that UserModel stores; nothing in this class
     * assigns it.
     */
    public Date userDataFetchedDate;

     /**
      * True only when questions, its list and at least one entry all exist; a null or empty list
      * gives false.
      */
     public boolean legaltermsIsEnabled() {
        return ((questions != null) && (questions.questionList != null) && (questions.questionList.size() > 0));
    }

    /**
     * The string codes are the values compared against shopKeeperStatus.
     */
    public enum eShopKeeperStatus {

        USER_IS_NOT_SHOP_KEEPER("0"),
        USER_WAITING_FOR_TO_BE_SHOP_KEEPER("1"),
        USER_IS_SHOP_KEEPER("2");

        public final String eValue;

        eShopKeeperStatus(String eValue) {
            this.eValue = eValue;
        }

        public String getValue() {
            return eValue;
        }
    }

    /**
     * The constant is the receiver of equals, so a null shopKeeperStatus yields false instead of
     * throwing.
     */
    public boolean userIsShopKeeper(){
        return UserInfo.eShopKeeperStatus.USER_IS_SHOP_KEEPER.getValue().equals(shopKeeperStatus);
    }

    public boolean userIsWaitingToBeShopKeeper(){
        return UserInfo.eShopKeeperStatus.USER_WAITING_FOR_TO_BE_SHOP_KEEPER.getValue().equals(shopKeeperStatus);
    }

    public int getBalance() {
        return balance;
    }

    /**
     * Example: setBalance(-50) gives paymentStatus 0, and setBalance(0) gives 1 because zero is
     * not negative. The timestamp is renewed on every call, even if the value has not changed.
     */
    public void setBalance(int value){
        balance = value;
        if (balance < 0){
            paymentStatus = 0;
        } else {
            paymentStatus = 1;
        }
        balanceTimeStamp = DateTimeUtils.getSimplifiedPlainCurrentDate();
    }

    public int getBalanceTime() {
        return timeBalance;
    }

    public void setBalanceTime(int value){
        timeBalance = value;
    }

    public int getSessiontimeout(){
        return sessiontimeout;
    }

    public String getCityId() {
        return cityId;
    }

    /**
     * "42" gives 42. A null cityId gives -1 without logging. A non-numeric value such as "12a" is
     * logged and also gives -1.
     */
    public int getIntCityId() {
        try {
            String city = getCityId();
            if(city != null)
                return Integer.parseInt(city);
        } catch (Exception e) {
            com.telvero.utilslib.Log.e("UserInfo", Log.getStackTraceString(e));
        }
        return -1;
    }

    public String getCityDescription() {
        return cityDescription;
    }

    public String getCurrency() {
        return currency;
    }

    public String getCityCurrency() {
        return cityCurrency;
    }

    public void setUtcOffset(int utcOffset) {
        utcoffset = utcOffset;
    }

    /**
     * When every link in the chain is present, the stored list itself is returned, so removing
     * from it changes this object; otherwise a fresh empty list is returned and changes to it are
     * not kept.
     */
    public List<UserMessage> getUserMessages(){
        if (userMessages != null && userMessages.getUserticks() != null && userMessages.getUserticks().getMessages() != null)
            return userMessages.getUserticks().getMessages();
        else
            return new ArrayList<>();
    }

    /**
     * Returns the stored plate list itself when present, or a new empty list if userData or either
     * nested level is null.
     */
    public List<UserDataCommon.UserLicencePlate> getUserPlateNumbers() {
        ArrayList<UserDataCommon.UserLicencePlate> emptyArrayList = new ArrayList<>();
        if (userData != null && userData.userLicensePlates != null && userData.userLicensePlates.licensePlates != null){
            return userData.userLicensePlates.licensePlates;
        }
        return emptyArrayList;
    }

    /**
     * The empty list is used only when userData or userLicensePlatesWarning is null; otherwise the
     * stored licensePlatesWarning list is handed back as is.
     */
    public List<Integer> getUserPlateNumbersWarning() {
        List<Integer> emptyList = new ArrayList<>();
        if (userData != null && userData.userLicensePlatesWarning != null){
            return userData.userLicensePlatesWarning.licensePlatesWarning;
        }
        return emptyList;
    }

    /**
     * Defaults to true when the flag is absent; only exactly 1 counts as true, so 0 or 2 give
     * false.
     */
    public boolean confirmBeforeRemoving() {
        if (userData != null && userData.confirmBeforeDelete != null){
            return userData.confirmBeforeDelete == 1;
        }
        return true;
    }

    public UserData getUserData() {
        return userData;
    }

    public CityServiceList getCityServiceList(){
        return cityServiceList;
    }

    public void setUserData(UserData _userData){
        userData = _userData;
    }

    public class Service {

        @SerializedName("TypeOfServiceType") public String typeOfServiceType;
        @SerializedName("IdServiceType") public String idServiceType;
        @SerializedName("Description") public String description;
        @SerializedName("LongDescription") public String longDescription;
        @SerializedName("InitializationType") public String initializationType;

        /**
         * Gives -1 for a null or non-numeric value; the same rule applies to
         * getInitializationType.
         */
        public int getTypeOfServiceType() {
            try {
                return Integer.parseInt(typeOfServiceType);
            } catch (Exception e) {
                return -1;
            }
        }

        public int getInitializationType() {
            try {
                return Integer.parseInt(initializationType);
            } catch (Exception e) {
                return -1;
            }
        }
    }

    /**
     * Gson fills serviceList from the JSON array under the "Service" key.
     */
    public class CityServiceList {
        @SerializedName("Service") public List<UserInfo.Service> serviceList;
    }

    public int getBalanceAverage() {
        return balanceAverage;
    }

    public String getBalanceTimeStamp() {
        return balanceTimeStamp;
    }

    public int getPaymentStatus() {
        return paymentStatus;
    }

    public String getUserUniqueId() {
        return userUniqueId;
    }

    public int getBalanceCurrency() {
        return balanceCurrency;
    }

    public void setBalanceCurrency(int value){
        balanceCurrency = value;
    }

    public void setCityDatetime(String value){
        cityDatetime = value;
    }

    public void setShopKeeperStatus(String value){
        shopKeeperStatus = value;
    }

    public int getPaymentMode() {
        return paymentMode;
    }

    /**
     * The codes run from -1 to 9; getPaymentMode returns the raw int and does no conversion to
     * this enum.
     */
    public enum ePaymentMethod {
        WITHOUT_SUSCRIPTIONTYPE(-1),
        PREPAY_WITHOUT_PAYMETHOD_CURRENTLY(0),
        PAYMENT_METHOD_CARD_RECURRENT(1),
        PAYMENT_METHOD_PAYPAL_RECURRENT(2),
        PAYMENT_METHOD_CARD(3),
        PAYMENT_METHOD_PAYPAL(4),
        PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY(5),
        PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY(6),
        PAYPERTRANSACTION_WITH_PAYPAL_CURRENTLY(7),
        PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY(8),
        PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY(9);

        public final int eValue;

        ePaymentMethod(int eValue) { this.eValue = eValue; }

        public int getValue() { return eValue; }

    }

    public int getPaymentBalanceDue() {
        return paymentBalanceDue;
    }

    public void setBalanceTimeStamp(String value) {
        balanceTimeStamp = value;
    }

    /**
     * The raw refundBalanceType int is mapped through Enums.eBalanceType.fromInteger, where the
     * mapping lives.
     */
    public Enums.eBalanceType getBalanceType(){ return Enums.eBalanceType.fromInteger(refundBalanceType); }

    /**
     * compareTo("") is nonzero exactly when the string is non-empty, so this means non-null and
     * non-empty.
     */
    public boolean thereIsWebServiceURL(){
        return (bckwsurl != null && bckwsurl.compareTo("") != 0);
    }

    /**
     * Goes through UserModel.single().getUserInfo(), which loads from preferences and signs out if
     * nothing is stored. The stored gateway string is parsed to a provider and compared by
     * getValue, not by identity.
     */
    public static boolean paymentGatewayIs(final Enums.CreditCardProvider aProvider){
        final UserInfo info = UserModel.single().getUserInfo();
        return (info != null && info.getUserData() != null && Enums.CreditCardProvider.fromString(info.getUserData().payment_gateway_ccprovider).getValue() == aProvider.getValue());
    }

    /**
     * getUserMessages walks from here through Usertrick to its list, matching the nesting
     * "userticks" then "usertick" in the JSON.
     */
    public class UserMSG {

        @SerializedName(value = "userticks")
        private Usertrick userticks;

        public Usertrick getUserticks() {
            return userticks;
        }

    }

    public class Usertrick {

        @SerializedName(value = "usertick")
        private List<UserMessage> messages;

        public List<UserMessage> getMessages() {
            return messages;
        }

    }

}
