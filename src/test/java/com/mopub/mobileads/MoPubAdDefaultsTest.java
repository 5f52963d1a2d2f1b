/*
 * Robolectric checks of the l.$default$ calls against stub MoPubAd objects built by ad. The first
 * test pairs an ad whose AdViewController records each overridden call in a list with an ad that
 * has no controller, and checks the recorded order and every getter result for both. The second
 * swaps MoPub's static PersonalInfoManager for one where GDPR does not apply, to check that
 * user-data keywords are read back only then, and resets that field afterwards.
 */
package com.mopub.mobileads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Point;
import android.location.Location;
import android.view.View;

import com.mopub.common.AdFormat;
import com.mopub.common.MoPub;
import com.mopub.common.privacy.PersonalInfoManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// In the SDK's own package: the controller members that l calls are package-private.
@RunWith(RobolectricTestRunner.class)
public class MoPubAdDefaultsTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void defaultsDelegateToControllerOrStayNeutral() {
        // Log of the overridden controller methods in the order they run.
        List<String> calls = new ArrayList<>();
        // One Location instance, so assertSame below checks identity, not equality.
        Location here = new Location("gps");
        // The ad given to the controller's constructor has no controller itself; each override
        // swaps the real work for a log entry or a fixed value.
        AdViewController controller = new AdViewController(app, ad(null)) {
            @Override public Location getLocation() { return here; }
            @Override public int getAdWidth() { return 320; }
            @Override public void loadAd() { calls.add("load"); }
            @Override void setRequestedAdSize(Point size) { calls.add("size " + size.x + "x" + size.y); }
            @Override boolean loadFailUrl(MoPubErrorCode code) { calls.add("fail"); return true; }
            @Override void pauseRefresh() { calls.add("pause"); }
            @Override void resumeRefresh() { calls.add("resume"); }
            @Override void setAdContentView(View view) { calls.add("view"); }
        };
        MoPubAd ad = ad(controller);
        // A mutable TreeMap with the single entry k=v; the getter result is compared by entries.
        Map<String, Object> extras = new TreeMap<>(Map.of("k", "v"));
        l.$default$setAdUnitId(ad, "unit-1");
        l.$default$setKeywords(ad, "sea");
        l.$default$setLocalExtras(ad, extras);
        l.$default$loadAd(ad);
        l.$default$pauseAutoRefresh(ad);
        l.$default$resumeAutoRefresh(ad);
        l.$default$setAdContentView(ad, new View(app));
        assertTrue(l.$default$loadFailUrl(ad, MoPubErrorCode.UNSPECIFIED));
        // setAdUnitId, setKeywords and setLocalExtras leave no entry because the stub does not
        // override them; "size 320x50" repeats the stub ad's resolveAdSize point and must come
        // just before "load".
        assertEquals(List.of("size 320x50", "load", "pause", "resume", "view", "fail"), calls);
        assertEquals("unit-1", l.$default$getAdUnitId(ad));
        assertEquals("sea", l.$default$getKeywords(ad));
        assertEquals(extras, l.$default$getLocalExtras(ad));
        assertSame(here, l.$default$getLocation(ad));
        assertEquals(320, l.$default$getAdWidth(ad));
        // getAdHeight is not overridden, so 0 is expected although the stub ad resolves to 320x50.
        assertEquals(0, l.$default$getAdHeight(ad));

        // The same calls against an ad with no controller: none may throw, including with a null
        // view.
        MoPubAd none = ad(null);
        l.$default$setAdUnitId(none, "unit-2");
        l.$default$loadAd(none);
        l.$default$pauseAutoRefresh(none);
        l.$default$resumeAutoRefresh(none);
        l.$default$setKeywords(none, "sea");
        l.$default$setUserDataKeywords(none, "age:30");
        l.$default$setLocalExtras(none, extras);
        l.$default$setAdContentView(none, null);
        assertNull(l.$default$getAdUnitId(none));
        assertNull(l.$default$getKeywords(none));
        assertNull(l.$default$getLocation(none));
        assertEquals(0, l.$default$getAdWidth(none));
        assertEquals(0, l.$default$getAdHeight(none));
        // Extras come back empty rather than null.
        assertTrue(l.$default$getLocalExtras(none).isEmpty());
        assertFalse(l.$default$loadFailUrl(none, MoPubErrorCode.UNSPECIFIED));
    }

    @Test
    public void userDataKeywordsOnlyWithConsent() {
        // One-element array so the anonymous controller can replace the value it holds.
        String[] held = {"age:30"};
        MoPubAd ad = ad(new AdViewController(app, ad(null)) {
            @Override public String getUserDataKeywords() { return held[0]; }
            @Override public void setUserDataKeywords(String keywords) { held[0] = keywords; }
        });
        // Before the consent manager is replaced, the held "age:30" is expected not to come back.
        assertNull(l.$default$getUserDataKeywords(ad));
        // The setter still reaches the controller without consent.
        l.$default$setUserDataKeywords(ad, "age:31");
        assertEquals("age:31", held[0]);
        // outside the GDPR, personal information may be collected
        ReflectionHelpers.setStaticField(MoPub.class, "sPersonalInfoManager",
                new PersonalInfoManager(app, "unit-1", null) {
                    @Override public Boolean gdprApplies() { return false; }
                });
        // try/finally keeps the swapped static from leaking into later tests in the same JVM.
        try {
            assertTrue(MoPub.canCollectPersonalInformation());
            assertEquals("age:31", l.$default$getUserDataKeywords(ad));
            assertNull(l.$default$getUserDataKeywords(ad(null)));
        } finally {
            // Reset to null, not to the value it held before.
            ReflectionHelpers.setStaticField(MoPub.class, "sPersonalInfoManager", null);
        }
    }

    /**
     * Minimal banner ad: the controller is fixed at creation because the setter ignores its
     * argument, and all callbacks do nothing.
     */
    private static MoPubAd ad(AdViewController controller) {
        return new MoPubAd() {
            @Override public AdViewController getAdViewController() { return controller; }
            @Override public void setAdViewController(AdViewController adViewController) { }
            @Override public Point resolveAdSize() { return new Point(320, 50); }
            @Override public AdFormat getAdFormat() { return AdFormat.BANNER; }
            @Override public void onAdLoaded() { }
            @Override public void onAdLoadFailed(MoPubErrorCode errorCode) { }
            @Override public void onAdFailed(MoPubErrorCode errorCode) { }
            @Override public void onAdShown() { }
            @Override public void onAdClicked() { }
            @Override public void onAdImpression() { }
        };
    }
}
