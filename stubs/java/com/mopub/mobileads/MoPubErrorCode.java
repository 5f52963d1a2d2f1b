// Stand-in for the MoPub SDK's com.mopub.mobileads.MoPubErrorCode (not served here).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    UNSPECIFIED
}
