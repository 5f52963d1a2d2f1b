package com.prisanex.wallpix;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.anjlab.android.iab.v3.BillingProcessor;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: the stand-in backend, process-wide state put back, the main looper idled. */
final class TestSupport {
    private TestSupport() {
    }

    /** Starts the backend stand-in (once per JVM) and puts back the static state that tests change. */
    static void reset() {
        backend.BackendServer.start();
        BillingProcessor.clearPurchasesForTest();
        AppFile.nativeAdId = AppFile.nativeBannerAdId = AppFile.previewNativeAdId = AppFile.interstitialAdId = null;
        AppFile.downInterstitialAdId = AppFile.uploadUrl = AppFile.profileUrl = AppFile.reportUrl = null;
        AppFile.isPremium = false;
        AppFile.isPremiumUser = false;
        AppFile.retryCount = 0;
        AppFile.imageListUrl = "https://wallpix.example/WallPix/ImageListXA1/";
        AppFile.cpanelUrl = "https://wallpix.example/WallPix/CpanelPix/";
        settingsActivity.themeChanged = false;
    }

    /** Runs the main looper in 10 ms steps until done holds, for at most about 30 s of real time. */
    static boolean idleUntil(BooleanSupplier done) {
        for (int i = 0; i < 1500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return done.getAsBoolean();
    }

    /** Runs the main looper until the backend has had no request for a second, for at most about 30 s. */
    static boolean idleUntilRequestsStop() {
        long[] seen = {-1, 0};
        return idleUntil(() -> {
            int count = backend.BackendServer.requestCount();
            if (count != seen[0]) {
                seen[0] = count;
                seen[1] = System.nanoTime();
            }
            return System.nanoTime() - seen[1] > 1_000_000_000L;
        });
    }

    /** Every view of the given type under root, in layout order. */
    static <T extends View> List<T> findAll(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                found.addAll(findAll(group.getChildAt(i), type));
            }
        }
        return found;
    }
}
