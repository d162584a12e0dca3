/*
 * Places one adaptive banner into the activity's ad_view_container and loads it, either at once or
 * only after AdConsent reports that ads may load. On the consent path, the stored consent status
 * decides whether the request carries the non-personalized flag; the other path sends a plain
 * request. The context must be an Activity, because the container lookup and the screen
 * measurement cast it. destroy, pause and resume forward to the banner and tolerate it not
 * existing yet, which is the case while consent is pending or after the pay choice.
 */
package it.brivivik.volumeacefree;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.widget.FrameLayout;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;
import java.util.List;

class AdHelper {
    private Context context;
    private FrameLayout adContainer;
    private AdView adView;
    private AdConsent consent;

    /**
     * checkConsent selects the path. The listener captures adUnitId, so loading can happen
     * whenever consent arrives.
     */
    AdHelper(Context context, String adUnitId, boolean checkConsent) {
        this.context = context;
        if (checkConsent) {
            consent = new AdConsent(this.context);
            consent.requestConsentInfo();
            consent.setListener(new ConsentListener() {
                @Override
                public void onResult(boolean shouldLoadAds) {
                    // A result of false is ignored here; only true triggers loading.
                    if (shouldLoadAds)
                        loadWithConsent(adUnitId);
                }
            });
        } else {
            loadWithoutConsent(adUnitId);
        }
    }

    /**
     * Converts the screen width to density-independent pixels for the adaptive banner. For
     * example, 1080 px at density 2.625 gives (int) 411.4 = 411 dp, and the SDK picks the banner
     * height for that width in the current orientation.
     */
    private AdSize createAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = ((Activity)context).getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(context, adWidth);
    }

    private Bundle createRequestExtras() {
        Bundle extras = new Bundle();
        if (ConsentInformation.getInstance(context).getConsentStatus()
                .equals(ConsentStatus.NON_PERSONALIZED)) {
            // The Mobile Ads SDK reads npa=1 in the AdMob network extras as a request for
            // non-personalized ads. For any other status the bundle stays empty.
            extras.putString("npa", "1");
        }

        return extras;
    }

    /**
     * Initializes the SDK and ignores its completion, adds a new AdView to the container,
     * registers the test devices, and loads a request that carries the consent extras. The ad size
     * is set before loadAd, which the banner requires.
     */
    private void loadWithConsent(String adUnitId) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // findViewById returns null when the current layout lacks this id, and addView would then
        // throw.
        adContainer = ((Activity)context).findViewById(R.id.ad_view_container);
        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adContainer.addView(adView);

        // Requests from these registered devices are served test ads.
        List<String> testDevices = Arrays.asList(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "5181CD3ACE1C60C54C50CCCCC6281225",
                "E98ED7DAC0384ED186B6EA475D91D512",
                "90F03E355B93E7C2B760E5EE7EF9051C",
                "10DEFCF6B5A5D61FF471DA99747917F1");
        RequestConfiguration.Builder requestConfiguration = new RequestConfiguration.Builder()
                        .setTestDeviceIds(testDevices);
        MobileAds.setRequestConfiguration(requestConfiguration.build());

        AdRequest.Builder adBuilder = new AdRequest.Builder();
        Bundle extras = createRequestExtras();

        AdRequest adRequest = adBuilder
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

        if (adView != null) {
            AdSize adSize = createAdSize();

            // Set the adaptive ad size on the ad view.
            adView.setAdSize(adSize);
            adView.loadAd(adRequest);
        }
    }

    /**
     * Same setup without consent extras; it runs when checkConsent is false.
     */
    private void loadWithoutConsent(String adUnitId) {
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainer = ((Activity)context).findViewById(R.id.ad_view_container);

        adView = new AdView(context);
        adView.setAdUnitId(adUnitId);
        adContainer.addView(adView);
        AdSize adSize = createAdSize();

        // Set the adaptive ad size on the ad view.
        adView.setAdSize(adSize);


        //Set test devices ID
        List<String> testDevices = Arrays.asList(
                "B3EEABB8EE11C2BE770B684D95219ECB",
                "5181CD3ACE1C60C54C50CCCCC6281225",
                "E98ED7DAC0384ED186B6EA475D91D512",
                "90F03E355B93E7C2B760E5EE7EF9051C",
                "10DEFCF6B5A5D61FF471DA99747917F1");
        RequestConfiguration.Builder requestConfiguration = new RequestConfiguration.Builder()
                    .setTestDeviceIds(testDevices);
        MobileAds.setRequestConfiguration(requestConfiguration.build());

        AdRequest adRequest = new AdRequest.Builder()
                    .build();
        adView.loadAd(adRequest);
    }

    /**
     * Releases the banner and closes any consent dialogs left open. The null checks cover the
     * parts that were never created.
     */
    void destroy() {
        if (adView != null)
            adView.destroy();

        if (consent != null)
            consent.dismissDialog();
    }

    /**
     * Forwards lifecycle pauses to the banner; it does nothing before any ad view exists.
     */
    void pause() {
        if (adView != null)
            adView.pause();
    }

    void resume() {
        if (adView != null)
            adView.resume();
    }
}
