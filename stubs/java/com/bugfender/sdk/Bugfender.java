package com.bugfender.sdk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Bugfender remote logging SDK (not served on Maven Central): keeps the issues,
 * crashes and device values it is handed in memory and sends nothing.
 */
public final class Bugfender {

    /** Issues and crashes, each as "issue: title: text" or "crash: title: text", in order. */
    public static final List<String> reports = new ArrayList<>();
    public static final Map<String, String> deviceStrings = new LinkedHashMap<>();

    private Bugfender() {
    }

    public static void sendIssue(String title, String text) {
        synchronized (reports) {
            reports.add("issue: " + title + ": " + text);
        }
    }

    public static void sendCrash(String title, String text) {
        synchronized (reports) {
            reports.add("crash: " + title + ": " + text);
        }
    }

    public static void setDeviceString(String key, String value) {
        synchronized (deviceStrings) {
            deviceStrings.put(key, value);
        }
    }

    /** The real SDK uploads its log buffer once; there is nowhere to send it here. */
    public static void forceSendOnce() {
    }
}
