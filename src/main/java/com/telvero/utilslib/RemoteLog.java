/*
 * Reports network errors to Bugfender as JSON built with Gson from a RemoteLog carrying the URL,
 * request and error message. With an error present, a background thread first probes connectivity
 * and records the result; with none, a crash report is sent at once on the calling thread.
 */
package com.telvero.utilslib;

import com.android.volley.VolleyError;
import com.bugfender.sdk.Bugfender;
import com.google.gson.Gson;

import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteLog {

    public static String TAG = "RemoteLog";

    /**
     * A call whose last argument is a null literal resolves to the VolleyError overload, as the
     * more specific type.
     */
    public static void sendRemoteLog(String lUrl, Object lRequest, Object lError) {
        // Intentionally does nothing
    }

    public static void sendRemoteLog(String lUrl, Object lRequest, VolleyError lError) {
        final RemoteLog l_remoteLog = new RemoteLog(lUrl, lRequest, lError, true);
        if (lError != null) {
            // The probe makes a blocking network request, so it runs on its own thread before the
            // issue is sent.
            Thread l_thread = new Thread(() -> {
                try {
                    l_remoteLog.networkIsOk = RemoteLog.networkIsReachable();

                    Gson gson = new Gson();
                    Bugfender.sendIssue("Network error", gson.toJson(l_remoteLog));
                } catch (Exception e) {
                }
            });
            l_thread.start();
        } else {
            try {
                Gson gson = new Gson();
                Bugfender.sendCrash("Network error", gson.toJson(l_remoteLog));
            } catch (Exception e) {
            }
        }
    }

    public static boolean networkIsReachable() {
        boolean l_result;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection) (new URL("https://www.google.com").openConnection());
            urlc.setRequestProperty("User-Agent", "ConnectionTest");
            urlc.setRequestProperty("Connection", "close");
            urlc.setConnectTimeout(1000);
            urlc.connect();
            // Only an HTTP 200 counts as reachable; any exception is logged and yields false, and
            // finally closes the connection in both cases.
            l_result = (urlc.getResponseCode() == 200);
            return l_result;
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return false;
    }

    public String url;
    public Object request;
    public String cause;
    /**
     * transient keeps the error out of Gson's JSON, so its message travels in cause instead.
     */
    public transient VolleyError error;
    public boolean networkIsOk;

    public RemoteLog(String lUrl, Object lRequest, VolleyError lError, boolean lNetworkIsOk) {
        url = lUrl;
        request = lRequest;
        error = lError;
        cause = lError != null ? lError.getMessage() : null;
        networkIsOk = lNetworkIsOk;
    }
}
