/*
 * Robolectric tests of the rules around wallpaper previews and purchases: what each pro level may
 * save or set, which terms link it opens, wall-of-the-day exceptions, when the upgrade dialog
 * appears, refusal while certain packages are installed, and the download screen for a premium
 * user. It reuses PreviewJobsTest's helpers to build previews and observe intents and dialogs.
 * setUp resets shared state, zeroes AppFile.launchCount and grants storage permission. Several
 * tests also write AppFile static fields such as retryCount, isPremium and isPremiumUser directly
 * before building activities.
 */
package com.prisanex.wallpix;

import static com.prisanex.wallpix.PreviewJobsTest.click;
import static com.prisanex.wallpix.PreviewJobsTest.dialogText;
import static com.prisanex.wallpix.PreviewJobsTest.preview;
import static com.prisanex.wallpix.PreviewJobsTest.previewIntent;
import static com.prisanex.wallpix.PreviewJobsTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreviewRulesTest {

    /**
     * The two terms pages the priv button may open, depending on the pro level.
     */
    private static final String PRIVACY = "https://terms.example/Terms/picprivacy.php";
    private static final String RIGHTS = "https://terms.example/Terms/rights.php";

    @Before
    public void setUp() {
        TestSupport.reset();
        AppFile.launchCount = 0;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void proLevelsGateSaveSetAndTerms() {
        Context app = RuntimeEnvironment.getApplication();
        // Tables indexed by pro 0 to 4. Pro 3 may neither save nor set and opens RIGHTS; pro 4 may
        // save but not set and opens PRIVACY; even levels open PRIVACY and odd ones RIGHTS.
        boolean[] maySave = {true, false, false, false, true};
        boolean[] maySet = {true, true, true, false, false};
        String[] terms = {PRIVACY, RIGHTS, PRIVACY, RIGHTS, PRIVACY};
        for (int pro = 0; pro <= 4; pro++) {
            WallpaperPreview activity = preview(previewIntent(pro));
            click(activity, R.id.priv);
            assertEquals("pro " + pro, terms[pro], started(Intent.ACTION_VIEW).getDataString());

            click(activity, R.id.set);
            Dialog set = ShadowDialog.getLatestDialog();
            // The set button always opens a dialog; only its text tells whether setting is
            // allowed. It is dismissed so it does not stay open into the save step.
            String expected = app.getString(maySet[pro] ? R.string.set_wallpaper_on : R.string.pro_set_text);
            assertTrue("pro " + pro, dialogText(set).contains(expected));
            set.dismiss();

            click(activity, R.id.save);
            // An allowed save forwards pro unchanged to download_loading. A refused one shows the
            // pro dialog with "reveal" hidden, and its unlock button opens Pro_details.
            if (maySave[pro]) {
                assertEquals(pro, started(download_loading.class.getName()).getIntExtra("pro", -1));
            } else {
                Dialog proDialog = ShadowDialog.getLatestDialog();
                assertTrue("pro " + pro, dialogText(proDialog).contains(app.getString(R.string.pro_update_text)));
                assertEquals(View.GONE, activity.findViewById(R.id.reveal).getVisibility());
                assertTrue(proDialog.findViewById(R.id.unlock).performClick());
                started(Pro_details.class.getName());
            }
        }
    }

    @Test
    public void wallOfTheDayRefusesFavouritesAndSavesWithAct() {
        // The wall-of-the-day form: id 100, its own image and act=1.
        Intent intent = previewIntent(0).putExtra("id", "100").putExtra("img", "day-aurora.png").putExtra("act", 1);
        WallpaperPreview activity = preview(intent);
        click(activity, R.id.favorite);
        assertEquals("You cannot add wall of the day to favourites", ShadowToast.getTextOfLatestToast());
        // The refused add must leave no row for 100 in the favourites store.
        assertEquals(0, new FavDatabase(activity).countById(100));

        click(activity, R.id.save);
        Intent saved = started(download_loading.class.getName());
        assertEquals("100", saved.getStringExtra("id"));
        // The act extra is passed on to download_loading.
        assertTrue(saved.hasExtra("act"));
    }

    @Test
    public void upgradeDialogOnlyOnTheRetryCountthPreviewOfAPremiumFlag() {
        // isPremium is still false here, so no dialog is expected even with a retry count of 1.
        AppFile.retryCount = 1;
        preview(previewIntent(0));
        assertNull(ShadowDialog.getLatestDialog());

        AppFile.isPremium = true;
        // With the flag set and a retry count of 2, the first preview shows nothing and the second
        // shows the upgrade dialog.
        AppFile.retryCount = 2;
        preview(previewIntent(0));
        assertNull(ShadowDialog.getLatestDialog());
        preview(previewIntent(0));
        Context app = RuntimeEnvironment.getApplication();
        assertTrue(dialogText(ShadowDialog.getLatestDialog()).contains(app.getString(R.string.upgrade_title)));
        preview(previewIntent(0));
        // Across all four previews, exactly one dialog was ever shown, so the third premium
        // preview adds none.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Registers a fake installed package with the shadow package manager; applicationClass may be
     * null.
     */
    private static void install(String packageName, String applicationClass) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = applicationClass;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * The goPro click must yield exactly one toast with the error code and finish the activity.
     * Toasts are cleared afterwards so the next call counts from zero.
     */
    private static void assertTurnedAway(Activity activity, String code) {
        click(activity, R.id.goPro);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please reinstall the App, Error Code - " + code, ShadowToast.getTextOfLatestToast());
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(activity.isFinishing());
        ShadowToast.reset();
    }

    @Test
    public void patcherPackagesTurnThePurchaseAway() {
        // The first package has no application class and is expected to give code 509 on
        // Pro_details. It stays installed, so the OfferActivity check runs with both packages
        // present and expects 502.
        install("com.chelpus.lackypatch", null);
        assertTurnedAway(Robolectric.buildActivity(Pro_details.class).setup().get(), "509");

        install("ru.patched.store", "ru.patched.LuckyApp");
        Intent sale = new Intent(RuntimeEnvironment.getApplication(), OfferActivity.class).putExtra("sale", 20);
        assertTurnedAway(Robolectric.buildActivity(OfferActivity.class, sale).setup().get(), "502");
    }

    @Test
    public void downloadLoadingForAPremiumUserHidesThePromptAndClosesWithoutAnAd() {
        // A static flag; with it set, the premium button is hidden and "tcs" shown, the inverse of
        // job11's check.
        AppFile.isPremiumUser = true;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), download_loading.class)
                .putExtra("id", "103").putExtra("pro", 2);
        download_loading activity = Robolectric.buildActivity(download_loading.class, intent).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.premiumButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tcs).getVisibility());
        click(activity, R.id.backToMain);
        assertTrue(activity.isFinishing());
    }
}
