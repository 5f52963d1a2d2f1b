// Stand-in for the Audience Network SDK's com.facebook.ads.Ad: the common type of every ad.
package com.facebook.ads;

public interface Ad {
    void loadAd();
}
