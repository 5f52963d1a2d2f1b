// Stand-in for the Audience Network SDK's com.facebook.ads.AudienceNetworkAds (not served here):
// there is nothing to start, and no separate ads process.
package com.facebook.ads;

import android.content.Context;

public final class AudienceNetworkAds {
    private AudienceNetworkAds() {
    }

    public static void initialize(Context context) {
    }

    public static boolean isInAdsProcess(Context context) {
        return false;
    }
}
