/*
 * Runs the launch screen. onCreate loads remote config values into AppFile statics, closes the app
 * with a coded toast when certain packages are found installed, re-applies the saved push topic
 * choices, starts billing, resets the ad counter and acts on "buypro" and "sale" launch extras. It
 * then hands off to MainActivity when a rotation animation ends. onStart handles the "rate" and
 * "pro" extras each time the screen becomes visible. The billing handler callbacks are empty, so
 * purchase state is read only through isPurchased during onCreate.
 */
package com.prisanex.wallpix;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.AudienceNetworkAds;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import java.util.List;

public class splashScreen extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    private ImageView splashImage;
    Animation rotateAnimation;
    Intent launchIntent;
    BillingProcessor billingProcessor;
    Intent startIntent;
    SharedPreferences adPrefs, notificationPrefs;
    SharedPreferences.Editor adPrefsEditor;
    String rateValue, proValue;
    //Firebase Remote Config
    private FirebaseRemoteConfig remoteConfig;
    /**
     * Mirrors of remote config values, copied into AppFile statics so other screens can read them.
     */
    String nativeAdId, nativeBannerAdId, previewNativeAdId, interstitialAdId, downInterstitialAdId;
    String lpRu, lpName, lpPackName;
    boolean notification1Enabled, notification2Enabled;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, or the platform rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams
                .FLAG_FULLSCREEN);

        setContentView(R.layout.activity_splash_screen);

        fetchRemoteConfig();
        Boolean b;
        b = isInstalledFromPlayStore(getApplicationContext());
        // finish only marks the activity to close; onCreate keeps running to its end after this
        // call or any of the later finish calls.
        if (!b) {
            Toast.makeText(splashScreen.this, "Please Install the app from Google Play Store", Toast.LENGTH_LONG).show();
            finish();
        }

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> apps = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Check installed app
        for (ApplicationInfo app : apps) {
            // ApplicationInfo.name is the app's Application class name and is null when the app
            // declares none. contains then throws, and the empty catch skips the remaining checks
            // for that entry.
            String appName = app.name;
            String appPackage = app.packageName;
            try {
                if (appName.contains("LuckyApp") && appPackage.contains("luckypatcher")) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 501", Toast.LENGTH_LONG).show();
                    finish();
                } else if (appName.contains("LuckyApp") && appPackage.contains("ru.")) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 502", Toast.LENGTH_LONG).show();
                    finish();
                } else if (appName.contains("com.lp.LuckyApp")) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 503", Toast.LENGTH_LONG).show();
                    finish();
                } else if (appPackage.contains("luckypatcher")) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 504", Toast.LENGTH_LONG).show();
                    finish();
                } else if (appPackage.contains("madkite.freedom")) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 505", Toast.LENGTH_LONG).show();
                    finish();
                } else if (appName.contains("LuckyApp") && appPackage.contains(lpRu)) {
                    Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 506", Toast.LENGTH_LONG).show();
                    finish();
                }
            } catch (Exception e) {
            }
            // Logs every installed package's launch intent; getLaunchIntentForPackage returns null
            // for packages with no launcher activity.
            Log.d("PACK", "Launch Activity :" + pm.getLaunchIntentForPackage(app.packageName));
        }

        // Check package
        boolean lpInstalled = isLuckyPatcherInstalled();
        if (lpInstalled == true) {
            Toast.makeText(splashScreen.this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            finish();
        }

        // for audience network
        AudienceNetworkAds.initialize(this);

        // for push notification
        notificationPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        notificationPrefs.edit();
        // Defaults of true match the settings screen, so topics are subscribed until the user
        // turns a switch off there.
        notification1Enabled = notificationPrefs.getBoolean("Notification1", true);
        notification2Enabled = notificationPrefs.getBoolean("Notification2", true);

        if (notification1Enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("a");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("a");
        }
        if (notification2Enabled) {
            FirebaseMessaging.getInstance().subscribeToTopic("b");
        } else {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        }

        // for ads
        billingProcessor = new BillingProcessor(this, AppFile.playLicenseKey, this);
        billingProcessor.initialize();
        billingProcessor.loadOwnedPurchasesFromGoogle();

        adPrefsEditor = (adPrefs = PreferenceManager.getDefaultSharedPreferences(this)).edit();
        // Resets the stored ad counter to 1 on every launch through this screen.
        adPrefsEditor.putInt("adCount", 1);
        adPrefsEditor.apply();
        startIntent = getIntent();
        if (startIntent.hasExtra("buypro")) {
            // The pro screen opens only when the "adfree" product is not owned. The extra is
            // removed either way so the same intent is not acted on twice.
            if (!(billingProcessor.isPurchased("adfree"))) {
                startActivity(new Intent(getApplicationContext(), Pro_details.class));
            }
            getIntent().removeExtra("buypro");
        }
        if (startIntent.hasExtra("sale")) {
            if (!(billingProcessor.isPurchased("adfree"))) {
                String saleVal = startIntent.getStringExtra("sale");
                // The extra arrives as a string and is passed on as an int. For example, "30"
                // becomes 30. A missing or non-numeric value makes parseInt throw.
                int saleVal2 = Integer.parseInt(saleVal);
                Intent saleIntent = new Intent(getApplicationContext(), OfferActivity.class);
                saleIntent.putExtra("sale", saleVal2);
                startActivity(saleIntent);
            }
            getIntent().removeExtra("sale");
        }

        splashImage = findViewById(R.id.splahImage);
        // rotate animation
        rotateAnimation = AnimationUtils.loadAnimation(splashScreen.this, R.anim.rotate);
        splashImage.startAnimation(rotateAnimation);
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // finishAffinity removes this splash and any activity below it in the task, so
                // back from MainActivity leaves the app instead of returning here.
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
                overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                finishAffinity();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
    /**
     * Looks up the installer package name, but the result is true for every installer, including
     * null.
     */
    public static boolean isInstalledFromPlayStore(Context context) {

        String installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        // the installer is looked up but not enforced
        if (installer != null && (installer.startsWith("com.android.vending"))) {
        }
        return true;
    }
    // Lucky patcher check
    private boolean isLuckyPatcherInstalled() {
        if (isPackageInstalled("com.dimonvideo.luckypatcher")) {
            return true;
        }

        if (isPackageInstalled("com.chelpus.lackypatch")) {
            return true;
        }

        if (isPackageInstalled("com.android.vending.billing.InAppBillingService.LACK")) {
            return true;
        }

        if (isPackageInstalled("cc.cz.madkite.freedom")) {
            return true;
        }
        if (isPackageInstalled("cc.madkite.freedom")) {
            return true;
        }

        return false;
    }

    /**
     * getApplicationInfo throws when the package is absent; the catch turns that into false.
     */
    private boolean isPackageInstalled(String packagename) {
        try {
            ApplicationInfo applicationInfo = getPackageManager().getApplicationInfo(packagename, 0);
            return applicationInfo != null;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * A minimum fetch interval of 0 lets every launch fetch fresh values. The getString calls
     * below run right after the asynchronous fetch is started, not when it completes. They
     * therefore read whatever is already active: the XML defaults or values activated on an
     * earlier launch.
     */
    private void fetchRemoteConfig() {
        remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        FirebaseRemoteConfigSettings.Builder builder = new FirebaseRemoteConfigSettings.Builder();
        builder.setMinimumFetchIntervalInSeconds(0L);
        FirebaseRemoteConfigSettings configSetting = builder.build();
        remoteConfig.setConfigSettingsAsync(configSetting);
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, new OnCompleteListener<Boolean>() {
            @Override
            public void onComplete(Task<Boolean> task) {
                if (task.isSuccessful()) {
                    remoteConfig.activate();
                }
            }
        });
        nativeAdId = remoteConfig.getString("native");
        nativeBannerAdId = remoteConfig.getString("natbanner");
        previewNativeAdId = remoteConfig.getString("previewnat");
        interstitialAdId = remoteConfig.getString("interstitial");
        downInterstitialAdId = remoteConfig.getString("downinterstitial");
        lpPackName = remoteConfig.getString("lppack");
        lpRu = remoteConfig.getString("lpru");
        lpName = remoteConfig.getString("lpname");
        AppFile.nativeAdId = nativeAdId;
        AppFile.nativeBannerAdId = nativeBannerAdId;
        AppFile.previewNativeAdId = previewNativeAdId;
        AppFile.interstitialAdId = interstitialAdId;
        AppFile.downInterstitialAdId = downInterstitialAdId;
        // The three lp* values are stored under AppFile.uploadUrl, profileUrl and reportUrl.
        AppFile.uploadUrl = lpPackName;
        AppFile.profileUrl = lpRu;
        AppFile.reportUrl = lpName;
    }
    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
    }
    @Override
    protected void onStart() {
        super.onStart();
        launchIntent = getIntent();
        // getStringExtra returns null when the extra is absent, but rateValue is only used inside
        // the hasExtra branch. For "yes", the market URI is tried first. If no app handles it,
        // ActivityNotFoundException falls back to the web store page.
        rateValue = launchIntent.getStringExtra("rate");
        if (launchIntent.hasExtra("rate")) {
            if (rateValue.equals("yes")) {
                String packageName = getPackageName();
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
            // Removing the extra stops the store from reopening when the user returns and onStart
            // runs again.
            getIntent().removeExtra("rate");
        } else if (launchIntent.hasExtra("pro")) {
            proValue = launchIntent.getStringExtra("pro");
            // The "pro" string is parsed into AppFile.retryCount and marks the user premium. A
            // non-numeric value makes parseInt throw before isPremium is set.
            AppFile.retryCount = Integer.parseInt(proValue);
            AppFile.isPremium = true;
            getIntent().removeExtra("pro");
        }
    }
    @Override
    public void onPurchaseHistoryRestored() {
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {
    }
}
