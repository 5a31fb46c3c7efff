/*
 * Models the user profile received as JSON under Gson key names, with nested types for plates,
 * plate warnings, preferences, preferred plates and favourite areas. Most fields are public and
 * filled directly. The methods answer payment questions (card, PayPal, recurring charge, no
 * payment data) by comparing the integer paymentMethod with UserInfo.ePaymentMethod values.
 * Getters on nested types create empty lists on first use, or fall back to defaults when a string
 * will not parse.
 */
package com.telvero.privatelib.api.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.telvero.utilslib.Enums;

import java.util.ArrayList;
import java.util.List;

public class UserDataCommon {

    /**
     * Wraps a list of integers under the JSON key value; val_autbelow and val_autamo below use
     * this wrapper.
     */
    public class Value{
        public List<Integer> value;
    }

    /**
     * Wraps a list of help label strings read from the nested key.
     */
    public class ZendeskHelpHelpLabels{

        @SerializedName("ZendeskHelpHelpLabel")
        public List<String> zendeskHelpHelpLabel;
    }

    public static class UserLicensePlates{
        @SerializedName("lp")
        public List<UserLicencePlate> licensePlates;

        /**
         * Returns the id of the first entry whose plate text equals plate exactly, case included.
         * Returns null when no entry matches or the list is absent.
         */
        public String getLicensePlateId(String plate){
            if (licensePlates != null)
                for (UserLicencePlate licencePlate : licensePlates) {
                    if (licencePlate.plate.equals(plate))
                        return licencePlate.id;
                }
            return null;
        }
    }

    /**
     * Holds a list of integer warning codes read from lpwarn.
     */
    public static class UserLicensePlatesWarning{
        @SerializedName("lpwarn")
        public List<Integer> licensePlatesWarning;
    }

    /**
     * Describes one registered plate. Service ids arrive as strings and are parsed by the getters,
     * and 0/1 integer flags come out as booleans.
     */
    public static class UserLicencePlate{
        @SerializedName("id")
        public String id;

        @SerializedName("plate")
        public String plate;

        @SerializedName("nick")
        public String nickname;

        @SerializedName("desc")
        public String description;

        @SerializedName("haspicture")
        public int hasPicture;

        @SerializedName("imagehash")
        public String imageHash;

        @SerializedName("IdServicioType")
        public String idServiceType;

        @SerializedName("TypeOfServiceType")
        public String typeOfServiceType;

        @SerializedName("StatusService")
        public String statusService;

        @SerializedName("autopay")
        public Integer isAutopay;

        @SerializedName("isfav")
        public Integer isFavourite;

        @SerializedName("vanity")
        public Integer isVanity;

        @SerializedName("model")
        public String modelId;

        @SerializedName("colour")
        public String colorId;

        @SerializedName("make")
        public String brandId;

        @SerializedName("state")
        public String stateId;

        @SerializedName("veh_type")
        public int vehicleTypeId;

        /**
         * Leaves every field at its default, so plate stays null until it is set.
         */
        public UserLicencePlate(){

        }

        /**
         * Sets only the plate, which is all that equals and hashCode use.
         */
        public UserLicencePlate(String licensePlate){
            plate = licensePlate;
        }

        /**
         * Parses idServiceType into an int; a null or non-numeric value is caught and gives -1.
         * For example, "7" gives 7 and "abc" gives -1.
         */
        public int getIdServiceType() {
            try {
                return Integer.parseInt(idServiceType);
            }
            catch (Exception e){
                return -1;
            }
        }

        /**
         * Parses typeOfServiceType, falling back to the Normal service type value when the text is
         * null or not a number.
         */
        public int getTypeOfServiceType() {
            try {
                return Integer.parseInt(typeOfServiceType);
            }
            catch (Exception e){
                return Enums.eTypeOfServiceType.Normal.getValue();
            }
        }

        /**
         * Returns true only for 1; both 0 and a missing flag give false.
         */
        public Boolean isFavourite() {
            if (isFavourite != null)
                return isFavourite == 1;
            return false;
        }

        /**
         * hasPicture is a primitive, so a missing key reads as 0 and this returns false.
         */
        public boolean hasPicture() {
            return hasPicture == 1;
        }

        /**
         * Unlike isFavourite, a missing flag gives null rather than false. Callers must therefore
         * check for null before unboxing the result.
         */
        public Boolean isVanity() {
            if (isVanity != null)
                return isVanity == 1;
            return null;
        }

        /**
         * Same three-way result as isVanity: true for 1, false for any other number, null when the
         * flag is missing.
         */
        public Boolean isAutopay() {
            if (isAutopay != null)
                return isAutopay == 1;
            return null;
        }

        /**
         * Equality rests on the plate text alone. A String argument is compared directly with
         * plate, so an entry with plate "1234ABC" equals "1234ABC". plate must be non-null here.
         */
        @Override
        public boolean equals(Object plate) {
            if (plate instanceof String)
                return this.plate.equals((String)plate);
            else
                return this.plate.equals(plate);
        }

        /**
         * Hashes the plate text to match equals; plate must be set before the object is put into a
         * hashed collection.
         */
        @Override
        public int hashCode() {
            return plate.hashCode();
        }
    }

    /**
     * Holds the last-used and most-used plate, zone and tariff. The preferred plates and favourite
     * areas are private and read through getters that create them when absent.
     */
    public static class UserPreferences{

        @SerializedName("lup")
        public String lastUsedPlate;
        @SerializedName("luz")
        public String lastUsedZone;
        @SerializedName("tarifluz")
        public String lastUsedTariff;
        @SerializedName("mup")
        public String mostUsedPlate;
        @SerializedName("muz")
        public String mostUsedZone;
        @SerializedName("tarifmuz")
        public String mostUsedTariff;
        @SerializedName("prefplates")
        private PreferredPlateList preferredPlates;
        @SerializedName("favareas")
        private FavouriteAreaList favouriteAreas;

        /**
         * Creates and stores an empty wrapper when the JSON had no prefplates, so later additions
         * stay on this object. The inner list is not checked, so it stays null if the wrapper came
         * without prefplate.
         */
        public PreferredPlateList getPreferredPlates() {
            if (preferredPlates == null)
                preferredPlates = new PreferredPlateList(new ArrayList<PreferredPlate>());
            return preferredPlates;
        }

        /**
         * Fills in both the wrapper and its inner list when either is missing, so callers can
         * always add to favouriteAreasList.
         */
        public FavouriteAreaList getFavouriteAreas() {
            if (favouriteAreas == null)
                favouriteAreas = new FavouriteAreaList(new ArrayList<FavouriteArea>());
            if (favouriteAreas.favouriteAreasList == null)
                favouriteAreas.favouriteAreasList = new ArrayList<>();
            return favouriteAreas;
        }

        /**
         * Stores the wrapper as given; a null here is replaced by an empty one on the next
         * getFavouriteAreas call.
         */
        public void setFavouriteAreas(FavouriteAreaList favouriteAreas) {
            this.favouriteAreas = favouriteAreas;
        }
    }

    public static class PreferredPlateList{
        @SerializedName("prefplate")
        public List<PreferredPlate> preferredPlatesList;

        /**
         * Stores the given list as it is, so a null argument leaves preferredPlatesList null.
         */
        public PreferredPlateList(List<PreferredPlate> preferredPlatesList){
            this.preferredPlatesList = preferredPlatesList;
        }
    }

    public static class FavouriteAreaList{
        @SerializedName("favarea")
        public List<FavouriteArea> favouriteAreasList;

        public FavouriteAreaList(List<FavouriteArea> favouriteAreasList){
            this.favouriteAreasList = favouriteAreasList;
        }
    }

    public static class PreferredPlate{
        @SerializedName("lp")
        public String plate;
    }

    /**
     * One saved favourite parking choice: plate, city, sector, rate, and an amount kept as text.
     */
    public static class FavouriteArea{
        public String plate;
        public int city;
        public int sector;
        public int rate;
        public String amount;

        /**
         * Returns amount as an int, with 0 for null, empty or unparsable text. For example, "150"
         * gives 150 and "1.5" gives 0.
         */
        public int getAmount() {
            if (!TextUtils.isEmpty(amount)) {
                try {
                    return Integer.parseInt(amount);
                } catch (Exception e) {
                    return 0;
                }
            }
            return 0;
        }

        public FavouriteArea(int city, int sector, int rate, String plate, String amount)
        {
            this.city = city;
            this.sector = sector;
            this.rate = rate;
            this.plate = plate;
            this.amount = amount;
        }
    }


  @SerializedName("userlp")
  public UserLicensePlates userLicensePlates;

  @SerializedName("userlpwarn")
  public UserLicensePlatesWarning userLicensePlatesWarning;

  /**
   * Integer payment method code that the methods below compare with UserInfo.ePaymentMethod
   * values; as a primitive, a missing key reads as 0.
   */
  @SerializedName("paymeth")
  public int paymentMethod;

  @SerializedName("ccprovider")
  public String payment_gateway_ccprovider;

  @SerializedName("cctype")
  public String creditCardType; // Lo mismo que el tipo de PAN

  @SerializedName("ccpan")
  public String creditCardPAN;

  @SerializedName("coname")
  public String companyName;

  @SerializedName("coaddr")
  public String companyAddress;

  @SerializedName("coaddrno")
  public String companyAddressNumber;

  @SerializedName("coaddrpcode")
  public String companyAddressPostalCode;

  @SerializedName("coaddrcity")
  public String companyAddressCity;

  @SerializedName("coaddrvat")
  public String companyAddressVat;

  @SerializedName("ccode")
  public int userCountryCode;

  @SerializedName("userpreferences")
  public UserPreferences userPreferences;


  @SerializedName("phone")
  public String userPhone;

  @SerializedName("ccodephone")
  public String userPhoneCountryCode;

  @SerializedName("firstname")
  public String firstname;

  @SerializedName("surname")
  public String surname;


  /**
   * Starts at 1 and keeps that value until a seextime value is assigned.
   */
  @SerializedName("seextime")
  public int settingsExpirationTime = 1;

    @SerializedName("val_autbelow")
    public Value val_autbelow;

    @SerializedName("val_autamo")
    public Value val_autamo;

    @SerializedName("ZendeskHelpHelpLabels")
    public ZendeskHelpHelpLabels zendeskHelpHelpLabels;

    /**
     * autamo and autbelow hold single values, while val_autamo and val_autbelow above hold the
     * lists returned by getVal_autamo and getVal_autbelow.
     */
    @SerializedName("autamo")
    public int autamo;
    @SerializedName("autbelow")
    public int autbelow;

    @SerializedName("confirmationtodelete")
    public Integer confirmBeforeDelete;

    /**
     * True for the recurring card method, the recurring PayPal method, or when
     * updateAutorecharge(true) has set the local flag. The flag makes this true for any method
     * until it is set back to false.
     */
    public boolean isAutoRecharged () {
        return (paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_PAYPAL_RECURRENT.getValue() || tempAutoRechargeUpdate);
    }

    /**
     * Local override read by isAutoRecharged and changed here only through updateAutorecharge.
     */
    public boolean tempAutoRechargeUpdate = false;

    /**
     * Stores value and returns it unchanged, so the call can sit inside a condition or an
     * assignment.
     */
    public boolean updateAutorecharge (boolean value)
    {
        tempAutoRechargeUpdate = value;
        return value;
    }

    /**
     * True for both the one-off and the recurring PayPal method.
     */
    public final boolean isPayPal () {
        return (paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_PAYPAL_RECURRENT.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_PAYPAL.getValue());
    }

    public final boolean isPayMethodNotSet () {
        return (paymentMethod == UserInfo.ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue());
    }


    /**
     * Covers the no-subscription-type code and the two new-user codes without a payment method.
     * The existing-user codes without one are in isPayMethodInvalid instead.
     */
    public final  boolean isPayMethodUnknown() {

        return (paymentMethod == UserInfo.ePaymentMethod.WITHOUT_SUSCRIPTIONTYPE.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PREPAY_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue());
    }

    public final boolean isPayMethodInvalid() {
        return (paymentMethod == UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue());
    }

    /**
     * True for all three pay-per-transaction codes, with or without a payment method.
     */
    public final boolean isPerTransactionSuscription() {
        return (paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_NEW_USER_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue() ||
                paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue());
    }

    /**
     * Any pay-per-transaction code gives Pertransaction. Every other value, including 0 or a code
     * not listed, gives Prepayment.
     */
    public int getSuscriptionType() {
        if (isPerTransactionSuscription()) {
            return (Enums.eSubscriptionType.Pertransaction).getValue();
        }
        return (Enums.eSubscriptionType.Prepayment).getValue();
    }

    /**
     * True for any of the five codes checked by isPayMethodUnknown and isPayMethodInvalid.
     */
    public final boolean userWithoutPaymentMethod() {
        return (isPayMethodUnknown() || isPayMethodInvalid());
    }

    public final int getPaymentMethod() {
        return paymentMethod;
    }

    /**
     * Returns the option list, or null when there is no val_autamo wrapper; the inner list may
     * also be null.
     */
    public List<Integer> getVal_autamo() {
        if (val_autamo != null)
            return val_autamo.value;
        else
            return null;
    }

    /**
     * Same as getVal_autamo, for the val_autbelow options.
     */
    public List<Integer> getVal_autbelow() {
        if (val_autbelow != null)
            return val_autbelow.value;
        else
            return null;
    }

    /**
     * Blanks the card number and sets the card type to the undefined subtype, then moves
     * paymentMethod to its matching no-method state. Pay-per-transaction with a method becomes
     * pay-per-transaction without one. The one-off or recurring card method becomes prepay without
     * one. Any other code, such as PayPal, keeps its paymentMethod, although the card fields are
     * still cleared.
     */
    public void clearPaymentMethod() {
        creditCardPAN = "";
        creditCardType = Enums.ePaymentMeanSubType.pmstUndefined.getValue();
        if (paymentMethod == UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITH_PAYMETHOD_CURRENTLY.getValue()) {
            paymentMethod = UserInfo.ePaymentMethod.PAYPERTRANSACTION_WITHOUT_PAYMETHOD_CURRENTLY.getValue();
        } else if (paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD.getValue() || paymentMethod == UserInfo.ePaymentMethod.PAYMENT_METHOD_CARD_RECURRENT.getValue()){
            paymentMethod = UserInfo.ePaymentMethod.PREPAY_WITHOUT_PAYMETHOD_CURRENTLY.getValue();
        }
    }
}
