/*
 * Drives the ad consent flow. requestConsentInfo asks the consent SDK for the user's status; when
 * the request location is in the EEA or unknown and the status is UNKNOWN, it shows a
 * non-cancelable dialog whose buttons store a personalized, non-personalized or unknown status.
 * Results go out through one ConsentListener: true means ads may load, false means the choice is
 * still pending. The main dialog and the more-info dialog share the dialog fields, so the
 * more-info view hides the main one and its Back button shows that same instance again. Any result
 * reported while no listener is set is skipped.
 */
package it.brivivik.volumeacefree;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.google.ads.consent.AdProvider;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.util.List;

class AdConsent {
    private final Context context;
    /**
     * Main consent dialog. showConsentDialog creates a new one on each call and keeps it here, so
     * the more-info view can hide and re-show it and dismissDialog can close it.
     */
    private AlertDialog dialog;
    private AlertDialog moreDialog;
    /**
     * Receives onResult. It stays null until setListener runs, and while it is null every result
     * is skipped.
     */
    private ConsentListener listener = null;

    AdConsent(Context context) {
        this.context = context;
    }

    /**
     * Builds the consent view, wires the three choice buttons and the learn-more label, then shows
     * the dialog. Because of setCancelable(false), the dialog closes only through these buttons or
     * dismissDialog.
     */
    private void showConsentDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogView = inflater.inflate(R.layout.euconsent, null);

        builder.setView(dialogView).setCancelable(false);

        final Button btnYes = (Button) dialogView.findViewById(R.id.btnConsentYes);
        final Button btnNo = (Button) dialogView.findViewById(R.id.btnConsentNo);
        final Button btnPay = (Button) dialogView.findViewById(R.id.btnConsentPay);
        // The dialog must exist before any click handler runs, because each handler cancels it
        // through this field.
        dialog = builder.create();

        btnYes.setText("Yes, show relevant ads");
        btnNo.setText("No, continue with irrelevant ads");
        btnPay.setText("Pay for the ad-free version");

        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Stores personalized consent and reports true so the listener can load ads.
                // AdHelper later reads this status when it builds the request extras.
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.PERSONALIZED);
                if (listener != null)
                    listener.onResult(true);
            }
        });

        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // A non-personalized status makes AdHelper.createRequestExtras add npa=1 to the ad
                // request, while ads still load.
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.NON_PERSONALIZED);
                if (listener != null)
                    listener.onResult(true);
            }
        });

        btnPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
                // Leaves the status UNKNOWN and reports nothing, so no ads load. A later
                // requestConsentInfo in the EEA sees UNKNOWN and shows the dialog again. The
                // intent opens the store listing of the paid package through a market: URI.
                ConsentInformation.getInstance(context).setConsentStatus(ConsentStatus.UNKNOWN);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=it.brivivik.volumeace"));
                context.startActivity(intent);
            }
        });

        TextView textDescription1 = (TextView) dialogView.findViewById(R.id.txtConsentDescription1);
        textDescription1.setText(ConsentText.description1());

        TextView textDescription2 = (TextView) dialogView.findViewById(R.id.txtConsentDescription2);
        textDescription2.setText(ConsentText.description2());

        TextView textDescription3 = (TextView) dialogView.findViewById(R.id.txtConsentDescription3);
        textDescription3.setText(ConsentText.description3(context));

        TextView txtLearnMore = (TextView) dialogView.findViewById(R.id.txtConsentMoreLearnMore);
        txtLearnMore.setText(ConsentText.learnMoreLabel(context));
        // Tapping the label swaps to the more-info dialog.
        txtLearnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreInfo();
            }
        });

        dialog.show();
    }

    /**
     * Hides the main dialog rather than dismissing it, so Back can show the same instance. It then
     * builds the more-info dialog with a policy link and a grid of the SDK's ad providers.
     */
    private void showMoreInfo() {
        dialog.hide();

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Custom_Dialog);
        LayoutInflater inflater = LayoutInflater.from(context);
        View dialogMoreInfoView = inflater.inflate(R.layout.euconsent_more, null);

        builder.setView(dialogMoreInfoView).setCancelable(false);
        moreDialog = builder.create();
        moreDialog.show();

        TextView txtMoreDescription = (TextView) dialogMoreInfoView.findViewById(R.id.txtConsentMoreDescription1);
        txtMoreDescription.setText(ConsentText.moreDescription(context));

        TextView txtLearnMore = (TextView) dialogMoreInfoView.findViewById(R.id.txtConsentMoreLearnMore);

        String learnMore = "<a href=https://www.policy-site.example/policy/policy_en.html>" + ConsentText.policyLabel(context) + "</a>";
        // Html.fromHtml turns the anchor into a link span. The link only responds to taps because
        // of the LinkMovementMethod set below.
        txtLearnMore.setText(Html.fromHtml(learnMore));
        txtLearnMore.setTextColor(Color.BLUE);
        txtLearnMore.setMovementMethod(LinkMovementMethod.getInstance());

        Button btnBack = (Button) dialogMoreInfoView.findViewById(R.id.btnConsentMoreBack);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the more-info dialog and re-shows the hidden main dialog.
                moreDialog.dismiss();
                dialog.show();
            }
        });

        GridView networkGrid = (GridView) dialogMoreInfoView.findViewById(R.id.gridNetworkProviders);
        // The provider list comes from the consent information the SDK holds after
        // requestConsentInfo.
        List<AdProvider> providers = ConsentInformation.getInstance(context).getAdProviders();
        AdProviderAdapter adapter = new AdProviderAdapter(context, providers);
        networkGrid.setAdapter(adapter);
    }

    /**
     * Asks the SDK for the current status asynchronously, and the callback decides between loading
     * now and asking the user. Outside the EEA, every status reports true. Inside it, UNKNOWN
     * reports false and opens the dialog, whose Yes or No button later reports true, and any other
     * status reports true.
     */
    void requestConsentInfo() {
        String[] publisherIds = {"pub-0000000000000000"};
        ConsentInformation.getInstance(context).requestConsentInfoUpdate(
                publisherIds, new ConsentInfoUpdateListener() {
                    @Override
                    public void onFailedToUpdateConsentInfo(String errorDescription) {}

                    @Override
                    public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                        boolean shouldLoadAds = true;
                        if (ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown()) {

                            if (consentStatus == ConsentStatus.UNKNOWN) {
                                // UNKNOWN in the EEA: report false first, then let the dialog give
                                // the final answer.
                                shouldLoadAds = false;
                                if (listener != null)
                                    listener.onResult(false);
                                showConsentDialog();
                            } else if (consentStatus == ConsentStatus.NON_PERSONALIZED) {
                                shouldLoadAds = true;
                            } else {
                                shouldLoadAds = true;
                            }
                        }

                        if (shouldLoadAds && listener != null)
                            listener.onResult(true);
                    }
                });
    }

    /**
     * Mirrors the SDK's EEA-or-unknown location check; the stored consent status is not consulted.
     */
    boolean isConsentRequired() {
        if (!ConsentInformation.getInstance(context).isRequestLocationInEeaOrUnknown())
            return false;
        else
            return true;
    }

    /**
     * The main dialog is cancelled even while hidden behind the more-info dialog, which closes too.
     */
    void dismissDialog() {
        if (dialog != null)
            dialog.cancel();
        if (moreDialog != null)
            moreDialog.dismiss();
    }

    void resetConsent() {
        // Clears the stored choice, so the next requestConsentInfo in the EEA sees UNKNOWN and
        // asks again.
        ConsentInformation.getInstance(context).reset(); // reset user consent choice
    }

    void setListener(ConsentListener listener) {
        this.listener = listener;
    }
}
