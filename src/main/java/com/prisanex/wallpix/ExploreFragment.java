package com.prisanex.wallpix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.prisanex.wallpix.adapter2.WallpaperAdapter;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Paged explore feed. Page 1 comes from explore.php, and later pages from
 * explore.php?currentpage=N. The total page count comes from the "pages" response header.
 */
public class ExploreFragment extends Fragment {
    FloatingActionButton fab;
    SharedPreferences prefs;
    Boolean isLoggedIn = false;
    RecyclerView recycler;
    WallpaperAdapter adapter;
    List<WallpaperItem> wallpapers;
    com.android.volley.RequestQueue requestQueue;
    ProgressBar progressBar;
    String url = AppFile.imageListUrl + "explore.php";
    int totalPages = 0;
    int currentPage = 1;
    int visibleItemCount;
    int totalItemCount;
    int firstVisibleItem;
    LinearLayoutManager layoutManager;
    MenuItem proMenuItem;
    private RelativeLayout loadItemsLayout;
    private boolean canLoadMore = true;
    /** Failed tries of the current page, at most three in a row. */
    int retries;
    private View rootView;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void setupScrollListener() {
        recycler.clearOnScrollListeners();
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Loading is re-armed only when a drag starts, so one drag gesture can request at
                // most one further page.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    canLoadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                // load the next page once the end of the list is reached
                if (canLoadMore) {
                    // Requires exact equality, so the next page loads only when the last item is
                    // reached.
                    if (firstVisibleItem + visibleItemCount == totalItemCount) {
                        // Cleared before requesting so repeated scroll callbacks at the list end
                        // do not start duplicate loads.
                        canLoadMore = false;
                        // totalPages is 0 until the first response, so no further page is
                        // requested before then. With "pages" = 3, pages 2 and 3 are fetched and
                        // loading stops once currentPage is 3.
                        if (totalPages > currentPage) {
                            currentPage++;
                            // The url field keeps the current page, so the error listener's retry
                            // asks for the same page.
                            url = AppFile.imageListUrl + "explore.php?currentpage=" + currentPage;
                            loadWallpapers();
                            loadItemsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Appends to the list the adapter already holds; it does not replace it. Type 1 marks a
     * wallpaper and type 2 an ad slot.
     */
    public void parseExplore(JSONObject obj) {
        try {
            JSONArray exploreArray = obj.getJSONArray("explore");
            for (int i = 0; i < exploreArray.length(); i++) {

                // The index restarts at 0 for every page, so each page with seven or more items
                // gets one ad slot. Shorter pages get none.
                if (i == 6) {
                    // an ad slot is inserted before the seventh item for non-premium users
                    if (!AppFile.isPremiumUser) {
                        WallpaperItem adItem=new WallpaperItem();
                        adItem.setType(2);
                        wallpapers.add(adItem);
                    }
                    WallpaperItem wallpaper = new WallpaperItem();
                    JSONObject wallpaperObject = exploreArray.getJSONObject(i);
                    String img = wallpaperObject.getString("img");
                    String cat = wallpaperObject.getString("category");
                    String downloads = wallpaperObject.getString("downloads");
                    String desc = wallpaperObject.getString("description");
                    String size = wallpaperObject.getString("size");
                    String id = wallpaperObject.getString("id");
                    String res = wallpaperObject.getString("res");
                    // "pro" must be numeric. A missing key or a non-numeric value throws
                    // JSONException, which ends the loop. Items already added stay in the list.
                    int isPro = wallpaperObject.getInt("pro");
                    wallpaper.setImageUrl(img);
                    wallpaper.setCategory(cat);
                    wallpaper.setDescription(desc);
                    wallpaper.setDownloads(downloads);
                    wallpaper.setSize(size);
                    wallpaper.setId(id);
                    wallpaper.setResolution(res);
                    wallpaper.setPro(isPro);
                    wallpaper.setType(1);
                    wallpapers.add(wallpaper);
                } else {
                    WallpaperItem wallpaper = new WallpaperItem();
                    JSONObject wallpaperObject = exploreArray.getJSONObject(i);
                    String img = wallpaperObject.getString("img");
                    String cat = wallpaperObject.getString("category");
                    String downloads = wallpaperObject.getString("downloads");
                    String desc = wallpaperObject.getString("description");
                    String size = wallpaperObject.getString("size");
                    String res = wallpaperObject.getString("res");
                    String id = wallpaperObject.getString("id");
                    int isPro = wallpaperObject.getInt("pro");
                    wallpaper.setImageUrl(img);
                    wallpaper.setCategory(cat);
                    wallpaper.setDescription(desc);
                    wallpaper.setDownloads(downloads);
                    wallpaper.setSize(size);
                    wallpaper.setId(id);
                    wallpaper.setResolution(res);
                    wallpaper.setPro(isPro);
                    wallpaper.setType(1);
                    wallpapers.add(wallpaper);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse error, so a partly parsed page is still shown.
        adapter.notifyDataSetChanged();
        setupScrollListener();

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
    }

    public void loadWallpapers() {
        com.android.volley.Request<PagedRequest.PagedResponse> request;
        request = new PagedRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {

            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                // Both spinners are hidden before parsing, whatever the outcome.
                loadItemsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                retries = 0;
                try {
                    Map<String, String> headers = response.headers;
                    String totalPage = headers.get("pages");
                    totalPages = Integer.parseInt(totalPage);
                    String resp = response.body;
                    JSONObject serverResp = new JSONObject(resp);
                    parseExplore(serverResp);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // An error requests the same url again, at most three times and only while the
                // fragment is attached. Then the page counter goes back, so the next drag asks for
                // the failed page again rather than skipping it.
                if (isAdded() && ++retries <= 3) {
                    loadWallpapers();
                } else {
                    retries = 0;
                    currentPage--;
                }
                loadItemsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Every page request carries AppFile.apiKey3 under "key".
                params.put("key", AppFile.apiKey3);
                return params;
            }
        };

        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0F));
        // The queue is created on the first load and reused for later pages.
        if (requestQueue == null)
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        requestQueue.add(request);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_search, menu);
        // Premium users do not see the pro menu entry.
        if (AppFile.isPremiumUser) {
            proMenuItem = menu.findItem(R.id.pro_button);
            proMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_community_explore, container, false);
        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Login state is read once, when the view is created. It defaults to false, so Community
        // leads to SignIn until then.
        isLoggedIn = prefs.getBoolean("status", false);
        fab = rootView.findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getActivity(), UploadWallpaper.class);
                startActivity(intent);
            }
        });
        // A fresh list on every view creation, shared with the adapter below.
        wallpapers = new ArrayList<>();
        // A new view starts again from the first page.
        url = AppFile.imageListUrl + "explore.php";
        currentPage = 1;
        recycler = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadItemsLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recycler.setLayoutManager(layoutManager);
        adapter = new WallpaperAdapter(wallpapers, getActivity());
        recycler.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recycler.getItemAnimator();
        if (itemAnimator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        progressBar.setVisibility(View.VISIBLE);
        loadWallpapers();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case R.id.search_button: {
                intent = new Intent(getContext(), search_activity.class);
                break;
            }
            case R.id.community: {
                if (isLoggedIn)
                    intent = new Intent(getContext(), Community.class);
                else intent = new Intent(getContext(), SignIn.class);
                break;
            }
            case R.id.pro_button: {
                intent = new Intent(getContext(), Pro_details.class);
                break;
            }
            // Unhandled items are still reported as consumed.
            default:
                return true;
        }
        startActivity(intent);
        // The same fade transition is applied to all three launches.
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

    }
}
