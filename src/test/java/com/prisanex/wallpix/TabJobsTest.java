/*
 * Robolectric tests walk the main activity's tabs: collections, explore, live, trending and
 * favourites. They check tab titles, row counts from the served lists, which activity each tap or
 * toolbar item starts and with which extras, and that dragging to a list's end loads the next
 * page. Before each test, setUp resets shared state, grants storage write permission and stores
 * first as false, all before any activity is built. Helpers find a page fragment, tap a tab, read
 * a laid-out row, pick a menu item, open the activity just started and send a synthetic drag.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.prisanex.wallpix.model.WallpaperItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TabJobsTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        // The permission is granted up front, so screens that check storage write access find it
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Every test builds MainActivity only after this value is stored as false.
        prefs().edit().putBoolean("first", false).commit();
    }

    @Test
    public void collectionsTabOpensOriginalsAndCategories() {
        MainActivity main = main();
        // The fragment is looked up by type, since the tests reach its recyclerView and adapter
        // directly.
        CategoriesFragment categories = fragment(main, CategoriesFragment.class);
        assertEquals("COLLECTIONS", tab(main, 0));
        // Rows can only be clicked once they are bound view holders, so the test waits until row 1
        // exists.
        assertTrue(TestSupport.idleUntil(() -> row(categories.recyclerView, 1) != null));
        // Seven categories are expected, with Wallpix Originals in the first row.
        assertEquals(7, categories.adapter.getItemCount());
        assertEquals("Wallpix Originals", ((TextView) row(categories.recyclerView, 0)
                .findViewById(R.id.categories_textview)).getText().toString());

        row(categories.recyclerView, 0).findViewById(R.id.layout).performClick();
        // Tapping the first category must start WallpixOriginals with name set to Wallpix
        // Originals. open then builds that activity from the same intent.
        WallpixOriginals originals = open(main, WallpixOriginals.class, "name", "Wallpix Originals");
        // The originals list fits in one page of nine items, with a row of view type 2 at index 6
        // and id 121 first.
        assertTrue(TestSupport.idleUntil(() -> originals.items.size() == 9));
        assertEquals(1, originals.totalPages);
        assertEquals(2, originals.items.get(6).getViewType());
        assertEquals("121", originals.items.get(0).getId());

        row(categories.recyclerView, 1).findViewById(R.id.layout).performClick();
        // The second category is Nature. Every item that ViewCategory loads for it must carry that
        // category.
        ViewCategory nature = open(main, ViewCategory.class, "name", "Nature");
        assertTrue(TestSupport.idleUntil(() -> nature.items.size() == 3));
        for (WallpaperItem item : nature.items) {
            assertEquals("Nature", item.getCategory());
        }
    }

    @Test
    public void exploreTabShowsWallOfDayAndMenu() {
        MainActivity main = main();
        ExploreFragment2 explore = fragment(main, ExploreFragment2.class);
        // Explore's first page holds 12 items. Its first item has view type 3 and id 100.
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 12));
        assertEquals(3, explore.items.get(0).getViewType());
        assertEquals("100", explore.items.get(0).getId());

        assertEquals(search_activity.class.getName(), menu(main, R.id.search_button).getComponent().getClassName());
        // With status unset, the community item leads to SignIn. The end of the test sets status
        // to true and expects Community instead.
        assertEquals(SignIn.class.getName(), menu(main, R.id.community).getComponent().getClassName());
        assertEquals(Pro_details.class.getName(), menu(main, R.id.pro_button).getComponent().getClassName());
        // The edit item starts no activity. The dialog it leaves shown is the one whose device2
        // button is clicked next.
        assertNull(menu(main, R.id.edit));
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        ((RadioButton) dialog.findViewById(R.id.device2)).performClick();
        // Choosing device2 stores note20 under type, then finishes and restarts MainActivity.
        assertEquals("note20", prefs().getString("type", null));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putBoolean("status", true).commit();
        MainActivity signedIn = main();
        assertEquals(Community.class.getName(), menu(signedIn, R.id.community).getComponent().getClassName());
    }

    @Test
    public void liveTabOpensLivePreviewAndPages() {
        MainActivity main = main();
        LiveFragment live = fragment(main, LiveFragment.class);
        // The LIVE title must follow a tap on tab 2, which is checked before the list is read.
        assertEquals("LIVE", tab(main, 2));
        assertTrue(TestSupport.idleUntil(() -> live.items.size() == 11 && row(live.recyclerView, 0) != null));
        // Tapping the first live row starts LivePreview. Its id and img extras come from that
        // item, 130 and live-ocean.mp4.
        row(live.recyclerView, 0).findViewById(R.id.item).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(LivePreview.class.getName(), preview.getComponent().getClassName());
        assertEquals("130", preview.getStringExtra("id"));
        assertEquals("live-ocean.mp4", preview.getStringExtra("img"));

        // Dragging to the end loads the second page, which brings the list from 11 to 13 items
        // with id 141 last.
        drag(live.recyclerView);
        assertTrue(TestSupport.idleUntil(() -> live.items.size() == 13));
        assertEquals("141", live.items.get(12).getId());
    }

    @Test
    public void trendingTabListsByDownloadsAndPages() {
        MainActivity main = main();
        PopularFragment trending = fragment(main, PopularFragment.class);
        assertEquals("TRENDING", tab(main, 3));
        assertTrue(TestSupport.idleUntil(() -> trending.items.size() == 11 && row(trending.recyclerView, 0) != null));
        // The trending list is expected in download order with id 109 first. A drag adds four
        // items, from 11 to 15.
        assertEquals("109", trending.items.get(0).getId());
        drag(trending.recyclerView);
        assertTrue(TestSupport.idleUntil(() -> trending.items.size() == 15));
    }

    @Test
    public void favoritesTabListsUnfavouritesAndOpensPreview() {
        MainActivity main = main();
        FavouritesFragment favourites = fragment(main, FavouritesFragment.class);
        // With no favourites stored yet, the empty layout shows.
        assertEquals(View.VISIBLE, favourites.emptyLayout.getVisibility());

        FavDatabase db = new FavDatabase(main);
        // Two favourites are stored straight in the database. The list shows the newer one, id
        // 103, in row 0 and id 105 in row 1.
        db.insertFavorite("white-line.png", "Minimal", "A single line on white", "31", "0.3 MB", 105, 0, "1080x2280");
        db.insertFavorite("red-giant.png", "Space", "Red giant star", "210", "1.2 MB", 103, 2, "1440x3040");
        // Tapping the favourites tab is followed by a wait for row 1, so the stored rows reach the
        // list.
        assertEquals("FAVORITES", tab(main, 4));
        assertTrue(TestSupport.idleUntil(() -> row(favourites.recyclerView, 1) != null));
        assertEquals(View.GONE, favourites.emptyLayout.getVisibility());

        // Tapping row 1 opens WallpaperPreview for id 105.
        row(favourites.recyclerView, 1).findViewById(R.id.item).performClick();
        Intent preview = shadowOf(main).getNextStartedActivity();
        assertEquals(WallpaperPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals("105", preview.getStringExtra("id"));

        // The heart on row 0 unfavourites id 103. That row leaves the list and the database, while
        // id 105 stays.
        row(favourites.recyclerView, 0).findViewById(R.id.favButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> favourites.recyclerView.getAdapter().getItemCount() == 1));
        assertEquals(0, db.countById(103));
        assertEquals(1, db.countById(105));
    }

    private static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * MainActivity is built with an explicit intent, and setup() runs it through create, start and
     * resume.
     */
    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)).setup().get();
    }

    /**
     * This returns the first current fragment of the wanted type. If none exists it throws
     * AssertionError, so a missing page fails the test by name.
     */
    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Taps tab i and returns the toolbar title. */
    private static String tab(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tabLayout)).getTabAt(i).view.performClick();
        // An always-true condition makes idleUntil a short idle step before the title is read.
        TestSupport.idleUntil(() -> true);
        return ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString();
    }

    /**
     * The result is null while the position has no laid-out holder. idleUntil conditions poll this
     * until the row appears.
     */
    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** Picks the toolbar menu item and returns the activity it started, or null. */
    private static Intent menu(MainActivity main, int id) {
        // The test waits until the toolbar menu holds the item, then asserts that performing it
        // was handled before reading the started intent.
        TestSupport.idleUntil(() -> ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id) != null);
        assertTrue(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The next started intent is checked for its class and one string extra. The activity is then
     * built from that same intent, so it sees the extra.
     */
    private static <T extends Activity> T open(Activity from, Class<T> type, String key, String value) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(value, intent.getStringExtra(key));
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** One finger drag from the middle of the list far upwards, to its end. */
    private static void drag(RecyclerView list) {
        // The list's centre is the start point. For a centre y, the moves go to y-40, y-20040 and
        // y-40040, and the lift is at y-40000, far past the end.
        long t = SystemClock.uptimeMillis();
        float x = list.getWidth() / 2f;
        float y = list.getHeight() / 2f;
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 3; i++) {
            // Event times are 10 ms apart, with the lift at 1000 ms, so the gesture scrolls rather
            // than counting as a tap.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y - 40 - 20000 * (i - 1), 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, x, y - 40000, 0));
        // The short idle lets the next-page request and the list update it triggers run before the
        // caller polls.
        TestSupport.idleUntil(() -> true);
    }
}
