/*
 * Activity that shows three tabbed pages in a ViewPager under a toolbar, themed from the stored
 * "color" preference. onCreate applies the theme before it inflates the layout. It then builds a
 * FragmentTabAdapter holding three ExploreFragment pages, opens on the middle page, and links the
 * TabLayout to the pager, and only after that are the tab labels set. isNetworkAvailable checks
 * wifi and mobile connectivity for any Context it is given.
 */
package com.prisanex.wallpix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class Community extends AppCompatActivity {

    Resources resources;
    SharedPreferences preferences;
    String themeColor;

    /**
     * This returns true only when a wifi or mobile network reports connected; other network types,
     * such as ethernet, are not checked and count as unavailable. Either getNetworkInfo result can
     * be null on a device without that radio, and the null checks handle that.
     */
    public boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetwork = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if ((wifiNetwork != null && wifiNetwork.isConnected()) ||
                (mobileNetwork != null && mobileNetwork.isConnected())) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // This runs after super.onBackPressed has finished the activity. It replaces the exit
        // animation with a fade-out, and the 0 means the screen underneath gets no enter
        // animation.
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // When nothing is stored this reads "grey". A stored value other than the three handled
        // below calls no setTheme, so the activity keeps its declared theme and the navigation bar
        // keeps its color.
        themeColor = preferences.getString("color","grey");
        if (themeColor.equals("grey")) {
            setTheme(R.style.AppTheme_NoActionBar);
            // Navigation bar color can only be set from Lollipop (API 21) on, so older devices
            // keep the default bar.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }
        }
        else if (themeColor.equals("blue")){
            setTheme(R.style.AppThemeBlue_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
            }
        }
        else if (themeColor.equals("black")){
            setTheme(R.style.AppThemeBlack_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }

        // The layout is inflated only after the theme is chosen; calling setTheme after this line
        // would not restyle views that already exist.
        setContentView(R.layout.activity_community);
        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        final boolean isConnected = isNetworkAvailable(Community.this);

        final TextView toolbar_title = toolbar.findViewById(R.id.toolbar_titlexx);
        // setSupportActionBar just above makes getSupportActionBar non-null here; this hides the
        // up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        TabLayout tabLayout = findViewById(R.id.tabLayout);
        ViewPager viewPager = findViewById(R.id.viewPager);

        FragmentTabAdapter fragmentTabAdapter = new FragmentTabAdapter(getSupportFragmentManager());
        fragmentTabAdapter.addFragment(new ExploreFragment(), "");
        fragmentTabAdapter.addFragment(new ExploreFragment(), "");
        fragmentTabAdapter.addFragment(new ExploreFragment(), "");

        viewPager.setAdapter(fragmentTabAdapter);
        // Index 1 is the middle of the three pages, so the screen opens on the tab labeled
        // "Recent".
        viewPager.setCurrentItem(1);

        toolbar_title.setText("COMMUNITY");

        // The tabs exist only after this call, and they come from the adapter's pages.
        // getTabAt(0..2) below therefore relies on the adapter holding three pages; with fewer
        // pages getTabAt returns null and setText would throw.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(0).setText("Category");
        tabLayout.getTabAt(1).setText("Recent");
        tabLayout.getTabAt(2).setText("Trending");

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Positions follow the order in which pages were added: 0 is Category, 1 is Recent
                // and 2 is Trending.
                int id = tab.getPosition();
                if (id==0)
                    toolbar_title.setText("COMMUNITY");
                else if (id==1)
                    toolbar_title.setText("COMMUNITY");
                else if (id==2)
                    toolbar_title.setText("COMMUNITY");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }
}
