// Stand-in for Firebase Auth's com.google.firebase.auth.GoogleAuthProvider.
package com.google.firebase.auth;

public class GoogleAuthProvider {
    private GoogleAuthProvider() {
    }

    /**
     * Ignores the access token, which Firebase keeps in the credential, and never checks whether
     * both tokens are null, as Firebase does.
     */
    public static AuthCredential getCredential(String idToken, String accessToken) {
        return new AuthCredential(idToken);
    }
}
