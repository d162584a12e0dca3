// Stand-in for the ad SDK's mediation adapter class (not served here); only its name is used, as
// the key of the network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
