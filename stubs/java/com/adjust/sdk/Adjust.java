package com.adjust.sdk;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Adjust attribution SDK (not served on Maven Central): keeps the events it is
 * handed in memory, in order, and sends nothing.
 */
public class Adjust {

    public static final List<AdjustEvent> events = new ArrayList<>();

    private Adjust() {
    }

    public static void trackEvent(AdjustEvent event) {
        synchronized (events) {
            events.add(event);
        }
    }
}
