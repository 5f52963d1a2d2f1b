/*
 * Robolectric tests check what the splash screen and the main activity do at start: which
 * activities the splash opens for given intent extras, the premium flags it sets, how it refuses
 * to run when certain packages are installed, and how it keeps messaging topics in line with
 * notification preferences. The main-activity tests cover interstitial timing, restarts after a
 * theme or device choice, ad-free handling, the offline screen and the back key. Each test starts
 * from TestSupport.reset(). The launch helpers drain, launcher, openMain and target are shared
 * with StartJobsTest.
 */
package com.prisanex.wallpix;

import static com.prisanex.wallpix.StartJobsTest.drain;
import static com.prisanex.wallpix.StartJobsTest.launcher;
import static com.prisanex.wallpix.StartJobsTest.openMain;
import static com.prisanex.wallpix.StartJobsTest.target;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {

    @Before
    public void setUp() {
        // proSetsPremiumAndRetryCountUnlessRateIsGiven also calls this in the middle of the test,
        // so its second splash launch starts from the same reset state as the first.
        TestSupport.reset();
    }

    /**
     * Builds the splash with the given intent and runs its full lifecycle. Every intent that drain
     * collects from it is then mapped through target, keeping start order, so a test can compare
     * class names and store URIs in one list.
     */
    private static List<String> splashOpens(Intent intent) {
        Activity splash = Robolectric.buildActivity(splashScreen.class, intent).setup().get();
        return drain(splash).stream().map(StartJobsTest::target).collect(Collectors.toList());
    }

    /**
     * These are the default preferences of the Robolectric application; the tests write the
     * notification flags, adCount and colour settings here.
     */
    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @Test
    public void buyproAndRateOpenProDetailsAndStore() {
        // With both buypro and rate present, the expected order is Pro_details first, then the
        // store page, then MainActivity. Asking to buy pro does not by itself make the user
        // premium.
        assertEquals(Arrays.asList(Pro_details.class.getName(),
                        "market://details?id=com.prisanex.wallpix", MainActivity.class.getName()),
                splashOpens(launcher().putExtra("buypro", "1").putExtra("rate", "yes")));
        assertFalse(AppFile.isPremium);
    }

    @Test
    public void proSetsPremiumAndRetryCountUnlessRateIsGiven() {
        // pro=3 alone is expected to set isPremium and copy 3 into retryCount.
        splashOpens(launcher().putExtra("pro", "3"));
        assertTrue(AppFile.isPremium);
        assertEquals(3, AppFile.retryCount);

        TestSupport.reset();
        // When rate is also given, only MainActivity opens and the pro value is not applied, so
        // both fields keep their reset values.
        assertEquals(Arrays.asList(MainActivity.class.getName()),
                splashOpens(launcher().putExtra("rate", "no").putExtra("pro", "3")));
        assertFalse(AppFile.isPremium);
        assertEquals(0, AppFile.retryCount);
    }

    @Test
    public void paidAdfreeSuppressesProDetailsAndOffer() {
        // Once adfree counts as purchased, neither buypro nor the sale extra should start anything
        // besides MainActivity.
        BillingProcessor.markPurchasedForTest("adfree");
        assertEquals(Arrays.asList(MainActivity.class.getName()),
                splashOpens(launcher().putExtra("buypro", "1").putExtra("sale", "30")));
    }

    @Test
    public void patcherPackagesTurnTheSplashAway() {
        // Each row pairs a package name to install with the error code the toast must show for it.
        String[][] cases = {{"org.luckypatcher.clone", "504"}, {"com.chelpus.lackypatch", "509"}};
        for (String[] c : cases) {
            PackageInfo info = new PackageInfo();
            info.packageName = c[0];
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = c[0];
            info.applicationInfo.name = c[0] + ".App";
            // The package is installed through the shadow package manager, so the splash's own
            // package lookup sees it during onCreate.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
            // Only create() is run, so the test proves that onCreate by itself finishes the splash
            // and shows the toast.
            Activity splash = Robolectric.buildActivity(splashScreen.class, launcher()).create().get();
            assertTrue(splash.isFinishing());
            assertEquals("Please reinstall the App, Error Code - " + c[1], ShadowToast.getTextOfLatestToast());
            // The package is removed again so the second case runs without the first package still
            // installed.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(c[0]);
        }
    }

    @Test
    public void topicsFollowNotificationPreferences() {
        // The test starts subscribed to a and not to b. The preferences are then set to the
        // opposite, so only the splash's onCreate can explain the flipped topics.
        FirebaseMessaging.getInstance().subscribeToTopic("a");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("b");
        prefs().edit().putBoolean("Notification1", false).putBoolean("Notification2", true).commit();
        Robolectric.buildActivity(splashScreen.class, launcher()).create();
        Set<String> topics = FirebaseMessaging.getInstance().getSubscribedTopics();
        assertFalse(topics.contains("a"));
        assertTrue(topics.contains("b"));
    }

    @Test
    public void interstitialShowsOnAdCountTwoOrMultipleOfFiveOnceLoaded() {
        // openMain also raises adCount, so the value is overwritten with 5 before the MainActivity
        // under test is built.
        openMain(); // the splash hands the interstitial placement id over, and sets adCount 1
        prefs().edit().putInt("adCount", 5).commit();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // Display is judged only after the interstitial has loaded. Its creation with adCount 5
        // must not show it yet.
        assertTrue(TestSupport.idleUntil(() -> main.interstitialLoaded));
        assertFalse(main.interstitialDisplayed);
        // Each count is paired with whether a display is expected: 5 is a multiple of five and 2
        // is the special case, while 3 is neither.
        int[] counts = {5, 3, 2};
        boolean[] shown = {true, false, true};
        for (int i = 0; i < counts.length; i++) {
            prefs().edit().putInt("adCount", counts[i]).commit();
            // A full pause, stop, restart and resume cycle is the trigger under test, run after
            // each new adCount is stored.
            controller.pause().stop().restart().start().resume();
            shadowOf(Looper.getMainLooper()).idle();
            // The message names the count, so a failure shows which case broke.
            assertEquals("adCount " + counts[i], shown[i], main.interstitialDisplayed);
        }
    }

    @Test
    public void themeChosenInSettingsRestartsMainInThatColour() {
        ActivityController<MainActivity> controller = openMain();
        Activity settings = Robolectric.buildActivity(settingsActivity.class).setup().get();
        // relativeLayout2 opens the colour dialog in settings, and radio2 in that dialog stores
        // blue under color.
        settings.findViewById(R.id.relativeLayout2).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.radio2).performClick();
        assertEquals("blue", prefs().getString("color", null));

        // Resuming the old MainActivity is what makes it notice the change. It is expected to
        // finish, start a fresh MainActivity and clear settingsActivity.themeChanged.
        controller.pause().resume();
        assertTrue(controller.get().isFinishing());
        assertFalse(settingsActivity.themeChanged);
        Intent restart = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), target(restart));
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        // The restarted activity takes its navigation bar colour from colorPrimaryBlue, which
        // shows the stored choice was applied.
        assertEquals(again.getColor(R.color.colorPrimaryBlue), again.getWindow().getNavigationBarColor());
        assertFalse(again.isFinishing());
    }

    @Test
    public void deviceChoiceNote20PicksItsUrlsAndFavouritesTable() {
        MainActivity main = openMain().get();
        // The number of dialogs shown so far is noted, so the end of the test can prove the
        // restart opened no new device dialog.
        int dialogs = ShadowDialog.getShownDialogs().size();
        // device2 in the device dialog chooses Note 20. MainActivity then finishes, and the
        // restarted one points AppFile's URLs at the Note lists.
        ShadowDialog.getLatestDialog().findViewById(R.id.device2).performClick();
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertEquals("https://wallpix.example/WallPix/ImageListNote/", AppFile.imageListUrl);
        assertEquals("https://wallpix.example/WallPix/CpanelPix1/", AppFile.cpanelUrl);
        FavouritesFragment favourites = null;
        // The FavouritesFragment is searched among the restarted activity's fragments, because its
        // store table is set from the device choice.
        for (Fragment f : again.getSupportFragmentManager().getFragments()) {
            if (f instanceof FavouritesFragment) {
                favourites = (FavouritesFragment) f;
            }
        }
        assertEquals("FavNote", favourites.favouritesStore.table);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void adfreeUserGetsNoBannerAndLeavesSaleTopic() {
        BillingProcessor.markPurchasedForTest("adfree");
        // The sale topic is subscribed first, so the test can see an ad-free start leave it.
        FirebaseMessaging.getInstance().subscribeToTopic("sale");
        MainActivity main = openMain().get();
        // Idling runs the work the activity posted after setup, which hides the banner frame and
        // updates the topics.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, main.findViewById(R.id.frame).getVisibility());
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sale"));
        assertTrue(AppFile.isPremiumUser);
        NavigationView nav = main.findViewById(R.id.nav_view);
        // The go-pro drawer entry is expected to be hidden for a premium user.
        assertFalse(nav.getMenu().findItem(R.id.nav_gopro).isVisible());
    }

    @Test
    public void offlineMainOpensNoInternet() {
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Both Wi-Fi and mobile network info are cleared, so no connection type is reported.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every intent the activity started is checked, and one of them must target no_internet.
        assertTrue(drain(main).stream().anyMatch(i -> no_internet.class.getName().equals(target(i))));
    }

    @Test
    public void backClosesTheDrawerBeforeLeaving() {
        MainActivity main = openMain().get();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // The drawer is opened without animation, so the first back press meets it already open.
        drawer.openDrawer(GravityCompat.START, false);
        main.onBackPressed();
        // The first back press must only start closing the drawer, not finish the activity.
        assertFalse(main.isFinishing());
        // Robolectric draws no frames, so the drawer's slide is stepped here.
        assertTrue(TestSupport.idleUntil(() -> {
            // computeScroll advances the drawer's scroller one step on each poll until the drawer
            // reports closed.
            drawer.computeScroll();
            return !drawer.isDrawerOpen(GravityCompat.START);
        }));
        // With the drawer closed, the second back press leaves the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
