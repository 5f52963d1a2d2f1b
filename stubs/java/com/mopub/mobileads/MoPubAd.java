// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubAd (not served here): only the two members
// that com.mopub.mobileads.l, the companion of its default methods, calls.
package com.mopub.mobileads;

import android.graphics.Point;

public interface MoPubAd {
    AdViewController getAdViewController();

    Point resolveAdSize();
}
