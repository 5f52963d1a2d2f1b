// Stand-in for the Audience Network SDK's com.facebook.ads.AdOptionsView (the AdChoices icon): an
// empty view, since no ad choices are served.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdOptionsView extends FrameLayout {
    public AdOptionsView(Context context, NativeAdBase nativeAd, NativeAdLayout nativeAdLayout) {
        super(context);
    }
}
