/*
 * AdConsent callback: true lets AdHelper load ads, and false means consent is pending.
 */
package it.brivivik.volumeacefree;

public interface ConsentListener {

    void onResult(boolean shouldLoadAds);
}
