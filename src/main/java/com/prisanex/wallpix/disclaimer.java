/*
 * Displays a static disclaimer screen styled with the colour saved in shared preferences, with an
 * up arrow that acts like the back button.
 */
package com.prisanex.wallpix;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

public class disclaimer extends AppCompatActivity {

    Resources resources;
    SharedPreferences prefs;
    String colorName;

    /**
     * Only defers to the default back handling, which finishes the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        colorName = prefs.getString("color", "grey");
        // The theme is picked before setContentView so that it applies to the inflated layout.
        // Grey, blue and black use the styles without the _main suffix, and any other stored value
        // keeps the current theme.
        if (colorName.equals("grey")) {
            setTheme(R.style.AppTheme);
            // Navigation bar colouring is only available from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }
        } else if (colorName.equals("blue")) {
            setTheme(R.style.AppThemeBlue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
            }
        } else if (colorName.equals("black")) {
            setTheme(R.style.AppThemeBlack);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }

        setContentView(R.layout.activity_disclaimer);
        // Enables the up arrow in the action bar; its click arrives in onOptionsItemSelected as
        // android.R.id.home.
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("Disclaimer");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Routing home through onBackPressed makes the up arrow close this screen in the same way
        // as the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
