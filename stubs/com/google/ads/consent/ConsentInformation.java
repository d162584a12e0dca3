// Stand-in for the consent SDK (not served here): the status lives in SharedPreferences, the
// update is answered later on the main looper as a network answer would be, the location is
// reported as unknown (so consent is asked), and the provider list stays empty until a test fills
// it.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ConsentInformation {
    private static ConsentInformation instance;
    private final Context appContext;
    private final SharedPreferences prefs;
    private final List<AdProvider> adProviders = new ArrayList<>();

    private ConsentInformation(Context context) {
        appContext = context.getApplicationContext();
        prefs = appContext.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null || instance.appContext != context.getApplicationContext()) {
            instance = new ConsentInformation(context);
        }
        return instance;
    }

    /**
     * Publisher ids are ignored and onFailedToUpdateConsentInfo is never called, unlike the real
     * SDK, whose server query can fail.
     */
    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onConsentInfoUpdated(getConsentStatus());
            }
        });
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("status", status.name()).apply();
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return true;
    }

    public List<AdProvider> getAdProviders() {
        return adProviders;
    }

    public void reset() {
        prefs.edit().clear().apply();
    }
}
