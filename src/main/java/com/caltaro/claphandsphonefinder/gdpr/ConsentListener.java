/*
 * Receives the ConsentAnswer code chosen in the consent dialog.
 */
package com.caltaro.claphandsphonefinder.gdpr;

public interface ConsentListener {
    void onConsentAnswer(int answer);
}
