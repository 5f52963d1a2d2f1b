/*
 * A full-screen screen shown while the device is offline. Its "Try again" button closes it only
 * when a Wi-Fi or mobile network reports as connected, and otherwise does nothing. On Lollipop and
 * newer the status bar takes the primary color. Pressing back closes this screen and every
 * activity below it in the task, so the user cannot get past it without a connection.
 */
package com.prisanex.wallpix;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class no_internet extends AppCompatActivity {
    Resources resources;
    Button tryAgainButton;

    /**
     * Checks Wi-Fi first and then mobile data, returning true on the first connected one. Other
     * transport types, and a null result for either type, count as no network.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        android.net.NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super already finishes this activity, and finishAffinity also finishes the activities
        // below it in the task, so back leaves the app instead of returning to the screen
        // underneath.
        finishAffinity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_internet);
        resources = getResources();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // setStatusBarColor exists only from API 21, so older versions keep the default status
        // bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int newColor = resources.getColor(R.color.colorPrimary);
            getWindow().setStatusBarColor(newColor);
        }
        tryAgainButton = findViewById(R.id.try_again);
        tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The application context is enough for this check, which reads only the system
                // connectivity service.
                if(isNetworkAvailable(getApplicationContext())){
                    finish();
                } 
            }
        });
    }
}
