/*
 * Shows a two-column, endlessly scrolling grid of wallpapers fetched page by page. onCreate
 * applies the saved colour theme, builds the grid and requests the first page from baseUrl.
 * loadPage posts an API key with Volley, reads the page count from the pages response header and
 * hands the body to parseItems. parseItems appends to the list the adapter shares and reinstalls
 * the scroll listener, which asks for the next page through pageUrl once the last item is on
 * screen and the user has dragged since the previous request. currentPage, currentUrl, totalPages,
 * loading and retries are shared between these callbacks.
 */
package com.prisanex.wallpix;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;

import com.prisanex.wallpix.adapter.WallpaperAdapter;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WallpixOriginals extends AppCompatActivity {

    private RelativeLayout loadingLayout;
    /**
     * Set true by each drag and cleared once the end of the list is reached, so one drag starts at
     * most one page request even though onScrolled fires many times.
     */
    private boolean loading = true;
    /**
     * Read from the pages header of each response; while it is 0, no further page is requested.
     */
    int totalPages;
    /**
     * Starts at 1 for the page fetched from baseUrl, whose URL carries no page number.
     */
    int currentPage;
    String title;
    int visibleItemCount, totalItemCount, firstVisibleItem;
    RecyclerView recyclerView;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    SharedPreferences prefs;
    Resources resources;
    String color;
    List<WallpaperItem> items;
    WallpaperAdapter adapter;
    com.android.volley.RequestQueue requestQueue;
    /** Failed tries of the current page, at most three in a row. */
    int retries;

    String baseUrl = AppFile.imageListUrl + "originalsx.php";
    /**
     * URL used by the next loadPage call; resends after an error reuse it unchanged.
     */
    String currentUrl;
    String pageUrl = AppFile.imageListUrl + "originalsx.php?currentpage=";


    public WallpixOriginals() {
        totalPages = 0;
        currentPage = 1;
    }

    /**
     * Called after each parse. Clearing first keeps a single listener attached, however many pages
     * have loaded.
     */
    private void setScrollListener() {
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loading = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                if (loading) {
                    // True when the last adapter position is on screen: for example, first visible
                    // 14 plus 6 children equals 20 items.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        loading = false;
                        // With totalPages 5 and currentPage 2, this moves to page 3 and sets
                        // currentUrl to pageUrl followed by 3. On the last page nothing is
                        // requested and the footer stays hidden.
                        if (totalPages > currentPage) {
                            currentPage++;
                            currentUrl = pageUrl + currentPage;
                            loadPage();
                            // The footer spinner stays visible until loadPage's response or error
                            // listener hides it.
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends to items without clearing it. Wallpaper entries get view type 1, and the index check
     * runs per page because i restarts at 0 on each call.
     */
    public void parseItems(JSONObject response) {
        try {
            JSONArray listsArray = response.getJSONArray("lists");
            for (int i = 0; i < listsArray.length(); i++) {

                WallpaperItem item;
                // an extra entry of view type 2 goes before the seventh item
                if (i == 6) {
                    // With debugMode false, a page of 10 elements yields 11 list items, and every
                    // page of seven or more elements gets one extra entry. With debugMode true, a
                    // page yields exactly one item per element.
                    if (!AppFile.debugMode) {
                        item = new WallpaperItem();
                        item.setViewType(2);
                        items.add(item);
                    }
                    // Both branches fill the item from the same keys. A missing key, or a pro
                    // value that cannot be read as an int, ends parsing for the rest of the page
                    // and keeps the items already appended.
                    item = new WallpaperItem();
                    JSONObject jsonObject = listsArray.getJSONObject(i);

                    String img = jsonObject.getString("img");
                    String category = jsonObject.getString("category");
                    String downloads = jsonObject.getString("downloads");
                    String description = jsonObject.getString("description");
                    String size = jsonObject.getString("size");
                    String id = jsonObject.getString("id");
                    int pro = jsonObject.getInt("pro");
                    String res = jsonObject.getString("res");

                    item.setImage(img);
                    item.setCategory(category);
                    item.setDescription(description);
                    item.setDownloads(downloads);
                    item.setSize(size);
                    item.setId(id);
                    item.setPro(pro);
                    item.setViewType(1);
                    item.setResolution(res);
                    items.add(item);
                } else {
                    item = new WallpaperItem();
                    JSONObject jsonObject = listsArray.getJSONObject(i);

                    String img = jsonObject.getString("img");
                    String category = jsonObject.getString("category");
                    String downloads = jsonObject.getString("downloads");
                    String description = jsonObject.getString("description");
                    String size = jsonObject.getString("size");
                    String id = jsonObject.getString("id");
                    int pro = jsonObject.getInt("pro");
                    String res = jsonObject.getString("res");

                    item.setImage(img);
                    item.setCategory(category);
                    item.setDescription(description);
                    item.setDownloads(downloads);
                    item.setSize(size);
                    item.setId(id);
                    item.setResolution(res);
                    item.setPro(pro);
                    item.setViewType(1);
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Notified even after a parse error, so a partial page still appears; the listener is then
        // attached again for the next page.
        adapter.notifyDataSetChanged();
        setScrollListener();
    }

    public void loadPage() {

        // posts the params from getParams()
        com.android.volley.Request<PagedRequest.PagedResponse> pagedRequest = new PagedRequest(com.android.volley.Request.Method.POST, currentUrl, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                // Both the first-page spinner and the footer are hidden on any response.
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                retries = 0;
                try {
                    // totalPages is refreshed from the header of each response, not only the
                    // first.
                    String pages = response.headers.get("pages");
                    totalPages = Integer.parseInt(pages);
                    JSONObject jsonObject = new JSONObject(response.body);
                    parseItems(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request is sent again with the same currentUrl, at most three times and
                // only while the screen is open. Then currentPage goes back, so the next drag asks
                // for the failed page again rather than skipping it.
                if (!isDestroyed() && ++retries <= 3) {
                    loadPage();
                } else {
                    retries = 0;
                    // For example, if page 3 fails a fourth time, currentPage drops to 2; the next
                    // end-of-list scroll raises it back to 3 and rebuilds currentUrl.
                    currentPage--;
                }
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> map = new HashMap<>();
                map.put("key", AppFile.apiKey1);
                return map;
            }
        };
        // Each Volley attempt times out after 30000 ms, and Volley may try up to 3 more times
        // before this request's error listener runs.
        pagedRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0F));
        if (requestQueue == null) {
            // Created once and reused for every page and every resend.
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(pagedRequest);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        color = prefs.getString("color", "grey");
        // setTheme must run before setContentView inflates the layout for the theme to apply. A
        // stored value other than grey, blue or black leaves the theme unchanged.
        if (color.equals("grey")) {
            setTheme(R.style.AppThemeGrey_main);
            // setNavigationBarColor exists only from API 21.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
            }
        } else if (color.equals("blue")) {
            setTheme(R.style.AppThemeBlue_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
            }
        } else if (color.equals("black")) {
            setTheme(R.style.AppThemeBlack_main);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }

        setContentView(R.layout.activity_wallpix_originals);
        Toolbar toolbar = findViewById(R.id.toolbarx);
        setSupportActionBar(toolbar);

        TextView title_textview = toolbar.findViewById(R.id.toolbar_titlex);
        title = getIntent().getStringExtra("name");
        title_textview.setText(title);
        // The built-in title is hidden so that only the custom toolbar TextView shows the name
        // passed in the intent.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The first request goes to baseUrl with no page number; later pages use pageUrl.
        currentUrl = baseUrl;
        items = new ArrayList<>();
        recyclerView = findViewById(R.id.recentRecycler);
        progressBar = findViewById(R.id.progressBar1);
        loadingLayout = findViewById(R.id.loadItemsLayout_recyclerView);

        loadingLayout.setVisibility(View.GONE);

        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        // Type 1 items take one of the two columns, and any other type, such as the type 2 entries
        // from parseItems, spans the full row. The lookup reads adapter, which is assigned below;
        // this works because the lookup is only called during layout, after the adapter is set.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                if (adapter.getItemViewType(position) == 1) {
                    return 1;
                } else {
                    return 2;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WallpaperAdapter(items, getApplicationContext());
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        progressBar.setVisibility(View.VISIBLE);
        loadPage();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home)
            finish();
        // Home finishes the activity and still passes the item on to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
