// Stand-in for the Audience Network SDK's com.facebook.ads.AdIconView, usable in layouts: an empty
// view, since no ad icon is served.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdIconView extends FrameLayout {
    public AdIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
