/*
 * Shows the live wallpaper feed in a two-column grid. onCreateView builds the list and calls
 * loadLiveData, which POSTs to the live endpoint through Volley and passes the JSON body to
 * parseItems. parseItems appends each "live" entry as a grid item, inserts an ad slot before the
 * seventh and installs the scroll listener that fetches further pages up to the count from the
 * "pages" header. A favorites count from FavDatabase is cached when the view is created and
 * compared when the fragment becomes visible, so the list is rebound after favorites change;
 * onResume rebinds it every time.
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

import com.prisanex.wallpix.adapter.FeedAdapter;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveFragment extends Fragment {

    private RelativeLayout loadLayout;
    List<WallpaperItem> items;
    RecyclerView recyclerView;
    FeedAdapter adapter;
    String deviceType;
    RadioGroup deviceGroup;
    RadioButton device1Button,device2Button;
    GridLayoutManager layoutManager;
    private View rootView;
    MenuItem proItem;
    com.android.volley.RequestQueue requestQueue;
    String liveUrl=AppFile.imageListUrl+"live.php";
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    /**
     * totalPages stays 0 until the first response, so the scroll listener requests no further page
     * before that; currentPage is the last page asked for.
     */
    int totalPages=0,currentPage=1;
    int firstVisibleItem, visibleCount, totalCount;
    /**
     * Cleared when the end of the list is reached, set again when a new drag starts, so each drag
     * triggers at most one page request.
     */
    private boolean loadingMore=true;
    /**
     * cachedCount is the favorites count seen at view creation or at the last rebind; newCount is
     * the value just read for comparison.
     */
    int cachedCount,newCount;
    FavDatabase database;
    ProgressBar progressBar;
    /** Failed tries of the current page, at most three in a row. */
    int retries;

    public LiveFragment() {
        // Required empty public constructor
    }

    /**
     * Any earlier listener is removed first, so calling this after every parsed page leaves
     * exactly one pagination listener on the list.
     */
    private void setupPagination() {
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // A new drag re-arms the end check, so a list resting at its end does not trigger
                // again until the user drags.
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
                    // Example: 20 items, first visible position 16 and 4 children laid out gives
                    // 16 + 4 = 20, so the next page is considered; first visible 14 gives 18 and
                    // nothing happens.
                    if (( visibleCount + firstVisibleItem ) == totalCount ) {
                        loadingMore=false;
                        // With totalPages 2 only page 2 is fetched; after that the check just
                        // clears the gate.
                        if (totalPages>currentPage){
                            currentPage++;
                            // The URL is kept in liveUrl, so a resend from the error listener asks
                            // for this same page.
                            liveUrl = AppFile.imageListUrl+"live.php?currentpage="+currentPage;
                            loadLiveData();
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
        // Preselection happens before the listener is attached, so it does not save or restart;
        // any other stored value leaves both buttons unchecked.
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
                // Finishing and restarting with the same intent, transitions off, rebuilds this
                // fragment so onCreateView reads the new type.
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
     * Assigned before the dialog is shown, so the checked-change listener can dismiss it.
     */
    AlertDialog alertDialog;

    /**
     * Appends one page of the "live" array to items; unlike the explore screen there is no header
     * item. A JSONException stops parsing at that entry, keeping earlier ones, and the adapter is
     * still notified and pagination set up.
     */
    public void parseItems(JSONObject jsonObject){
        JSONArray imageArray;
        try {
            imageArray = jsonObject.getJSONArray("live");

            for (int i = 0; i < imageArray.length(); i++) {
                // Pages with at least seven entries get one ad slot each, unless debug mode is on.
                if (i==6){
                    // An ad item goes before the seventh wallpaper unless ads are turned off
                    if (!AppFile.debugMode){
                        WallpaperItem adItem = new WallpaperItem();
                        adItem.setViewType(2);
                        items.add(adItem);
                    }
                    WallpaperItem objectItem = new WallpaperItem();
                    JSONObject imgObject = imageArray.getJSONObject(i);
                    String imgUrl = imgObject.getString("img");
                    String category = imgObject.getString("category");
                    String downloads = imgObject.getString("downloads");
                    // The entry's "thumb" field is what gets stored as the item's description.
                    String description = imgObject.getString("thumb");
                    String size = imgObject.getString("size");
                    String id = imgObject.getString("id");
                    int proFlag = imgObject.getInt("pro");
                    String res = imgObject.getString("res");

                    objectItem.setImage(imgUrl);
                    objectItem.setCategory(category);
                    objectItem.setDescription(description);
                    objectItem.setDownloads(downloads);
                    objectItem.setSize(size);
                    objectItem.setPro(proFlag);
                    objectItem.setId(id);
                    objectItem.setResolution(res);
                    // View type 1 makes the span lookup give this item one of the two columns.
                    objectItem.setViewType(1);

                        items.add(objectItem);


                }else {
                    WallpaperItem objectItem = new WallpaperItem();
                    JSONObject imgObject = imageArray.getJSONObject(i);
                    String imgUrl = imgObject.getString("img");
                    String category = imgObject.getString("category");
                    String downloads = imgObject.getString("downloads");
                    String description = imgObject.getString("thumb");
                    String size = imgObject.getString("size");
                    int proFlag = imgObject.getInt("pro");
                    String res = imgObject.getString("res");
                    String id = imgObject.getString("id");

                    objectItem.setImage(imgUrl);
                    objectItem.setCategory(category);
                    objectItem.setDescription(description);
                    objectItem.setDownloads(downloads);
                    objectItem.setSize(size);
                    objectItem.setId(id);
                    objectItem.setResolution(res);
                    objectItem.setPro(proFlag);
                    objectItem.setViewType(1);
                    items.add(objectItem);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Rebinds every row, including those from earlier pages.
        adapter.notifyDataSetChanged();
        setupPagination();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    /**
     * Queues one POST for the current liveUrl; success resets retries, stores the page total and
     * parses the body, while errors resend or roll currentPage back.
     */
    public void loadLiveData(){
        // Method 1 is POST, so the key parameter is sent in the body
        PagedRequest liveRequest=new PagedRequest(com.android.volley.Request.Method.POST, liveUrl, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                loadLayout.setVisibility(RelativeLayout.GONE);
                progressBar.setVisibility(View.GONE);
                // A success gives the next page a fresh three tries.
                retries = 0;
                try{
                    // The page count is read from a response header and refreshed on every page.
                    String stringNumber = response.headers.get("pages");
                    totalPages = Integer.parseInt(stringNumber);
                    // A body that is not valid JSON stops here, so no items are added and no
                    // pagination listener is set up.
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
                    loadLiveData();
                } else {
                    retries = 0;
                    currentPage--;
                }
                // Loading views are hidden on every error, even when a resend follows.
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
        // Volley waits 30 seconds per try and retries up to three times before the error listener
        // runs; each resend from that listener starts this cycle again.
        liveRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1.0f));
        // A single queue is created on first use and reused for later pages.
        if (requestQueue==null){
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        }
        requestQueue.add(liveRequest);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                          Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Uses the pro menu; debug mode hides its pro item.
        inflater.inflate(R.menu.pro_menu, menu);
        if (AppFile.debugMode){
            proItem = menu.findItem(R.id.pro_button);
            proItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_live, container, false);

        setHasOptionsMenu(true);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // Defaults to "note10"; it only preselects the dialog's radio button.
        deviceType = prefs.getString("type","note10");
        database = new FavDatabase(getActivity());
        // Baseline favorites count that setUserVisibleHint compares against.
        cachedCount = database.count();
        items = new ArrayList<>();
        // A new view starts again from the first page.
        liveUrl = AppFile.imageListUrl+"live.php";
        currentPage = 1;
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);
        loadLayout = rootView.findViewById(R.id.loadItemsLayout_recyclerView);
        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(),2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // adapter is assigned below; the lookup only runs during layout, after setAdapter.
                switch (adapter.getItemViewType(position)) {
                    case 1: return 1; // wallpaper items take 1 column
                    default: return 2; // other view types take the full width
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        adapter = new FeedAdapter(items,getActivity());
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();

        // Turns off the default animator's change crossfade for rows rebound in place.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }

        // The full-screen spinner covers the first load; later pages show loadLayout instead.
        progressBar.setVisibility(View.VISIBLE);

        loadLiveData();

        return rootView;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the pro item starts an activity, and edit opens the dialog; any other item is also
        // reported as handled.
        if (item.getItemId()==R.id.pro_button){
            Intent intent = new Intent(getContext(),Pro_details.class);
            startActivity(intent);
            getActivity().overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
        }else if(item.getItemId()==R.id.edit){
            showDeviceDialog();
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity!=null){
                // Example: 5 favorites at view creation and 6 now differ, so the list is rebound
                // and 6 becomes the new baseline; an unchanged count skips the rebind.
                newCount = database.count();
                if (cachedCount!=newCount){
                    cachedCount=newCount;
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume, whatever the favorites count; adapter exists here because
        // onCreateView runs before onResume.
        adapter.notifyDataSetChanged();
    }
}
