/*
 * Searches wallpapers on the server and shows them in a two-column grid that loads further pages
 * as the user scrolls. Submitting a query resets the paging state, clears the list, cancels any
 * request still pending and calls loadSearchResults. The response sets pages from a header, and
 * parseResults then appends items and installs a scroll listener. That listener asks for the next
 * page when the last item comes into view and the user has dragged since the previous request.
 * url, currentPage, pages, retries and isLoading are shared between these callbacks, which Volley
 * and the views run on the main thread.
 */
package com.prisanex.wallpix;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;

import com.prisanex.wallpix.adapter.ExpandItemAdapter;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class search_activity extends AppCompatActivity {

    RecyclerView recyclerView;
    List<WallpaperItem> items;
    ProgressBar progressBar;
    private RelativeLayout loadingLayout;

    SharedPreferences prefs;
    String color;
    Resources resources;

    String query;
    String baseUrl;
    String pageUrl;
    String url = AppFile.imageListUrl + "search.php";
    com.android.volley.RequestQueue requestQueue;

    int visibleCount;
    int totalCount;
    int firstVisible;

    int pages = 0;
    int currentPage = 1;

    GridLayoutManager layoutManager;

    private boolean isLoading = true;

    ExpandItemAdapter adapter;
    /** Failed tries of the current page, at most three in a row. */
    int retries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        resources = getResources();
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        color = prefs.getString("color", "grey");
        // The theme has to be set before setContentView; any value other than grey, blue or black
        // leaves the theme unchanged.
        if (color.equals("grey")) {
            setTheme(R.style.AppTheme);
            // setNavigationBarColor exists only from API 21, so older devices keep their default
            // bar colour.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimary));
        } else if (color.equals("blue")) {
            setTheme(R.style.AppThemeBlue);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlue));
        } else if (color.equals("black")) {
            setTheme(R.style.AppThemeBlack);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
        }
        setContentView(R.layout.activity_search_activity);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // baseUrl keeps the bare search.php address, so each submit builds a fresh query URL
        // instead of appending to the previous one.
        baseUrl = url;
        items = new ArrayList<>();
        recyclerView = findViewById(R.id.recentRecycler);
        progressBar = findViewById(R.id.progressBar1);
        loadingLayout = findViewById(R.id.loadItemsLayout_recyclerView);

        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getApplicationContext(), 2);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter holds the items list itself, so later appends appear after
        // notifyDataSetChanged.
        adapter = new ExpandItemAdapter(items, getApplicationContext());
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        progressBar.setVisibility(View.GONE);


    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {

        getMenuInflater().inflate(R.menu.searchview, menu);

        final MenuItem searchItem = menu.findItem(R.id.app_bar_search);

        final SearchView searchView = (SearchView) androidx.core.view.MenuItemCompat.getActionView(searchItem);
        // Expanding at once opens the search field as soon as the screen appears.
        searchView.onActionViewExpanded();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing alone does nothing; a search starts only on submit.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {

                // Paging state goes back to the first page, so the scroll check starts fresh for
                // the new query.
                pages = 0;
                currentPage = 1;
                retries = 0;

                items.clear();
                adapter.notifyDataSetChanged();
                // A page of the previous query still on its way is dropped.
                if (requestQueue != null) {
                    requestQueue.cancelAll(search_activity.this);
                }

                searchView.clearFocus();
                progressBar.setVisibility(View.VISIBLE);

                query = s;
                // Uri.encode escapes the text, so "blue sky" gives a url ending in
                // "search.php?query=blue%20sky".
                url = baseUrl + "?query=" + Uri.encode(s);
                loadSearchResults();
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes the screen with a fade-out, like the back button.
        if (id == android.R.id.home) {
            finish();
            overridePendingTransition(0, android.R.anim.fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    private void setupScrollListener() {

        // parseResults calls this once per page, so listeners are cleared first to keep exactly
        // one attached.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                // isLoading is turned back on only by a user drag, so a single drag can trigger at
                // most one page request.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isLoading = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisible = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (isLoading) {
                    // The end is reached when the first visible index plus the visible count
                    // equals the total. With 20 items, first visible 16 and 4 visible, 16 + 4 = 20
                    // triggers a load.
                    if (visibleCount + firstVisible == totalCount) {
                        isLoading = false;

                        // Next pages are requested only while pages exceeds currentPage. With
                        // pages 3, page 3 is fetched from page 2, and then 3 > 3 stops further
                        // loads.
                        if (pages > currentPage) {
                            currentPage += 1;
                            pageUrl = url + "&currentpage=" + currentPage;
                            // url is rebuilt from the query and the new page number. For query
                            // "sky" on page 2 it ends in "search.php?query=sky&currentpage=2".
                            url = AppFile.imageListUrl + "search.php?query=" + Uri.encode(query) + "&currentpage=" + currentPage;
                            loadSearchResults();
                            // The bottom loading layout stays visible until the response or error
                            // listener hides it.
                            loadingLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }

        });
    }

    public void loadSearchResults() {

        // The request is a POST to the current url. PagedRequest wraps the reply so both the
        // response headers and the body are available.
        PagedRequest request = new PagedRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse pagedResponse) {


                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                retries = 0;


                try {
                    String page = pagedResponse.headers.get("pages");
                    // The "pages" header gives the total page count that the scroll listener
                    // compares against currentPage.
                    pages = Integer.parseInt(page);

                    String response = pagedResponse.body;
                    JSONObject jsonObject = new JSONObject(response);
                    parseResults(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Sent again at most three times and only while the screen is open. Then the page
                // counter goes back, so the next drag asks for that page again.
                if (!isDestroyed() && ++retries <= 3) {
                    loadSearchResults();
                } else {
                    retries = 0;
                    currentPage--;
                }
                loadingLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params = new HashMap<>();
                // Every search request carries AppFile.apiKey2 in the "key" parameter.
                params.put("key", AppFile.apiKey2);
                return params;
            }
        };

        // Volley itself retries with a 30-second initial timeout, up to 3 times and with a backoff
        // multiplier of 1.0, before the error listener above counts its own retries.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(
                30000,
                3,
                1.0f));

        // Tagging with the activity lets cancelAll(search_activity.this) in onQueryTextSubmit drop
        // this screen's pending requests.
        request.setTag(this);
        // One queue is created on first use and reused for every later page and query.
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getApplicationContext());
        }
        requestQueue.add(request);
    }

    public void parseResults(JSONObject jsonObject) {

        try {
            // Each entry in the "search" array needs all eight fields. A missing one throws
            // JSONException, which ends the loop and keeps the items already added.
            JSONArray jsonArray = jsonObject.getJSONArray("search");
            for (int i = 0; i < jsonArray.length(); i++) {

                WallpaperItem data = new WallpaperItem();

                JSONObject obj = jsonArray.getJSONObject(i);

                String imageUrl = obj.getString("img");
                String category = obj.getString("category");
                String downloads = obj.getString("downloads");
                String description = obj.getString("description");
                String size = obj.getString("size");
                String id = obj.getString("id");
                int isPro = obj.getInt("pro");
                String res = obj.getString("res");

                data.setImageUrl(imageUrl);
                data.setCategory(category);
                data.setDescription(description);
                data.setDownloads(downloads);
                data.setSize(size);
                data.setId(id);
                data.setPro(isPro);
                data.setResolution(res);
                items.add(data);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These calls sit outside the try, so the grid refreshes and the scroll listener is
        // installed even when parsing fails partway.
        adapter.notifyDataSetChanged();
        setupScrollListener();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the screen redraws the grid from the current items list.
        adapter.notifyDataSetChanged();
    }

}
