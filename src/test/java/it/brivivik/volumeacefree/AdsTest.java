/*
 * Robolectric tests of the ad consent flow on the main screen, and of interstitials on two other
 * screens. Each test starts VolumeAceFree as from the launcher on the simulated phone and keeps
 * the latest alert dialog as the consent dialog. Helpers reach into that dialog's view, into the
 * first child of the ad container, and, by reflection, into the extras bundle the banner request
 * carried for the AdMob adapter, where "npa" marks a non-personalized request.
 */
package it.brivivik.volumeacefree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private VolumeAceFree activity;
    private AlertDialog consent;

    @Before
    public void firstStart() {
        Device.phone();
        activity = Robolectric.buildActivity(VolumeAceFree.class, Device.launcherIntent()).setup().get();
        // Runs pending main-thread work before the latest dialog is read, so the dialog captured
        // is the one the start produced.
        ShadowLooper.idleMainLooper();
        consent = ShadowAlertDialog.getLatestAlertDialog();
    }

    private View consentView(int id) {
        return shadowOf(consent).getView().findViewById(id);
    }

    private AdView banner() {
        ViewGroup container = activity.findViewById(R.id.ad_view_container);
        // Null when nothing was added to the container, which is how the pay test shows that no
        // banner was loaded.
        return container.getChildCount() == 0 ? null : (AdView) container.getChildAt(0);
    }

    /** The network extras the banner was requested with. */
    private Bundle requestExtras() {
        // Reads private fields by name, so these lookups break if those classes rename them.
        Object request = ReflectionHelpers.getField(banner(), "request");
        Map<String, Bundle> extras = ReflectionHelpers.getField(request, "extras");
        // Extras are keyed by the adapter's class name; Map.get gives null when no bundle was
        // stored under it.
        return extras.get(AdMobAdapter.class.getName());
    }

    @Test
    public void yesLoadsAPersonalizedBanner() {
        assertTrue(consent.isShowing());
        consentView(R.id.btnConsentYes).performClick();
        assertFalse(consent.isShowing());
        assertEquals(ConsentStatus.PERSONALIZED, ConsentInformation.getInstance(activity).getConsentStatus());
        assertEquals("Ad", ((TextView) banner().getChildAt(0)).getText().toString());
        // Personalized consent adds no "npa" key, while No in the next test sets it to "1".
        assertNull(requestExtras().getString("npa"));
    }

    @Test
    public void noLoadsANonPersonalizedBanner() {
        consentView(R.id.btnConsentNo).performClick();
        assertEquals("1", requestExtras().getString("npa"));
    }

    @Test
    public void payOpensTheStorePageAndLoadsNoBanner() {
        // Pay opens a store page by a view intent, loads no banner and leaves the status UNKNOWN,
        // so no consent choice is recorded.
        consentView(R.id.btnConsentPay).performClick();
        Intent store = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertNull(banner());
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
    }

    @Test
    public void learnMoreListsTheProvidersAsLinksAndBackReturns() {
        // The added provider becomes row 0 of the learn-more grid, whose text is the name carrying
        // a link to the provider's URL.
        ConsentInformation.getInstance(activity).getAdProviders().add(new AdProvider("Partner", "https://partner.example/privacy"));
        consentView(R.id.txtConsentMoreLearnMore).performClick();
        AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
        // Learn more hides the consent dialog; its back button hides the second dialog and shows
        // the consent dialog again.
        assertFalse(consent.isShowing());
        GridView grid = shadowOf(more).getView().findViewById(R.id.gridNetworkProviders);
        TextView row = (TextView) grid.getAdapter().getView(0, null, grid);
        assertEquals("Partner", row.getText().toString());
        URLSpan[] links = ((Spanned) row.getText()).getSpans(0, row.length(), URLSpan.class);
        assertEquals("https://partner.example/privacy", links[0].getURL());
        shadowOf(more).getView().findViewById(R.id.btnConsentMoreBack).performClick();
        assertFalse(more.isShowing());
        assertTrue(consent.isShowing());
    }

    @Test
    public void preferencesResetClearsTheConsentAndRestarts() {
        consentView(R.id.btnConsentYes).performClick();
        Preferences screen = Robolectric.buildActivity(Preferences.class).setup().get();
        android.preference.Preference reset = screen.findPreference("adsReset");
        reset.getOnPreferenceClickListener().onPreferenceClick(reset);
        // Lets the work the reset posts run before its effects are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(ConsentStatus.UNKNOWN, ConsentInformation.getInstance(activity).getConsentStatus());
        Intent restart = Device.nextStarted();
        // Other started activities are skipped until the restart of VolumeAceFree, which must
        // carry FLAG_ACTIVITY_CLEAR_TASK while the preferences screen finishes.
        while (restart != null && !restart.getComponent().getClassName().equals(VolumeAceFree.class.getName())) {
            restart = Device.nextStarted();
        }
        assertTrue(restart != null && (restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backOnTheProfileAndSchedulerScreensShowsTheInterstitialThenCloses() {
        ProfileStore store = new ProfileStore(activity);
        store.addProfile("Home", store.captureVolumes(), store.captureTones());
        ProfileActivity profiles = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        InterstitialAd ad = ReflectionHelpers.getField(profiles, "interstitialAd");
        // The interstitial is loaded once each screen is set up; after back, isLoaded is false and
        // the screen is finishing.
        assertTrue(ad.isLoaded());
        profiles.onBackPressed();
        assertFalse(ad.isLoaded());
        assertTrue(profiles.isFinishing());
        SchedulerActivity scheduler = Robolectric.buildActivity(SchedulerActivity.class).setup().get();
        ad = ReflectionHelpers.getField(scheduler, "interstitialAd");
        scheduler.onBackPressed();
        assertFalse(ad.isLoaded());
        assertTrue(scheduler.isFinishing());
    }
}
