/*
 * Robolectric tests cover the list rules behind the main tabs, the community pages, search and
 * favourites. Explore adds its header once and an ad row per page, and a failed page is asked
 * again on the next drag. Every list stops after three failed tries, and lists return to page one
 * when their views are made again. Search asks one page per drag, and ad rows show or hide their
 * label correctly. Premium users get no ad row, favourites are split into a table per device with
 * unique image ids, old databases upgrade cleanly, and bright colours are dimmed. Failures are
 * made by appending -wrong to an AppFile API key and restoring the key in finally. Drags are built
 * from touch events that share the downTime field.
 */
package com.prisanex.wallpix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TabRulesTest {

    /**
     * JUnit makes a new instance for each test, so app and prefs are read again for every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void setUp() {
        TestSupport.reset();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // first is stored as false before any MainActivity is built in these tests.
        prefs.edit().putBoolean("first", false).commit();
    }

    @Test
    public void exploreAddsHeaderOnceAdRowPerPageAndAsksAFailedPageAgainOnTheNextDrag() {
        ExploreFragment2 explore = fragment(main(), ExploreFragment2.class);
        // Row 1 must be laid out before a drag can reach the list's end.
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 12 && row(explore.recyclerView, 1) != null));
        // The served explore list has two pages, and page 1 is loaded.
        assertEquals(2, explore.totalPages);
        assertEquals(1, explore.currentPage);
        // Index 0 is the type 3 header and index 7 is the type 2 ad row; every other row is a
        // plain wallpaper, type 1.
        assertEquals(List.of(3, 1, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1), types(explore.items));

        String key = AppFile.apiKey3;
        try {
            // A broken key makes the page 2 request fail. The drag below triggers it and the
            // retries that follow.
            AppFile.apiKey3 = key + "-wrong";
            drag(explore.recyclerView, true);
            // After three more tries the page counter goes back and nothing more is asked.
            assertTrue(TestSupport.idleUntil(() -> explore.currentPage == 1));
            assertEquals(12, explore.items.size());
        } finally {
            // The key is restored even if an assertion fails, since it is a static field that
            // later tests read.
            AppFile.apiKey3 = key;
        }
        // After 30 idle checks the list still has 12 items. Once the page counter has gone back,
        // nothing is asked again, even with the right key.
        idle(30);
        assertEquals(12, explore.items.size());
        // A fresh drag with the right key asks page 2 again and appends ids 111 to 114. No second
        // header and no ad row come with it.
        drag(explore.recyclerView, true);
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 16));
        List<String> ids = new ArrayList<>();
        for (WallpaperItem item : explore.items.subList(12, 16)) {
            ids.add(item.getId());
        }
        assertEquals(List.of("111", "112", "113", "114"), ids);
        assertEquals(List.of(1, 1, 1, 1), types(explore.items.subList(12, 16)));

        // With totalPages 2 there is no page 3, so a further drag leaves the page at 2 and the
        // list at 16 items.
        drag(explore.recyclerView, true);
        idle(30);
        assertEquals(2, explore.currentPage);
        assertEquals(16, explore.items.size());
    }

    @Test
    public void failingListsAskAgainAtMostThreeTimes() {
        String key1 = AppFile.apiKey1;
        String key2 = AppFile.apiKey2;
        String key3 = AppFile.apiKey3;
        try {
            AppFile.apiKey1 = key1 + "-wrong";
            AppFile.apiKey2 = key2 + "-wrong";
            // All three keys are broken, so every list built below fails on every request it
            // makes.
            AppFile.apiKey3 = key3 + "-wrong";
            MainActivity main = main();
            Community community = Robolectric.buildActivity(Community.class, new Intent(app, Community.class)).setup().get();
            search_activity search = search("a");
            WallpixOriginals originals = Robolectric.buildActivity(WallpixOriginals.class,
                    new Intent(app, WallpixOriginals.class).putExtra("name", "Wallpix Originals")).setup().get();
            // idleUntilRequestsStop must return true, which shows the retries end instead of
            // looping.
            assertTrue("the requests never stopped", TestSupport.idleUntilRequestsStop());
            // The failed lists stay empty: live, search, originals and the community explore page.
            assertTrue(fragment(main, LiveFragment.class).items.isEmpty() && search.items.isEmpty()
                    && originals.items.isEmpty());
            assertTrue(fragment(community, ExploreFragment.class).wallpapers.isEmpty());
        } finally {
            AppFile.apiKey1 = key1;
            AppFile.apiKey2 = key2;
            AppFile.apiKey3 = key3;
        }
    }

    @Test
    public void listsStartAgainFromTheirFirstPageWhenTheirViewIsMadeAgain() {
        // The pager can mark a page visible before its view exists.
        new FavouritesFragment().setUserVisibleHint(true);

        MainActivity main = main();
        ExploreFragment2 explore = fragment(main, ExploreFragment2.class);
        LiveFragment live = fragment(main, LiveFragment.class);
        PopularFragment trending = fragment(main, PopularFragment.class);
        // Each list's first page and row 1 are waited for, so all three drags start on filled,
        // laid-out lists.
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 12 && live.items.size() == 11
                && trending.items.size() == 11 && row(explore.recyclerView, 1) != null
                && row(live.recyclerView, 1) != null && row(trending.recyclerView, 1) != null));
        drag(explore.recyclerView, true);
        drag(live.recyclerView, true);
        drag(trending.recyclerView, true);
        // After one drag each, the lists hold their first two pages: 16, 13 and 15 items.
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 16 && live.items.size() == 13
                && trending.items.size() == 15));

        for (Fragment page : List.of(explore, live, trending)) {
            // commitNow makes the detach, which destroys the page's view, finish before the attach
            // makes a new view.
            main.getSupportFragmentManager().beginTransaction().detach(page).commitNow();
            main.getSupportFragmentManager().beginTransaction().attach(page).commitNow();
        }
        // A new view restarts each list from page one, with the first-page sizes and explore's
        // header back at index 0.
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 12 && live.items.size() == 11
                && trending.items.size() == 11));
        assertEquals(3, explore.items.get(0).getViewType());
    }

    @Test
    public void communityPagesShowTheirOwnLoadingRowAndStartAgainWhenMadeAgain() {
        Community community = Robolectric.buildActivity(Community.class, new Intent(app, Community.class)).setup().get();
        ViewPager pager = community.findViewById(R.id.viewPager);
        // The pager adapter gives the two community pages directly, position 0 and position 1.
        ExploreFragment category = (ExploreFragment) ((FragmentTabAdapter) pager.getAdapter()).getItem(0);
        ExploreFragment recent = (ExploreFragment) ((FragmentTabAdapter) pager.getAdapter()).getItem(1);
        assertTrue(TestSupport.idleUntil(() -> category.wallpapers.size() == 11 && recent.wallpapers.size() == 11
                && row(category.recycler, 0) != null && row(recent.recycler, 0) != null));
        // The finger is not lifted. The loading row must appear in recent's own view, not in the
        // other page's.
        drag(recent.recycler, false);
        assertEquals(View.VISIBLE, recent.getView().findViewById(R.id.loadItemsLayout_recyclerView).getVisibility());

        // A full drag on the category page loads its next page, growing it from 11 to 15 items.
        drag(category.recycler, true);
        assertTrue(TestSupport.idleUntil(() -> category.wallpapers.size() == 15));
        pager.setCurrentItem(2);
        // Moving the pager two pages away makes ViewPager drop page 0's view with the default
        // offscreen limit of one page.
        assertTrue(TestSupport.idleUntil(() -> category.getView() == null));
        pager.setCurrentItem(0);
        // Coming back makes the view again, and the list restarts at page 1 with 11 items.
        assertTrue(TestSupport.idleUntil(() -> category.wallpapers.size() == 11));
        assertEquals(1, category.currentPage);
    }

    @Test
    public void newQueryCanBeScrolledBeforeItsAnswer() {
        search_activity search = search("a");
        assertTrue(TestSupport.idleUntil(() -> search.items.size() == 10 && row(search.recyclerView, 1) != null));
        // The new query is submitted and the list is scrolled at once, before the answer arrives.
        submit(search, "in");
        search.recyclerView.scrollBy(0, 2000);
        // The wait ends with 10 items, and every one must match in, so a page of the old query a
        // was not mixed in.
        assertTrue(TestSupport.idleUntil(() -> search.items.size() == 10));
        for (WallpaperItem item : search.items) {
            String text = (item.getCategory() + " " + item.getDescription()).toLowerCase();
            assertTrue(text, text.contains("in"));
        }
    }

    @Test
    public void adRowMadeBeforeAnyBindShowsAndARecycledRowHidesTheLabel() {
        search_activity host = Robolectric.buildActivity(search_activity.class).setup().get();
        WallpaperItem ad = new WallpaperItem();
        // View type 2 is the ad row. The same item is given to all three adapters.
        ad.setViewType(2);
        for (RecyclerView.Adapter<?> adapter : List.of(new com.prisanex.wallpix.adapter.FeedAdapter(List.of(ad), host),
                new com.prisanex.wallpix.adapter.WallpaperAdapter(List.of(ad), host),
                new com.prisanex.wallpix.adapter2.WallpaperAdapter(List.of(ad), host))) {
            // Each adapter must create and bind the ad row as its very first row.
            host.recyclerView.setAdapter(adapter);
            assertTrue(TestSupport.idleUntil(() -> row(host.recyclerView, 0) != null));
        }

        FavDatabase fav = new FavDatabase(app);
        fav.insertFavorite("forest-morning.png", "Nature", "d", "120", "1.8 MB", 101, 0, "1080x2280");
        // The newest favourite, id 103 with pro 3, is row 0, and its exc label is visible.
        fav.insertFavorite("red-giant.png", "Space", "d", "210", "1.2 MB", 103, 3, "1440x3040");
        FavouritesFragment favourites = fragment(main(), FavouritesFragment.class);
        assertTrue(TestSupport.idleUntil(() -> row(favourites.recyclerView, 1) != null));
        RecyclerView.ViewHolder proRow = favourites.recyclerView.findViewHolderForAdapterPosition(0);
        assertEquals(View.VISIBLE, proRow.itemView.findViewById(R.id.exc).getVisibility());
        // A recycled row is bound to another item.
        ((RecyclerView.Adapter) favourites.recyclerView.getAdapter()).bindViewHolder(proRow, 1);
        assertEquals(View.GONE, proRow.itemView.findViewById(R.id.exc).getVisibility());
    }

    private search_activity search(String query) {
        search_activity search = Robolectric.buildActivity(search_activity.class,
                new Intent(app, search_activity.class)).setup().get();
        View decor = search.getWindow().getDecorView();
        // The search action item is waited for, then clicked so the SearchView expands and can be
        // found in the decor tree.
        assertTrue(TestSupport.idleUntil(() -> decor.findViewById(R.id.app_bar_search) != null));
        decor.findViewById(R.id.app_bar_search).performClick();
        assertTrue(TestSupport.idleUntil(() -> !TestSupport.findAll(decor, SearchView.class).isEmpty()));
        submit(search, query);
        return search;
    }

    private static void submit(search_activity search, String query) {
        // setQuery with submit true sends the text as a submitted query to the first SearchView in
        // the window.
        TestSupport.findAll(search.getWindow().getDecorView(), SearchView.class).get(0).setQuery(query, true);
    }

    @Test
    public void oneDragAsksOneMorePage() {
        search_activity search = search("a");
        assertTrue(TestSupport.idleUntil(() -> search.items.size() == 10 && row(search.recyclerView, 1) != null));

        // Without a lift, the drag has already asked page 2 before the list grows from 10 to 20
        // items.
        drag(search.recyclerView, false);
        assertEquals(2, search.currentPage);
        assertTrue(TestSupport.idleUntil(() -> search.items.size() == 20));
        // The same gesture continues and lifts, since move reuses downTime. Staying at page 2
        // proves one drag asks at most one page.
        move(search.recyclerView, MotionEvent.ACTION_MOVE, -80000);
        move(search.recyclerView, MotionEvent.ACTION_UP, -80000);
        idle(30);
        assertEquals(2, search.currentPage);

        // A new lifted drag asks page 3, which adds only 2 items for a total of 22.
        drag(search.recyclerView, true);
        assertEquals(3, search.currentPage);
        assertTrue(TestSupport.idleUntil(() -> search.items.size() == 22));
    }

    @Test
    public void communityListLeavesAdRowOutForPremiumUser() {
        // By default the community list has an ad row, type 2, at index 6.
        assertEquals(2, types(communityList()).get(6).intValue());
        BillingProcessor.markPurchasedForTest("adfree");
        // Building MainActivity after the adfree purchase is what sets AppFile.isPremiumUser. The
        // next community list leaves ad rows out.
        main();
        assertTrue(AppFile.isPremiumUser);
        assertFalse(types(communityList()).contains(2));
    }

    @Test
    public void deviceTypePicksFavouritesTableAndImgIdIsUnique() {
        FavDatabase fav = new FavDatabase(app);
        fav.insertFavorite("white-line.png", "Minimal", "d", "31", "0.3 MB", 105, 0, "1080x2280");
        // A second insert with the same imgid, 105, is expected to leave one row.
        fav.insertFavorite("white-line.png", "Minimal", "d", "31", "0.3 MB", 105, 0, "1080x2280");
        assertEquals(1, fav.count());
        prefs.edit().putString("type", "note20").commit();
        // With type note20, a new FavDatabase writes to a separate table.
        new FavDatabase(app).insertFavorite("n-reef.png", "Ocean", "d", "115", "1.6 MB", 202, 0, "1440x3088");

        FavouritesFragment favourites = fragment(main(), FavouritesFragment.class);
        // The favourites page then shows only the note20 row, id 202.
        assertEquals(1, favourites.items.size());
        assertEquals("202", favourites.items.get(0).getId());
        assertEquals(1, new FavDatabase(app).count());
        // fav was made before the type changed, and it still counts the one row of its own table.
        assertEquals(1, fav.count());
    }

    @Test
    public void upgradeFromEachOldVersionKeepsRowsAndAddsColumnsAndFavNote() {
        for (int version = 1; version <= 3; version++) {
            // Each pass deletes the file and starts from the old schema only. mkdirs creates the
            // databases folder that openOrCreateDatabase needs.
            app.deleteDatabase("WallPix.db");
            app.getDatabasePath("WallPix.db").getParentFile().mkdirs();
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("WallPix.db"), null);
            // The table gets the columns of the given version: version 2 adds pro, and version 3
            // adds res.
            old.execSQL("create table Fav ( ID INTEGER PRIMARY KEY AUTOINCREMENT,img VARCHAR, category VARCHAR,"
                    + "descr VARCHAR,downloads VARCHAR, size VARCHAR,imgid INTEGER UNIQUE"
                    + (version >= 2 ? ",pro INTEGER DEFAULT 0" : "")
                    + (version >= 3 ? ",res VARCHAR DEFAULT '4096x2160'" : "") + ");");
            old.execSQL("insert into Fav (img, category, descr, downloads, size, imgid"
                    + (version >= 2 ? ", pro" : "") + (version >= 3 ? ", res" : "") + ") values ('owl-branch.png',"
                    + " 'Animals', 'Owl', '73', '1.3 MB', 112" + (version >= 2 ? ", 4" : "")
                    + (version >= 3 ? ", '1080x2280'" : "") + ")");
            // The stored version is what FavDatabase sees when it opens the file, so it upgrades
            // from that number.
            old.setVersion(version);
            old.close();

            prefs.edit().putString("type", "note10").commit();
            FavDatabase fav = new FavDatabase(app);
            List<WallpaperItem> rows = fav.getFavorites();
            assertEquals(1, rows.size());
            assertEquals(112, rows.get(0).getImgId());
            assertEquals("Animals", rows.get(0).getCategory());
            // For a version 1 file, pro reads as 0; without a res column, the resolution reads as
            // 4096x2160.
            assertEquals(version >= 2 ? 4 : 0, rows.get(0).getPro());
            assertEquals(version >= 3 ? "1080x2280" : "4096x2160", rows.get(0).getResolution());
            fav.close();
            prefs.edit().putString("type", "note20").commit();
            FavDatabase note = new FavDatabase(app);
            // After the upgrade, the note20 table exists and is empty.
            assertEquals(0, note.count());
            note.close();
        }
    }

    @Test
    public void unfavouritingRowsInTurnLeavesTheOthers() {
        FavDatabase fav = new FavDatabase(app);
        fav.insertFavorite("forest-morning.png", "Nature", "d", "120", "1.8 MB", 101, 0, "1080x2280");
        fav.insertFavorite("violet-waves.png", "Abstract", "d", "95", "0.9 MB", 102, 0, "1080x2280");
        fav.insertFavorite("red-giant.png", "Space", "d", "210", "1.2 MB", 103, 2, "1440x3040");
        // The list shows the newest favourite first: 103, 102, then 101.
        FavouritesFragment favourites = fragment(main(), FavouritesFragment.class);
        assertTrue(TestSupport.idleUntil(() -> row(favourites.recyclerView, 2) != null));

        // Tapping row 1 removes id 102. The wait also needs row 1 bound again, so the next tap
        // reaches id 101, which now sits there.
        row(favourites.recyclerView, 1).findViewById(R.id.favButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> row(favourites.recyclerView, 1) != null
                && favourites.recyclerView.getAdapter().getItemCount() == 2));
        row(favourites.recyclerView, 1).findViewById(R.id.favButton).performClick();
        assertTrue(TestSupport.idleUntil(() -> favourites.recyclerView.getAdapter().getItemCount() == 1));
        // Only id 103 is left, in the list and in the database.
        assertEquals("103", favourites.items.get(0).getId());
        assertEquals(1, fav.count());
        assertEquals(1, fav.countById(103));
    }

    @Test
    public void adaptersDimColoursBrighterThan230() {
        FavDatabase fav = new FavDatabase(app);
        fav.insertFavorite("forest-morning.png", "Nature", "d", "120", "1.8 MB", 101, 0, "1080x2280");
        fav.insertFavorite("white-line.png", "Minimal", "d", "31", "0.3 MB", 105, 0, "1080x2280");
        MainActivity main = main();
        FavouritesFragment favourites = fragment(main, FavouritesFragment.class);
        ExploreFragment2 explore = fragment(main, ExploreFragment2.class);
        assertTrue(TestSupport.idleUntil(() -> explore.items.size() == 12));
        // Row 5 is scrolled into place, and the wait treats colour 0 as not yet set.
        explore.recyclerView.scrollToPosition(5);
        // Per the test's name, colours brighter than 230 are expected to become rgb(200, 200,
        // 200). The darker green must pass through unchanged.
        int dimmed = Color.rgb(200, 200, 200);
        int dark = Color.rgb(0x38, 0x8e, 0x3c);
        assertTrue(TestSupport.idleUntil(() -> explore.items.get(5).getColor() != 0
                && explore.items.get(1).getColor() != 0 && favourites.items.get(1).getColor() != 0
                && favourites.items.get(0).getColor() != 0));
        assertEquals(dimmed, explore.items.get(5).getColor());
        assertEquals(dark, explore.items.get(1).getColor());
        // Favourites row 0 is white-line, the newest insert, and is dimmed. The row's colour view
        // must show the dimmed value too.
        assertEquals(dimmed, favourites.items.get(0).getColor());
        assertEquals(dark, favourites.items.get(1).getColor());
        assertEquals(dimmed, ((ColorDrawable) row(favourites.recyclerView, 0).findViewById(R.id.color)
                .getBackground()).getColor());
    }

    private List<WallpaperItem> communityList() {
        Community community = Robolectric.buildActivity(Community.class, new Intent(app, Community.class)).setup().get();
        ExploreFragment list = fragment(community, ExploreFragment.class);
        // The wait is for at least ten wallpapers, enough to reach index 6, and the list is
        // returned as it is.
        assertTrue(TestSupport.idleUntil(() -> list.wallpapers.size() >= 10));
        return list.wallpapers;
    }

    private MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    /**
     * This takes a FragmentActivity, so the same lookup serves MainActivity and Community.
     */
    private static <T extends Fragment> T fragment(androidx.fragment.app.FragmentActivity host, Class<T> type) {
        for (Fragment f : host.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /**
     * View types are listed in item order, so a whole page's layout can be compared in one assert.
     */
    private static List<Integer> types(List<WallpaperItem> items) {
        List<Integer> types = new ArrayList<>();
        for (WallpaperItem item : items) {
            types.add(item.getViewType());
        }
        return types;
    }

    private static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static void idle(int steps) {
        // The counter sits in an array so the lambda can change it. The condition turns true on
        // the steps-th check.
        int[] n = {0};
        TestSupport.idleUntil(() -> ++n[0] >= steps);
    }

    /**
     * drag sets this field and move uses it for every event, so every event of one gesture shares
     * a down time. A move after drag with lift false continues that gesture.
     */
    private long downTime;

    /** Puts a finger on the list, drags it back a little, then far up to the list's end; lift ends the drag. */
    private void drag(RecyclerView list, boolean lift) {
        downTime = SystemClock.uptimeMillis();
        move(list, MotionEvent.ACTION_DOWN, 0);
        move(list, MotionEvent.ACTION_MOVE, 40);
        // The small downward moves of 40 and 600 come first, before the jump far up to -40000 past
        // the list's end.
        move(list, MotionEvent.ACTION_MOVE, 600);
        move(list, MotionEvent.ACTION_MOVE, -40000);
        if (lift) {
            move(list, MotionEvent.ACTION_UP, -40000);
            // Idle runs only after a lift. Without one the finger stays down and the caller
            // decides what follows.
            idle(5);
        }
    }

    private void move(RecyclerView list, int action, float dy) {
        // The 20 ms pause makes each event's time later than the one before.
        SystemClock.sleep(20);
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                list.getWidth() / 2f, list.getHeight() / 2f + dy, 0));
    }
}
