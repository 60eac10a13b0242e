/*
 * Callback that ClapDetector calls on its worker thread when enough claps fill its window.
 */
package com.caltaro.claphandsphonefinder.clap;

public interface ClapListener {
    void onClapDetected();
}
