package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Firebase Crashlytics. The served package (firebase-crashlytics 18.4.3/19.3.0) pulls
 * in about twenty more AARs (firebase-common, -components, -installations, -sessions with
 * datastore and Kotlin coroutines, datatransport) and at run time needs an initialised FirebaseApp
 * with a Firebase project's keys and a Crashlytics build id, and reports to Google's servers.
 * This keeps what it is handed (log lines, non-fatal exceptions, the user id) in memory and sends
 * nothing.
 */
public final class FirebaseCrashlytics {

    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    public final List<String> logs = new ArrayList<>();
    public final List<Throwable> exceptions = new ArrayList<>();
    public volatile String userId;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void log(String message) {
        synchronized (logs) {
            logs.add(message);
        }
    }

    public void recordException(Throwable throwable) {
        synchronized (exceptions) {
            exceptions.add(throwable);
        }
    }

    public void setUserId(String id) {
        userId = id;
    }
}
