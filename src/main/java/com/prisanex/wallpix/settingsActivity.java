/*
 * Runs the settings screen. It applies the saved theme before inflating the layout, mirrors two
 * saved notification flags onto switches, and routes taps on five rows to a theme dialog, an email
 * chooser, a credits dialog, a share chooser and a web page. Theme and notification state live in
 * the default SharedPreferences under the keys "color", "Notification1" and "Notification2", which
 * the splash screen also reads. Choosing a theme writes the key and restarts this activity, so
 * onCreate applies the new style on the next pass. Switch states are written back, and push topics
 * updated, in onDestroy.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Acts as its own click listener for the setting rows. Fields hold views found in onCreate or
 * inside the colour dialog, so the dialog's listener can reach them after showColorDialog returns.
 */
public class settingsActivity extends AppCompatActivity implements View.OnClickListener {
    RelativeLayout relativeLayoutMain, colorLayout;
    RelativeLayout module4Layout, module5Layout, module6Layout, module7Layout;
    /**
     * Edits the same default preferences file as colorEditor; only onDestroy uses it.
     */
    private SharedPreferences.Editor notificationEditor;
    SharedPreferences notificationPrefs;
    Switch notification1Switch, notification2Switch;
    boolean notification1Enabled, notification2Enabled;
    boolean notification1Checked, notification2Checked;
    SharedPreferences colorPrefs;
    SharedPreferences.Editor colorEditor;
    String themeName, selectedColor;
    /**
     * Static, so it stays set for the life of the process once any theme choice is made; nothing
     * in this class clears it.
     */
    static boolean themeChanged;
    RadioButton radioGrey, radioBlue, radioBlack;
    RadioGroup colorRadioGroup;
    Resources resources;
    int themeColor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both colorPrefs and notificationPrefs come from the default preferences file, so the
        // keys share one store.
        colorPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        colorEditor = colorPrefs.edit();
        try {
            themeName = colorPrefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        // setTheme has to run before setContentView so the layout inflates with the chosen style.
        // A value other than the three names skips every branch and leaves the manifest theme in
        // place. The navigation bar colour call is limited to API 21 and up because the setter
        // does not exist below it.
        if (themeName.equals("grey")) {
            setTheme(R.style.AppTheme);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#1f2c34"));
            }
        } else if (themeName.equals("blue")) {
            setTheme(R.style.AppThemeBlue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#09314b"));
            }
        } else if (themeName.equals("black")) {
            setTheme(R.style.AppThemeBlack);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(Color.parseColor("#000000"));
            }
        }
        setContentView(R.layout.activity_settings2);
        getSupportActionBar().setElevation(0f);//without shadow
        getSupportActionBar().setTitle("Settings");
        // setDisplayOptions replaces all display flags with the custom-view flag alone, so the
        // centred custom title layout is shown instead of the setTitle text. The following
        // setDisplayHomeAsUpEnabled call adds the up arrow back.
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setCustomView(R.layout.settings_center_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        relativeLayoutMain = findViewById(R.id.relativeLayout2);
        module4Layout = findViewById(R.id.module4);
        module5Layout = findViewById(R.id.module5);
        module6Layout = findViewById(R.id.module6);
        module7Layout = findViewById(R.id.module7);
        notification1Switch = findViewById(R.id.switch1);
        notification2Switch = findViewById(R.id.switch2);

        notificationPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationEditor = notificationPrefs.edit();
        // Both flags default to true when unset, so on a fresh install both switches start on,
        // matching the defaults the splash screen uses when it subscribes to topics.
        notification1Enabled = notificationPrefs.getBoolean("Notification1", true);
        notification2Enabled = notificationPrefs.getBoolean("Notification2", true);

        if (notification1Enabled) {
            notification1Switch.setChecked(true);
        } else {
            notification1Switch.setChecked(false);
        }
        if (notification2Enabled) {
            notification2Switch.setChecked(true);
        } else {
            notification2Switch.setChecked(false);
        }
        // One listener serves all five rows; onClick tells them apart by view id.
        relativeLayoutMain.setOnClickListener(this);
        module4Layout.setOnClickListener(this);
        module5Layout.setOnClickListener(this);
        module6Layout.setOnClickListener(this);
        module7Layout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        Intent email, share, handle;
        switch (v.getId()) {
            case R.id.relativeLayout2:
                showColorDialog();
                break;
            case R.id.module4:
                // ACTION_SENDTO with a mailto URI limits the chooser to apps that handle email
                // addresses.
                email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", "contact@app-support.example", null));
                email = Intent.createChooser(email, "Send email...");
                startActivity(email);
                break;
            case R.id.module5:
                showCredits();
                break;
            case R.id.module6:
                // The share text appends this app's own package name to a store URL, so the link
                // always points at the installed app's listing.
                String packname = getPackageName();
                share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_TEXT, " \uD83D\uDD25  Get amazing wallpapers from this app \uD83D\uDD25 https://play.google.com/store/apps/details?id=" + packname);
                share.setType("text/plain");
                share = Intent.createChooser(share, "Share Via:");
                startActivity(share);
                break;
            case R.id.module7:
                // Hands the URL to whichever app handles ACTION_VIEW, usually a browser.
                handle = new Intent(Intent.ACTION_VIEW);
                handle.setData(Uri.parse("https://app-team.example/"));
                startActivity(handle);
                break;
        }
    }

    private void showColorDialog() {
        try {
            // Reads the saved choice again so the dialog opens with the current theme
            // pre-selected.
            selectedColor = colorPrefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        resources = getResources();
        // The content view is passed only as the parent for layout parameters; attachToRoot is
        // false, so the dialog view is not added to the screen.
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.color_dialog, viewGroup, false);
        colorRadioGroup = dialogView.findViewById(R.id.radioGrp);
        radioGrey = dialogView.findViewById(R.id.radio1);
        radioBlue = dialogView.findViewById(R.id.radio2);
        radioBlack = dialogView.findViewById(R.id.radio3);
        colorLayout = dialogView.findViewById(R.id.lay);
        if (selectedColor.equals("grey")) {
            radioGrey.toggle();
        } else if (selectedColor.equals("blue")) {
            radioBlue.toggle();
        } else if (selectedColor.equals("black")) {
            radioBlack.toggle();
        }
        // Any pick writes the theme name, tints the dialog's header layout with the matching
        // primary colour, sets themeChanged and then restarts the screen. Picking the theme
        // already in use still restarts it.
        colorRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radio1) {
                    colorEditor.putString("color", "grey");
                    colorEditor.apply();
                    themeColor = resources.getColor(R.color.colorPrimary);
                    colorLayout.setBackgroundColor(themeColor);
                    themeChanged = true;
                } else if (checkedId == R.id.radio2) {
                    colorEditor.putString("color", "blue");
                    colorEditor.apply();
                    themeColor = resources.getColor(R.color.colorPrimaryBlue);
                    colorLayout.setBackgroundColor(themeColor);
                    themeChanged = true;
                } else if (checkedId == R.id.radio3) {
                    colorEditor.putString("color", "black");
                    colorEditor.apply();
                    themeColor = resources.getColor(R.color.colorPrimaryBlack);
                    colorLayout.setBackgroundColor(themeColor);
                    themeChanged = true;
                }
                colorDialog.dismiss();
                // finish followed by startActivity(getIntent()) rebuilds the activity with the
                // same intent, so onCreate re-reads "color". The zero transitions on both sides
                // hide the swap.
                finish();
                overridePendingTransition(0, 0);
                startActivity(getIntent());
                overridePendingTransition(0, 0);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        colorDialog = builder.create();
        colorDialog.show();
    }

    /**
     * Holds the theme dialog so the radio listener can dismiss it before the restart.
     */
    AlertDialog colorDialog;

    /**
     * Shows the credits layout in a plain AlertDialog with no buttons; it closes on back or an
     * outside tap.
     */
    private void showCredits() {
        try {
            selectedColor = colorPrefs.getString("color", "grey");
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        resources = getResources();
        ViewGroup viewGroup = findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(this).inflate(R.layout.credits, viewGroup, false);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the default exit animation with a fade-out when leaving by the back key.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Switch states are only read here, so toggles take effect when the screen is destroyed.
        // That includes the restart after a theme pick. Topic "a" follows Notification1 and topic
        // "b" follows Notification2. Each subscribe or unsubscribe call is made on every destroy,
        // whether or not the switch changed.
        notification1Checked = notification1Switch.isChecked();
        notification2Checked = notification2Switch.isChecked();
        if (notification1Checked) {
            notificationEditor.putBoolean("Notification1", true).apply();
            FirebaseMessaging.getInstance().subscribeToTopic("a");
        } else {
            notificationEditor.putBoolean("Notification1", false).apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("a");
        }
        if (notification2Checked) {
            notificationEditor.putBoolean("Notification2", true).apply();
            FirebaseMessaging.getInstance().subscribeToTopic("b");
        } else {
            notificationEditor.putBoolean("Notification2", false).apply();
            FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        }
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow finishes the screen with the same fade used for back, then still passes the
        // item to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }
}
