package com.adjust.sdk;

/** Stand-in for the Adjust SDK's AdjustEvent (Adjust is not served on Maven Central): an event by its token. */
public class AdjustEvent {

    public final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
