/*
 * App-wide values live in static fields that any class reads and writes directly. The static block
 * runs once, when the class is first used. It loads the native library, fills the three API keys
 * by Base64-decoding the native getters' output, stores the play key exactly as returned, and sets
 * the two list URLs. The native methods only bind after loadLibrary, so that call must stay first
 * in the block.
 */
package com.prisanex.wallpix;

import android.util.Base64;

/**
 * Process-wide mutable state. Apart from the keys, imageListUrl and cpanelUrl, the String fields are
 * not set here and stay null until assigned elsewhere.
 */
public class AppFile {
    public static String nativeAdId;
    public static String previewNativeAdId;
    public static String interstitialAdId;
    public static String downInterstitialAdId;
    public static String uploadUrl;
    public static String nativeBannerAdId;
    public static String profileUrl;
    public static String reportUrl;
    public static String apiKey1;
    public static String apiKey2;
    public static String apiKey3;
    public static String imageListUrl;
    public static String cpanelUrl;

    public static boolean debugMode = false;
    public static boolean isPremium = false;
    public static boolean isPremiumUser = false;
    public static int launchCount = 0;
    /**
     * With no initializer this starts at the int default of 0, the same as launchCount.
     */
    public static int retryCount;
    public static String playLicenseKey;

    static {
        System.loadLibrary("native-lib");
        // new String without a charset turns the decoded bytes into text using the platform
        // default charset.
        apiKey1 = new String(Base64.decode(getAPIKey1(), Base64.DEFAULT));
        apiKey2 = new String(Base64.decode(getAPIKey2(), Base64.DEFAULT));
        apiKey3 = new String(Base64.decode(getAPIKey3(), Base64.DEFAULT));
        playLicenseKey = getPlayKey();

        imageListUrl = "https://files.example/WallPix/ImageListXA1/";
        cpanelUrl = "https://files.example/WallPix/CpanelPix/";
    }

    public static native String getAPIKey1();
    public static native String getAPIKey2();
    public static native String getAPIKey3();
    public static native String getPlayKey();

}
