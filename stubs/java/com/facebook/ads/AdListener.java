// Stand-in for the Audience Network SDK's com.facebook.ads.AdListener: the callbacks every ad
// reports, all on the main thread.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}
