package com.zendesk.logger;

/** Stand-in for the Zendesk SDK's Logger (Zendesk's SDK is not served on Maven Central): the SDK stand-in logs nothing. */
public class Logger {

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
    }
}
