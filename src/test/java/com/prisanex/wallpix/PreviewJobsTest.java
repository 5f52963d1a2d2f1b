/*
 * Robolectric tests of the wallpaper jobs: the preview screen, download counting, paged search and
 * billing outcomes. previewIntent builds the extras of a tap on catalogue wallpaper 101, and
 * preview starts WallpaperPreview with them. started, dialogText, click and centreColour let tests
 * observe started intents, dialog text, click handling and loaded images; PreviewRulesTest imports
 * them too. downloads reads the live count from the backend's explore answer, so countsDownload
 * can compare it before and after a download_loading run. Asynchronous work is awaited with
 * TestSupport.idleUntil, and every result of it here is asserted true.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.anjlab.android.iab.v3.BillingProcessor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWallpaperManager;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PreviewJobsTest {

    /**
     * Opaque colour (alpha 0xff) that the preview and full-screen images are expected to show at
     * their centre; it is also sent as the "color" extra.
     */
    static final int FOREST = 0xff388e3c;

    @Before
    public void setUp() {
        TestSupport.reset();
        // Write-storage permission is granted before each test, so no test depends on a permission
        // prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The extras the list adapters put on a wallpaper tap (catalogue wallpaper 101). */
    static Intent previewIntent(int pro) {
        // Only pro varies between callers: PreviewRulesTest passes 0 to 4, and some tests
        // overwrite id, img or add act afterwards.
        return new Intent(RuntimeEnvironment.getApplication(), WallpaperPreview.class)
                .putExtra("img", "forest-morning.png").putExtra("category", "Nature")
                .putExtra("desc", "Forest in the morning mist").putExtra("size", "1.8 MB")
                .putExtra("downloads", "120").putExtra("id", "101").putExtra("color", FOREST)
                .putExtra("pro", pro).putExtra("res", "1080x2280");
    }

    static WallpaperPreview preview(Intent intent) {
        return Robolectric.buildActivity(WallpaperPreview.class, intent).setup().get();
    }

    /** Waits for the next started activity of that class (or action), dropping others. */
    static Intent started(String classOrAction) {
        // A one-element array, because the lambda may only capture effectively final locals; it
        // keeps the match across polls.
        Intent[] found = new Intent[1];
        assertTrue(classOrAction, TestSupport.idleUntil(() -> {
            // Each poll takes one intent off the application-wide queue, and intents that do not
            // match are lost. A match is either the same action, such as ACTION_CHOOSER, or a
            // component with that class name.
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && (classOrAction.equals(next.getAction()) || next.getComponent() != null
                    && classOrAction.equals(next.getComponent().getClassName()))) {
                found[0] = next;
            }
            return found[0] != null;
        }));
        return found[0];
    }

    static String dialogText(Dialog dialog) {
        StringBuilder text = new StringBuilder();
        // Joins the text of every TextView in the dialog's window, one per line, so a contains()
        // check works whichever view holds the text.
        for (TextView view : TestSupport.findAll(dialog.getWindow().getDecorView(), TextView.class)) {
            text.append(view.getText()).append('\n');
        }
        return text.toString();
    }

    static void click(Activity activity, int id) {
        // performClick returns true only when a click listener ran, so this fails for a view with
        // no listener.
        assertTrue(activity.findViewById(id).performClick());
    }

    static int centreColour(ImageView view) {
        Drawable drawable = view.getDrawable();
        // Returns 0 while the image is not a BitmapDrawable, for example before loading ends; 0
        // never equals FOREST, so polling continues.
        if (!(drawable instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // Samples the middle pixel; a 100x50 bitmap is read at (50, 25).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    /** Download count of a wallpaper in the server's explore answer (wall of the day or page 1). */
    static int downloads(String id) throws Exception {
        // A real HTTP request to the backend with the current apiKey3; the whole body is read as
        // UTF-8 JSON.
        URL url = new URL(AppFile.imageListUrl + "explore.php?key=" + AppFile.apiKey3);
        try (InputStream in = url.openConnection().getInputStream()) {
            JSONObject body = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            // "wall" (wall of the day) is searched before "explore". Counts arrive as strings and
            // are parsed to int, and an id found in neither list throws AssertionError.
            for (String list : new String[] {"wall", "explore"}) {
                JSONArray array = body.getJSONArray(list);
                for (int i = 0; i < array.length(); i++) {
                    if (array.getJSONObject(i).getString("id").equals(id)) {
                        return Integer.parseInt(array.getJSONObject(i).getString("downloads"));
                    }
                }
            }
        }
        throw new AssertionError("no wallpaper " + id);
    }

    private static void chooseWallpaper(WallpaperPreview activity, int option, int... flagsSet) {
        // Clears stored wallpapers so bitmaps from an earlier call cannot satisfy the wait below.
        ShadowWallpaperManager.reset();
        click(activity, R.id.set);
        Dialog choice = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(choice).contains("Set wallpaper on"));
        assertTrue(choice.findViewById(option).performClick());
        // Picking an option must close the choice dialog at once.
        assertFalse(choice.isShowing());
        ShadowWallpaperManager wallpapers = shadowOf(WallpaperManager.getInstance(activity));
        // Polls until every requested flag has a bitmap.
        assertTrue(TestSupport.idleUntil(() -> {
            for (int flag : flagsSet) {
                if (wallpapers.getBitmap(flag) == null) {
                    return false;
                }
            }
            return true;
        }));
        // With one flag the other target must stay empty; l2 sets FLAG_LOCK, so FLAG_SYSTEM is
        // checked for null.
        if (flagsSet.length == 1) {
            int other = flagsSet[0] == WallpaperManager.FLAG_SYSTEM ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM;
            assertNull(wallpapers.getBitmap(other));
        }
    }

    @Test
    public void job10_wallpaperPreview() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Seeds the "RatingDialog" preferences with a session count of 22 before the preview is
        // built; the latest dialog is then treated as the rating dialog.
        app.getSharedPreferences("RatingDialog", Context.MODE_PRIVATE).edit().putInt("session_count", 22).commit();
        WallpaperPreview activity = preview(previewIntent(0));

        Dialog rating = ShadowDialog.getLatestDialog();
        // Two stars with feedback text; pressing the button labelled "Submit" is expected to open
        // a mail chooser carrying that text.
        TestSupport.findAll(rating.getWindow().getDecorView(), RatingBar.class).get(0).setRating(2);
        TestSupport.findAll(rating.getWindow().getDecorView(), EditText.class).get(0).setText("More space art");
        for (Button button : TestSupport.findAll(rating.getWindow().getDecorView(), Button.class)) {
            if (button.getText().toString().equals("Submit")) {
                button.performClick();
            }
        }
        // The chooser wraps the actual mail intent in EXTRA_INTENT.
        Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("More space art", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertEquals("Forest in the morning mist", ((TextView) activity.findViewById(R.id.previewDescription)).getText().toString());
        // Size and downloads get a label prefix, while category and resolution are shown as
        // passed.
        assertEquals("SIZE: 1.8 MB", ((TextView) activity.findViewById(R.id.size)).getText().toString());
        assertEquals("DOWNLOADS: 120", ((TextView) activity.findViewById(R.id.downloads)).getText().toString());
        assertEquals("Nature", ((TextView) activity.findViewById(R.id.category)).getText().toString());
        assertEquals("1080x2280", ((TextView) activity.findViewById(R.id.aspectRatio)).getText().toString());
        ImageView image = activity.findViewById(R.id.image_v);
        // The image loads asynchronously, so its centre colour is polled.
        assertTrue(TestSupport.idleUntil(() -> centreColour(image) == FOREST));

        // Favourite toggles: the first click stores one row for 101 and the second removes it.
        // countById takes an int, while the extra carries the string "101".
        FavDatabase favourites = new FavDatabase(app);
        click(activity, R.id.favorite);
        assertEquals(1, favourites.countById(101));
        click(activity, R.id.favorite);
        assertEquals(0, favourites.countById(101));

        // l1 sets only the home screen, l2 only the lock screen, and l3 both.
        chooseWallpaper(activity, R.id.l1, WallpaperManager.FLAG_SYSTEM);
        chooseWallpaper(activity, R.id.l2, WallpaperManager.FLAG_LOCK);
        chooseWallpaper(activity, R.id.l3, WallpaperManager.FLAG_SYSTEM, WallpaperManager.FLAG_LOCK);

        click(activity, R.id.reportTxt);
        Dialog report = ShadowDialog.getLatestDialog();
        assertTrue(report.findViewById(R.id.report).performClick());
        Intent reportMail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
        // The report mail's data URI carries the developer address as its scheme-specific part.
        assertEquals("developer@mail.example", reportMail.getData().getSchemeSpecificPart());

        click(activity, R.id.image_v);
        // Robolectric only records the start, so ViewImage is built here from the recorded intent.
        Intent full = started(ViewImage.class.getName());
        ViewImage viewImage = Robolectric.buildActivity(ViewImage.class, full).setup().get();
        ImageView fullImage = viewImage.findViewById(R.id.fullImage);
        assertTrue(TestSupport.idleUntil(() -> centreColour(fullImage) == FOREST));

        // Saving a regular wallpaper forwards id and pro to download_loading without "act", unlike
        // the wall-of-the-day case in PreviewRulesTest.
        click(activity, R.id.save);
        Intent saved = started(download_loading.class.getName());
        assertEquals("File downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals("101", saved.getStringExtra("id"));
        assertEquals(0, saved.getIntExtra("pro", -1));
        assertFalse(saved.hasExtra("act"));
    }

    /**
     * Reads the server count, builds download_loading and polls until the count rises; any
     * increase passes, not only exactly one.
     */
    private static void countsDownload(Intent intent, String id) throws Exception {
        int before = downloads(id);
        Robolectric.buildActivity(download_loading.class, intent).setup();
        assertTrue(TestSupport.idleUntil(() -> {
            try {
                return downloads(id) > before;
            } catch (Exception e) {
                // A checked exception from downloads is rethrown as AssertionError, so a network
                // failure fails the test rather than counting as false.
                throw new AssertionError(e);
            }
        }));
    }

    @Test
    public void job11_downloadLoading() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Covers both forms: wall of the day 100 with act=1, and wallpaper 109 with pro 0.
        countsDownload(new Intent(app, download_loading.class).putExtra("id", "100").putExtra("act", 1), "100");
        Intent intent = new Intent(app, download_loading.class).putExtra("id", "109").putExtra("pro", 0);
        countsDownload(intent, "109");

        download_loading activity = Robolectric.buildActivity(download_loading.class, intent).setup().get();
        // For a user without premium the "tcs" view is hidden; PreviewRulesTest checks the
        // opposite for a premium user.
        assertEquals(View.GONE, activity.findViewById(R.id.tcs).getVisibility());
        click(activity, R.id.premiumButton);
        started(Pro_details.class.getName());
        click(activity, R.id.backToMain);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void job12_searchShowsMatchesPaged() {
        search_activity activity = Robolectric.buildActivity(search_activity.class).setup().get();
        View decor = activity.getWindow().getDecorView();
        // The toolbar's ActionMenuView appears only after the menu is laid out, so it is polled
        // for first.
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.findAll(decor, ActionMenuView.class).isEmpty()));
        MenuItem search = TestSupport.findAll(decor, ActionMenuView.class).get(0).getMenu().findItem(R.id.app_bar_search);
        ((SearchView) search.getActionView()).setQuery("in", true);

        RecyclerView list = activity.findViewById(R.id.recentRecycler);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() >= 10));
        // After the first batch arrives, the activity's pages counter is expected to be 2.
        assertEquals(2, activity.pages);
        // Scrolling to position 9, the tenth item, is expected to load the rest, 14 matches in
        // all.
        list.scrollToPosition(9);
        assertTrue(TestSupport.idleUntil(() -> list.getAdapter().getItemCount() == 14));
        for (int i = 0; i < 14; i++) {
            // Category and description are joined and lowercased, so "in" may appear in either
            // field and in any case.
            String text = (activity.items.get(i).getCategory() + " " + activity.items.get(i).getDescription()).toLowerCase();
            assertTrue(text, text.contains("in"));
        }
    }

    private static void buy(Activity activity, int button, String answer) {
        // Clears earlier toasts; otherwise a leftover identical text, such as "Billing Failed ",
        // would end the wait before this click's answer.
        ShadowToast.reset();
        click(activity, button);
        assertTrue(answer, TestSupport.idleUntil(() -> answer.equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void job19_proOfferAndCoffeeThroughBilling() {
        Context app = RuntimeEnvironment.getApplication();
        // The sale extra is an int here; 30 is shown as "30% Off". Nothing is marked purchased
        // yet, so buying fails.
        Intent sale = new Intent(app, OfferActivity.class).putExtra("sale", 30);
        OfferActivity offer = Robolectric.buildActivity(OfferActivity.class, sale).setup().get();
        assertEquals("30% Off", ((TextView) offer.findViewById(R.id.txtb)).getText().toString());
        buy(offer, R.id.goPro, "Billing Failed ");

        // Marks both product ids as purchased before the Pro and coffee screens are built.
        BillingProcessor.markPurchasedForTest("adfree");
        BillingProcessor.markPurchasedForTest("1coffee");
        buy(Robolectric.buildActivity(Pro_details.class).setup().get(), R.id.goPro,
                "Thank You for purchasing the Pro version. Please Restart the App to remove ads");
        DeveloperCoffe coffee = Robolectric.buildActivity(DeveloperCoffe.class).setup().get();
        buy(coffee, R.id.coffe1, "Thank You for buying us coffee, more Wallpapers are on the way !!!");
        // A second coffee purchase of the same product is expected to fail.
        buy(coffee, R.id.coffe1, "Billing Failed ");
    }
}
