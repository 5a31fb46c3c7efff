/*
 * Extends the shared user data with the user's current parking operations, and can refresh itself
 * in place from a newer UserData.
 */
package com.telvero.privatelib.api.model;

import com.google.gson.annotations.SerializedName;
import com.telvero.privatelib.api.QueryCurrentParkingOperationsResponse;

public class UserData extends UserDataCommon{

    @SerializedName("userparks")
    public QueryCurrentParkingOperationsResponse.UserParks userParks;

  /**
   * Copies the plates, plate warnings, payment method, card, company, phone, name, parking and
   * preference fields from userData and returns this. Fields not listed, such as userCountryCode,
   * userPhoneCountryCode and settingsExpirationTime, keep their current values. Object fields are
   * assigned by reference, so both instances then share those objects.
   */
  public UserData updateUserData (UserData userData) {
    userLicensePlates = userData.userLicensePlates;
    userLicensePlatesWarning = userData.userLicensePlatesWarning;
    paymentMethod = userData.paymentMethod;
    creditCardPAN = userData.creditCardPAN;
    creditCardType = userData.creditCardType;
    payment_gateway_ccprovider = userData.payment_gateway_ccprovider;

    companyName = userData.companyName;
    companyAddress = userData.companyAddress;
    companyAddressNumber = userData.companyAddressNumber;
    companyAddressPostalCode = userData.companyAddressPostalCode;
    companyAddressCity = userData.companyAddressCity;
    companyAddressVat = userData.companyAddressVat;

    userPhone = userData.userPhone;
    firstname = userData.firstname;
    surname = userData.surname;

    userParks = userData.userParks;
    userPreferences = userData.userPreferences;

      return this;
  }
}
