/*
 * Robolectric tests of account and settings rules: registration input checks, a taken username,
 * how often refused requests are sent under a wrong API key, a cancelled Google sign-in, upload
 * validation and the theme-change restart. Registration tests go through registerAs and then
 * submit. registerAs signs a user in through GoogleSignIn and FirebaseAuth and then builds
 * RegisterMe. submit fills and sends its form. Backend traffic is awaited with TestSupport polling
 * helpers and measured by comparing backend request counts before and after. Several tests end by
 * asserting that the "status" preference is still false.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.GoogleAuthProvider;

import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {
    /**
     * Fresh directory for each test, removed afterwards; it holds the picture file handed to the
     * upload screen.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Default preferences of the Robolectric application, read back to check that nothing was
     * stored.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Shared state is reset before the preferences are looked up.
        TestSupport.reset();
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * The Firebase sign-in is issued before RegisterMe is built, and setup() runs it through
     * create, start and resume. Every call uses the same mail address; only uid and name vary.
     */
    private static RegisterMe registerAs(String uid, String name) throws Exception {
        String token = GoogleSignIn.getSignedInAccountFromIntent(
                GoogleSignIn.buildResultIntent(uid, name, "rules@mail.example")).getResult().getIdToken();
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential(token, null));
        return Robolectric.buildActivity(RegisterMe.class).setup().get();
    }

    /**
     * Sets the name and username through each TextInputLayout's inner EditText, then clicks
     * signup. It does not wait, so callers idle or poll themselves.
     */
    private static void submit(RegisterMe register, String name, String username) {
        ((TextInputLayout) register.findViewById(R.id.nameEdit)).getEditText().setText(name);
        ((TextInputLayout) register.findViewById(R.id.userEdit)).getEditText().setText(username);
        register.findViewById(R.id.signup).performClick();
    }

    @Test
    public void registerRefusesBadNamesWithTheirMessages() throws Exception {
        RegisterMe register = registerAs("uid-rules-0005", "Robin Rules");
        // Rows are name, username and expected toast. "Robi" is 4 characters, one short of the
        // minimum; "abcdefghijklmnopqrstuvwx" is 24 letters; "robin-rules" holds a hyphen.
        String[][] cases = {
                {"Robi", "robin.rules", "Name should contain at least 5 characters "},
                {"Robin Rules", "robi", "Username should contain at least 5 characters "},
                {"Robin Rules", "abcdefghijklmnopqrstuvwx", "Username is too long"},
                {"Robin Rules", "robin-rules", "Username should not contain special charcters"},
        };
        for (String[] c : cases) {
            submit(register, c[0], c[1]);
            // The username is the assertion message, so a failure names the row that broke.
            assertEquals(c[1], c[2], ShadowToast.getTextOfLatestToast());
        }
        // The queue is still null after all four refused submissions.
        assertNull(register.requestQueue);
    }

    @Test
    public void takenUsernameIsRefusedAndNothingStored() throws Exception {
        RegisterMe register = registerAs("uid-rules-0004", "Robin Rules");
        submit(register, "Robin Rules", "alex.morgan");
        // idleUntil's result is asserted, so a toast that never appears fails the test instead of
        // passing silently.
        assertTrue(TestSupport.idleUntil(
                () -> "Username alex.morgan is already taken".equals(ShadowToast.getTextOfLatestToast())));
        // The refusal must leave neither the status flag nor a "uid" key behind.
        assertFalse(prefs.getBoolean("status", false));
        assertFalse(prefs.contains("uid"));
    }

    @Test
    public void refusedRegisterIsSentOnceAndRefusedLoginAtMostTwice() throws Exception {
        RegisterMe register = registerAs("uid-rules-0006", "Robin Rules");
        // apiKey3 is a static field shared across tests, so it is saved here and restored in
        // finally even if an assertion fails.
        String key = AppFile.apiKey3;
        try {
            AppFile.apiKey3 = key + "-wrong";
            int before = backend.BackendServer.requestCount();
            submit(register, "Robin Rules", "robin.rules");
            assertTrue(TestSupport.idleUntilRequestsStop());
            // Exactly one request means the refused registration is not sent again.
            assertEquals(1, backend.BackendServer.requestCount() - before);

            before = backend.BackendServer.requestCount();
            SignIn signIn = AccountJobsTest.signInAs("uid-alex-0001", "Alex Morgan", "alex@mail.example");
            assertTrue(TestSupport.idleUntilRequestsStop());
            // The refused login may reach the backend once or twice but no more, and the sign-in
            // screen must stay open.
            assertTrue(backend.BackendServer.requestCount() - before <= 2);
            assertFalse(signIn.isFinishing());
        } finally {
            AppFile.apiKey3 = key;
        }
        // Checked after the key is restored: neither refused flow stored a login.
        assertFalse(prefs.getBoolean("status", false));
    }

    @Test
    public void cancelledGoogleSignInStaysWithoutLogin() {
        SignIn signIn = Robolectric.buildActivity(SignIn.class).setup().get();
        signIn.findViewById(R.id.sign_in_button).performClick();
        // The click starts the sign-in activity for result; its request is kept so a cancellation
        // can be fed back to it.
        ShadowActivity.IntentForResult request = shadowOf(signIn).getNextStartedActivityForResult();
        // Drops the entry the click left in the plain started-activity queue, so the null check
        // below only sees activities started after the cancelled result.
        shadowOf(signIn).getNextStartedActivity();
        shadowOf(signIn).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        // Runs any work the result handler posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(signIn).getNextStartedActivity());
        assertNull(signIn.requestQueue);
        assertFalse(signIn.isFinishing());
        assertFalse(prefs.getBoolean("status", false));
    }

    @Test
    public void uploadNeedsPictureThenTitle() throws Exception {
        UploadWallpaper upload = Robolectric.buildActivity(UploadWallpaper.class).setup().get();
        EditText title = upload.findViewById(R.id.uploadTitle);
        title.setText("Sunset");
        // A title alone is not enough: the picture check comes first.
        upload.findViewById(R.id.uploadSend).performClick();
        assertEquals("Please choose a picture", ShadowToast.getTextOfLatestToast());

        upload.findViewById(R.id.uploadChoose).performClick();
        File picture = temp.newFile("pic.png");
        Files.write(picture.toPath(), new byte[] {1, 2, 3, 4});
        // Answers the picker with a 4-byte file URI and RESULT_OK, so only the blank title is left
        // to refuse.
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Spaces only: the test expects this title to count as empty.
        title.setText("   ");
        upload.findViewById(R.id.uploadSend).performClick();
        assertEquals("Please enter a title", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeChangeInSettingsRestartsMainActivity() {
        prefs.edit().putBoolean("first", false).apply();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The drawer item is passed straight to the listener as a RoboMenuItem rather than clicked
        // in the NavigationView.
        main.get().onNavigationItemSelected(new RoboMenuItem(R.id.nav_setting));
        Intent open = AccountJobsTest.next(main.get(), settingsActivity.class);
        // Pausing main lets main.resume() below call onResume again, which is where the restart is
        // expected.
        main.pause();
        settingsActivity settings = Robolectric.buildActivity(settingsActivity.class, open).setup().get();
        settings.findViewById(R.id.relativeLayout2).performClick();
        // The second radio option stores "blue", sets the static themeChanged flag and finishes
        // settings, which starts settingsActivity anew.
        ShadowDialog.getLatestDialog().findViewById(R.id.radio2).performClick();
        assertEquals("blue", prefs.getString("color", null));
        assertTrue(settingsActivity.themeChanged);
        assertTrue(settings.isFinishing());
        AccountJobsTest.next(settings, settingsActivity.class);

        // On resume, main is expected to finish, clear themeChanged and start MainActivity again.
        main.resume();
        assertTrue(main.get().isFinishing());
        assertFalse(settingsActivity.themeChanged);
        AccountJobsTest.next(main.get(), MainActivity.class);
    }
}
