/*
 * Signs the user in with Google, exchanges the Google ID token for a Firebase session, then asks
 * the backend whether that Firebase uid is registered. signIn starts the Google intent,
 * onActivityResult receives the account, and firebaseAuthWithGoogle signs in to Firebase and calls
 * sendLoginRequest. handleLoginResponse then either sends an unknown user to RegisterMe or saves
 * the account to the default preferences and opens Community. Both branches clear the task so this
 * screen cannot be returned to. The saved colour theme is applied before the layout is inflated.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SignIn extends AppCompatActivity {
    FirebaseAuth firebaseAuth;
    /**
     * userId and uid receive the same Firebase uid. userId goes into the request body, and uid is
     * what gets saved to preferences.
     */
    String userId, name, uid, loginUrl = "https://backend.example/WallPix/Wusers/e8login.php";
    RequestQueue requestQueue;
    SharedPreferences userPrefs;
    SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    GoogleSignInClient googleSignInClient;
    String themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme and account data share the default SharedPreferences. The "color" key falls back
        // to "grey".
        userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userPrefs.edit();

        try {
            themeColor = userPrefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // setTheme has to run before setContentView so the layout uses the chosen style. Unknown
        // colour values keep the default theme.
        if (themeColor.equals("grey")) {
            setTheme(R.style.AppThemeNo);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#1f2c34"));
            }
        } else if (themeColor.equals("blue")) {
            setTheme(R.style.AppThemeBlueNo);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#09314b"));
            }
        } else if (themeColor.equals("black")) {
            setTheme(R.style.AppThemeBlackNo);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#000000"));
            }
        }
        setContentView(R.layout.activity_sign_in);

        firebaseAuth = FirebaseAuth.getInstance();

        // requestIdToken makes the Google account carry an ID token. Without it, getIdToken
        // returns null and the Firebase credential built from it cannot sign in.
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        googleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);

        findViewById(R.id.sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                signIn();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        firebaseAuth.getCurrentUser();
    }

    /**
     * Turns the Google account into a Firebase credential; on success, the backend login follows.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {

        Log.d("simplifiedcoding", "firebaseAuthWithGoogle:" + acct.getId());

        String idToken = acct.getIdToken();
        AuthCredential credential = GoogleAuthProvider.getCredential(idToken, null);
        // The listener is tied to this activity, so it is dropped if the activity stops before
        // Firebase answers.
        firebaseAuth.signInWithCredential(credential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(Task<AuthResult> task) {
                if (task.isSuccessful()) {
                    Log.d("simplifiedcoding", "signInWithCredential:success");

                    FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

                    if (firebaseUser != null) {
                        userId = firebaseUser.getUid();
                        uid = firebaseUser.getUid();
                        // The login request is only queued here, so the "User Signed In" toast
                        // appears before the backend has replied.
                        sendLoginRequest();
                        Toast.makeText(getApplicationContext(), "User Signed In", Toast.LENGTH_SHORT).show();

                    }

                } else {
                    // A Firebase failure is only logged; the user sees no message and may tap the
                    // button again.
                    Log.w("simplifiedcoding", "signInWithCredential:failure", task.getException());
                }

            }
        });
    }

    private void signIn() {
        Intent signInIntent = googleSignInClient.getSignInIntent();
        // Request code 234 must match the check in onActivityResult, which is how the Google
        // result is told apart.
        startActivityForResult(signInIntent, 234);
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 234) {
            // getResult throws ApiException when the user cancels or Google sign-in fails. That
            // case shows "Sign in failed" and stops the chain.
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Toast.makeText(getApplicationContext(), "Sign in failed", Toast.LENGTH_SHORT).show();
            }
        }
    }

    public void handleLoginResponse(JSONObject response) {
        try {
            // Reads only the first element of the "login" array. A missing field throws
            // JSONException, which is printed, so no navigation happens.
            JSONObject jsonvalues = response.getJSONArray("login").getJSONObject(0);
            int res = jsonvalues.getInt("res");
            prefs = PreferenceManager.getDefaultSharedPreferences(this);
            editor = prefs.edit();
            // res 0 means the backend has no account for this uid, so the user goes to RegisterMe.
            // Any other value is treated as a known user whose "id" and "name" must be present.
            if (res == 0) {
                startActivity(new Intent(getApplicationContext(), RegisterMe.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                // finishAffinity removes this activity and the ones below it in the task, so back
                // from the next screen does not return to sign-in.
                finishAffinity();
                Toast.makeText(getApplicationContext(), res + "id", Toast.LENGTH_LONG).show();
            } else {
                int id = jsonvalues.getInt("id");
                name = jsonvalues.getString("name");
                Toast.makeText(getApplicationContext(), String.valueOf(id)+ name, Toast.LENGTH_LONG).show();

                // These are the same keys RegisterMe writes. Setting "status" to true marks the
                // user as signed in for the rest of the app.
                editor.putInt("id", id);
                editor.putString("uid", uid);
                editor.putString("name", name);
                editor.putBoolean("status", true);
                editor.apply();

                startActivity(new Intent(getApplicationContext(), Community.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                finishAffinity();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts the api key and Firebase uid to the login endpoint. A parsed response goes to
     * handleLoginResponse, while network errors are only logged.
     */
    public void sendLoginRequest() {

        PagedRequest request;
        request = new PagedRequest(Request.Method.POST, loginUrl, new Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                JSONObject jsonObject = null;
                try {
                    String body = response.body;
                    // The raw body is logged before parsing, so a non-JSON reply is visible in the
                    // log alongside its parse error.
                    Log.d("mylogg", body);
                    jsonObject = new JSONObject(body);

                    handleLoginResponse(jsonObject);

                } catch (JSONException e) {
                    Log.d("mylogg", e.getMessage());
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are logged only; the user is left on this screen without a message.
                Log.d("mylogg", error.toString());
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("key", AppFile.apiKey3);
                // userId must already be set by firebaseAuthWithGoogle, because getParams runs
                // when Volley sends the request.
                params.put("uid", userId);
                return params;
            }
        };
        // Allows one retry with a 30 s first timeout. With a backoff multiplier of 1, Volley adds
        // 30 000 × 1, giving 60 s for the retry.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 1, 1.0f));

        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }
}
