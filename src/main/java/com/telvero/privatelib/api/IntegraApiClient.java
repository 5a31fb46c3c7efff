/*
 * Wraps each server operation in a method that builds a request object and passes it to
 * doWebServiceCall or doWebServiceSpecialCall, inherited from IntegraCommonApiClient, together
 * with a JSON endpoint name, a response class and a listener. Each listener turns the parsed reply
 * into one outcome on the caller's ApiCallback. A null reply calls error(). For every method
 * except deleteUserAccount, result -27 calls error() and then signs out through SessionManager.
 * Other results go to callback(). Some listeners first update shared state: the payment gateway,
 * the card provider held in C, or the saved splash carousel version.
 */
package com.telvero.privatelib.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserAccount;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.LangUtils;

import java.util.List;

/**
 * The methods return void, so results reach the caller only through the ApiCallback they pass in.
 * The Context goes unchanged to the superclass constructor.
 */
public class IntegraApiClient extends IntegraCommonApiClient {

    public IntegraApiClient(Context context) {
        super(context);
    }

    /**
     * This listener has no -27 branch, unlike every other call here. Any non-null reply, whatever
     * its result, goes to callback(), and the session is not signed out by this code.
     */
    public void deleteUserAccount(final ApiCallback<DeleteAccountResponse> callback) {
        Response.Listener<DeleteAccountResponse> listener = new Response.Listener<DeleteAccountResponse>() {
            @Override
            public void onResponse(DeleteAccountResponse response) {
                if (response != null) {
                    callback.callback(response);
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("DeleteUserJSON", DeleteAccountRequest.getQuery(), DeleteAccountResponse.class, listener);
    }

    /**
     * Sends the second sign-up step with credentials, language and question answers. For a
     * non-null reply other than -27, setPaymentGateway receives the response before callback()
     * runs, the same step GetSubPayOptionsListener performs for its own response type.
     */
    public void signUpStep2(String username, String password, Integer languageId,
                            SignUpStep2Request.Questions questions, final ApiCallback<SignUpStep2Response> callback) {
        Response.Listener<SignUpStep2Response> listener = new Response.Listener<SignUpStep2Response>() {
            @Override
            public void onResponse(SignUpStep2Response signUpStep2Response) {
                if (signUpStep2Response != null) {
                    if (signUpStep2Response.result == -27) {
                        // error() is called before signOut() in every -27 branch, so the caller's
                        // error handler runs before the sign-out call is made.
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        setPaymentGateway(signUpStep2Response);
                        callback.callback(signUpStep2Response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("SignUpStep2JSON", SignUpStep2Request.getRequest(username, password, languageId, questions),
                SignUpStep2Response.class, listener);
    }

    /**
     * The request is built with no arguments, so getRequest() alone decides what it carries.
     * Routing follows the standard split: null to error(), -27 to error() plus sign-out, and
     * everything else to callback().
     */
    public void deleteUserCCData(final ApiCallback<DeleteUserCCDataResponse> callback) {
        Response.Listener<DeleteUserCCDataResponse> listener = new Response.Listener<DeleteUserCCDataResponse>() {
            @Override
            public void onResponse(DeleteUserCCDataResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("DeleteUserCCDataJSON", DeleteUserCCDataRequest.getRequest(),
                DeleteUserCCDataResponse.class, listener);
    }

    /**
     * Sends the licence value together with the same Questions type that signUpStep2 uses, so
     * answers collected for sign-up can be resent here.
     */
    public void updateLicenceTerms(String validDrivingLicense, SignUpStep2Request.Questions questions,
                                   final ApiCallback<UpdateLicenseTermsResponse> callback) {
        Response.Listener<UpdateLicenseTermsResponse> listener = new Response.Listener<UpdateLicenseTermsResponse>() {
            @Override
            public void onResponse(UpdateLicenseTermsResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("UpdateLicenseTermsJSON", UpdateLicenseTermsRequest.getRequest(validDrivingLicense, questions),
                UpdateLicenseTermsResponse.class, listener);
    }

    /**
     * Attaches GPS coordinates to the balance request as strings. With a null location both
     * coordinates become null, but gps is still a Location object. getSplashCarrousel behaves
     * differently and sets gps itself to null.
     */
    public void getUserBalanceQuery(android.location.Location location, final ApiCallback<GetUserBalanceQueryResponse> callback) {
        Response.Listener<GetUserBalanceQueryResponse> listener = new Response.Listener<GetUserBalanceQueryResponse>() {
            @Override
            public void onResponse(GetUserBalanceQueryResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        GetUserBalanceQueryRequest request = GetUserBalanceQueryRequest.getUpdateBalanceQueryRequest();
        // String.valueOf prints the double in Java's default form, so a latitude of 40.4168 is
        // sent as "40.4168"; it is not rounded or given a fixed number of decimals.
        String latitude = location != null ? String.valueOf(location.getLatitude()) : null;
        String longitude = location != null ? String.valueOf(location.getLongitude()) : null;
        // Location here is a different type from android.location.Location, which this file always
        // writes fully qualified. This constructor takes the two strings, and either one may be
        // null.
        request.gps = new Location(latitude, longitude);
        doWebServiceCall("GetUserBalanceJSON", request, GetUserBalanceQueryResponse.class, listener);
    }

    /**
     * Sends the chosen subscription enum. Any result other than -27, including a refusal, is
     * passed to callback() for the caller to interpret.
     */
    public void changeSubscriptionType(Enums.eSubscriptionType subscriptionType,
                                       final ApiCallback<ChangeSubscriptionTypeResponse> callback) {
        Response.Listener<ChangeSubscriptionTypeResponse> listener = new Response.Listener<ChangeSubscriptionTypeResponse>() {
            @Override
            public void onResponse(ChangeSubscriptionTypeResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("ChangeSubscriptionTypeJSON", ChangeSubscriptionTypeRequest.getRequest(subscriptionType),
                ChangeSubscriptionTypeResponse.class, listener);
    }

    /**
     * Forwards the invitee email and subject unchanged to InviteFriendRequest. Routing follows the
     * standard null, -27 and other split.
     */
    public void queryInviteFriend(String email, String subject, final ApiCallback<InviteFriendResponse> callback) {
        Response.Listener<InviteFriendResponse> listener = new Response.Listener<InviteFriendResponse>() {
            @Override
            public void onResponse(InviteFriendResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("InviteFriendJSON", InviteFriendRequest.getRequest(email, subject),
                InviteFriendResponse.class, listener);
    }

    /**
     * Refreshes the user data. Before callback() runs, a non-empty payment_gateway_ccprovider
     * taken from getUserData() is stored through C.setPaymentGatewayCcprovider, so the stored
     * provider is updated by the time the caller is notified.
     */
    public void updateInfoQuery(final ApiCallback<UpdateInfoQueryResponse> callback) {
        Response.Listener<UpdateInfoQueryResponse> listener = new Response.Listener<UpdateInfoQueryResponse>() {
            @Override
            public void onResponse(UpdateInfoQueryResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        UserDataCommon userData = response.getUserData();
                        // TextUtils.isEmpty treats null and "" alike. A missing user data object,
                        // a null provider or an empty provider therefore leaves the stored
                        // provider as it was instead of clearing it.
                        if (userData != null && !TextUtils.isEmpty(userData.payment_gateway_ccprovider)) {
                            C.setPaymentGatewayCcprovider(userData.payment_gateway_ccprovider);
                        }
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("UpdateInfoQueryJSON", UpdateInfoQueryRequest.getRequest(),
                UpdateInfoQueryResponse.class, listener);
    }

    /**
     * Sends only the username. A non-null reply other than -27 reaches callback() whether or not
     * the server accepted it.
     */
    public void forgetPassword(String username, final ApiCallback<ForgetPasswordResponse> callback) {
        Response.Listener<ForgetPasswordResponse> listener = new Response.Listener<ForgetPasswordResponse>() {
            @Override
            public void onResponse(ForgetPasswordResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("ForgetPasswordJSON", ForgetPasswordRequest.getRequest(username),
                ForgetPasswordResponse.class, listener);
    }

    /**
     * Unlike most calls here, the request is built with a constructor rather than a static
     * getRequest. The Android location object is passed through as given.
     */
    public void getUserAmountCurrency(
            Integer language_id,
            Integer paymentMethod,
            android.location.Location gps,
            final ApiCallback<GetUserAmountCurrencyResponse> callback) {
        Response.Listener<GetUserAmountCurrencyResponse> listener = new Response.Listener<GetUserAmountCurrencyResponse>() {
            @Override
            public void onResponse(GetUserAmountCurrencyResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("GetUserAmountCurrencyJSON", new GetUserAmountCurrencyRequest(language_id, paymentMethod, gps),
                GetUserAmountCurrencyResponse.class, listener);
    }

    /**
     * Sends replacement card data together with the 3-D Secure bundle to ModifyCCDataJSON.
     * getRequest takes its arguments in a different order from this method (language, provider,
     * account, then payment method), so check that order when editing either signature.
     */
    public void queryCardReplacementWithTransactionParameters(
            Bundle threeDSBundle,
            Integer language_id,
            UserAccount accountData,
            int paymentMethod,
            Enums.CreditCardProvider creditCardProvider,
            final ApiCallback<ChangeCardResponse> callback) {
        Response.Listener<ChangeCardResponse> listener = new Response.Listener<ChangeCardResponse>() {
            @Override
            public void onResponse(ChangeCardResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("ModifyCCDataJSON", ChangeCardRequest.getRequest(threeDSBundle, language_id,
                creditCardProvider, accountData, paymentMethod), ChangeCardResponse.class, listener);
    }

    /**
     * Works like the replacement call but registers a card for a new user: it adds
     * starProviderToken and uses the ModifyCCDataNewUserJSON endpoint. Its listener is the only
     * one here with an extra failure code.
     */
    public void queryCardRegistrationWithTransactionParameters(
            Bundle threeDSBundle,
            Integer language_id,
            UserAccount accountData,
            String starProviderToken,
            int paymentMethod,
            Enums.CreditCardProvider creditCardProvider,
            final ApiCallback<ModifyCCDataNewUserResponse> callback) {
        Response.Listener<ModifyCCDataNewUserResponse> listener = new Response.Listener<ModifyCCDataNewUserResponse>() {
            @Override
            public void onResponse(ModifyCCDataNewUserResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // Result -11 also goes to error(), but unlike -27 it does not sign out.
                        // error() is called with no arguments, so the caller cannot tell -11 apart
                        // from a null reply.
                        if (response.result == -11)
                            callback.error();
                        else
                            callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("ModifyCCDataNewUserJSON", ModifyCCDataNewUserRequest.getRequest(threeDSBundle, language_id,
                creditCardProvider, accountData, starProviderToken, paymentMethod), ModifyCCDataNewUserResponse.class, listener);
    }

    /**
     * The password is an Integer rather than a String. transferAllAmount and amountToTransfer are
     * both forwarded as given, and this method does not check them against each other.
     */
    public void queryTransferFunds(
            Integer password,
            String email,
            String recipientId,
            boolean transferAllAmount,
            int amountToTransfer,
            final ApiCallback<TransferFundsResponse> callback) {
        Response.Listener<TransferFundsResponse> listener = new Response.Listener<TransferFundsResponse>() {
            @Override
            public void onResponse(TransferFundsResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("TransferBalanceJSON", TransferFundsRequest.getRequest(password, email, recipientId,
                transferAllAmount, amountToTransfer), TransferFundsResponse.class, listener);
    }

    /**
     * The name starts with a capital letter, unlike the other methods. mailingLists is sent as an
     * int together with name, phone and driver licence, in that order.
     */
    public void ModifyAccountData(String name, String phone, int mailingLists, String driverLicense,
                                  final ApiCallback<ModifyAccountDataResponse> callback) {
        Response.Listener<ModifyAccountDataResponse> listener = new Response.Listener<ModifyAccountDataResponse>() {
            @Override
            public void onResponse(ModifyAccountDataResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("ModifyAccountDataJSON", ModifyAccountDataRequest.getRequest(name, phone, mailingLists, driverLicense),
                ModifyAccountDataResponse.class, listener);
    }

    /**
     * Sends the old and new password as given; nothing here checks that they differ or are
     * non-empty.
     */
    public void modifyPassword(String oldPassword, String newPassword,
                               final ApiCallback<ModifyPasswordResponse> callback) {
        Response.Listener<ModifyPasswordResponse> listener = new Response.Listener<ModifyPasswordResponse>() {
            @Override
            public void onResponse(ModifyPasswordResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("ModifyPasswordJSON", ModifyPasswordRequest.getRequest(oldPassword, newPassword),
                ModifyPasswordResponse.class, listener);
    }

    /**
     * All six billing fields are Strings passed to getRequest in this same order. Swapping two of
     * them still compiles, so keep the call and the factory in step.
     */
    public void modifyBillingAddress(
            String fiscalAddress,
            String fiscalID,
            String fiscalZipCode,
            String FiscalMunCode,
            String clientDNI,
            String address,
            final ApiCallback<ModifyBillingAddressResponse> callback) {
        Response.Listener<ModifyBillingAddressResponse> listener = new Response.Listener<ModifyBillingAddressResponse>() {
            @Override
            public void onResponse(ModifyBillingAddressResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("ModifyBillingInfoJSON", ModifyBillingAddressRequest.getRequest(
                fiscalAddress, fiscalID, fiscalZipCode, FiscalMunCode, clientDNI, address), ModifyBillingAddressResponse.class, listener);
    }

    /**
     * Sends the list given to SetFavouritesAreasJSON. Routing follows the standard null, -27 and
     * other split.
     */
    public void setFavouriteAreas(List<UserDataCommon.FavouriteArea> list,
                                  final ApiCallback<SetFavouritesAreasResponse> callback) {
        Response.Listener<SetFavouritesAreasResponse> listener = new Response.Listener<SetFavouritesAreasResponse>() {
            @Override
            public void onResponse(SetFavouritesAreasResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("SetFavouritesAreasJSON", SetFavouritesAreasRequest.getRequest(list),
                SetFavouritesAreasResponse.class, listener);
    }


    /**
     * Takes no parameters; the request comes entirely from GetUserInfoRequest.getRequest().
     */
    public void getUserInfo(final ApiCallback<GetUserInfoResponse> callback) {
        Response.Listener<GetUserInfoResponse> listener = new Response.Listener<GetUserInfoResponse>() {
            @Override
            public void onResponse(GetUserInfoResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        doWebServiceCall("GetUserInfoJSON", GetUserInfoRequest.getRequest(), GetUserInfoResponse.class, listener);
    }

    /**
     * Fetches the splash carousel, sending the locally saved version, and records any new version
     * the server reports.
     */
    public void getSplashCarrousel(android.location.Location location, final ApiCallback<GetSplashCarrouselResponse> callback) {
        // The language id comes from the saved user locale after getValidLocale. The same id is
        // used to read the stored version now and to save the new version later.
        final int languageId = LangUtils.getLanguageId(LangUtils.getValidLocale(UserLoginInformationSaver.getInstance().getUserLocale()).toString());
        // Read once here and captured by the listener, so onResponse compares against the version
        // that was sent, not against any value saved in the meantime.
        final int currentCarrouselVersion = AppConfigurationManager.getInstance().getSavedSplashCarrouselVersion(languageId);

        Response.Listener<GetSplashCarrouselResponse> listener = new Response.Listener<GetSplashCarrouselResponse>() {
            @Override
            public void onResponse(GetSplashCarrouselResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // The version is saved only when it changes: if 3 is stored and the reply
                        // says 4, 4 is written; if the reply says 3, nothing is written. Every
                        // result other than -27 reaches this check, not only successes.
                        if (response.keynoteVersion != currentCarrouselVersion)
                            AppConfigurationManager.getInstance().saveSplashCarrouselVersion(languageId, response.keynoteVersion);

                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }

            }
        };

        // Here Location is built from the two doubles directly, and a null location sends gps as
        // null rather than as a Location with null fields.
        GetSplashCarrouselRequest request = GetSplashCarrouselRequest.getRequest(currentCarrouselVersion);
        if (location != null) {
            request.gps = new Location(location.getLatitude(), location.getLongitude());
        } else
            request.gps = null;
        doWebServiceCall("GetSplashCarrouselJSON", request, GetSplashCarrouselResponse.class, listener);
    }

    /**
     * Convenience overload that sends a null plate number.
     */
    public void updateNBlockBalanceforToll(android.location.Location location,
                                           final ApiCallback<UpdateNBlockBalanceforTollResponse> callback) {
        updateNBlockBalanceforToll(location, null, callback);
    }

    /**
     * Hands location and plate unchanged to the request factory; either may be null.
     */
    public void updateNBlockBalanceforToll(android.location.Location location, String plateNumber,
                                           final ApiCallback<UpdateNBlockBalanceforTollResponse> callback) {
        Response.Listener<UpdateNBlockBalanceforTollResponse> listener = new Response.Listener<UpdateNBlockBalanceforTollResponse>() {
            @Override
            public void onResponse(UpdateNBlockBalanceforTollResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("UpdateNBlockBalanceforTollJSON",
                UpdateNBlockBalanceforTollRequest.getUpdateNBlockBalanceforTollRequest(location, plateNumber),
                UpdateNBlockBalanceforTollResponse.class, listener);
    }

    /**
     * This is one of three calls, with confirmCarPayment and queryCarDiscountforPayment, that go
     * through doWebServiceSpecialCall instead of doWebServiceCall. The listener routing is the
     * same as for the others.
     */
    public void queryCarExitforPayment(
            String tollPlate,
            String tollID,
            Enums.OffstreetCarOperationType offstreetCarOperationType,
            String paymentType,
            final ApiCallback<QueryCarExitforPaymentResponse> callback) {
        Response.Listener<QueryCarExitforPaymentResponse> listener = new Response.Listener<QueryCarExitforPaymentResponse>() {
            @Override
            public void onResponse(QueryCarExitforPaymentResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("QueryCarExitforPaymentJSON",
                QueryCarExitforPaymentRequest.getRequest(tollPlate, tollID, offstreetCarOperationType, paymentType),
                QueryCarExitforPaymentResponse.class, listener);
    }

    /**
     * Also goes through doWebServiceSpecialCall. Here paymentType is the OffstreetCarOperationType
     * enum, whereas queryCarExitforPayment takes that enum and a separate String paymentType.
     */
    public void confirmCarPayment(
            String tollID,
            String tollPlate,
            Enums.OffstreetCarOperationType paymentType,
            ThreeDSDetails threeDSDetails,
            final ApiCallback<ConfirmCarPaymentResponse> callback) {
        Response.Listener<ConfirmCarPaymentResponse> listener = new Response.Listener<ConfirmCarPaymentResponse>() {
            @Override
            public void onResponse(ConfirmCarPaymentResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("ConfirmCarPaymentJSON",
                ConfirmCarPaymentRequest.getRequest(tollID, tollPlate, paymentType, threeDSDetails),
                ConfirmCarPaymentResponse.class, listener);
    }

    /**
     * tollID comes before tollPlate here, the reverse of queryCarExitforPayment. Both are Strings,
     * so swapping them compiles without complaint.
     */
    public void queryCarDiscountforPayment(String tollID, String tollPlate,
                                           Enums.OffstreetCarOperationType paymentType,
                                           String paymentID,
                                           final ApiCallback<QueryCarDiscountforPaymentResponse> callback) {
        Response.Listener<QueryCarDiscountforPaymentResponse> listener = new Response.Listener<QueryCarDiscountforPaymentResponse>() {
            @Override
            public void onResponse(QueryCarDiscountforPaymentResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("QueryCarDiscountforPaymentJSON",
                QueryCarDiscountforPaymentRequest.getRequest(tollID, tollPlate, paymentType, paymentID),
                QueryCarDiscountforPaymentResponse.class, listener);
    }

    /**
     * The six strings are passed to getRequest in the same order. Routing follows the standard
     * null, -27 and other split.
     */
    public void shopKeeperRequest(String carParkId, String carParkType, String postalCode,
                                  String email, String carParkName, String comments,
                                  final ApiCallback<ShopKeeperRequestResponse> callback) {
        Response.Listener<ShopKeeperRequestResponse> listener = new Response.Listener<ShopKeeperRequestResponse>() {
            @Override
            public void onResponse(ShopKeeperRequestResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("ShopKeeperRequestJSON",
                ShopKeeperRequestRequest.getRequest(carParkId, carParkType, postalCode, email, carParkName, comments),
                ShopKeeperRequestResponse.class, listener);
    }

    /**
     * Sends the toll id and the operation id to SendParkingEmailToJSON. Any result other than -27
     * goes to callback().
     */
    public void sendParkingEmailTo(String tollId, String tollOperationId,
                                   final ApiCallback<SendParkingEmailToResponse> callback) {
        Response.Listener<SendParkingEmailToResponse> listener = new Response.Listener<SendParkingEmailToResponse>() {
            @Override
            public void onResponse(SendParkingEmailToResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("SendParkingEmailToJSON",
                SendParkingEmailToRequest.getRequest(tollId, tollOperationId),
                SendParkingEmailToResponse.class, listener);
    }

    /**
     * Takes no parameters; the request comes from
     * QueryCurrentParkingOperationsRequest.getRequest() alone, and the reply follows the standard
     * routing.
     */
    public void queryCurrentParkingOperations(final ApiCallback<QueryCurrentParkingOperationsResponse> callback) {
        Response.Listener<QueryCurrentParkingOperationsResponse> listener = new Response.Listener<QueryCurrentParkingOperationsResponse>() {
            @Override
            public void onResponse(QueryCurrentParkingOperationsResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceCall("QueryCurrentParkingOperationsJSON",
                QueryCurrentParkingOperationsRequest.getRequest(),
                QueryCurrentParkingOperationsResponse.class, listener);
    }

}
