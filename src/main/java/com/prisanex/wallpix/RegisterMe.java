/*
 * Collects a name and username for the signed-in Firebase user and registers them with the backend
 * over a Volley POST. onCreate applies the saved colour theme, pre-fills the name and email fields
 * from the current Firebase user, and validates the form on each sign-up tap before calling
 * sendRegisterRequest. The response is parsed by handleRegisterResponse, which writes the same
 * "id", "uid", "name" and "status" preference keys that SignIn writes after a successful login. A
 * Firebase user must already be signed in, because onCreate and the click handler read
 * getCurrentUser without a check.
 */
package com.prisanex.wallpix;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterMe extends AppCompatActivity {
    /**
     * Set by the sign-up click handler. getParams reads them only when Volley builds the body, so
     * they must be set before sendRegisterRequest runs.
     */
    String name, username, email, uid;
    String registerUrl = "https://backend.example/WallPix/Wusers/e5register.php";
    RequestQueue requestQueue;
    TextInputLayout nameInputLayout;
    TextInputLayout userInputLayout;
    TextInputLayout emailInputLayout;
    Button signUpButton;
    FirebaseAuth firebaseAuth;
    /**
     * Sent as "usertype": "0" normally, or "1" when AppFile.debugMode is on.
     */
    String userType;
    SharedPreferences themePrefs;
    String themeColor;
    SharedPreferences userPrefs;
    private SharedPreferences.Editor editor;

    /**
     * Expects a "register" array and reads only its first object. Its "status" text is shown to
     * the user, and "res" chooses the branch. A missing key throws JSONException, which is only
     * printed, so nothing is saved and no toast appears.
     */
    public void handleRegisterResponse(JSONObject response) {
        try {
            userPrefs = PreferenceManager.getDefaultSharedPreferences(this);
            editor = userPrefs.edit();
            JSONObject jsonvalues = response.getJSONArray("register").getJSONObject(0);
            String message = jsonvalues.getString("status");
            int res = jsonvalues.getInt("res");

            // On res 1, the server id and the local uid and name are saved, and "status" is set to
            // true. Values of res other than 1 or 0 are ignored silently.
            if (res == 1) {
                int id = jsonvalues.getInt("id");
                editor.putInt("id", id);
                editor.putString("uid", uid);
                editor.putString("name", name);
                editor.putBoolean("status", true);
                editor.apply();
                Toast.makeText(getApplicationContext(), message + String.valueOf(id), Toast.LENGTH_LONG).show();

            } else if (res == 0) {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }


        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public void sendRegisterRequest() {

        // The response exposes the raw body as a string, which is parsed here. A body that is not
        // JSON is only printed.
        PagedRequest request = new PagedRequest(Request.Method.POST, registerUrl, new Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                JSONObject jsonObject = null;
                try {
                    String body = response.body;
                    jsonObject = new JSONObject(body);

                    handleRegisterResponse(jsonObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "Registration failed, please try again", Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // The form fields plus the api key become the POST form body.
                Map<String, String> params = new HashMap<>();
                params.put("uid", uid);
                params.put("email", email);
                params.put("username", username);
                params.put("name", name);
                params.put("usertype", userType);
                params.put("key", AppFile.apiKey3);
                return params;
            }
        };
        // A registration is sent once: a repeat could register the user twice.
        request.setRetryPolicy(new DefaultRetryPolicy(30000, 0, 1.0f));

        // The queue is created on first use and then reused for later sign-up taps.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read from the "color" key of the default preferences, which defaults to
        // "grey".
        themePrefs = PreferenceManager.getDefaultSharedPreferences(this);
        themePrefs.edit();

        try {
            themeColor = themePrefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // setTheme comes before setContentView, because the layout is inflated with whatever theme
        // is active then. Any colour other than the three listed leaves the activity's own theme.
        // The navigation bar colour is set only on Lollipop and later, where setNavigationBarColor
        // exists.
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
        setContentView(R.layout.activity_register_me);

        nameInputLayout = findViewById(R.id.nameEdit);
        userInputLayout = findViewById(R.id.userEdit);
        emailInputLayout = findViewById(R.id.emailEdit);
        signUpButton = findViewById(R.id.signup);

        // Reset on each onCreate, so the debug flag decides the value for this screen's lifetime.
        userType = "0";
        if (AppFile.debugMode) {
            userType = "1";
        }

        firebaseAuth = FirebaseAuth.getInstance();

        // The fields are pre-filled for editing. The email field is display only, because the
        // handler sends the Firebase email, not the field text.
        nameInputLayout.getEditText().setText(firebaseAuth.getCurrentUser().getDisplayName());
        emailInputLayout.getEditText().setText(firebaseAuth.getCurrentUser().getEmail());

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                name = nameInputLayout.getEditText().getText().toString();
                username = userInputLayout.getEditText().getText().toString();
                // email and uid are read again at tap time, so they always match the currently
                // signed-in Firebase user.
                email = firebaseAuth.getCurrentUser().getEmail();
                uid = firebaseAuth.getCurrentUser().getUid();

                // Names need at least 5 characters, and usernames need 5 to 23. For example, "ab"
                // fails with the first message, and a 24-character username fails as too long.
                if (name.length() > 4) {
                    if (username.length() > 4) {
                        if (username.length() < 24) {
                            // Only letters, dots and underscores pass. "john_doe" is accepted,
                            // while "john123" is rejected because digits are not in the class.
                            if (username.matches("[a-zA-Z._]*")) {
                                sendRegisterRequest();
                            } else {
                                Toast.makeText(getApplicationContext(), "Username should not contain special charcters", Toast.LENGTH_SHORT).show();

                            }
                        } else {
                            Toast.makeText(getApplicationContext(), "Username is too long", Toast.LENGTH_SHORT).show();

                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "Username should contain at least 5 characters ", Toast.LENGTH_SHORT).show();
                    }


                } else {
                    Toast.makeText(getApplicationContext(), "Name should contain at least 5 characters ", Toast.LENGTH_SHORT).show();
                }

            }
        });
    }
}
