/*
 * Shows the trending wallpapers in a two-column grid, fetched one page at a time by POST requests
 * that send the API key as a form field. Each reply gives the total page count in a header and the
 * wallpapers in a JSON body. parseItems adds them to the shared items list, with an ad row on each
 * page, then reinstalls the scroll listener, which asks for the next page when the user drags to
 * the end. url and currentPage are state shared by the listener, the request and its error
 * handler. The options menu lets the user switch device type, which restarts the activity, and the
 * grid is redrawn on resume or when the favorites count changes.
 */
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
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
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

public class PopularFragment extends Fragment {
    WallpaperAdapter adapter;
    RecyclerView recyclerView;
    List<WallpaperItem> items;
    ProgressBar progressBar;
    GridLayoutManager layoutManager;
    String url = AppFile.imageListUrl + "trending.php";
    /**
     * Turned on by a drag and off once the end is reached, so each drag can start at most one page
     * load.
     */
    private boolean isLoading = true;
    /**
     * totalPages starts at 0, so no next page is requested until the first reply has set it from
     * the header.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount, totalPages = 0, currentPage = 1;
    private RelativeLayout loadItemsLayout;
    FavDatabase database;
    int lastCount, currentCount;
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    private View rootView;
    com.android.volley.RequestQueue requestQueue;
    /** Failed tries of the current page, at most three in a row. */
    int retries;

    private void setScrollListener() {
        // setScrollListener runs after every parsed page, and clearing first keeps a single
        // listener. Without it, each page would add another listener and one scroll could request
        // several pages.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    isLoading = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleItemCount = layoutManager.getChildCount();
                totalItemCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // reached the end of the list: load the next page if there is one
                if (isLoading && (firstVisibleItem + visibleItemCount) == totalItemCount) {
                    isLoading = false;

                    // Example: with totalPages 3 and currentPage 1 this builds
                    // "trending.php?currentpage=2". On the last page nothing is requested and the
                    // footer stays hidden.
                    if (totalPages > currentPage) {
                        currentPage += 1;
                        url = AppFile.imageListUrl + "trending.php" + "?currentpage=" + currentPage;
                        loadItems();
                        loadItemsLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    private void showDeviceDialog(){
        final ViewGroup contentView = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, contentView, false);
        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);
        // The matching button is checked before the listener is attached, so this pre-selection
        // does not itself store a type and restart the activity.
        if (deviceType.equals("note10")){
            device1Button.toggle();
        }else if (deviceType.equals("note20")){
            device2Button.toggle();
        }
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The radio button id picks the stored value: device1 gives "note10" and device2
                // gives "note20". FavDatabase reads it at construction, so after the restart
                // favorites come from the other table.
                if (i == R.id.device1) {
                    prefsEditor.putString("type", "note10");
                    prefsEditor.apply();
                } else if (i == R.id.device2) {
                    prefsEditor.putString("type", "note20");
                    prefsEditor.apply();
                }

                // restart the activity so the new device type takes effect
                alertDialog.dismiss();
                getActivity().finish();
                // Zero animations make the finish and relaunch of the same intent look like an
                // in-place refresh.
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0,0);
            }
        });
        androidx.appcompat.app.AlertDialog.Builder alert = new androidx.appcompat.app.AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        // alertDialog has to be assigned before any choice is made, because the listener above
        // dismisses it.
        alertDialog = alert.create();
        alertDialog.show();
    }

    androidx.appcompat.app.AlertDialog alertDialog;





    /**
     * Adds every entry of the "trending" array to items as view type 1, in order. For a page of 10
     * entries, 11 rows are added outside debug mode, the ad sitting just before the entry at index
     * 6. A JSONException stops at the bad entry, and the entries added before it stay in the list.
     * The adapter is notified and the listener reinstalled either way.
     */
    public void parseItems(JSONObject jsonObject){
        JSONArray jsonArray;
        try {
            jsonArray = jsonObject.getJSONArray("trending");
            for (int i = 0; i < jsonArray.length(); i++) {

                // Only index 6 gets the ad, so a page with six or fewer entries has none.
                if (i == 6){
                    // an ad row (view type 2) goes before the seventh wallpaper of each page
                    if (!(AppFile.debugMode)) {
                        WallpaperItem adItem = new WallpaperItem();
                        adItem.setViewType(2);
                        items.add(adItem);
                    }
                    WallpaperItem wallpaperItem = new WallpaperItem();
                    JSONObject loadObject = jsonArray.getJSONObject(i);
                    String image = loadObject.getString("img");
                    String category = loadObject.getString("category");
                    String description = loadObject.getString("description");
                    String downloads = loadObject.getString("downloads");
                    String size = loadObject.getString("size");
                    String id = loadObject.getString("id");
                    int pro = loadObject.getInt("pro");
                    String res = loadObject.getString("res");

                    wallpaperItem.setImage(image);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setDescription(description);
                    wallpaperItem.setDownloads(downloads);
                    wallpaperItem.setSize(size);
                    wallpaperItem.setPro(pro);
                    wallpaperItem.setId(id);
                    wallpaperItem.setRes(res);
                    wallpaperItem.setViewType(1);

                    items.add(wallpaperItem);
                }else {

                    WallpaperItem wallpaperItem = new WallpaperItem();
                    JSONObject loadObject = jsonArray.getJSONObject(i);
                    String image = loadObject.getString("img");
                    String category = loadObject.getString("category");
                    String description = loadObject.getString("description");
                    String downloads = loadObject.getString("downloads");
                    String size = loadObject.getString("size");
                    int pro = loadObject.getInt("pro");
                    String res = loadObject.getString("res");
                    String id = loadObject.getString("id");
                    wallpaperItem.setImage(image);
                    wallpaperItem.setCategory(category);
                    wallpaperItem.setDescription(description);
                    wallpaperItem.setDownloads(downloads);
                    wallpaperItem.setSize(size);
                    wallpaperItem.setId(id);
                    wallpaperItem.setRes(res);
                    wallpaperItem.setPro(pro);
                    wallpaperItem.setViewType(1);

                    items.add(wallpaperItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The adapter shares the items list, so notifying it is what makes the new rows appear.
        adapter.notifyDataSetChanged();
        setScrollListener();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);




    }

    /**
     * Requests the page at url. The reply's "pages" header sets totalPages and its body is parsed
     * into items. An error issues the same request again, at most three times and only while the
     * fragment is attached; then the page counter goes back, so the next drag asks for that page
     * again.
     */
    public void loadItems() {

        // The same listeners serve the first page, later pages and retries, each of which calls
        // loadItems again with the current url.
        com.android.volley.Request<PagedRequest.PagedResponse> pagedRequest = new PagedRequest(com.android.volley.Request.Method.POST, url,

                new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
                    @Override
                    public void onResponse(PagedRequest.PagedResponse response) {

                        loadItemsLayout.setVisibility(View.GONE);
                        progressBar.setVisibility(View.GONE);
                        // A successful reply clears the failure count, so a later page starts with
                        // its full retries again.
                        retries = 0;

                        try {
                            // The "pages" header sets totalPages, which is the limit the scroll
                            // listener checks before it requests another page.
                            String pagesStr = response.headers.get("pages");
                            totalPages = Integer.parseInt(pagesStr);
                            String responseStr = response.body;

                            JSONObject jsonObject = new JSONObject(responseStr);
                            parseItems(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // The counter rises before the comparison: failures 1 to 3 send the page again and
                // the fourth goes to the else branch. When the fragment is detached, the right
                // side is never evaluated and the else branch runs straight away. Example: page 3
                // fails four times, currentPage drops back to 2, and a later drag to the end
                // builds the page 3 url again.
                if (isAdded() && ++retries <= 3) {
                    loadItems();
                } else {
                    retries = 0;
                    currentPage--;
                }
                // Both indicators are hidden even when a retry is underway, so the retries are not
                // shown to the user.
                loadItemsLayout.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                // Volley sends these params as a form-encoded POST body.
                params.put("key", AppFile.apiKey3);
                return params;
            }
        };




        // Each attempt may wait up to 30 seconds, and Volley itself resends up to 3 times with no
        // backoff growth (multiplier 1.0) before the error listener above is called.
        com.android.volley.DefaultRetryPolicy retryPolicy = new com.android.volley.DefaultRetryPolicy(30000,
                3,
                1.0F);
        pagedRequest.setRetryPolicy(retryPolicy);

        // The queue is created once and then reused for every page and retry of this fragment.
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        }

        requestQueue.add(pagedRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    MenuItem proMenuItem;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pro_menu, menu);
        // In debug mode the pro entry is hidden, just as parseItems leaves out ad rows.
        if (AppFile.debugMode){
            proMenuItem = menu.findItem(R.id.pro_button);
            proMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    RadioGroup deviceGroup;
    RadioButton device1Button, device2Button;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_popular, container, false);
        setHasOptionsMenu(true);
        // The single editor is reused by the device dialog for every "type" change.
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();

        deviceType = prefs.getString("type", "note10");
        database = new FavDatabase(getActivity());
        // Baseline for setUserVisibleHint. The list is redrawn later only if the favorites count has changed since
        // this point.
        lastCount = database.count();

        items = new ArrayList<>();
        // A new view starts again from the first page.
        url = AppFile.imageListUrl + "trending.php";
        currentPage = 1;
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadItemsLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        // The grid's size does not depend on how many items it holds, so adding rows does not
        // force a new layout of the RecyclerView itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        // wallpapers take one column, ad rows span both
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View type 1 fills one of the two columns, and any other type (the ad rows) spans
                // both, so an ad always takes a whole row.
                if (adapter.getItemViewType(position) == 1)
                    return 1;
                else
                    return 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);

        adapter = new WallpaperAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);

        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Without change animations, notifyDataSetChanged rebinds rows in place instead of
        // cross-fading them, which would flicker on every redraw.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // The full-screen progress bar covers only the first load, and later pages use
        // loadItemsLayout as the footer indicator.
        progressBar.setVisibility(View.VISIBLE);
        loadItems();

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The edit item opens the device dialog and the pro item opens the Pro_details screen with
        // a fade.
        if (id == R.id.edit){
            showDeviceDialog();
        }else if (id == R.id.pro_button){
            Intent intent = new Intent(getContext(), Pro_details.class);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // Returning true marks every selected item as handled here, including ids matched by
        // neither branch.
        return true;
    }


    // refreshes the list when the number of favorites changed while the page was hidden
    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        if (visible) {
            // The activity is null while the fragment is detached, and then no check is made.
            MainActivity activity = (MainActivity) getActivity();
            if (activity != null) {

                currentCount = database.count();
                if (lastCount != currentCount) {
                    lastCount = currentCount;
                    // Only the existing rows are rebound and no new request is sent, so the
                    // wallpaper list itself stays the same.
                    adapter.notifyDataSetChanged();


                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume rebinds all rows, for example after coming back from Pro_details or another
        // screen.
        adapter.notifyDataSetChanged();
    }




}
