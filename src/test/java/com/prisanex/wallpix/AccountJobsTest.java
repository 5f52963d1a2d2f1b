/*
 * Robolectric tests that drive the sign-in, registration, community upload, settings, disclaimer,
 * no-internet and wallpaper-info code through the UI and check screens, preferences and toasts.
 * Each test starts after TestSupport.reset and reads the default shared preferences the screens
 * write. signInAs plays a Google sign-in through SignIn's activity result, next waits for a
 * started activity of a given class, and shows searches a view tree for exact text. Work that
 * finishes asynchronously, such as server replies, is awaited with TestSupport.idleUntil rather
 * than assumed done after a click.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * A fresh directory per test, removed afterwards; it holds the picture file for the upload
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SharedPreferences prefs;

    @Before
    public void setUp() {
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Plays the user picking a Google account in answer to SignIn's sign-in request. */
    static SignIn signInAs(String uid, String name, String email) {
        // setup takes the activity through create, start and resume, so its views exist before the
        // click.
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The click must have started an activity for result; that request is answered with
        // RESULT_OK and an intent from GoogleSignIn.buildResultIntent carrying the given uid, name
        // and email.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_OK,
                GoogleSignIn.buildResultIntent(uid, name, email));
        return signIn;
    }

    /**
     * Polls started activities until one targets type; each poll consumes one intent, so intents
     * for other classes that came first are dropped.
     */
    static Intent next(Activity activity, Class<?> type) {
        // Array holder, because the lambda cannot assign a local variable.
        Intent[] found = new Intent[1];
        TestSupport.idleUntil(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            // An intent without a component, such as an implicit one, is skipped.
            if (started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(type.getName())) {
                found[0] = started;
            }
            return found[0] != null;
        });
        // The class name is the failure message, so a timeout names the screen that never opened.
        assertNotNull(type.getName(), found[0]);
        return found[0];
    }

    @Test
    public void communityTabsAndUploadShowServersMessage() throws Exception {
        Community community = Robolectric.buildActivity(Community.class).setup().get();
        TabLayout tabs = community.findViewById(R.id.tabLayout);
        ViewPager pager = community.findViewById(R.id.viewPager);
        assertEquals("COMMUNITY", ((TextView) community.findViewById(R.id.toolbar_titlexx)).getText().toString());
        assertEquals(3, tabs.getTabCount());
        assertEquals("Category", tabs.getTabAt(0).getText().toString());
        assertEquals("Recent", tabs.getTabAt(1).getText().toString());
        assertEquals("Trending", tabs.getTabAt(2).getText().toString());
        // The pager opens on the middle tab, Recent.
        assertEquals(1, pager.getCurrentItem());
        FragmentTabAdapter adapter = (FragmentTabAdapter) pager.getAdapter();
        // Waits until each of the three pages has a non-empty wallpapers list, which needs their
        // loads to finish.
        assertTrue(TestSupport.idleUntil(() -> {
            for (int i = 0; i < 3; i++) {
                ExploreFragment page = (ExploreFragment) adapter.getItem(i);
                if (page.wallpapers == null || page.wallpapers.isEmpty()) {
                    return false;
                }
            }
            return true;
        }));

        ((ExploreFragment) adapter.getItem(1)).getView().findViewById(R.id.fab).performClick();
        // The fab on the Recent page must have started UploadWallpaper; that intent builds the
        // activity under test.
        UploadWallpaper upload = Robolectric.buildActivity(UploadWallpaper.class, next(community, UploadWallpaper.class))
                .setup().get();
        upload.findViewById(R.id.uploadChoose).performClick();
        // The choose button's picker request is captured and answered with the temporary file
        // below.
        ShadowActivity.IntentForResult pick = shadowOf(upload).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        File picture = temp.newFile("pic.png");
        // Four arbitrary bytes; the upload only needs a readable file.
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
        // A file URI, so getLastPathSegment in UploadWallpaper yields "pic.png".
        shadowOf(upload).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        ((EditText) upload.findViewById(R.id.uploadTitle)).setText("Sunset");
        upload.findViewById(R.id.uploadSend).performClick();
        // Passes once the toast shows the server's message for the title Sunset.
        assertTrue(TestSupport.idleUntil(() -> "Wallpaper \"Sunset\" uploaded".equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void knownUserIsStoredAndOpensCommunity() {
        // A uid the test expects to be known: SignIn opens Community, finishes itself and stores
        // status, uid, name and id 1.
        SignIn signIn = signInAs("uid-alex-0001", "Alex Morgan", "alex@mail.example");
        next(signIn, Community.class);
        assertTrue(signIn.isFinishing());
        assertTrue(prefs.getBoolean("status", false));
        assertEquals("uid-alex-0001", prefs.getString("uid", null));
        assertEquals("Alex Morgan", prefs.getString("name", null));
        assertEquals(1, prefs.getInt("id", 0));
    }

    @Test
    public void newUserRegistersThroughRegisterMe() {
        // A uid the test expects to be unknown leads to RegisterMe instead, with status still
        // false and name and email prefilled from the account.
        SignIn signIn = signInAs("uid-dana-0003", "Dana Fields", "dana@mail.example");
        RegisterMe register = Robolectric.buildActivity(RegisterMe.class, next(signIn, RegisterMe.class)).setup().get();
        assertFalse(prefs.getBoolean("status", false));
        TextInputLayout name = register.findViewById(R.id.nameEdit);
        assertEquals("Dana Fields", name.getEditText().getText().toString());
        assertEquals("dana@mail.example",
                ((TextInputLayout) register.findViewById(R.id.emailEdit)).getEditText().getText().toString());
        ((TextInputLayout) register.findViewById(R.id.userEdit)).getEditText().setText("dana.fields");
        // After a username is filled in, signup is awaited until status turns true in preferences.
        register.findViewById(R.id.signup).performClick();
        assertTrue(TestSupport.idleUntil(() -> prefs.getBoolean("status", false)));
        assertEquals("uid-dana-0003", prefs.getString("uid", null));
        assertEquals("Dana Fields", prefs.getString("name", null));
        // The toast names the id just stored, which must be above 2.
        assertEquals("Registered, user id " + prefs.getInt("id", 0), ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getInt("id", 0) > 2);
    }

    @Test
    public void settingsDialogsSwitchesAndLinks() {
        // Subscribing to "a" first lets the end of the test see the switch move the subscription
        // from "a" to "b".
        FirebaseMessaging.getInstance().subscribeToTopic("a");
        // The controller is kept so pause, stop and destroy can be run later.
        ActivityController<settingsActivity> controller =
                Robolectric.buildActivity(settingsActivity.class).setup();
        settingsActivity settings = controller.get();
        ShadowActivity shadow = shadowOf(settings);

        settings.findViewById(R.id.relativeLayout2).performClick();
        Dialog colours = ShadowDialog.getLatestDialog();
        assertTrue(colours.isShowing());
        // The colour dialog opens with radio1 checked.
        assertTrue(((RadioButton) colours.findViewById(R.id.radio1)).isChecked());
        settings.findViewById(R.id.module5).performClick();
        // module5 opens a dialog whose views include the credits string.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), settings.getString(R.string.credits_text)));

        settings.findViewById(R.id.module4).performClick();
        // module4 starts an intent that carries the mail intent in EXTRA_INTENT; its mailto data
        // must name the support address.
        Intent mail = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("contact@app-support.example", mail.getData().getSchemeSpecificPart());
        settings.findViewById(R.id.module6).performClick();
        // module6 wraps a share intent the same way; its text must end with the store details
        // query for this package.
        Intent share = shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.prisanex.wallpix"));
        settings.findViewById(R.id.module7).performClick();
        // module7 starts the view intent directly, unwrapped.
        Intent site = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://app-team.example/", site.getData().toString());

        ((Switch) settings.findViewById(R.id.switch1)).performClick();
        // Preferences and topics are checked only after the activity has gone through pause, stop
        // and destroy.
        controller.pause().stop().destroy();
        assertFalse(prefs.getBoolean("Notification1", true));
        assertTrue(prefs.getBoolean("Notification2", false));
        assertFalse(FirebaseMessaging.getInstance().getSubscribedTopics().contains("a"));
        assertTrue(FirebaseMessaging.getInstance().getSubscribedTopics().contains("b"));
    }

    private static boolean shows(View root, String text) {
        // Matches any TextView under root whose whole text equals text.
        return TestSupport.findAll(root, TextView.class).stream().anyMatch(t -> t.getText().toString().equals(text));
    }

    @Test
    public void disclaimerShowsTextAndUpGoesBack() {
        disclaimer screen = Robolectric.buildActivity(disclaimer.class).setup().get();
        assertEquals("Disclaimer", screen.getSupportActionBar().getTitle().toString());
        assertTrue(shows(screen.getWindow().getDecorView(), screen.getString(R.string.disclaimer_text)));
        // The home item is reported as handled and finishes the screen.
        assertTrue(screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noInternetTryAgainClosesOnceConnected() {
        Context app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi and mobile both start disconnected, so try again must leave the screen open.
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, false);
        setNetwork(cm, ConnectivityManager.TYPE_MOBILE, false);
        no_internet screen = Robolectric.buildActivity(no_internet.class).setup().get();
        View tryAgain = screen.findViewById(R.id.try_again);
        tryAgain.performClick();
        assertFalse(screen.isFinishing());
        // With Wi-Fi connected, the same click finishes it.
        setNetwork(cm, ConnectivityManager.TYPE_WIFI, true);
        tryAgain.performClick();
        assertTrue(screen.isFinishing());
    }

    private static void setNetwork(ConnectivityManager cm, int type, boolean connected) {
        // The arguments are the detailed state, type, subtype 0, availability, and the coarse
        // state.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
    }

    @Test
    public void wallpaperInfoOnlyForLiveWallpaper() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Called first so WallpaperManager's static globals exist before they are read
        // reflectively.
        WallpaperManager.getInstance(app);
        Object globals = ReflectionHelpers.getStaticField(WallpaperManager.class, "sGlobals");
        // The real service is kept so finally can restore it.
        Object service = ReflectionHelpers.getField(globals, "mService");
        Class<?> type = Class.forName("android.app.IWallpaperManager");
        // Among boolean methods the proxy answers true only for isWallpaperSupported; it returns 0
        // for int methods and null for all others, so the service reports no live wallpaper info.
        ReflectionHelpers.setField(globals, "mService", Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type},
                (proxy, method, args) -> method.getReturnType() == boolean.class ? method.getName().equals("isWallpaperSupported")
                        : method.getReturnType() == int.class ? (Object) 0 : null));
        // A 4x4 bitmap flagged FLAG_SYSTEM is planted as the cached wallpaper, so a static system
        // wallpaper is present.
        ReflectionHelpers.setField(globals, "mCachedWallpaper", ReflectionHelpers.callConstructor(
                Class.forName("android.app.WallpaperManager$CachedWallpaper"),
                ClassParameter.from(Bitmap.class, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)),
                ClassParameter.from(int.class, 0), ClassParameter.from(int.class, WallpaperManager.FLAG_SYSTEM)));
        // Grants READ_WALLPAPER_INTERNAL so the wallpaper read is permitted under Robolectric.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_WALLPAPER_INTERNAL");
        try {
            // With only a static image, no WallpaperInfo is expected.
            assertNull(WallpaperInfoHelper.getCurrentWallpaperInfo(app));
        } finally {
            // Restores the service and clears the cache whether or not the assertion passed.
            ReflectionHelpers.setField(globals, "mService", service);
            ReflectionHelpers.setField(globals, "mCachedWallpaper", null);
        }

        // A ResolveInfo for a live wallpaper service; its name is what the last assertion reads
        // back.
        ResolveInfo waves = new ResolveInfo();
        waves.serviceInfo = new ServiceInfo();
        waves.serviceInfo.packageName = "com.example.live";
        waves.serviceInfo.name = "com.example.live.Waves";
        waves.serviceInfo.applicationInfo = new ApplicationInfo();
        // The parcel is filled with nulls and zeros in the order and count that the WallpaperInfo
        // parcel reader consumes, followed by the ResolveInfo.
        Parcel parcel = Parcel.obtain();
        parcel.writeString(null);
        for (int i = 0; i < 7; i++) {
            parcel.writeInt(0);
        }
        parcel.writeString(null);
        parcel.writeInt(0);
        parcel.writeInt(0);
        waves.writeToParcel(parcel, 0);
        // Rewinds so reading starts at the first value written.
        parcel.setDataPosition(0);
        WallpaperInfo live = WallpaperInfo.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // The shadow's static wallpaperInfo is set directly, so the helper now sees a live
        // wallpaper.
        ReflectionHelpers.setStaticField(ShadowWallpaperManager.class, "wallpaperInfo", live);
        assertEquals("com.example.live.Waves", WallpaperInfoHelper.getCurrentWallpaperInfo(app).getServiceName());
    }
}
