/*
 * Sends JSON requests to the server over a shared Volley queue and turns the replies back into
 * typed response objects. toJsonRequest serializes a request object, adds the "ah" hash over its
 * values and wraps it in "ipark_in". toHttpParams posts that text as the form field "jsonIn", and
 * transform cuts the JSON out of the reply, takes "ipark_out" and maps it to the target class. The
 * queue and the event listeners are static, so every instance shares them, and an instance must be
 * constructed before any call because only the constructor creates the queue. Static
 * setPaymentGateway overloads pass gateway settings from server responses on to C.
 */
package com.telvero.privatelib.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.RequestFuture;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telvero.privatelib.api.manager.AppConfigurationManager;
import com.telvero.privatelib.api.model.UserDataCommon;
import com.telvero.privatelib.api.util.AuthenticationHash;
import com.telvero.utilslib.C;
import com.telvero.utilslib.ClassUtils;
import com.telvero.utilslib.DateTimeUtils;
import com.telvero.utilslib.IntegraApp;
import com.telvero.utilslib.Log;
import com.telvero.utilslib.RemoteLog;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.joda.time.DateTime;

public class IntegraBaseApiClient {

    /**
     * Created by the first constructor call and reused by all later instances; the call methods
     * add to it directly, so calling them before any instance exists throws a
     * NullPointerException.
     */
    public static RequestQueue requestQueue;

    // Registered API event listeners
    public static List<OnAPIEventListener> listeners;

    /**
     * Callback to control the specific server request
     */
    public interface ApiCallback<T> {
        void callback(T response);

        void error();
    }

    /**
     * Event listener
     */
    public interface OnAPIEventListener {
        void newCityCurrentTime(DateTime currentTime);
        void onNotEnoughBalance();
    }

    /**
     * Constructor: creates a requestQueue when it doesn't exist
     */
    public IntegraBaseApiClient(Context context) {
        // Only the first construction builds the queue; contexts passed to later constructors are
        // not used for it.
        if (requestQueue == null) {
            // The application context is taken so the static queue does not hold on to an Activity
            // that was passed in.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), new HurlStack() {
                @Override
                public HttpURLConnection createConnection(URL url) throws IOException {
                    HttpURLConnection httpsURLConnection = super.createConnection(url);

                    // Plain HTTP connections are returned unchanged; only HTTPS ones get their
                    // existing hostname verifier wrapped.
                    if (httpsURLConnection instanceof HttpsURLConnection) {
                        HttpsURLConnection conn = (HttpsURLConnection) httpsURLConnection;
                        HostnameVerifier defaultHostNameVerifier = conn.getHostnameVerifier();
                        conn.setHostnameVerifier(new PinningHostnameVerifier(defaultHostNameVerifier));
                    }

                    return httpsURLConnection;
                }
            });
        }
    }

    /**
     * Registers an API event listener
     * */
    public void addAPIEventListener(OnAPIEventListener listener) {
        // The static list is created lazily, so it stays null until the first registration, which
        // is why the notify methods check for null.
        if (listeners == null) {
            listeners = new ArrayList<>();
        }

        // contains uses equals, so adding the same listener twice registers it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * New city current time event
     * */
    public void notifyNewCityTime(String cityTime) {
        // Nothing is sent when no listener was ever added or the time string is null or empty;
        // otherwise the string is parsed once and the same DateTime goes to each listener in
        // registration order.
        if (listeners != null && !TextUtils.isEmpty(cityTime)) {
            DateTime currentTime = DateTimeUtils.getFromString(cityTime);
            for (OnAPIEventListener listener : listeners) {
                listener.newCityCurrentTime(currentTime);
            }
        }
    }

    /**
     * Wraps the connection's own verifier and accepts a host only when that verifier exists and
     * accepts it.
     */
    public static class PinningHostnameVerifier implements HostnameVerifier {
        public final HostnameVerifier delegate;

        private PinningHostnameVerifier(HostnameVerifier delegate) {
            this.delegate = delegate;
        }

        @Override
        public boolean verify(String s, SSLSession sslSession) {
            // A missing delegate yields false, so every host fails verification in that case.
            return delegate != null && delegate.verify(s, sslSession);
        }
    }

    /**
     * Returns null instead of throwing on any parse problem; the raw text and stack trace are
     * logged and the exception is reported as non-fatal.
     */
    public <T> T transform(Class<T> tClass, String response) {
        try {
            // The JSON runs from the first '{' up to, but not including, the last "</", e.g.
            // "<x>{"ipark_out":{"r":1}}</x>" gives "{"ipark_out":{"r":1}}"; if either marker is
            // missing, indexOf returns -1 and substring throws into the catch.
            String jsonResponse = response.substring(response.indexOf("{"), response.lastIndexOf("</"));

            JsonObject responseObject = new JsonParser().parse(jsonResponse).getAsJsonObject();
            // Only the object under "ipark_out" is mapped; any other top-level keys are dropped.
            JsonObject jsonObject = responseObject.getAsJsonObject("ipark_out");

            T out = new Gson().fromJson(jsonObject, tClass);

            Log.d("IntegraBaseApiClient", "JSON RESPONSE: " + new GsonBuilder().setPrettyPrinting().create().toJson(jsonObject));
            return out;
        } catch (Exception e) {
            Log.d("IntegraBaseApiClient", "INVALID RESPONSE: " + response);
            Log.e("IntegraBaseApiClient", android.util.Log.getStackTraceString(e));

            Log.reportNonFatalException(e);
            return null;
        }
    }

    /**
     * Default asynchronous call: 25 second timeout with up to 3 retries.
     */
    public <K> void doWebServiceCall(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener) {
        doWebServiceCall(url, request, classOfK, listener, 25000, 3);
    }

    /**
     * 30 second timeout and no retries, so the request is sent at most once.
     */
    public <K> void doWebServiceConfirmCall(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener) {
        doWebServiceCall(url, request, classOfK, listener, 30000, 0);
    }

    /**
     * Uses C.API_CALL_SPECIAL_TIMEOUT when it is set, else 30000 ms, with no retries.
     */
    public <K> void doWebServiceSpecialCall(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener) {
        doWebServiceCall(url, request, classOfK, listener, C.API_CALL_SPECIAL_TIMEOUT != null ? C.API_CALL_SPECIAL_TIMEOUT : 30000, 0);
    }

    /**
     * The path is appended to C.API_URL and the outcome is reported through the listener, which
     * receives null when the request fails or the reply cannot be parsed.
     */
    public <K> void doWebServiceCall(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener, int timeout, int numRetries) {
        url = C.API_URL + url;
        Log.d("IntegraBaseApiClient", "IntegraApi WS method: " + url);

        // Holds the full URL, which RemoteLog receives as the method identifier.
        final String methodName = url;
        IntegraRequest stringRequest = new IntegraRequest(Request.Method.POST, url,
                response -> {
                    K out = transform(classOfK, response);
                    if (out != null) {
                        listener.onResponse(out);

                        // After the listener has run, a "result" field holding an Integer other
                        // than 1 sends the request and reply to RemoteLog; a result of 0 is
                        // logged, 1 is not, and responses without such a field are never logged.
                        Object actionValue = ClassUtils.getValueOfField("result", out);
                        if (actionValue != null && actionValue.getClass() == Integer.class) {
                            if (((Integer) actionValue) != 1) {
                                RemoteLog.sendRemoteLog(methodName, request, out);
                            }
                        }
                    } else {
                        listener.onResponse(null);
                    }
                },
                error -> {
                    // Network and HTTP errors also reach the listener as null, and the Volley
                    // error is sent to RemoteLog.
                    error.printStackTrace();
                    listener.onResponse(null);
                    RemoteLog.sendRemoteLog(methodName, request, error);
                }) {

            @Override
            public Map<String, String> getParams() {
                return toHttpParams(request);
            }
        };

        // Basic auth is turned off only in a test build whose API URL was changed by hand to a
        // non-empty saved value; in every other case the header is sent.
        stringRequest.authenticate = (!IntegraApp.isTestBuild() || !AppConfigurationManager.getInstance().getAPIURLChangedManually() || TextUtils.isEmpty(AppConfigurationManager.getInstance().getSavedAPIURL()));
        // Volley's DefaultRetryPolicy adds the current timeout times the multiplier after each
        // failed try, so with 1f the wait doubles: 25000 ms, then 50000, 100000 and 200000 for
        // three retries.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(timeout, numRetries, 1f));
        requestQueue.add(stringRequest);
    }

    /**
     * Blocking variant with the same 25 second timeout and 3 retries as doWebServiceCall.
     */
    public <K> void doWebServiceCallSync(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener) {
        doWebServiceCallSync(url, request, classOfK, listener, 25000, 3);
    }

    /**
     * Blocks the calling thread until the reply arrives, then calls the listener on that same
     * thread. Unlike the async call it leaves authenticate at its default of true and sends
     * nothing to RemoteLog.
     */
    public final <K> void doWebServiceCallSync(String url, final Object request, final Class<K> classOfK, final Response.Listener<K> listener, int timeout, int numRetries) {
        url = C.API_URL + url;
        Log.d("IntegraBaseApiClient", "IntegraApi WS method: " + url);

        // The future serves as both success and error listener, so an HTTP or network error
        // surfaces from get as ExecutionException.
        RequestFuture<String> future = RequestFuture.newFuture();
        IntegraRequest requestSync = new IntegraRequest(Request.Method.POST, url, future, future) {
            @Override
            public Map<String, String> getParams() {
                return toHttpParams(request);
            }
        };
        requestSync.setRetryPolicy(new DefaultRetryPolicy(timeout, numRetries, 1f));
        requestQueue.add(requestSync);

        String response;
        try {
            // The wait is capped at 30 seconds whatever timeout and retries were passed in; a
            // reply that transform cannot parse still reaches the listener, as null.
            response = future.get(30, TimeUnit.SECONDS);
            K out = transform(classOfK, response);
            listener.onResponse(out);
        } catch (InterruptedException e) {
            Log.d("IntegraBaseApiClient", "Sync call interrupted");
            // Each failure kind becomes an instance of classOfK parsed from a small lenient JSON
            // literal with its own code under "res": -908 interrupted, -909 execution error, -907
            // timeout.
            listener.onResponse(new Gson().fromJson("{ res = -908 }", classOfK));
        } catch (ExecutionException e) {
            Log.d("IntegraBaseApiClient", "Sync call execution exception");
            listener.onResponse(new Gson().fromJson("{ res = -909 }", classOfK));
        } catch (TimeoutException e) {
            e.printStackTrace();
            listener.onResponse(new Gson().fromJson("{ res = -907 }", classOfK));
        }
    }

    /**
     * Takes the card provider from the user data's payment_gateway_ccprovider, falling back to the
     * response's default provider via String.valueOf when user data is missing or the value is
     * null or empty; the other gateway fields come straight from the response.
     */
    public static void setPaymentGateway(QueryLoginCityResponse response) {
        String paymentGateway;
        UserDataCommon userData = response.getUserData();
        if (userData != null) {
            paymentGateway = userData.payment_gateway_ccprovider;
        } else {
            paymentGateway = "";
        }

        if (TextUtils.isEmpty(paymentGateway)) {
            paymentGateway = String.valueOf(response.getDefaultCreditCardProvider());
        }

        setPaymentGateway(response.paypal_id, response.paypal_environment, paymentGateway,
                response.creditcall_guid, response.creditcall_token_url, response.creditcall_hash_seed_key,
                response.stripe_guid, response.stripe_token_url, response.stripe_hash_seed_key,
                response.iecisa_guid, response.iecisa_token_url, response.iecisa_hash_seed_key,
                response.moneris_guid, response.moneris_token_url, response.moneris_hash_seed_key,
                response.transbank_guid, response.transbank_token_url, response.transbank_hash_seed_key,
                response.payu_guid, response.payu_token_url, response.payu_hash_seed_key,
                response.bsredsys_guid, response.bsredsys_token_url, response.bsredsys_hash_seed_key,
                response.paysafe_guid, response.paysafe_token_url, response.paysafe_hash_seed_key,
                response.paypal_guid, response.paypal_token_url, response.paypal_hash_seed_key,
                response.mercadopago_guid, response.mercadopago_token_url, response.mercadopago_hash_seed_key,
                response.allsecure_guid, response.allsecure_token_url, response.allsecure_hash_seed_key);
    }

    /**
     * Same forwarding for a sub pay options response, using its provider value as is with no
     * fallback.
     */
    public void setPaymentGateway(GetSubPayOptionsResponse response) {
        setPaymentGateway(response.paypal_id, response.paypal_environment, response.payment_gateway_ccprovider,
                response.creditcall_guid, response.creditcall_token_url, response.creditcall_hash_seed_key,
                response.stripe_guid, response.stripe_token_url, response.stripe_hash_seed_key,
                response.iecisa_guid, response.iecisa_token_url, response.iecisa_hash_seed_key,
                response.moneris_guid, response.moneris_token_url, response.moneris_hash_seed_key,
                response.transbank_guid, response.transbank_token_url, response.transbank_hash_seed_key,
                response.payu_guid, response.payu_token_url, response.payu_hash_seed_key,
                response.bsredsys_guid, response.bsredsys_token_url, response.bsredsys_hash_seed_key,
                response.paysafe_guid, response.paysafe_token_url, response.paysafe_hash_seed_key,
                response.paypal_guid, response.paypal_token_url, response.paypal_hash_seed_key,
                response.mercadopago_guid, response.mercadopago_token_url, response.mercadopago_hash_seed_key,
                response.allsecure_guid, response.allsecure_token_url, response.allsecure_hash_seed_key);
    }

    /**
     * Stores nothing unless at least one of the creditcall, stripe, iecisa, moneris, transbank,
     * payu, bsredsys, paysafe, paypal or mercadopago groups has its guid, token URL and hash seed
     * key all non-null.
     */
    public static void setPaymentGateway(String paypal_id, String paypel_environment, String payment_gateway_ccprovider,
                                          String creditcall_guid, String creditcall_token_url, String creditcall_hash_seed_key,
                                          String stripe_guid, String stripe_token_url, String stripe_hash_seed_key,
                                          String iecisa_guid, String iecisa_token_url, String iecisa_hash_seed_key,
                                          String moneris_guid, String moneris_token_url, String moneris_hash_seed_key,
                                          String transbank_guid, String transbank_token_url, String transbank_hash_seed_key,
                                          String payu_guid, String payu_token_url, String payu_hash_seed_key,
                                          String bsredsys_guid, String bsredsys_token_url, String bsredsys_hash_seed_key,
                                          String paysafe_guid, String paysafe_token_url, String paysafe_hash_seed_key,
                                          String paypal_guid, String paypal_token_url, String paypal_hash_seed_key,
                                          String mercadopago_guid, String mercadopago_token_url, String mercadopago_hash_seed_key,
                                          String allsecure_guid, String allsecure_token_url, String allsecure_hash_seed_key) {

        // Once one group is complete, every value goes to C.setPaymentGateway, incomplete groups
        // included; e.g. a complete stripe group with all creditcall values null still passes
        // those nulls along.
        if ((creditcall_guid != null && creditcall_token_url != null && creditcall_hash_seed_key != null) ||
                (stripe_guid != null && stripe_hash_seed_key != null && stripe_token_url != null) ||
                (iecisa_guid != null && iecisa_hash_seed_key != null && iecisa_token_url != null) ||
                (moneris_guid != null && moneris_hash_seed_key != null && moneris_token_url != null) ||
                (transbank_guid != null && transbank_hash_seed_key != null && transbank_token_url != null) ||
                (payu_guid != null && payu_hash_seed_key != null && payu_token_url != null) ||
                (bsredsys_guid != null && bsredsys_hash_seed_key != null && bsredsys_token_url != null) ||
                (paysafe_guid != null && paysafe_hash_seed_key != null && paysafe_token_url != null) ||
                (paypal_guid != null && paypal_hash_seed_key != null && paypal_token_url != null) ||
                (mercadopago_guid != null && mercadopago_hash_seed_key != null && mercadopago_token_url != null)) {

            C.setPaymentGateway(payment_gateway_ccprovider, creditcall_guid, creditcall_token_url, creditcall_hash_seed_key,
                    stripe_guid, stripe_token_url, stripe_hash_seed_key,
                    iecisa_guid, iecisa_token_url, iecisa_hash_seed_key,
                    moneris_guid, moneris_token_url, moneris_hash_seed_key,
                    transbank_guid, transbank_token_url, transbank_hash_seed_key,
                    payu_guid, payu_token_url, payu_hash_seed_key,
                    bsredsys_guid, bsredsys_token_url, bsredsys_hash_seed_key,
                    paysafe_guid, paysafe_token_url, paysafe_hash_seed_key,
                    paypal_guid, paypal_token_url, paypal_hash_seed_key,
                    mercadopago_guid, mercadopago_token_url, mercadopago_hash_seed_key,
                    allsecure_guid, allsecure_token_url, allsecure_hash_seed_key);
        }
    }

    /**
     * Not enough balance callback without a server response
     */
    public void notifyNotEnoughBalance() {
        if (listeners != null) {
            for (OnAPIEventListener listener : listeners) {
                listener.onNotEnoughBalance();
            }
        }
    }

    /**
     * Builds the form body Volley posts: one field "jsonIn" holding the pretty-printed wrapped
     * JSON. It is called from getParams, so the body and its hash are rebuilt each time Volley
     * asks for the parameters.
     */
    public final Map<String, String> toHttpParams(Object request) {
        String requestBody = toJsonRequest(request);

        Log.d("IntegraBaseApiClient", "REQUEST: " + requestBody);
        Map<String, String> params = new HashMap<>();
        params.put("jsonIn", requestBody);
        return params;
    }

    public final String toJsonRequest(Object request) {
        JsonObject mainObject = new Gson().toJsonTree(request).getAsJsonObject();
        // The hash is computed over the values before "ah" is added, so the hash is not part of
        // its own input.
        mainObject.addProperty("ah", AuthenticationHash.generate(concatValues(mainObject)));

        JsonObject resultObject = new JsonObject();
        // The payload goes under "ipark_in", the counterpart of the "ipark_out" wrapper that
        // transform reads.
        resultObject.add("ipark_in", mainObject);

        return new GsonBuilder().setPrettyPrinting().create().toJson(resultObject);
    }

    /**
     * Concatenates values without keys or separators, in the object's entry order: primitives as
     * strings, nested objects recursively, and from arrays only their object elements. For
     * {"a":"x","b":{"c":1},"d":[{"e":"y"},2]} the result is "x1y"; the 2 is skipped, and JSON
     * nulls add nothing.
     */
    public final String concatValues(JsonObject object) {
        StringBuilder stringBuilder = new StringBuilder();
        Set<Map.Entry<String, JsonElement>> entrySet = object.entrySet();
        for (Map.Entry<String, JsonElement> entry : entrySet) {
            JsonElement element = entry.getValue();
            if (element.isJsonPrimitive()) {
                stringBuilder.append(element.getAsString());
            } else if (element.isJsonObject()) {
                stringBuilder.append(concatValues(element.getAsJsonObject()));
            } else if (element.isJsonArray()) {
                for (JsonElement jsonElement : element.getAsJsonArray()) {
                    if (jsonElement.isJsonObject()) {
                        stringBuilder.append(concatValues(jsonElement.getAsJsonObject()));
                    }
                }
            }
        }
        return stringBuilder.toString();
    }

    /**
     * POST string request that adds HTTP Basic credentials from C.API_USER and C.API_PASSWORD
     * unless authenticate is cleared before it is queued.
     */
    public class IntegraRequest extends StringRequest {

        public boolean authenticate = true;

        public IntegraRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();

            // When authenticate is false the map stays empty, so no extra headers are sent.
            if (authenticate) {
                String credentials = C.API_USER + ":" + C.API_PASSWORD;
                // NO_WRAP keeps the Base64 text on one line, as a header value needs; the bytes
                // come from the platform default charset.
                String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
                headers.put("Authorization", "Basic " + encodedCredentials);
            }

            return headers;
        }
    }
}
