// Stand-in for the MoPub SDK's com.mopub.common.MoPub (not served here). No consent is ever given
// here, so personal information may not be collected unless a test says otherwise.
package com.mopub.common;

public final class MoPub {
    private static boolean canCollectPersonalInformation;

    private MoPub() {
    }

    public static boolean canCollectPersonalInformation() {
        return canCollectPersonalInformation;
    }

    /** Test-only: lets a test take the consented path. */
    public static void setCanCollectPersonalInformationForTest(boolean canCollect) {
        canCollectPersonalInformation = canCollect;
    }
}
