/*
 * Shows the explore wallpaper grid. onCreateView builds a two-column RecyclerView and calls
 * loadExploreData, which POSTs to the explore endpoint through a Volley queue and hands the JSON
 * body to parseItems. On the first page only, parseItems adds a full-width header taken from the
 * first "wall" entry; on every page it appends the "explore" wallpapers with one ad slot, then
 * installs the scroll listener from setupPagination. That listener raises currentPage and requests
 * the next page once the last row is on screen, up to the page count from the "pages" response
 * header. The menu opens search, pro, community or sign-in screens, or a device dialog that saves
 * the chosen type and restarts the host activity.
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

import androidx.appcompat.app.AlertDialog;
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

public class ExploreFragment2 extends Fragment {

    /**
     * Copied from the "status" preference in onCreateView; it decides whether the community item
     * opens Community or SignIn.
     */
    Boolean isLoggedIn = false;
    private RelativeLayout loadLayout;
    List<WallpaperItem> items;
    RecyclerView recyclerView;
    WallpaperAdapter adapter;
    String imgUrl,category,downloads,description,size,wallId;
    int proFlag;
    MenuItem proItem;
    String deviceType;
    RadioGroup deviceGroup;
    RadioButton device1Button,device2Button;
    GridLayoutManager layoutManager;
    private View rootView;
    String exploreUrl=AppFile.imageListUrl+"explore.php";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    SharedPreferences defaultPrefs;
    /**
     * totalPages comes from the "pages" response header and stays 0 until a response arrives, so
     * no further page can be requested before that; currentPage is the last page asked for,
     * starting at 1.
     */
    int totalPages=0,currentPage=1;
    /**
     * Scroll metrics refreshed from the grid layout manager on every onScrolled call.
     */
    int firstVisibleItem, visibleCount, totalCount;
    /**
     * Gate that lets the end-of-list check fire once per drag: cleared when the end is reached,
     * set again when the user starts a new drag.
     */
    private boolean loadingMore=true;
    com.android.volley.RequestQueue requestQueue;
    ProgressBar progressBar;

    /**
     * True until the header item is added, so the header comes from the first page only;
     * onCreateView sets it back to true for a new view.
     */
    boolean firstLoad=true;
    /** Failed tries of the current page, at most three in a row. */
    int retries;

    /**
     * Any earlier listener is removed first, so calling this after every parsed page still leaves
     * exactly one pagination listener on the list.
     */
    private void setupPagination() {
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A new drag re-arms the end check, so a list resting at its end after a load does
                // not trigger again until the user drags once more.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loadingMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                visibleCount = layoutManager.getChildCount();
                totalCount = layoutManager.getItemCount();
                firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                // Load the next page once the end of the list is reached
                if (loadingMore){
                    // Example: 14 items, first visible position 10 and 4 children laid out gives
                    // 10 + 4 = 14, so the end is reached; with first visible position 8 the sum is
                    // 12 and nothing happens.
                    if (( visibleCount + firstVisibleItem ) == totalCount ) {
                        loadingMore=false;
                        // With totalPages 3, pages 2 and 3 are fetched; once currentPage is 3 the
                        // check only clears the gate.
                        if (totalPages>currentPage){
                            currentPage++;
                            // The URL is kept in exploreUrl, so a retry from the error listener
                            // asks for this same page.
                            exploreUrl = AppFile.imageListUrl+"explore.php?currentpage="+currentPage;
                            loadExploreData();
                            // Shows the bottom loading row; both the response and the error
                            // listener hide it again.
                            loadLayout.setVisibility(RelativeLayout.VISIBLE);
                        }
                    }
                }
            }
        });
    }

    /**
     * Inflates the device chooser, preselects the stored type and, on a choice, saves it under
     * "type" and restarts the host activity.
     */
    private void showDeviceDialog() {
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);
        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1Button = dialogView.findViewById(R.id.device1);
        device2Button = dialogView.findViewById(R.id.device2);
        // A stored value other than "note10" or "note20" leaves both buttons unchecked. This runs
        // before the listener is attached, so the preselection does not itself save and restart.
        if (deviceType.equals("note10")){
            device1Button.toggle();
        }else if (deviceType.equals("note20")){
            device2Button.toggle();
        }
        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.device1) {
                    prefsEditor.putString("type", "note10");
                    prefsEditor.apply();
                } else if (checkedId == R.id.device2) {
                    prefsEditor.putString("type", "note20");
                    prefsEditor.apply();
                }
                // The activity is finished and started again with its own intent, with transitions
                // turned off, so this fragment is rebuilt and reads the new value in onCreateView.
                alertDialog.dismiss();
                getActivity().finish();
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        });
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(dialogView);
        alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Assigned in showDeviceDialog before the dialog is shown, so the checked-change listener can
     * dismiss it.
     */
    AlertDialog alertDialog;

    /**
     * Appends one page of server data to items, then refreshes the adapter and sets up pagination.
     * A JSONException stops parsing at that entry and keeps what was added before it; the adapter
     * is still notified. Example: a first page with 10 explore entries and ads on yields header,
     * six wallpapers, ad, four wallpapers, 12 items in all.
     */
    public void parseItems(JSONObject jsonObject){
        JSONArray wall;
        JSONArray imageArray;
        try {
            // A missing or empty "wall" array throws here, so none of that page's explore entries
            // are added and firstLoad stays true for the next page.
            if (firstLoad){
                wall = jsonObject.getJSONArray("wall");
                JSONObject firstObject = wall.getJSONObject(0);
                imgUrl = firstObject.getString("img");
                category = firstObject.getString("category");
                downloads = firstObject.getString("downloads");
                description = firstObject.getString("description");
                size = firstObject.getString("size");
                wallId = firstObject.getString("id");
                proFlag = firstObject.getInt("pro");
                String res = firstObject.getString("res");
                WallpaperItem headerItem = new WallpaperItem();
                headerItem.setImage(imgUrl);
                headerItem.setCategory(category);
                headerItem.setDescription(description);
                headerItem.setDownloads(downloads);
                headerItem.setSize(size);
                headerItem.setId(wallId);
                headerItem.setPro(proFlag);
                // View type 3 is not 1, so the span lookup lays the header out across both
                // columns.
                headerItem.setViewType(3);
                headerItem.setResolution(res);
                items.add(headerItem);
                firstLoad=false;
            }
            // Each entry becomes a view type 1 item, which the span lookup gives one of the two
            // grid columns.
            imageArray = jsonObject.getJSONArray("explore");

            for (int i = 0; i < imageArray.length(); i++) {
                // Each page with at least seven entries gets its own ad slot; a page with six or
                // fewer gets none.
                if (i==6){
                    // An ad item goes before the seventh wallpaper unless ads are turned off
                    if (!AppFile.debugMode){
                        WallpaperItem adItem = new WallpaperItem();
                        adItem.setViewType(2);
                        items.add(adItem);
                    }
                    // The seventh entry itself is built exactly as in the other branch, just after
                    // the ad slot.
                    WallpaperItem objectItem = new WallpaperItem();
                    JSONObject imgObject = imageArray.getJSONObject(i);
                    String imgUrl = imgObject.getString("img");
                    String category = imgObject.getString("category");
                    String downloads = imgObject.getString("downloads");
                    String description = imgObject.getString("description");
                    String size = imgObject.getString("size");
                    String wallId = imgObject.getString("id");
                    String res = imgObject.getString("res");
                    int proFlag = imgObject.getInt("pro");
                    objectItem.setImage(imgUrl);
                    objectItem.setCategory(category);
                    objectItem.setDescription(description);
                    objectItem.setDownloads(downloads);
                    objectItem.setSize(size);
                    objectItem.setId(wallId);
                    objectItem.setResolution(res);
                    objectItem.setPro(proFlag);
                    objectItem.setViewType(1);
                    items.add(objectItem);
                }else {
                    WallpaperItem objectItem = new WallpaperItem();
                    JSONObject imgObject = imageArray.getJSONObject(i);
                    String imgUrl = imgObject.getString("img");
                    String category = imgObject.getString("category");
                    String downloads = imgObject.getString("downloads");
                    String description = imgObject.getString("description");
                    String size = imgObject.getString("size");
                    String res = imgObject.getString("res");
                    String wallId = imgObject.getString("id");
                    int proFlag = imgObject.getInt("pro");
                    objectItem.setImage(imgUrl);
                    objectItem.setCategory(category);
                    objectItem.setDescription(description);
                    objectItem.setDownloads(downloads);
                    objectItem.setSize(size);
                    objectItem.setId(wallId);
                    objectItem.setResolution(res);
                    objectItem.setPro(proFlag);
                    objectItem.setViewType(1);
                    items.add(objectItem);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // notifyDataSetChanged rebinds every row, including those from earlier pages.
        adapter.notifyDataSetChanged();
        setupPagination();
    }

    public ExploreFragment2() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Queues one POST for the current exploreUrl; success resets the retry count, stores the page
     * total and parses the body, while errors either resend or roll currentPage back.
     */
    public void loadExploreData(){
        // Method 1 is POST, so the key parameter is sent in the body
        PagedRequest exploreRequest=new PagedRequest(com.android.volley.Request.Method.POST, exploreUrl, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                loadLayout.setVisibility(RelativeLayout.GONE);
                progressBar.setVisibility(View.GONE);
                // A success gives the next page a fresh three tries.
                retries = 0;
                try{
                    // The page count is read from a response header, not the JSON body, and is
                    // refreshed on every page.
                    String stringNumber = response.headers.get("pages");
                    totalPages = Integer.parseInt(stringNumber);
                    // A body that is not valid JSON ends here: the page count is already updated,
                    // but no items are added and parseItems does not run.
                    JSONObject jsonObject = new JSONObject(response.body);
                    parseItems(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the same URL is requested again, at most three times and only while the
                // fragment is attached. Then the page counter goes back, so the next drag asks for
                // the failed page again rather than skipping it.
                if (isAdded() && ++retries <= 3) {
                    loadExploreData();
                } else {
                    retries = 0;
                    currentPage--;
                }
                // The loading views are hidden on every error, including one that triggers a
                // resend.
                loadLayout.setVisibility(RelativeLayout.GONE);
                progressBar.setVisibility(View.GONE);
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                HashMap<String, String> params= new HashMap<>();
                // The form body carries only the "key" parameter.
                params.put("key", AppFile.apiKey3);
                return params;
            }
        };
        // Volley waits 30 seconds per try and retries up to three times with an unchanged timeout
        // (multiplier 1.0) before the error listener runs; each resend from that listener starts
        // this cycle again.
        exploreRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0f));
        // One queue is created on first use and reused for every later page of this fragment.
        if (requestQueue==null){
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        }
        requestQueue.add(exploreRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                              Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_search, menu);
        // In debug mode the pro item is hidden.
        if (AppFile.debugMode){
            proItem = menu.findItem(R.id.pro_button);
            proItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_explore, container, false);
        setHasOptionsMenu(true);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = defaultPrefs.edit();
        // Defaults to "note10" when nothing is stored; it only preselects the dialog's radio
        // button.
        deviceType = defaultPrefs.getString("type","note10");
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // The login status is read once per view creation. A change elsewhere shows up in the menu
        // only after the view is created again.
        isLoggedIn = prefs.getBoolean("status",false);
        // The adapter is built below with this list, and parseItems appends to it.
        items = new ArrayList<>();
        // A new view starts again from the first page and its header.
        exploreUrl = AppFile.imageListUrl+"explore.php";
        currentPage = 1;
        firstLoad = true;
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(),2);
        // The lookup reads adapter, which is assigned a few lines below; it only runs during
        // layout, after setAdapter.
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (adapter.getItemViewType(position)) {
                    case 1: return 1; // wallpaper items take 1 column
                    default: return 2; // other view types take the full width
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new WallpaperAdapter(items,getActivity());
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Turns off the default animator's change crossfade for rows rebound in place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The full-screen spinner covers the first load; later pages use loadLayout instead.
        progressBar.setVisibility(View.VISIBLE);

        loadExploreData();

        return rootView;
    }


    /**
     * Community opens only when the stored login status is true; otherwise SignIn opens. Edit shows
     * the device dialog without starting anything. Unknown items are still reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // intent stays null only on the paths that return before startActivity.
        Intent intent = null;
        if (item.getItemId()==R.id.pro_button){
            intent = new Intent(getContext(),Pro_details.class);
        }else if (item.getItemId()==R.id.search_button) {
            intent = new Intent(getContext(), search_activity.class);
        }else if (item.getItemId()==R.id.community){
            if (isLoggedIn){
                intent = new Intent(getContext(), Community.class);
            }else {
                intent = new Intent(getContext(), SignIn.class);
            }
        }else if(item.getItemId()==R.id.edit){
            showDeviceDialog();
            return true;
        }else {
            return true;
        }
        startActivity(intent);
        getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        return true;
    }

    /**
     * When shown, the list is rebound only if MainActivity.favoritesChanged is set. The flag is then
     * cleared, so the next showing does not rebind again.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity!=null){
                if (MainActivity.favoritesChanged){
                    adapter.notifyDataSetChanged();
                    MainActivity.favoritesChanged = false;
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
