/*
 * Wraps backend operations (sync tables, login, parking, fines, recharges, plates, sign-up) in
 * methods that build a typed request from their arguments, attach a Volley listener and hand both
 * to a dispatch method of IntegraBaseApiClient chosen per call. Each listener has the same core: a
 * null response calls callback.error(), a result code of -27 calls error() and then signs the
 * session out through SessionManager, and any other response goes to callback.callback() for the
 * caller to inspect. Some listeners also push the response's city time or a low-balance notice.
 * The login path writes configuration, credentials and user data into shared singletons through
 * manageLoginResponse before its callback runs.
 */
package com.telvero.privatelib.api;

import android.content.Context;

import com.android.volley.Response;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.manager.SessionManager;
import com.telvero.privatelib.api.model.ParkeaP2CDetails;
import com.telvero.privatelib.api.model.ThreeDSDetails;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.UserLoginInformationSaver;
import com.telvero.utilslib.C;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.Enums;
import com.telvero.utilslib.FlavourUtils;
import com.telvero.utilslib.Log;

import java.util.List;

import org.joda.time.DateTime;

public class IntegraCommonApiClient extends IntegraBaseApiClient {
    /**
     * Log tag used by the debug messages in manageLoginResponse.
     */
    private static final String TAG = "IntegraCommonApiClient";

    /**
     * The context is handed straight to IntegraBaseApiClient; this class adds no state of its own.
     */
    public IntegraCommonApiClient(Context context) {
        super(context);
    }

    /**
     * Requests GetLiteralSyncRegistriesJSON with a request built from syncNr and dispatches it
     * through doWebServiceCallSync. The six other *SyncRegistries methods below repeat this exact
     * shape and differ only in request type, response type and endpoint string.
     */
    public void getGetLiteralSyncRegistries(final long syncNr, final ApiCallback<GetLiteralSyncRegistriesResponse> callback) {
        GetLiteralSyncRegistriesRequest request = GetLiteralSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetLiteralSyncRegistriesResponse> listener = response -> {
            if (response != null) {
                // The -27 check comes before the generic branch, and error() returns before
                // signOut() is called, so the caller's error handler runs first.
                if (response.result == -27) {
                    callback.error();
                    SessionManager.single().signOut();
                } else {
                    callback.callback(response);
                }

            } else {
                callback.error();
            }
        };
        doWebServiceCallSync("GetLiteralSyncRegistriesJSON", request, GetLiteralSyncRegistriesResponse.class, listener);
    }

    /**
     * Same flow as getGetLiteralSyncRegistries for the GetLiteralLanguagesSyncRegistriesJSON
     * endpoint; only -27 is filtered, so every other result code reaches the caller unchanged.
     */
    public void getGetLiteralLanguagesSyncRegistries(final long syncNr, final ApiCallback<GetLiteralLanguagesSyncRegistriesResponse> callback) {
        GetLiteralLanguagesSyncRegistriesRequest request = GetLiteralLanguagesSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetLiteralLanguagesSyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetLiteralLanguagesSyncRegistriesJSON", request, GetLiteralLanguagesSyncRegistriesResponse.class, listener);
    }

    /**
     * The endpoint string is GetCountryStateSyncRegistriesJSON although the types are named
     * Country; renaming the types does not change what is called.
     */
    public void getCountrySyncRegistries(final long syncNr, final ApiCallback<GetCountrySyncRegistriesResponse> callback) {
        GetCountrySyncRegistriesRequest request = GetCountrySyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetCountrySyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetCountryStateSyncRegistriesJSON", request, GetCountrySyncRegistriesResponse.class, listener);
    }

    /**
     * Vehicle type registries built from syncNr; same null and -27 handling as the other sync
     * methods.
     */
    public void getVehicleTypeSyncRegistries(final long syncNr, final ApiCallback<GetVehicleTypeSyncRegistriesResponse> callback) {
        GetVehicleTypeSyncRegistriesRequest request = GetVehicleTypeSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetVehicleTypeSyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetVehicleTypeSyncRegistriesJSON", request, GetVehicleTypeSyncRegistriesResponse.class, listener);
    }

    /**
     * The endpoint string is spelled GetColourSyncRegistriesJSON while the types use Color, so
     * searches for one spelling miss the other.
     */
    public void getColorSyncRegistries(final long syncNr, final ApiCallback<GetColorSyncRegistriesResponse> callback) {
        GetColorSyncRegistriesRequest request = GetColorSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetColorSyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetColourSyncRegistriesJSON", request, GetColorSyncRegistriesResponse.class, listener);
    }

    /**
     * Model registries from syncNr through doWebServiceCallSync, with the shared listener shape.
     */
    public void getModelSyncRegistries(final long syncNr, final ApiCallback<GetModelSyncRegistriesResponse> callback) {
        GetModelSyncRegistriesRequest request = GetModelSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetModelSyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetModelSyncRegistriesJSON", request, GetModelSyncRegistriesResponse.class, listener);
    }

    /**
     * Make registries from syncNr; last of the seven registry methods sharing this layout.
     */
    public void getMakeSyncRegistries(final long syncNr, final ApiCallback<GetMakeSyncRegistriesResponse> callback) {
        GetMakeSyncRegistriesRequest request = GetMakeSyncRegistriesRequest.getRequest(syncNr);
        Response.Listener<GetMakeSyncRegistriesResponse> listener = response -> {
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
        };
        doWebServiceCallSync("GetMakeSyncRegistriesJSON", request, GetMakeSyncRegistriesResponse.class, listener);
    }

    /**
     * startDate and endDate are boxed Longs passed as they are to the request factory, so null
     * reaches it unchanged; the call uses doWebServiceCallSync like the registry methods.
     */
    public void getInstallationsDataMovements(final Long startDate, final Long endDate, final String agreementId, final ApiCallback<GetInstallationsDataMovementsResponse> callback) {
        final GetInstallationsDataMovementsRequest request = GetInstallationsDataMovementsRequest.getRequest(startDate, endDate, agreementId);
        Response.Listener<GetInstallationsDataMovementsResponse> listener = new Response.Listener<GetInstallationsDataMovementsResponse>() {
            @Override
            public void onResponse(final GetInstallationsDataMovementsResponse response) {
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
        // The anonymous listener here behaves like the lambdas above; only the syntax differs.
        doWebServiceCallSync("GetInstallationsDataMovementsJSON", request, GetInstallationsDataMovementsResponse.class, listener);

    }

    /**
     * Convenience overload that passes null for both lastLoginCity and latestLoginDate.
     */
    public void queryLoginCity(final String userName, final String password, final int cityId, final boolean saveInfo, final ApiCallback<QueryLoginCityResponse> callback) {
        queryLoginCity(userName, password, cityId, saveInfo, null, null, callback);
    }

    /**
     * Foreground login. The response goes through manageLoginResponse with alwaysSignIn false
     * before the callback sees it, so the callback receives the result code as possibly rewritten
     * there (1 becomes 100 when legal terms are enabled) and finds user, city and configuration
     * data already stored.
     */
    public void queryLoginCity(final String userName, final String password, final int cityId, final boolean saveInfo, final Integer lastLoginCity, final Integer latestLoginDate, final ApiCallback<QueryLoginCityResponse> callback) {
        // The literals 5, 6 and 0 go into the request as they are; queryLoginCityBackground passes
        // 1 in the place of the 0 and no last-login values.
        final QueryLoginCityRequest request = QueryLoginCityRequest.fromCredentials(userName, password, saveInfo, cityId, 5, 6, 0, lastLoginCity, latestLoginDate);

        Response.Listener<QueryLoginCityResponse> listener = new Response.Listener<QueryLoginCityResponse>() {
            @Override
            public void onResponse(final QueryLoginCityResponse response) {
                if (response != null) {
                    if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        // Reached only for non-null responses whose result is not -27, so that
                        // code never touches the stored state.
                        manageLoginResponse(response, userName, password, cityId, saveInfo, false);

                        callback.callback(response);
                    }

                } else {
                    callback.error();
                }
            }
        };

        // Dispatched with doWebServiceCall rather than the Sync variant used by the registry
        // methods.
        doWebServiceCall("QueryLoginCityJSON", request, QueryLoginCityResponse.class, listener);
    }

    /**
     * Background login to the same endpoint. Its listener does not call manageLoginResponse, so
     * nothing is saved, the API URL and timeout stay as they are and no sign-in happens; the raw
     * response goes to the callback.
     */
    public void queryLoginCityBackground(String user, String password, int cityId, boolean saveInfo, final ApiCallback<QueryLoginCityResponse> callback) {

        QueryLoginCityRequest request = QueryLoginCityRequest.fromCredentials(user, password, saveInfo, cityId, 5, 6, 1, null, null);

        Response.Listener<QueryLoginCityResponse> listener = new Response.Listener<QueryLoginCityResponse>() {
            @Override
            public void onResponse(final QueryLoginCityResponse response) {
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

        doWebServiceCall("QueryLoginCityJSON", request, QueryLoginCityResponse.class, listener);
    }

    /**
     * Applies a login response to shared state in a fixed order: API URL, payment gateway, special
     * timeout, stored credentials, city data, app configuration and city time are written for any
     * result code, and only then does the result decide whether the user is stored and signed in.
     * loginResponse must be non-null. alwaysSignIn matters only in the plain success case; with
     * legal terms enabled the session is signed in either way.
     */
    public void manageLoginResponse(QueryLoginCityResponse loginResponse, String userName, String password, int cityId, boolean saveInfo, boolean alwaysSignIn) {
        Log.d(TAG, "Managing login response");

        AppConfigurationManager manager = AppConfigurationManager.getInstance();
        // No need to change the server URL if the flavour doesn't support it or the current server URL was set manually by the user
        if (!manager.getAPIURLChangedManually() && FlavourUtils.serverCanChangeAPIURL()) {
            // Not using the cached one, but the one received in the response
            if (loginResponse.thereIsWebServiceURL()) {
                // Both writes use bckwsurl, keeping the value in C and the saved value equal.
                C.setApiUrl(loginResponse.bckwsurl);
                manager.saveAPIURL(loginResponse.bckwsurl);
            } else { // Using the one in C
                // Saves the URL C holds now, so the persisted value matches C.
                manager.saveAPIURL(C.API_URL);
            }
        }

        // Runs before the result is examined, so it applies for error codes as well.
        IntegraBaseApiClient.setPaymentGateway(loginResponse);

        // A response without cityOpt resets the special timeout to null instead of keeping the
        // previous value.
        if (loginResponse.cityOpt != null) {
            C.setApiCallSpecialTimeout(loginResponse.cityOpt.apiCallSpecialTimeout);
        } else {
            C.setApiCallSpecialTimeout(null);
        }

        // Credentials and the saveInfo flag are stored before any result branch, so an error
        // response such as -11 still overwrites them.
        UserLoginInformationSaver.getInstance().saveUserData(userName, password);
        UserLoginInformationSaver.getInstance().setSaveInfo(saveInfo);

        Log.d(TAG, "Saving city data");
        // City data is taken from the whole response, again regardless of the result code.
        CityDataSaver.getInstance().saveCityData(loginResponse);

        Log.d(TAG, "Saving app configuration data");
        // Saving city configuration
        AppConfigurationManager.AppConfiguration conf = new AppConfigurationManager.AppConfiguration(loginResponse.cityOpt);
        // The configuration is built from cityOpt even when that is null; the null case is left to
        // the AppConfiguration constructor.
        AppConfigurationManager.getInstance().saveAppConfiguration(conf);

        Log.d(TAG, "Notify new city time");
        // Notify new city date time
        notifyNewCityTime(loginResponse.cityDatetime);

        // Login OK but legal terms disabled
        if (loginResponse.result == 1 && !loginResponse.legaltermsIsEnabled()) {
            // Store user city
            UserLoginInformationSaver.getInstance().saveUserCitySelection(cityId);

            // In this branch the session is opened only when alwaysSignIn is true; queryLoginCity
            // passes false, so that path stores the user without signing in.
            Log.d(TAG, "Saving user info");
            // Login done, save user data
            UserModel.single().saveUserInfo(loginResponse);

            if (alwaysSignIn) {
                SessionManager.single().signInWithOutListenersNotification(userName, password, loginResponse.sessionId);
            }
            // Login OK and legal terms activated
        } else if (loginResponse.result == 1 && loginResponse.legaltermsIsEnabled()) {
            // Same city selection save as the plain success case; this branch differs by rewriting
            // result to 100 and signing in unconditionally.
            UserLoginInformationSaver.getInstance().saveUserCitySelection(cityId);

            // Success, since login works, but need to confirm terms
            loginResponse.result = 100;
            // saveUserInfo sees the rewritten 100, and so does the callback in queryLoginCity
            // because the same response object is passed on.
            UserModel.single().saveUserInfo(loginResponse);

            // No alwaysSignIn check here, unlike the branch above.
            SessionManager.single().signInWithOutListenersNotification(userName, password, loginResponse.sessionId);

            // Errors
        } else if (loginResponse.result == -11) {
            // For -11 the session is cleared; the credentials and city data written earlier in
            // this method stay stored.
            SessionManager.single().signOut();
        } else if (loginResponse.result == -25) {
            // For -25 only the city list from getCities() is stored; the user is neither saved nor
            // signed in. Any other result code gets just the common writes above.
            UserModel.single().saveCities(loginResponse.getCities());
        }
    }

    /**
     * Tariff lookup for a plate in a zone, sent through doWebServiceSpecialCall. This listener,
     * the next two and the one in queryOperationList read resultCode instead of result for the -27
     * check.
     */
    public void queryParkingTariffs(String plate, Integer zoneId, String sessionId, android.location.Location gps, boolean notifyEvents, ApiCallback<QueryParkingTariffsResponse> callback) {
        QueryParkingTariffsRequest request = QueryParkingTariffsRequest.getQueryParkingTariffsRequest(plate, zoneId, sessionId, notifyEvents, gps);

        Response.Listener<QueryParkingTariffsResponse> listener = new Response.Listener<QueryParkingTariffsResponse>() {
            @Override
            public void onResponse(final QueryParkingTariffsResponse response) {
                if (response != null) {
                    // The field name differs between response types, so a listener copied from
                    // another method must keep the field its response actually has.
                    if (response.resultCode == -27) {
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

        doWebServiceSpecialCall("QueryParkingTariffsJSON", request, QueryParkingTariffsResponse.class, listener);
    }

    /**
     * zoneId comes before plate here, while queryParkingTariffs takes plate first; the factory
     * receives zoneId, plate, notifyEvents, gps.
     */
    public void queryAvailableTariffs(Integer zoneId, String plate, android.location.Location gps, boolean notifyEvents, ApiCallback<QueryAvailableTariffsResponse> callback) {
        QueryAvailableTariffsRequest request = QueryAvailableTariffsRequest.getQueryAvailableTariffsRequest(zoneId, plate, notifyEvents, gps);

        Response.Listener<QueryAvailableTariffsResponse> listener = new Response.Listener<QueryAvailableTariffsResponse>() {
            @Override
            public void onResponse(final QueryAvailableTariffsResponse response) {
                if (response != null) {
                    if (response.resultCode == -27) {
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

        doWebServiceSpecialCall("QueryAvailableTariffsJSON", request, QueryAvailableTariffsResponse.class, listener);
    }

    /**
     * Only the location is sent; dispatched through doWebServiceSpecialCall like the other parking
     * queries.
     */
    public void queryParkingNearConfigurations(android.location.Location location, ApiCallback<QueryParkingNearConfigurationsResponse> callback) {
        QueryParkingNearConfigurationsRequest request = QueryParkingNearConfigurationsRequest.getRequest(location);

        Response.Listener<QueryParkingNearConfigurationsResponse> listener = new Response.Listener<QueryParkingNearConfigurationsResponse>() {
            @Override
            public void onResponse(final QueryParkingNearConfigurationsResponse response) {
                if (response != null) {
                    if (response.resultCode == -27) {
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

        doWebServiceSpecialCall("QueryParkingNearConfigurationsJSON", request, QueryParkingNearConfigurationsResponse.class, listener);
    }

    /**
     * Built from session, user and city; this response uses result, not resultCode, for the -27
     * check.
     */
    public void queryFinePaymentQuantity(String sessionId, String userId, int cityId, final ApiCallback<QueryFinePaymentQuantityResponse> callback) {
        QueryFinePaymentQuantityRequest request = QueryFinePaymentQuantityRequest.getRequest(sessionId, userId, cityId);

        Response.Listener<QueryFinePaymentQuantityResponse> listener = new Response.Listener<QueryFinePaymentQuantityResponse>() {
            @Override
            public void onResponse(final QueryFinePaymentQuantityResponse response) {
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

        doWebServiceSpecialCall("QueryFinePaymentQuantityJSON", request, QueryFinePaymentQuantityResponse.class, listener);
    }

    /**
     * The request's gps is always a Location object: when gps is null both coordinate strings are
     * null rather than the field being absent, which differs from signUpStep1. For -33,
     * notifyNotEnoughBalance runs after the callback has already received the response.
     */
    public void confirmFinePayment(String fineId, int cardId, Integer p2cRegId, android.location.Location gps, ThreeDSDetails threeDSDetails, ParkeaP2CDetails p2cDetails, ApiCallback<ConfirmFinePaymentResponse> callback) {
        ConfirmFinePaymentRequest request = ConfirmFinePaymentRequest.getRequest(fineId, cardId, p2cRegId, threeDSDetails, p2cDetails);
        // Coordinates travel as String.valueOf text, for example a latitude of 40.5 becomes
        // "40.5".
        String latitude = gps != null ? String.valueOf(gps.getLatitude()) : null;
        String longitude = gps != null ? String.valueOf(gps.getLongitude()) : null;
        request.gps = new Location(latitude, longitude);
        Response.Listener<ConfirmFinePaymentResponse> listener = new Response.Listener<ConfirmFinePaymentResponse>() {
            @Override
            public void onResponse(final ConfirmFinePaymentResponse response) {
                if (response != null) {
                    // The 1 branch and the final else both call callback(), so the caller must
                    // read result itself to tell success from failure.
                    if (response.result == 1) {
                        callback.callback(response);
                    } else if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        callback.callback(response);
                        if (response.result == -33) {
                            notifyNotEnoughBalance();
                        }
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("ConfirmFinePaymentJSON", request, ConfirmFinePaymentResponse.class, listener);

    }

    /**
     * The GPS value arrives as a string already formatted by the caller, unlike the confirm
     * methods that take an android.location.Location.
     */
    public void queryUnParkingOperation(String operationId, String sessionId, String paymentCardId, String gpsString,
                                        final ApiCallback<QueryUnParkingOperationResponse> callback) {
        QueryUnParkingOperationRequest request = QueryUnParkingOperationRequest.getRequest(operationId, sessionId, paymentCardId, gpsString);

        Response.Listener<QueryUnParkingOperationResponse> listener = new Response.Listener<QueryUnParkingOperationResponse>() {
            @Override
            public void onResponse(final QueryUnParkingOperationResponse response) {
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

        doWebServiceSpecialCall("QueryUnParkingOperationJSON", request, QueryUnParkingOperationResponse.class, listener);
    }

    /**
     * Overload that sends the same endpoint with operation, session, card and GPS all null.
     */
    public void queryUnParkingOperation(final ApiCallback<QueryUnParkingOperationResponse> callback) {

        QueryUnParkingOperationRequest request = QueryUnParkingOperationRequest.getRequest(null, null, null, null);

        Response.Listener<QueryUnParkingOperationResponse> listener = new Response.Listener<QueryUnParkingOperationResponse>() {
            @Override
            public void onResponse(final QueryUnParkingOperationResponse response) {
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

        doWebServiceSpecialCall("QueryUnParkingOperationJSON", request, QueryUnParkingOperationResponse.class, listener);
    }

    /**
     * The duration is passed split into hours, min and sec. request.gps is always set, with null
     * coordinates when gps is null.
     */
    public void confirmUnParkingOperation(String operationId, String receiptID, String sessionId, String userId, int hours, int min,
                                          int sec, int cardId, android.location.Location gps, final ApiCallback<ConfirmUnParkingOperationResponse> callback) {

        ConfirmUnParkingOperationRequest request = ConfirmUnParkingOperationRequest.getRequest(operationId, receiptID, sessionId, userId, hours, min, sec, cardId);
        String latitude = gps != null ? String.valueOf(gps.getLatitude()) : null;
        String longitude = gps != null ? String.valueOf(gps.getLongitude()) : null;
        request.gps = new Location(latitude, longitude);
        Response.Listener<ConfirmUnParkingOperationResponse> listener = new Response.Listener<ConfirmUnParkingOperationResponse>() {
            @Override
            public void onResponse(final ConfirmUnParkingOperationResponse response) {
                if (response != null) {
                    if (response.result == 1) {
                        // notifyNewCityTime runs before the callback in both the success branch
                        // and the other non -27 branch, so the city time is pushed before the
                        // caller reacts; the -27 path skips it.
                        notifyNewCityTime(response.cityDatetime);
                        callback.callback(response);
                    } else if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        notifyNewCityTime(response.cityDatetime);
                        callback.callback(response);
                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("ConfirmUnParkingOperationJSON", request, ConfirmUnParkingOperationResponse.class, listener);

    }

    /**
     * The separate result == 1 branch behaves the same as the else branch, so every non-null
     * response without -27 goes to callback().
     */
    public void stopParkingOperation(String vehiclePlate, String confirmId, String sessionId, String userId, final ApiCallback<StopParkingResponse> callback) {
        StopParkingRequest request = StopParkingRequest.getRequest(vehiclePlate, confirmId, sessionId, userId);

        Response.Listener<StopParkingResponse> listener = new Response.Listener<StopParkingResponse>() {
            @Override
            public void onResponse(final StopParkingResponse response) {
                if (response != null) {
                    if (response.result == 1) {
                        callback.callback(response);
                    } else if (response.result == -27) {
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

        doWebServiceSpecialCall("StopParkingOperationJSON", request, StopParkingResponse.class, listener);

    }

    /**
     * zoneId is a String here, while queryParkingTariffs takes an Integer zone id.
     */
    public void cancelParkingOperation(String plate, String sessionId, String confirmationNumber, String parkingId, String zoneId, final ApiCallback<CancelParkingResponse> callback) {
        CancelParkingRequest request = CancelParkingRequest.getRequest(plate, sessionId, confirmationNumber, parkingId, zoneId);
        Response.Listener<CancelParkingResponse> listener = new Response.Listener<CancelParkingResponse>() {
            @Override
            public void onResponse(final CancelParkingResponse response) {
                if (response != null) {
                    if (response.result == 1) {
                        callback.callback(response);
                    } else if (response.result == -27) {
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

        doWebServiceSpecialCall("CancelParkingOperationJSON", request, CancelParkingResponse.class, listener);
    }

    /**
     * startDateTime is converted to text with DateTimeUtils.toString before reaching the request,
     * while startDate and endDate are passed as DateTime objects; from and till use the Periods
     * type of the prebooking availability response.
     */
    public void queryParkingOperationWithTimeSteps(DateTime startDateTime, String zoneId, String timetable, String plate,
                                                   String assignedColour, String sessionId, DateTime startDate, DateTime endDate,
                                                   QueryParkingPrebookingAvailabilityResponse.Periods from, QueryParkingPrebookingAvailabilityResponse.Periods till,
                                                   boolean manageReservations, String bookID, String immediate, String notificationsActived, String reservationTMPID,
                                                   final ApiCallback<QueryParkingOperationWithTimeStepsResponse> callback) {

        QueryParkingOperationWithTimeStepsRequest request = QueryParkingOperationWithTimeStepsRequest.getRequest(zoneId, DateTimeUtils.toString(startDateTime), timetable, plate, assignedColour, sessionId, startDate, endDate, from, till, manageReservations, bookID, immediate, notificationsActived, reservationTMPID);
        Response.Listener<QueryParkingOperationWithTimeStepsResponse> listener = new Response.Listener<QueryParkingOperationWithTimeStepsResponse>() {
            @Override
            public void onResponse(final QueryParkingOperationWithTimeStepsResponse response) {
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

        doWebServiceSpecialCall("QueryParkingOperationWithTimeStepsJSON", request, QueryParkingOperationWithTimeStepsResponse.class, listener);
    }

    /**
     * Resolves the deep-link URL for the provider named in C.PAYMENT_GATEWAY_CCPROVIDER; being
     * static, it reads whatever C holds at the moment of the call.
     */
    public static String getPaymentGatewayDeepLinkURL() {
        Enums.CreditCardProvider ccProviderEnum = Enums.CreditCardProvider.fromString(C.PAYMENT_GATEWAY_CCPROVIDER);
        return getPaymentGatewayDeepLinkURL(ccProviderEnum);
    }

    /**
     * Only CHECKOUT_PRO and WINDCAVE have a deep-link constant in C; any other value, null
     * included, returns null, and the == comparisons need no null check.
     */
    public static String getPaymentGatewayDeepLinkURL(Enums.CreditCardProvider creditCardProvider) {
        String deepLinkURL = null;
        if (creditCardProvider == Enums.CreditCardProvider.CHECKOUT_PRO) {
            deepLinkURL = C.MERCADOPAGO_DEEPLINK_URL;
        } else if (creditCardProvider == Enums.CreditCardProvider.WINDCAVE) {
            deepLinkURL = C.WINDCAVE_DEEPLINK_URL;
        }
        return deepLinkURL;
    }

    /**
     * Three positions are sent: gps from assistedManualGps, gpssel from touchingGpsSel, and
     * actualgps from touchingGpsActual; each is a Location whose coordinates are null when its
     * source is absent. The payment-gateway deep link is resolved from C while the request is
     * built.
     */
    public void confirmParkingOperation(String userId, String plate, String zoneId, String startHour, String startMinute, String sessionId, int cardId, int yearStart,
                                        int monthStart, int dayStart, int duration, int days, int smsNotificationActived, int smsNotificationAlarmTime,
                                        String operatorDynamicCode, String notificationId, android.location.Location assistedManualGps, android.location.Location touchingGpsSel, android.location.Location touchingGpsActual, boolean isGpsSelected,
                                        int paymentType, boolean isAutomaticLocation, String bookID, ThreeDSDetails threeDSDetails, ParkeaP2CDetails p2cDetails, final ApiCallback<ConfirmParkingOperationResponse> callback) {
        ConfirmParkingOperationRequest request = ConfirmParkingOperationRequest.getRequest(userId, plate, zoneId, startHour, startMinute, sessionId, cardId, yearStart,
                monthStart, dayStart, duration, days, smsNotificationActived, smsNotificationAlarmTime,
                operatorDynamicCode, notificationId, paymentType, isAutomaticLocation,
                bookID, threeDSDetails, p2cDetails, getPaymentGatewayDeepLinkURL());
        String latitude = assistedManualGps != null ? String.valueOf(assistedManualGps.getLatitude()) : null;
        String longitude = assistedManualGps != null ? String.valueOf(assistedManualGps.getLongitude()) : null;
        request.gps = new Location(latitude, longitude);
        // gpssel needs both isGpsSelected and a non-null touchingGpsSel; for example, false with a
        // real location still sends gpssel with null coordinates, and the flag itself goes out as
        // request.isGpsSelected.
        latitude = isGpsSelected && touchingGpsSel != null ? String.valueOf(touchingGpsSel.getLatitude()) : null;
        longitude = isGpsSelected && touchingGpsSel != null ? String.valueOf(touchingGpsSel.getLongitude()) : null;
        request.gpssel = new Location(latitude, longitude);
        latitude = touchingGpsActual != null ? String.valueOf(touchingGpsActual.getLatitude()) : null;
        longitude = touchingGpsActual != null ? String.valueOf(touchingGpsActual.getLongitude()) : null;
        request.actualgps = new Location(latitude, longitude);
        request.isGpsSelected = isGpsSelected;
        Response.Listener<ConfirmParkingOperationResponse> listener = new Response.Listener<ConfirmParkingOperationResponse>() {
            @Override
            public void onResponse(final ConfirmParkingOperationResponse response) {
                if (response != null) {
                    // As in confirmUnParkingOperation, the city time is notified before the
                    // callback in both non -27 branches; only the else branch checks -33 for
                    // notifyNotEnoughBalance, after the callback.
                    if (response.result == 1) {
                        notifyNewCityTime(response.cityDatetime);
                        callback.callback(response);
                    } else if (response.result == -27) {
                        callback.error();
                        SessionManager.single().signOut();
                    } else {
                        notifyNewCityTime(response.cityDatetime);
                        callback.callback(response);
                        if (response.result == -33) {
                            notifyNotEnoughBalance();
                        }

                    }
                } else {
                    callback.error();
                }
            }
        };

        doWebServiceSpecialCall("ConfirmParkingOperationJSON", request, ConfirmParkingOperationResponse.class, listener);

    }

    /**
     * Recharge query without a session id; both overloads only build their request and leave
     * dispatch and -27 handling to doQueryRecharge.
     */
    public void queryRecharge(int cityId, final ApiCallback<QueryRechargeResponse> callback) {
        QueryRechargeRequest request = QueryRechargeRequest.getRequest(cityId);
        doQueryRecharge(request, callback);
    }

    /**
     * Same as above but the request also carries sessionId.
     */
    public void queryRecharge(int cityId, String sessionId, final ApiCallback<QueryRechargeResponse> callback) {
        QueryRechargeRequest request = QueryRechargeRequest.getRequest(cityId, sessionId);
        doQueryRecharge(request, callback);
    }

    /**
     * Takes a request built by the caller and is the only method here that uses
     * doWebServiceConfirmCall; the 1 and else branches both forward to callback().
     */
    public void confirmRecharge(ConfirmRechargeRequest request, final ApiCallback<ConfirmRechargeResponse> callback) {

        Response.Listener<ConfirmRechargeResponse> listener = new Response.Listener<ConfirmRechargeResponse>() {
            @Override
            public void onResponse(final ConfirmRechargeResponse response) {
                if (response != null) {
                    if (response.result == 1) {
                        callback.callback(response);
                    } else if (response.result == -27) {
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

        doWebServiceConfirmCall("ConfirmRechargeJSON", request, ConfirmRechargeResponse.class, listener);
    }

    /**
     * The listener is created before the request, which changes nothing because it runs only on
     * the response. size and page are nullable and forwarded as they are; resultCode carries the
     * -27 check.
     */
    public void queryOperationList(int cityId, String filter, String sessionId, Integer size, Integer page, final ApiCallback<QueryOperationListResponse> callback) {
        Response.Listener<QueryOperationListResponse> listener = new Response.Listener<QueryOperationListResponse>() {
            @Override
            public void onResponse(final QueryOperationListResponse response) {
                if (response != null) {
                    if (response.resultCode == -27) {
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

        QueryOperationListRequest request = QueryOperationListRequest.getRequest(cityId, filter, sessionId, size, page);
        doWebServiceCall("QueryOperationListJSON", request, QueryOperationListResponse.class, listener);
    }

    /**
     * Sends the deletion for currentLicensePlate and cityId; no local plate data is changed here,
     * the caller gets the response as it is.
     */
    public void deleteLicensePlate(final String currentLicensePlate, final int cityId, final ApiCallback<DeleteLicensePlateResponse> callback) {
        final DeleteLicensePlateRequest request = DeleteLicensePlateRequest.getRequest(currentLicensePlate, cityId);

        Response.Listener<DeleteLicensePlateResponse> listener = new Response.Listener<DeleteLicensePlateResponse>() {
            @Override
            public void onResponse(final DeleteLicensePlateResponse response) {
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

        doWebServiceCall("DeleteLicensePlateJSON", request, DeleteLicensePlateResponse.class, listener);
    }

    /**
     * All vehicle fields go positionally to AddLicensePlateRequest.getRequest in the same order as
     * this method's parameters, so a new field has to be added in both places in matching
     * position.
     */
    public void addLicensePlate(final String licensePlate, final Boolean isDefault, final String mkv, final String color, final String name, final String vehicleType, String vehicleTypeId, String vehicleOwner, Boolean status, Boolean isMoto, final String startDateTime, final String endDateTime,
                                final ApiCallback<AddLicensePlateResponse> callback) {
        final AddLicensePlateRequest request = AddLicensePlateRequest.getRequest(licensePlate, isDefault, mkv, color, name, vehicleType, vehicleTypeId, vehicleOwner, status, isMoto, startDateTime, endDateTime);

        Response.Listener<AddLicensePlateResponse> listener = new Response.Listener<AddLicensePlateResponse>() {
            @Override
            public void onResponse(final AddLicensePlateResponse response) {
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

        doWebServiceCall("AddLicensePlateJSON", request, AddLicensePlateResponse.class, listener);
    }

    /**
     * Here vehicleType and vehicleTypeId come before name, while addLicensePlate takes name before
     * vehicleType; the call forwards in this method's own order.
     */
    public void modifyLicensePlate(final String currentLicensePlate, final String newLicensePlate, final Boolean isDefault, final String mkv, final String color, final String vehicleType, String vehicleTypeId, String name, String vehicleOwner, Boolean status, Boolean isMoto, final String startDateTime, final String endDateTime,
                                   final ApiCallback<ModifyLicensePlateResponse> callback) {
        final ModifyLicensePlateRequest request = ModifyLicensePlateRequest.getRequest(currentLicensePlate, newLicensePlate, isDefault, mkv, color, vehicleType, vehicleTypeId, name, vehicleOwner, status, isMoto, startDateTime, endDateTime);

        Response.Listener<ModifyLicensePlateResponse> listener = new Response.Listener<ModifyLicensePlateResponse>() {
            @Override
            public void onResponse(final ModifyLicensePlateResponse response) {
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

        doWebServiceCall("ModifyLicensePlateJSON", request, ModifyLicensePlateResponse.class, listener);
    }

    /**
     * Owner contact fields and the photo list go into one request; the endpoint string is
     * AddServicePlateJSON, not named after the request type.
     */
    public void addLicensePlateService(String licensePlate, int serviceID, String serviceStatus, String IMEI, String vehicleOwner,
                                       String mkv, String ownerPhoneOne, String ownerPhoneTwo, String ownerEmail, String ownerAddress,
                                       String ownerZipCode, String ownerCity, String ownerCountry, final AddLicensePlateServiceRequest.PhotoList photoList,
                                       final ApiCallback<AddLicensePlateServiceResponse> callback) {
        final AddLicensePlateServiceRequest request = AddLicensePlateServiceRequest.getRequest(licensePlate, serviceID, serviceStatus, IMEI,
                vehicleOwner, mkv, ownerPhoneOne, ownerPhoneTwo, ownerEmail,
                ownerAddress, ownerZipCode, ownerCity, ownerCountry, photoList);

        Response.Listener<AddLicensePlateServiceResponse> listener = new Response.Listener<AddLicensePlateServiceResponse>() {
            @Override
            public void onResponse(final AddLicensePlateServiceResponse response) {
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

        doWebServiceCall("AddServicePlateJSON", request, AddLicensePlateServiceResponse.class, listener);
    }

    /**
     * serviceId is a String here while addLicensePlateService takes an int serviceID.
     */
    public void deleteLicensePlateService(final String licensePlate, final String serviceId, final int cityId, final ApiCallback<DeleteLicensePlateServiceResponse> callback) {
        final DeleteLicensePlateServiceRequest request = DeleteLicensePlateServiceRequest.getRequest(licensePlate, serviceId, cityId);

        Response.Listener<DeleteLicensePlateServiceResponse> listener = new Response.Listener<DeleteLicensePlateServiceResponse>() {
            @Override
            public void onResponse(final DeleteLicensePlateServiceResponse response) {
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

        doWebServiceCall("DeleteServicePlateJSON", request, DeleteLicensePlateServiceResponse.class, listener);
    }

    /**
     * Plate pictures for a list of plates go through doWebServiceCallSync; the endpoint string
     * starts with a lower-case g, unlike the others.
     */
    public void getPlatePicturesSync(List<String> plates, final ApiCallback<GetPlatePicturesResponse> callback) {
        GetPlatePicturesRequest request = GetPlatePicturesRequest.getRequest(plates);
        Response.Listener<GetPlatePicturesResponse> listener = new Response.Listener<GetPlatePicturesResponse>() {
            @Override
            public void onResponse(final GetPlatePicturesResponse response) {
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

        doWebServiceCallSync("getPlatePicturesJSON", request, GetPlatePicturesResponse.class, listener);
    }

    /**
     * First sign-up step. Unlike the confirm methods, a null gps leaves request.gps null, and a
     * present location uses the numeric Location constructor instead of strings.
     */
    public void signUpStep1(final String plate, Integer cityId, final android.location.Location gps, final ApiCallback<SignUpStep1Response> callback) {
        SignUpStep1Request request = SignUpStep1Request.getRequest(plate, cityId);
        if (gps != null) {
            request.gps = new Location(gps.getLatitude(), gps.getLongitude());
        } else {
            // Explicit null so the request carries no location object at all.
            request.gps = null;
        }

        Response.Listener<SignUpStep1Response> listener = new Response.Listener<SignUpStep1Response>() {
            @Override
            public void onResponse(final SignUpStep1Response response) {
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

        doWebServiceCall("SignUpStep1JSON", request, SignUpStep1Response.class, listener);
    }

    /**
     * The factory takes zoneId, hh, mm, sessionId, a different order from this method's zoneId,
     * sessionId, hh, mm.
     */
    public void queryParkingPrebookingAvailability(String zoneId, String sessionId, String hh, String mm, final ApiCallback<QueryParkingPrebookingAvailabilityResponse> callback) {
        QueryParkingPrebookingAvailabilityRequest request = QueryParkingPrebookingAvailabilityRequest.getRequest(zoneId, hh, mm, sessionId);

        Response.Listener<QueryParkingPrebookingAvailabilityResponse> listener = new Response.Listener<QueryParkingPrebookingAvailabilityResponse>() {
            @Override
            public void onResponse(final QueryParkingPrebookingAvailabilityResponse response) {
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

        doWebServiceCall("QueryParkingPrebookingAvailabilityJSON", request, QueryParkingPrebookingAvailabilityResponse.class, listener);
    }

    /**
     * The factory takes plate before receiptId, the reverse of this method's parameter order.
     */
    public void modifyOperationPlates(String receiptId, String plate, final ApiCallback<ModifyOperationPlatesResponse> callback) {
        ModifyOperationPlatesRequest request = ModifyOperationPlatesRequest.getRequest(plate, receiptId);

        Response.Listener<ModifyOperationPlatesResponse> listener = new Response.Listener<ModifyOperationPlatesResponse>() {
            @Override
            public void onResponse(final ModifyOperationPlatesResponse response) {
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

        doWebServiceCall("ModifyOperationPlatesJSON", request, ModifyOperationPlatesResponse.class, listener);
    }

    /**
     * Shared by both queryRecharge overloads; being final, subclasses cannot replace the recharge
     * dispatch or its -27 handling.
     */
    public final void doQueryRecharge(QueryRechargeRequest request, final ApiCallback<QueryRechargeResponse> callback) {

        Response.Listener<QueryRechargeResponse> listener = new Response.Listener<QueryRechargeResponse>() {
            @Override
            public void onResponse(final QueryRechargeResponse response) {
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

        doWebServiceCall("QueryRechargeJSON", request, QueryRechargeResponse.class, listener);
    }
}
