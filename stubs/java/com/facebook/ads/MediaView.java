// Stand-in for the Audience Network SDK's com.facebook.ads.MediaView, usable in layouts: an empty
// view, since no ad media is served.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MediaView extends FrameLayout {
    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
