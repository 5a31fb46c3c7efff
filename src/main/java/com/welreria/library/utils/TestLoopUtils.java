/*
 * Static no-op hooks for a test loop: every query returns false and every action does nothing, so
 * callers see the loop as never initialised, started, running or waiting for data.
 */
package com.welreria.library.utils;

import androidx.fragment.app.FragmentActivity;

public class TestLoopUtils {

    public static boolean isInit() {
        return false;
    }

    public static boolean isRunning() {
        return false;
    }

    public static boolean isStarted() {
        return false;
    }

    public static void startLoop() {
    }

    public static void initLoop(final FragmentActivity mInst) {
    }

    public static void retryLoop() {
    }

    public static void setDataContainer(String marketData, String positionData, String tradeData, String alerts, String volume) {
    }

    public static boolean isWaitingData() {

        return false;

    }

    public static void prepareNewLoop() {
    }

}
