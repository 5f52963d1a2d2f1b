/*
 * Activity that sells three consumable in-app products through the anjlab BillingProcessor, one
 * product per button. onCreate creates the processor with the stored Play license key and
 * initializes it, and taps made before initialization finishes are ignored. Purchase results
 * return through onActivityResult, which hands them to the processor; the processor then calls the
 * IBillingHandler callbacks here. onDestroy releases the processor.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class DeveloperCoffe extends AppCompatActivity implements BillingProcessor.IBillingHandler  {

    BillingProcessor billingProcessor;
    LinearLayout coffee1Button;
    LinearLayout coffee5Button;
    LinearLayout coffee10Button;

    @Override
    public void onProductPurchased(final String purchasedID, TransactionDetails details) {
        Toast.makeText(this, "Thank You for buying us coffee, more Wallpapers are on the way !!!", Toast.LENGTH_LONG).show();
        // Consuming the purchase right after it succeeds lets the same product be bought again; an
        // unconsumed product on Google Play cannot be purchased a second time.
        billingProcessor.consumePurchase(purchasedID);
    }


    @Override
    public void onPurchaseHistoryRestored() {

    }
    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Neither the error code nor the throwable is shown, so every billing error gives the user
        // the same short message.
        Toast.makeText(this, "Billing Failed ", Toast.LENGTH_SHORT).show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The processor sees the result first, and only a result it does not claim goes on to the
        // default handling.
        if (!billingProcessor.handleActivityResult(requestCode, resultCode, data))
            super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_developer_coffe);

        // Reading AppFile.playLicenseKey loads AppFile if it is not loaded yet, so its static
        // block has filled the key before this constructor receives it.
        billingProcessor = new BillingProcessor(this, AppFile.playLicenseKey, this);
        billingProcessor.initialize();
        coffee1Button = findViewById(R.id.coffe1);
        coffee5Button = findViewById(R.id.coffe5);
        coffee10Button = findViewById(R.id.coffe10);

        coffee1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps made before initialize completes are dropped rather than queued, so the
                // user has to tap again.
                if (billingProcessor.isInitialized()) {
                    // onProductPurchased receives this same id later and consumes it.
                    billingProcessor.purchase(DeveloperCoffe.this, "1coffee");
                }
            }
        });

        coffee5Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (billingProcessor.isInitialized()) {
                    billingProcessor.purchase(DeveloperCoffe.this, "5coffee");
                }
            }
        });
        coffee10Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (billingProcessor.isInitialized()) {
                    billingProcessor.purchase(DeveloperCoffe.this, "10coffee");
                }
            }
        });

        ((ImageButton) findViewById(R.id.backToMain)).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onBackPressed();
                    }
                });
    }

    @Override
    public void onDestroy() {
        // The null check covers a destroy that happens before onCreate assigned the processor;
        // release runs before super.onDestroy.
        if (billingProcessor != null)
            billingProcessor.release();

        super.onDestroy();
    }
}
