// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignInClient. Its
// sign-in intent names no activity of this app: whoever plays the user answers it with a result
// intent built by GoogleSignIn.buildResultIntent (or carrying the GoogleSignIn.EXTRA_* extras).
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

public class GoogleSignInClient {
    /** The action of the sign-in intent. */
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.STAND_IN_SIGN_IN";

    private final GoogleSignInOptions options;

    GoogleSignInClient(GoogleSignInOptions options) {
        this.options = options;
    }

    public Intent getSignInIntent() {
        Intent intent = new Intent(ACTION_SIGN_IN);
        intent.putExtra("serverClientId", options.serverClientId);
        intent.putExtra("emailRequested", options.emailRequested);
        return intent;
    }
}
