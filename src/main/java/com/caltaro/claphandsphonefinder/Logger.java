/*
 * Writes info-level log lines under the fixed tag ClapHands.
 */
package com.caltaro.claphandsphonefinder;

import android.util.Log;

public class Logger {

    public static final void log(String msg) {
        Log.i("ClapHands", msg);
    }
}
