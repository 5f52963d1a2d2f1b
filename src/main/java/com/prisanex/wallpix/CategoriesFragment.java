/*
 * Shows a one-column list of categories fetched from a server. onCreateView builds the list,
 * adapter and progress bar, then calls loadCategories, which posts an API key with Volley. The
 * response body goes to parseCategories, which adds a fixed first entry and then one Category per
 * array element to the list the adapter shares. A failed request is sent again through
 * loadCategories up to three times while the fragment is attached; the retries counter is shared
 * across those calls and reset by a success.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.android.volley.VolleyError;

import com.prisanex.wallpix.adapter.CategoryAdapter;
import com.prisanex.wallpix.model.Category;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A simple {@link Fragment} subclass.
 */
public class CategoriesFragment extends Fragment {

    private View rootView;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    GridLayoutManager layoutManager;
    /**
     * Shared with the adapter by reference, so parseCategories only adds to this list and then
     * notifies the adapter.
     */
    List<Category> categories;
    CategoryAdapter adapter;
    String url = AppFile.imageListUrl + "categoryList.php";
    /**
     * Created by the first loadCategories call and reused by every resend.
     */
    com.android.volley.RequestQueue requestQueue;
    /** Failed tries of the current request, at most three in a row. */
    int retries;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The upgrade menu is added only when debugMode is false; otherwise this fragment adds no
        // menu items.
        if (!AppFile.debugMode)
            inflater.inflate(R.menu.pro_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_categories, container, false);
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);
        categories = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);

        recyclerView.setHasFixedSize(true);
        // A span count of 1 makes the grid a single-column list.
        layoutManager = new GridLayoutManager(getActivity(), 1);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new CategoryAdapter(categories, getActivity());
        recyclerView.setAdapter(adapter);
        RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
        // Turning off change animations stops rows from cross-fading when a change to their data
        // is notified.
        if (itemAnimator instanceof SimpleItemAnimator) {
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);
        }
        // Shown until the first response or error arrives.
        progressBar.setVisibility(View.VISIBLE);
        loadCategories();
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.pro_button) {
            startActivity(new Intent(getContext(), Pro_details.class));
            getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    public void parseCategories(JSONObject response) {
        try {
            // If the response has no category array, the exception is thrown here, before the
            // fixed entry is added, so the list stays empty. A bad element later on leaves the
            // entries already added in place.
            JSONArray jsonArray = response.getJSONArray("category");

            // Adding the "Wallpix Originals" entry as the first category
            Category originalsCategory = new Category();
            // The fixed entry always takes position 0, ahead of the server's categories; for
            // example, a three-element array yields four rows.
            originalsCategory.setImage("1565948278-Amoledxp.jpg");
            originalsCategory.setName("Wallpix Originals");
            categories.add(originalsCategory);

            //Parsing Other Category
            for (int i = 0; i < jsonArray.length(); i++) {
                Category category = new Category();
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                String categoryimage = jsonObject.getString("categoryimage");
                String categoryname = jsonObject.getString("categoryname");

                category.setImage(categoryimage);
                category.setName(categoryname);
                categories.add(category);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs even after a parse error, so whatever was added before the error is shown.
        adapter.notifyDataSetChanged();
    }

    public void loadCategories() {
        // posts the params from getParams()
        com.android.volley.Request<PagedRequest.PagedResponse> pagedRequest = new PagedRequest(com.android.volley.Request.Method.POST, url, new com.android.volley.Response.Listener<PagedRequest.PagedResponse>() {
            @Override
            public void onResponse(PagedRequest.PagedResponse response) {
                progressBar.setVisibility(View.GONE);
                retries = 0;
                try {
                    // A body that is not valid JSON is only logged and leaves the list unchanged.
                    JSONObject jsonObject = new JSONObject(response.body);
                    parseCategories(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the same request is sent again, at most three times and only while the
                // fragment is attached.
                if (isAdded() && ++retries <= 3)
                    loadCategories();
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
        // 30000 ms timeout, up to 3 Volley-level retries and a backoff multiplier of 1, so every
        // attempt keeps the 30-second timeout. The error listener runs once Volley stops retrying.
        pagedRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(30000, 3, 1));
        if (requestQueue == null) {
            requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(getActivity());
        }
        requestQueue.add(pagedRequest);
    }
}
