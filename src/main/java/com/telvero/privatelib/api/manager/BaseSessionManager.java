/*
 * Keeps the current user session, persists it as JSON in a SecurePreferences file named "session",
 * and tells registered listeners about sign-in and sign-out. The static helpers reach the shared
 * instance through SessionManager.single(). Sign-in first creates and stores a new Session, then
 * notifies listeners with city data, using CityDataSaver's saved data when none is given. Sign-out
 * marks the user as logging out, clears the saved API URL, optionally runs the
 * savePersistentDataAndStoreSession hook, notifies listeners and finally calls UserModel.signOut.
 * Loading gives an ANONYMOUS session when nothing is stored or the stored JSON cannot be parsed.
 */
package com.telvero.privatelib.api.manager;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.telvero.privatelib.api.QueryLoginCityResponse;
import com.telvero.privatelib.api.SecurePreferences;
import com.telvero.privatelib.api.Session;
import com.telvero.privatelib.api.model.UserModel;
import com.telvero.privatelib.api.saver.CityDataSaver;
import com.telvero.privatelib.api.saver.CommonDataSaver;

import java.util.ArrayList;
import java.util.List;

public class BaseSessionManager {

    static {
        // Loads the native library behind invokeNativeGet when the class initializes, before any
        // preferences are opened with its value.
        System.loadLibrary("ndk");
    }

    public static String PREFS_FILE = "session";

    public List<OnChangeUserSessionListener> listeners = new ArrayList<>();
    public Session session;
    public Context context;

    /**
     * Shared instance, created lazily by SessionManager.single(), so the static helpers here
     * always go through that method.
     */
    public static SessionManager instance;

    public static Session session() {
        return SessionManager.single().getSession();
    }

    /**
     * Calling this first creates the manager through single(), which loads the stored session.
     */
    public static boolean isSignedIn() {
        return session().status == Session.Status.SIGNED_IN;
    }


    public void signIn(String username, String password, String userCountry,
                       QueryLoginCityResponse cityResponse) {

        saveSignInInfoAndCreateSession(username, password, userCountry);

        // The fallback is repeated in notifyListeners, so direct callers of that method get the
        // same behaviour.
        if (cityResponse == null) {
            cityResponse = CityDataSaver.getInstance().getCityData();
        }
        notifyListeners(cityResponse);
    }

    public void notifyListeners(QueryLoginCityResponse cityResponse) {
        if (cityResponse == null) {
            cityResponse = CityDataSaver.getInstance().getCityData();
        }
        for (OnChangeUserSessionListener listener : listeners) {
            if (listener != null) {
                listener.onUserSessionSignIn(cityResponse);
            }
        }
    }

    /**
     * Empty hook, run only from signOut when deleteCheckedNotifications is true.
     */
    public void savePersistentDataAndStoreSession() {
    }

    /**
     * Stores the session exactly as signIn does, but no listener is told about it.
     */
    public void signInWithOutListenersNotification(String username, String password,
                                                   String userCountry) {

        saveSignInInfoAndCreateSession(username, password, userCountry);
    }

    public void signOut() {
        signOut(true);
    }

    public void signOut(boolean deleteCheckedNotifications) {
        // An anonymous session makes sign-out a no-op, so listeners and savers see no repeated
        // sign-outs; session must be set, which the subclass constructor does through loadSession,
        // never null.
        if (session.status == Session.Status.ANONYMOUS) {
            return;
        }

        CommonDataSaver.getInstance().saveUserIsLoggingOut();
        AppConfigurationManager.getInstance().saveAPIURL("");

        if (deleteCheckedNotifications) {
            savePersistentDataAndStoreSession();
        }

        for (OnChangeUserSessionListener listener : listeners) {
            if (listener != null) {
                listener.onUserSessionSignOut();
            }
        }

        UserModel.signOut();
    }

    public Session loadSession() {
        SharedPreferences prefs = new SecurePreferences(context,
                invokeNativeGet(), PREFS_FILE);
        Session result = null;
        String sessionString = prefs.getString("session", null);
        if (sessionString != null) {
            try {
                result = new Gson().fromJson(sessionString, Session.class);
            } catch (Exception e) {
            }
        }
        if (result == null) {
            result = new Session(Session.Status.ANONYMOUS);
        }
        return result;
    }

    public void storeSession(Session session) {
        SharedPreferences.Editor editor = new SecurePreferences(context, invokeNativeGet(),
                PREFS_FILE).edit();
        // Only a signed-in session is written; any other status clears the whole file, so the next
        // loadSession returns ANONYMOUS.
        if (session.status == Session.Status.SIGNED_IN) {
            editor.putString("session", new Gson().toJson(session)).apply();
        } else {
            editor.clear().apply();
        }
    }

    public Session getSession() {
        return session;
    }

    public void addChangeUserSessionListener(OnChangeUserSessionListener listener) {
        // Uses equals, so adding the same listener twice still notifies it once.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeChangeUserSessionListener(OnChangeUserSessionListener listener) {
        listeners.remove(listener);
    }

    private static native String invokeNativeGet();

    /**
     * Shared by both sign-in methods and final, so subclasses cannot change how a session is
     * created and stored.
     */
    public final void saveSignInInfoAndCreateSession(String username, String password,
                                                     String userCountry) {

        session = new Session(username, password, userCountry);

        storeSession(session);
    }

    public interface OnChangeUserSessionListener {
        void onUserSessionSignIn(QueryLoginCityResponse cityData);

        void onUserSessionSignOut();
    }
}
