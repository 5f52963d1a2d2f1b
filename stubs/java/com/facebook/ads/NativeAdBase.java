// Stand-in for the Audience Network SDK's com.facebook.ads.NativeAdBase. Nothing is fetched:
// loadAd answers on the main thread with onAdLoaded when a placement id was given, onError
// otherwise. A loaded ad's advertiser name is its placement id; it has no body, social context or
// call to action. Taps on the registered views report onAdClicked and open nothing. An ad needs a
// context: null is refused.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public abstract class NativeAdBase implements Ad {
    public enum MediaCacheFlag {
        NONE,
        ALL
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private final List<View> registeredViews = new ArrayList<>();
    private NativeAdListener listener;
    private boolean loaded;

    NativeAdBase(Context context, String placementId) {
        Objects.requireNonNull(context, "context");
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        loadAd(MediaCacheFlag.NONE);
    }

    public void loadAd(final MediaCacheFlag mediaCacheFlag) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                }
                if (TextUtils.isEmpty(placementId)) {
                    listener.onError(NativeAdBase.this, new AdError("No placement id"));
                    return;
                }
                loaded = true;
                if (mediaCacheFlag == MediaCacheFlag.ALL) {
                    // There is no media to fetch, so caching all of it is done at once.
                    listener.onMediaDownloaded(NativeAdBase.this);
                }
                listener.onAdLoaded(NativeAdBase.this);
            }
        });
    }

    public String getAdvertiserName() {
        return loaded ? placementId : null;
    }

    public String getAdBodyText() {
        return null;
    }

    public String getAdSocialContext() {
        return null;
    }

    public boolean hasCallToAction() {
        return false;
    }

    public String getAdCallToAction() {
        return null;
    }

    public String getSponsoredTranslation() {
        return loaded ? "Sponsored" : null;
    }

    /** Drops the listener and the registered views; a load still pending then reports nothing. */
    public void destroy() {
        listener = null;
        unregisterView();
    }

    public void unregisterView() {
        for (View view : registeredViews) {
            view.setOnClickListener(null);
        }
        registeredViews.clear();
    }

    void registerClickableViews(List<View> clickableViews) {
        unregisterView();
        for (View view : clickableViews) {
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onAdClicked(NativeAdBase.this);
                    }
                }
            });
            registeredViews.add(view);
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onLoggingImpression(NativeAdBase.this);
                }
            }
        });
    }
}
