/*
 * Robolectric tests of app start: the splash screen launched from the launcher intent, its routing
 * to MainActivity or OfferActivity, the main screen's tabs and dialog, and the drawer's
 * destinations. Robolectric records started activities instead of running them. drain collects the
 * intents an activity started, and target reduces each one to a class name, data URI or action.
 * openMain chains the splash to MainActivity by building the activity the splash asked for. Each
 * test resets shared state first, and some clear AppFile fields or FirebaseMessaging topics so
 * later assertions show the app set them.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
    }

    static Intent launcher() {
        // The package manager's launch intent for the app's own package, so splashScreen is built
        // as a launcher would start it.
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.prisanex.wallpix");
    }

    /** The intents the app started since the last call, oldest first. */
    static List<Intent> drain(Activity activity) {
        // getNextStartedActivity hands back the most recent intent first, so inserting at index 0
        // restores start order: starts A then B are read as B, A and stored as [A, B]. Draining
        // empties the queue, so a later call sees only newer intents.
        List<Intent> started = new ArrayList<>();
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            started.add(0, next);
        }
        return started;
    }

    static String target(Intent intent) {
        // A chooser is unwrapped to its inner intent. The result falls back from component class
        // name to data URI to action; the share item has only ACTION_SEND, so its action string is
        // returned.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        }
        return intent.getComponent() != null ? intent.getComponent().getClassName()
                : intent.getData() != null ? intent.getData().toString() : intent.getAction();
    }

    /** Runs the splash from the launcher intent until it opens MainActivity, then opens that. */
    static ActivityController<MainActivity> openMain() {
        Activity splash = Robolectric.buildActivity(splashScreen.class, launcher()).setup().get();
        Intent[] main = new Intent[1];
        // Polls, draining the splash each time, until an intent for MainActivity appears; other
        // intents are dropped.
        assertTrue(TestSupport.idleUntil(() -> {
            for (Intent next : drain(splash)) {
                if (MainActivity.class.getName().equals(target(next))) {
                    main[0] = next;
                }
            }
            return main[0] != null;
        }));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, main[0]).setup();
        // Discards what MainActivity started during setup, so tests see only what their own
        // actions start.
        drain(controller.get());
        return controller;
    }

    @Test
    public void job1_appAndSplashStartThenOpenMain() {
        NotificationManager notifications =
                RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // The "Download" channel must already exist before any activity is built.
        assertNotNull(notifications.getNotificationChannel("Download"));
        // Clearing these fields and unsubscribing "a" and "b" makes the checks after create() show
        // that the splash set and subscribed them.
        AppFile.nativeBannerAdId = AppFile.interstitialAdId = AppFile.profileUrl = null;
        FirebaseMessaging.getInstance().unsubscribeFromTopic("a");
        FirebaseMessaging.getInstance().unsubscribeFromTopic("b");

        // Only create() runs at first, and nothing may be started yet; the rest of the lifecycle
        // follows before MainActivity is awaited.
        ActivityController<splashScreen> splash = Robolectric.buildActivity(splashScreen.class, launcher()).create();
        assertFalse(splash.get().isFinishing());
        assertEquals("native_banner_placement", AppFile.nativeBannerAdId);
        assertEquals("interstitial_placement", AppFile.interstitialAdId);
        assertEquals("ru.chelpus", AppFile.profileUrl);
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().containsAll(Arrays.asList("a", "b")));
        assertTrue(drain(splash.get()).isEmpty());
        splash.start().postCreate(null).resume().visible();
        assertTrue(TestSupport.idleUntil(() -> drain(splash.get()).stream()
                .anyMatch(i -> MainActivity.class.getName().equals(target(i)))));
        assertTrue(splash.get().isFinishing());
    }

    @Test
    public void job2_saleExtraOpensOfferWithDiscount() {
        // The sale extra is the string "25" here; the splash starts OfferActivity as its first
        // intent, showing "25% Off".
        Activity splash = Robolectric.buildActivity(splashScreen.class, launcher().putExtra("sale", "25")).setup().get();
        Intent offer = drain(splash).get(0);
        assertEquals(OfferActivity.class.getName(), target(offer));
        Activity shown = Robolectric.buildActivity(OfferActivity.class, offer).setup().get();
        assertEquals("25% Off", ((TextView) shown.findViewById(R.id.txtb)).getText().toString());
    }

    @Test
    public void job3_mainScreenTabsDialogAndBanner() {
        // Unsubscribed first, so the final check shows that opening main subscribes to "sale".
        FirebaseMessaging.getInstance().unsubscribeFromTopic("sale");
        MainActivity main = openMain().get();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        TextView title = main.findViewById(R.id.toolbar_title);
        assertEquals(5, tabs.getTabCount());
        // The title starts at EXPLORE, the second tab. Selecting each tab must change the title,
        // and every tab needs an icon.
        assertEquals("EXPLORE", title.getText().toString());
        String[] titles = {"COLLECTIONS", "EXPLORE", "LIVE", "TRENDING", "FAVORITES"};
        for (int i = 0; i < 5; i++) {
            assertNotNull(tabs.getTabAt(i).getIcon());
            tabs.getTabAt(i).select();
            assertEquals(titles[i], title.getText().toString());
        }
        // The "frame" view becomes visible asynchronously, so it is polled.
        assertTrue(TestSupport.idleUntil(
                () -> main.findViewById(R.id.frame).getVisibility() == View.VISIBLE));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("sale"));
    }

    @Test
    public void job4_drawerItemsOpenTheirScreens() {
        MainActivity main = openMain().get();
        NavigationView nav = main.findViewById(R.id.nav_view);
        int[] items = {R.id.nav_rate, R.id.nav_share, R.id.nav_setting, R.id.nav_disclaimer,
                R.id.nav_privacyPolicy, R.id.nav_gopro, R.id.nav_coffee};
        String[] expected = {"market://details?id=com.prisanex.wallpix", Intent.ACTION_SEND,
                settingsActivity.class.getName(), disclaimer.class.getName(),
                "https://wallpix.example/WallPix/Terms/privacy_policy.html",
                Pro_details.class.getName(), DeveloperCoffe.class.getName()};
        for (int i = 0; i < items.length; i++) {
            // performIdentifierAction returns true only when the item was handled. Each item must
            // start exactly one intent, compared by its target.
            assertTrue(nav.getMenu().performIdentifierAction(items[i], 0));
            assertEquals(Collections.singletonList(expected[i]),
                    drain(main).stream().map(StartJobsTest::target).collect(Collectors.toList()));
        }
    }
}
