// Stand-in for the MoPub SDK's com.mopub.mobileads.AdViewController (not served here), with the
// members named exactly as com.mopub.mobileads.l calls them. It holds what is set on it and asks
// no server: loadAd does nothing, and there is never a fail-over URL to load.
package com.mopub.mobileads;

import android.graphics.Point;
import android.location.Location;
import android.view.View;

import java.util.Map;

public class AdViewController {
    private String adUnitId;
    private String keywords;
    private String userDataKeywords;
    private Map localExtras;
    private Point requestedAdSize;
    private View adContentView;
    private boolean refreshPaused;

    public int getAdHeight() {
        return requestedAdSize != null ? requestedAdSize.y : 0;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public int getAdWidth() {
        return requestedAdSize != null ? requestedAdSize.x : 0;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    /** getLocalExtras */
    public Map n() {
        return localExtras;
    }

    /** setLocalExtras */
    public void C(Map localExtras) {
        this.localExtras = localExtras;
    }

    /** No location is ever set, so there is none to give. */
    public Location getLocation() {
        return null;
    }

    public String getUserDataKeywords() {
        return userDataKeywords;
    }

    public void setUserDataKeywords(String userDataKeywords) {
        this.userDataKeywords = userDataKeywords;
    }

    /** setRequestedAdSize; the width and height getters report it. */
    public void E(Point requestedAdSize) {
        this.requestedAdSize = requestedAdSize;
    }

    public void loadAd() {
    }

    /** loadFailUrl: there is no fail-over URL, so nothing is loaded. */
    public boolean t(MoPubErrorCode errorCode) {
        return false;
    }

    /** pauseRefresh */
    public void x() {
        refreshPaused = true;
    }

    /** resumeRefresh */
    public void z() {
        refreshPaused = false;
    }

    public void setAdContentView(View view) {
        this.adContentView = view;
    }
}
