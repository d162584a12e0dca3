/*
 * Returns the consent dialog texts: the first two are fixed English strings, and the others are
 * looked up in the app's string resources through the given Context.
 */
package it.brivivik.volumeacefree;

import android.content.Context;

/**
 * Texts and labels of the ad consent dialogs.
 */
class ConsentText {
	static String description1() {
		return "We care about your privacy and data security. We keep this app free by showing ads.";
	}

	static String description2() {
		return "Can our partners use your data to show you ads that match your interests?";
	}

	/**
	 * Needs a Context only because the text comes from resources, unlike the first two
	 * descriptions.
	 */
	static String description3(Context context) {
		return context.getString(R.string.consent_description3);
	}

	static String learnMoreLabel(Context context) {
		return context.getString(R.string.consent_learn_more);
	}

	static String moreDescription(Context context) {
		return context.getString(R.string.consent_more_description);
	}

	static String policyLabel(Context context) {
		return context.getString(R.string.consent_policy);
	}
}
