/*
 * Each static method takes a MoPubAd, fetches its AdViewController afresh through
 * getAdViewController, and forwards the call to it, so nothing is kept between calls. When the
 * controller is null, getters fall back to 0, null, false or a new empty map, and setters and
 * actions do nothing. Callers can therefore use any method before a controller exists, but
 * anything set in that window is dropped rather than stored for later.
 */
package com.mopub.mobileads;

import android.location.Location;
import android.view.View;

import com.mopub.common.MoPub;

import java.util.Map;
import java.util.TreeMap;

// Default implementations of the MoPubAd interface methods, delegating to the ad's AdViewController.
public final class l {
    /**
     * Width and height both report 0 with no controller, so from this result alone a caller cannot
     * tell a missing controller apart from a controller that reports a size of 0.
     */
    public static int $default$getAdHeight(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.getAdHeight() : 0;
    }

    /**
     * With no controller this gives null rather than an empty string, so callers that use the id
     * directly need their own null check.
     */
    public static String $default$getAdUnitId(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.getAdUnitId() : null;
    }

    public static int $default$getAdWidth(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.getAdWidth() : 0;
    }

    public static String $default$getKeywords(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.getKeywords() : null;
    }

    /**
     * Never returns null: with no controller, or when the controller has no extras, a new empty
     * TreeMap is returned. That map is not stored, so changes to it never reach the controller.
     */
    public static Map $default$getLocalExtras(final MoPubAd ad) {
        Map map;

        final AdViewController adViewController = ad.getAdViewController();
        if (adViewController != null) {
            map = adViewController.getLocalExtras();
            if (map != null) {
                return map;
            }
        }

        map = new TreeMap<>();

        return map;
    }

    public static Location $default$getLocation(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.getLocation() : null;
    }

    public static String $default$getUserDataKeywords(final MoPubAd ad) {
        // The permission check comes first: when it fails, null is returned without even fetching
        // the controller, so keywords set earlier through setUserDataKeywords are held back from
        // the caller.
        if (MoPub.canCollectPersonalInformation()) {
            final AdViewController adViewController = ad.getAdViewController();

            if (adViewController != null) {
                return adViewController.getUserDataKeywords();
            }
        }

        return null;
    }

    /**
     * The controller gets ad.resolveAdSize() as its requested size before loadAd runs. The size is
     * resolved again on every call, so a size change is picked up at the next load.
     */
    public static void $default$loadAd(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setRequestedAdSize(ad.resolveAdSize());
            adViewController.loadAd();
        }
    }

    /**
     * Reports false when there is no controller; otherwise returns what its loadFailUrl returns.
     */
    public static boolean $default$loadFailUrl(final MoPubAd ad, final MoPubErrorCode errorCode) {
        final AdViewController adViewController = ad.getAdViewController();
        return adViewController != null ? adViewController.loadFailUrl(errorCode) : false;
    }

    /**
     * Pausing and resuming only forward to pauseRefresh and resumeRefresh; with no controller the
     * request is dropped, not queued for a controller attached later.
     */
    public static void $default$pauseAutoRefresh(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.pauseRefresh();
        }
    }

    public static void $default$resumeAutoRefresh(final MoPubAd ad) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.resumeRefresh();
        }
    }

    public static void $default$setAdContentView(final MoPubAd ad, final View view) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setAdContentView(view);
        }
    }

    /**
     * Setters write straight to the controller; a value set while there is no controller is lost,
     * and the matching getter then returns null.
     */
    public static void $default$setAdUnitId(final MoPubAd ad, final String adUnitId) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setAdUnitId(adUnitId);
        }
    }

    public static void $default$setKeywords(final MoPubAd ad, final String keywords) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setKeywords(keywords);
        }
    }

    /**
     * The map reference is passed on as given, including null; this method neither copies it nor
     * checks it.
     */
    public static void $default$setLocalExtras(final MoPubAd ad, Map localExtras) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setLocalExtras(localExtras);
        }
    }

    /**
     * Unlike its getter, this setter does not check whether personal information may be collected,
     * so the keywords are stored either way and are only held back when read through the getter.
     */
    public static void $default$setUserDataKeywords(final MoPubAd ad, final String keywords) {
        final AdViewController adViewController = ad.getAdViewController();

        if (adViewController != null) {
            adViewController.setUserDataKeywords(keywords);
        }
    }
}
