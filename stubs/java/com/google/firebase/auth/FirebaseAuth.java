// Stand-in for Firebase Auth's com.google.firebase.auth.FirebaseAuth. No server: signing in with a
// Google credential reads the user from the credential's ID token (the claims sub, name and email
// that the GoogleSignIn stand-in puts there); the user stays signed in for this process.
package com.google.firebase.auth;

import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseException;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized Task<AuthResult> signInWithCredential(AuthCredential credential) {
        FirebaseUser user;
        try {
            String[] parts = credential.idToken.split("\\.");
            JSONObject claims = new JSONObject(new String(
                    Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP),
                    StandardCharsets.UTF_8));
            String uid = claims.optString("sub");
            if (TextUtils.isEmpty(uid)) {
                return Tasks.forException(new FirebaseException("The ID token names no user"));
            }
            user = new FirebaseUser(uid, claims.optString("name", null), claims.optString("email", null));
        } catch (Exception e) {
            return Tasks.forException(new FirebaseException("Malformed ID token", e));
        }
        currentUser = user;
        return Tasks.forResult(new AuthResult(user));
    }
}
