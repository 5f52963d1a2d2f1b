// Stand-in for Google Sign-In's com.google.android.gms.auth.api.signin.GoogleSignIn. No Google
// account service exists here: the account comes back in the sign-in result intent, as the user
// picked it, in the extras EXTRA_ID, EXTRA_NAME and EXTRA_EMAIL (buildResultIntent makes such an
// intent). A result without an account id fails with ApiException (status CANCELED). The account's
// ID token is an unsigned JWT of its id, name and email, which the FirebaseAuth stand-in reads.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public final class GoogleSignIn {
    public static final String EXTRA_ID = "id";
    public static final String EXTRA_NAME = "name";
    public static final String EXTRA_EMAIL = "email";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    /** For a test or launcher playing the user: the result intent of picking this account. */
    public static Intent buildResultIntent(String id, String name, String email) {
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_EMAIL, email);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String id = data != null ? data.getStringExtra(EXTRA_ID) : null;
        if (TextUtils.isEmpty(id)) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String name = data.getStringExtra(EXTRA_NAME);
        String email = data.getStringExtra(EXTRA_EMAIL);
        String idToken;
        try {
            JSONObject claims = new JSONObject();
            claims.put("sub", id);
            claims.put("name", name);
            claims.put("email", email);
            idToken = encode("{\"alg\":\"none\"}") + "." + encode(claims.toString()) + ".";
        } catch (JSONException e) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.INTERNAL_ERROR)));
        }
        return Tasks.forResult(new GoogleSignInAccount(id, idToken, name, email));
    }

    private static String encode(String text) {
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
