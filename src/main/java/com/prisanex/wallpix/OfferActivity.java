/*
 * Shows a discount offer and sells the "adfree" product through BillingProcessor. onCreate reads
 * the discount percentage from the launching intent, starts billing and wires the Go Pro button.
 * Each tap first runs isPiracyDetected, which scans installed packages and then calls
 * hasPatcherInstalled, and either closes the screen or starts the purchase. Results come back
 * through the IBillingHandler callbacks, and onActivityResult must pass activity results to the
 * processor so a purchase can finish. The processor is created in onCreate and released in
 * onDestroy.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.List;

public class OfferActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {
    BillingProcessor billingProcessor;
    LinearLayout goProButton;
    Bundle extras;
    TextView discountText;

    /**
     * Looks up five exact package names one at a time through isPackageInstalled and stops at the
     * first one present. It is the last step of isPiracyDetected, after the name-fragment scan.
     */
    private boolean hasPatcherInstalled() {
        if (isPackageInstalled("com.dimonvideo.luckypatcher")) {
            return true;
        } else if (isPackageInstalled("com.chelpus.lackypatch")) {
            return true;
        } else if (isPackageInstalled("com.android.vending.billing" +
                ".InAppBillingService.LACK")) {
            return true;
        } else if (isPackageInstalled("cc.cz.madkite.freedom")) {
            return true;
        } else if (isPackageInstalled("cc.madkite.freedom")) {
            return true;
        }
        return false;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed. The
     * catch turns that, or any other failure, into a null info and so into false.
     */
    private boolean isPackageInstalled(String packageName) {
        PackageManager packageManager = getPackageManager();
        ApplicationInfo applicationInfo;

        try {
            applicationInfo = packageManager.getApplicationInfo(
                    packageName, 0);
        } catch (Exception e) {
            applicationInfo = null;

        }
        return applicationInfo != null;
    }


    public boolean isPiracyDetected() {

        PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        // Looks for known patching tools by application class or package name
        for (ApplicationInfo packageInfo : packages) {
            // ApplicationInfo.name is the app's Application class name and is null when the app
            // declares none. contains on null then throws, and the empty catch skips the remaining
            // checks for that package and moves on to the next one.
            String label = packageInfo.name;
            String packageName = packageInfo.packageName;

            try {
                // Each rule shows its own error code, so the toast tells which rule matched. It
                // then returns true at once, and later packages are not examined.
                if (label.contains("LuckyApp") && packageName.contains("luckypatcher")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 501", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (label.contains("LuckyApp") && packageName.contains("ru.")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 502", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (label.contains("com.lp.LuckyApp")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 503", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (packageName.contains("luckypatcher")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 504", Toast.LENGTH_LONG).show();
                    return true;
                }
                if (packageName.contains("madkite.freedom")) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 505", Toast.LENGTH_LONG).show();
                    return true;
                }

                if (label.contains("LuckyApp") && packageName.contains(AppFile.profileUrl)) {
                    Toast.makeText(this, "Please reinstall the App, Error Code - 506", Toast.LENGTH_LONG).show();
                    return true;
                }

            } catch (Exception e) {

            }


            // Reached only for packages that matched no rule. getLaunchIntentForPackage returns
            // null for packages that have no launcher activity.
            Log.d("pack", "Launch Activity :" + pm.getLaunchIntentForPackage(packageInfo.packageName));

        }
        if (hasPatcherInstalled()) {
            Toast.makeText(this, "Please reinstall the App, Error Code - 509", Toast.LENGTH_LONG).show();
            return true;
        }
        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offer);

        extras = getIntent().getExtras();

        // getInt returns 0 when "sale" is missing, but getExtras is null when the intent has no
        // extras at all, so callers must send this extra. For example, sale 30 shows "30% Off".
        int offValue = extras.getInt("sale");
        discountText = findViewById(R.id.txtb);
        discountText.setText(offValue + "% Off");


        // Passing this activity as the handler routes the purchase, error and initialization
        // callbacks to the methods below.
        billingProcessor = new BillingProcessor(this, AppFile.playLicenseKey, this);

        billingProcessor.initialize();

        goProButton = findViewById(R.id.goPro);

        goProButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan runs on every tap, not once at startup. A match closes the screen
                // without buying.
                if (isPiracyDetected()) {
                    finish();
                } else {
                    // A tap made before initialization has finished does nothing.
                    if (billingProcessor.isInitialized()) {
                        billingProcessor.purchase(OfferActivity.this, "adfree");
                    }
                }

            }
        });

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        // Only a toast is shown here; nothing in this class records the purchase.
        Toast.makeText(this, "Thank You for purchasing the Pro version. Please Restart the App to remove ads", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        Toast.makeText(this, "Billing Failed ", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // handleActivityResult returns true when the result belongs to the billing flow, so only
        // other results reach the superclass.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }

    }

    @Override
    public void onDestroy() {
        if (billingProcessor != null) {
            // Frees the connection opened by initialize(). The null check covers a destroy that
            // comes after onCreate stopped before creating the processor.
            billingProcessor.release();
        }
        super.onDestroy();
    }

}
