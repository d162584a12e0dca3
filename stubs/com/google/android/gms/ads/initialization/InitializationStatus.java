// Stand-in for the ad SDK's initialization status (not served here).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
