/*
 * Hosts the app's main screen: a themed toolbar, a five-page tabbed pager, a navigation drawer
 * and, for users without the "adfree" purchase, a native banner and an interstitial ad. onCreate
 * reads the default shared preferences to pick the theme and the device type. The device type
 * chooses the server URL pair stored in AppFile, and a preference flag decides whether the
 * first-run device dialog is due. It then checks the purchase and either loads ads or hides the
 * upgrade entry. Ad callbacks set fields that onStart later reads, together with an "adCount"
 * preference, to decide whether to show the interstitial. Choosing a device in the dialog, or the
 * theme flag set by settingsActivity, restarts the activity so onCreate reads everything again.
 */
package com.prisanex.wallpix;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own drawer item listener and as the billing handler passed to BillingProcessor; the
 * four billing callbacks are empty, so the purchase state is read only by the single isPurchased
 * check in onCreate.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, BillingProcessor.IBillingHandler {
    NavigationView navigationView;
    View navHeaderView;
    Resources resources;
    BillingProcessor billingProcessor;
    /**
     * Layout params of the view with id lin, kept in a field so the ad callbacks can add or remove
     * a bottom margin after loadNativeBannerAd has returned.
     */
    RelativeLayout.LayoutParams bannerLayoutParams;
    /**
     * Bottom margin in pixels reserved for the banner: 76 dp times the screen density, e.g. 76 *
     * 2.0 = 152 px on a density-2.0 screen.
     */
    int bannerMargin;
    ImageView favoritePreview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme key defaults to "grey"; any value other than the three handled below leaves
        // the activity on its manifest theme and default navigation bar color.
        themeColor = prefs.getString("color", "grey");

        // setTheme has to run before setContentView below, or the inflated views keep the old
        // theme. setNavigationBarColor needs API 21, hence the version checks.
        if(themeColor.equals("grey")) {
            setTheme(R.style.AppTheme_NoActionBar);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }
        } else if (themeColor.equals("blue")) {
            setTheme(R.style.AppThemeBlue_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
            }
        } else if (themeColor.equals("black")) {
            setTheme(R.style.AppThemeBlack_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }

        setContentView(R.layout.activity_main);
        // Both preference fields point at the same default preferences file read above, so
        // "first", "type" and "color" share one store.
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        defaultEditor = defaultPreferences.edit();
        typePreferences = PreferenceManager.getDefaultSharedPreferences(this);
        typeEditor = typePreferences.edit();

        // The device type defaults to "note10" until the dialog stores a choice.
        deviceType = typePreferences.getString("type","note10");
        defaultPreferences.getBoolean("first", true);
        // On first launch the device dialog is shown and the flag is cleared with commit, which
        // writes synchronously, so the dialog appears only once across launches even if the
        // process ends right after.
        if(defaultPreferences.getBoolean("first", true)) {
            showDeviceDialog();
            defaultEditor.putBoolean("first", false);
            defaultEditor.commit();
        }
        // Only the exact value "note10" selects the first URL pair; "note20" and any other stored
        // value fall through to the second pair.
        if(deviceType.equals("note10")){
            AppFile.imageListUrl="https://wallpix.example/WallPix/ImageListXA1/";
            AppFile.cpanelUrl="https://wallpix.example/WallPix/CpanelPix/";
        } else{
            AppFile.imageListUrl="https://wallpix.example/WallPix/ImageListNote/";
            AppFile.cpanelUrl="https://wallpix.example/WallPix/CpanelPix1/";
        }

        navigationView = findViewById(R.id.nav_view);
        Menu nav_menu = navigationView.getMenu();
        navHeaderView = navigationView.getHeaderView(0);
        favoritePreview = navHeaderView.findViewById(R.id.previewFavorite);

        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final TextView titleView = toolbar.findViewById(R.id.toolbar_title);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        // Requests storage write permission with request code 200 whenever it is not already
        // granted, so the prompt can appear on each create until the user allows it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    200);
        }

        // The processor is built with this activity as its handler and initialized before the
        // purchase check below.
        billingProcessor = new BillingProcessor(this, AppFile.playLicenseKey, this);
        billingProcessor.initialize();
        // Called for its side effect: when neither wifi nor mobile is connected, the call itself
        // opens the no-internet screen.
        isNetworkAvailable(this);
        // The banner frame starts hidden and is shown only by the native ad's load callback.
        bannerFrame = findViewById(R.id.frame);
        bannerFrame.setVisibility(View.GONE);

        // Premium path: marks the user premium in AppFile, leaves the "sale" topic, hides the
        // upgrade drawer item and swaps the header preview image. No ads are created, so both ad
        // fields stay null. The free path loads both ads and subscribes to "sale".
        if (billingProcessor.isPurchased("adfree")){
            AppFile.isPremiumUser = true;
            Log.d("adfree", "check");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("sale");
            nav_menu.findItem(R.id.nav_gopro).setVisible(false);
            favoritePreview.setImageResource(R.drawable.navp);
        } else {
            loadNativeBannerAd();
            loadInterstitialAd();
            FirebaseMessaging.getInstance().subscribeToTopic("sale");
        }
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        final ViewPager viewPager =findViewById(R.id.viewPager);
        SectionsPagerAdapter adapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Page order fixes the tab indices used below: 0 categories, 1 explore, 2 live, 3 popular,
        // 4 favourites. The icons and the titles in the listener rely on that order.
        adapter.addFragment(new CategoriesFragment(), "");
        adapter.addFragment(new ExploreFragment2(), "");
        adapter.addFragment(new LiveFragment(), "");
        adapter.addFragment(new PopularFragment(), "");
        adapter.addFragment(new FavouritesFragment(), "");
        // A limit of 4 with five pages keeps every page in memory, so switching tabs never
        // rebuilds a fragment.
        viewPager.setOffscreenPageLimit(4);
        viewPager.setAdapter(adapter);
        // The pager opens on page 1, and its title is set by hand because the tab listener is
        // attached afterwards and so never sees this initial selection.
        viewPager.setCurrentItem(1);
        titleView.setText("EXPLORE");
        tabLayout.setupWithViewPager(viewPager);
        // getTabAt returns a tab for indices 0 to 4 because setupWithViewPager created one tab per
        // page of the five-page adapter.
        tabLayout.getTabAt(0).setIcon(R.drawable.ic_collections_2);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_explore_24dp);
        tabLayout.getTabAt(2).setIcon(R.drawable.ic_live);
        tabLayout.getTabAt(3).setIcon(R.drawable.ic_fire_24dp);
        tabLayout.getTabAt(4).setIcon(R.drawable.ic_favorite_24dp);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Selected and unselected tabs both get a white tint, so every icon ends up white
                // once it has been touched.
                tab.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Maps the tab index to the toolbar title; e.g. tapping the fourth tab gives
                // position 3 and the title "TRENDING".
                int fragnumber = tab.getPosition();
                if (fragnumber == 0){
                    titleView.setText("COLLECTIONS");
                }
                else if (fragnumber == 1){
                    titleView.setText("EXPLORE");
                }
                else if (fragnumber == 2){
                    titleView.setText("LIVE");
                }
                else if (fragnumber == 3){
                    titleView.setText("TRENDING");
                }
                else if (fragnumber == 4){
                    titleView.setText("FAVORITES");
                }

                tab.getIcon().setColorFilter(Color.parseColor("#ffffff"), PorterDuff.Mode.SRC_IN);
            }
        });

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's drawer button to the drawer, and syncState sets the icon
        // to match whether the drawer is currently open.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigationView.setNavigationItemSelectedListener(this);

    }

    /**
     * Built on the application context. The listener only records state in interstitialLoaded and
     * interstitialDisplayed, which onStart reads to decide when to show and reload the ad. Errors
     * are logged and leave both flags unchanged.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getApplicationContext(), AppFile.interstitialAdId);
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                // Interstitial displayed callback
                interstitialDisplayed = true;

            }

            @Override
            public void onInterstitialDismissed(Ad ad) {

                // Interstitial dismissed callback

            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("kozhix", "Interstitial ad failed to load: " + adError.getErrorMessage());
                Log.d("kozhi", "error");
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Interstitial ad is loaded and ready to be displayed
                interstitialLoaded = true;
                Log.d("kozhi", "loaded");
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Ad clicked callback
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Ad impression logged callback
            }
        });
        interstitialAd.loadAd();
    }

    /**
     * Fills the banner container with a fresh view for the given ad; unregisterView first detaches
     * the ad from any views it was registered with before.
     */
    private void populateNativeAd(NativeBannerAd nativeBannerAd){
        nativeBannerAd.unregisterView();

        nativeAdLayout = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(this);

         // Inflated with attachToRoot false and then added by hand, so each call appends one more
         // child to the container.
         nativeAdContainer = (LinearLayout) inflater.inflate(R.layout.nativebanner, nativeAdLayout, false);
        nativeAdLayout.addView(nativeAdContainer);

        RelativeLayout adChoicesContainer = nativeAdContainer.findViewById(R.id.ad_choices_container);
        // The options view goes in at index 0 of a container that was just emptied, so only one
        // options icon is shown per inflated banner.
        AdOptionsView adOptionsView = new AdOptionsView(this, nativeBannerAd, nativeAdLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        TextView nativeAdTitle = nativeAdContainer.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = nativeAdContainer.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = nativeAdContainer.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIconView = nativeAdContainer.findViewById(R.id.native_icon_view);
Button nativeAdCallToAction = nativeAdContainer.findViewById(R.id.native_ad_call_to_action);
        nativeAdCallToAction.setText(nativeBannerAd.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when
        // an ad has no call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);

        nativeAdTitle.setText(nativeBannerAd.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAd.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAd.getSponsoredTranslation());

        // Only the title and the button react to taps; the icon view is passed separately to
        // registerViewForInteraction below.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        nativeBannerAd.registerViewForInteraction(
                nativeAdContainer, nativeAdIconView, clickableViews);

    }
    @Override
    public void onBillingError(int productId, Throwable error) {

    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {

    }

    @Override
    public void onBillingInitialized() {

    }

    @Override
    public void onPurchaseHistoryRestored() {

    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open drawer; only a press with the drawer closed leaves
        // the activity, with the custom back animation.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            overridePendingTransition(R.anim.back1, R.anim.back2);
        }
    }

    //function for net check   
    public boolean isNetworkAvailable(Context context) {
        // Checks wifi first, then mobile, and a null NetworkInfo counts as not connected. If
        // neither is connected, it starts the no_internet activity before returning false, so
        // every call made while offline opens that screen.
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;


        }
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }
        startActivity(new Intent(MainActivity.this, no_internet.class));
        return false;

    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // Each branch launches at most one activity. The drawer is then closed and true is
        // returned so the tapped item is shown as selected.
        int id = item.getItemId();
        if (id == R.id.nav_rate) {
            String packageName = getPackageName();
            // Tries the store app's market link first; if no app can handle it, the
            // ActivityNotFoundException falls back to the web page for the same package.
            try {
                Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                startActivity(rate);
            } catch (android.content.ActivityNotFoundException ex) {
                Intent rate = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                startActivity(rate);
            }
        } else if (id == R.id.nav_share) {
            String packageName = getPackageName();
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            // The share text embeds the store link built from this app's package name, and the
            // chooser lets the user pick the target app.
            share.putExtra(Intent.EXTRA_TEXT, " 🔥  Get amazing wallpapers from this app 🔥 " + "https://play.google.com/store/apps/details?id=" + packageName);
            share.setType("text/plain");
            Intent gintent = Intent.createChooser(share, "Share Via:");
            startActivity(gintent);
        } else if (id == R.id.nav_setting) {
            startActivity(new Intent(MainActivity.this, settingsActivity.class));
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

        } else if (id == R.id.nav_disclaimer) {
            Intent intent = new Intent(this, disclaimer.class);
            startActivity(intent);
        } else if (id == R.id.nav_privacyPolicy) {
            // An ActivityNotFoundException is printed and swallowed, and the drawer still closes
            // as usual.
            try {
                Intent mIntent = new Intent(Intent.ACTION_VIEW);
                mIntent.setData(Uri.parse("https://wallpix.example/WallPix/Terms/privacy_policy.html"));
                startActivity(Intent.createChooser(mIntent, "Open with"));

            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
        } else if (id == R.id.nav_gopro) {
            Intent intent = new Intent(this, Pro_details.class);
            startActivity(intent);
        } else if (id == R.id.nav_coffee) {
            Intent intent = new Intent(this, DeveloperCoffe.class);
            startActivity(intent);
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;

    }

    @Override
    protected void onResume() {
        super.onResume();
        // settingsActivity.themeChanged is a static flag. When it is set, the activity restarts
        // with its own intent so onCreate applies the new theme, and the flag is cleared so the
        // restart happens only once.
        if (settingsActivity.themeChanged) {
            finish();
            startActivity(getIntent());
            settingsActivity.themeChanged = false;
        }


    }

    @Override
    public void onDestroy() {
        // Both ads are null when the user is ad-free. Destroyed before super so the ads are released
        // while the activity still exists.
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
        if (nativeBannerAd != null) {
            nativeBannerAd.destroy();
        }
        super.onDestroy();
    }

    public void loadNativeBannerAd (){
        float dpRatio = getApplicationContext().getResources().getDisplayMetrics().density;
        bannerMargin = (int) (76 * dpRatio);
        bannerLayoutParams = (RelativeLayout.LayoutParams) findViewById(R.id.lin).getLayoutParams();
        // The margin starts at zero, so content fills the screen until an ad actually loads.
        bannerLayoutParams.setMargins(0, 0, 0, 0);
         nativeBannerAd = new NativeBannerAd(this,AppFile.nativeBannerAdId);
        nativeBannerAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("nat", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("nat", "Native ad failed to load: " + adError.getErrorMessage());
                // On failure the frame is hidden and the margin reset, undoing any margin left
                // from an earlier successful load.
                bannerLayoutParams.setMargins(0,0,0,0);
                bannerFrame.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("nat", "Native ad is loaded and ready to be displayed!");
                // The frame and margin are applied before the identity check below, so they change
                // even when the ad is then not populated.
                bannerFrame.setVisibility(View.VISIBLE);
                bannerLayoutParams.setMargins(0, 0, 0, bannerMargin);
                // Only show the ad this listener was set up for
                if (nativeBannerAd == null || nativeBannerAd != ad) {
                    return;
                }
                // Inflate Native Banner Ad into Container
                populateNativeAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("nat", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("nat", "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeBannerAd.loadAd();
    }
/**
 * Shows the device choice as a dialog whose radio group is bound to the "type" preference. Picking
 * a button stores "note10" or "note20" with apply, closes the dialog and restarts this activity
 * without a transition, so onCreate reloads with the matching URLs.
 */
public void showDeviceDialog(){
    ViewGroup container = findViewById(android.R.id.content);
    View inflate = LayoutInflater.from(this).inflate(R.layout.device_dialog,container,false);
    deviceGroup = inflate.findViewById(R.id.radioGrpDevice);
    device1Button = inflate.findViewById(R.id.device1);
    device2Button = inflate.findViewById(R.id.device2);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inflate);
    final AlertDialog deviceDialog = builder.create();
    deviceDialog.show();

    // The current type is checked before the listener is attached, so this pre-selection does not
    // count as a choice; any other stored type leaves both buttons unchecked.
    if("note10".equals(deviceType)){
        device1Button.toggle();
    }else if("note20".equals(deviceType)){
        device2Button.toggle();
    }

    deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {

            if(checkedId == R.id.device1){
                typeEditor.putString("type","note10");
                typeEditor.apply();
            } else if(checkedId == R.id.device2){
                typeEditor.putString("type","note20");
                typeEditor.apply();
            }
            deviceDialog.dismiss();
            finish();
            overridePendingTransition(0, 0);
            startActivity(getIntent());
            overridePendingTransition(0, 0);
        }
    });


}

    SharedPreferences defaultPreferences;
    SharedPreferences.Editor defaultEditor;
    SharedPreferences typePreferences;
    SharedPreferences.Editor typeEditor;
    RadioGroup deviceGroup;
    RadioButton device1Button;
    RadioButton device2Button;
    String deviceType;
    RelativeLayout bannerFrame;
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout nativeAdLayout;
    private LinearLayout nativeAdContainer;
    SharedPreferences prefs;
    String themeColor;
    SharedPreferences adPreferences;
    private InterstitialAd interstitialAd;
    /**
     * Re-read from the "adCount" preference on every start and used only to decide whether the
     * interstitial is shown.
     */
    int adCount =0;
    /**
     * Set by the interstitial listener once loading succeeds; it stays false for premium users
     * because no interstitial is created for them.
     */
    boolean interstitialLoaded = false;
    /**
     * Set when the interstitial is shown and cleared in onStart after a new load has been
     * requested.
     */
    boolean interstitialDisplayed = false;
    public static boolean favoritesChanged;

    @Override
    public void onStart() {
        super.onStart();
        adPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        adCount = adPreferences.getInt("adCount", 0);


        // Shows the interstitial when the stored count is 2 or a multiple of 5: 0, 2, 5 and 10
        // qualify, while 1, 3, 4 and 6 do not. Both interstitialLoaded and the ad's own isAdLoaded
        // must agree before show is called. For premium users interstitialLoaded stays false, so
        // the null ad is never touched here.
        if(adCount == 2 ? true : (adCount % 5 == 0 ? true : false))
        {
            if (interstitialLoaded) {
                Log.d("kozhi", "hurray");
                if (interstitialAd.isAdLoaded()) {
                    interstitialAd.show();
                }

            }
        }

// After a display, a new load is requested so a later qualifying start has an ad ready. Exceptions
// from loadAd are printed, and the flag is cleared either way.
if(interstitialDisplayed){
    try { interstitialAd.loadAd();
    }catch (Exception e){
        e.printStackTrace();
    }
    interstitialDisplayed = false;
}


        Log.d("kozhi", String.valueOf(adCount));
        Log.d("kozhi", "thendi");
    }
}
