/*
 * Shows the wallpapers saved in FavDatabase in a two-column grid and rebuilds that grid whenever
 * the fragment resumes or the pager marks it visible. loadItems reads the store, copies each entry
 * into the shared items list, switches the empty-state layout and attaches a new ExpandAdapter.
 * loadItems only appends, so every caller except onCreateView clears items first. The options menu
 * either opens Pro_details or shows a dialog that saves a device type in the default shared
 * preferences and restarts the host activity. onCreateView has to run first, because it creates
 * the store, the views and the list that loadItems uses.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.prisanex.wallpix.adapter.ExpandAdapter;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class FavouritesFragment extends Fragment {

    MenuItem proMenuItem;

    List<WallpaperItem> items;
    RecyclerView recyclerView;
    ExpandAdapter adapter;
    GridLayoutManager layoutManager;
    ProgressBar progressBar;
    FavDatabase favouritesStore;
    private View rootView;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.pro_menu, menu);
        // With AppFile.debugMode set, the pro button from pro_menu is hidden. Otherwise it stays
        // as inflated.
        if(AppFile.debugMode) {
            proMenuItem = menu.findItem(R.id.pro_button);
            proMenuItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_favourite, container, false);
        // Without this flag the fragment's onCreateOptionsMenu and onOptionsItemSelected are never
        // called.
        setHasOptionsMenu(true);

        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        prefsEditor = prefs.edit();
        // The stored device type falls back to "note10" when none has been saved yet, and
        // showDeviceDialog uses it to preselect a radio button.
        deviceType = prefs.getString("type", "note10");

        // The store, views and list must all be assigned before loadItems runs below, because
        // loadItems uses every one of them.
        favouritesStore = new FavDatabase(getActivity());
        emptyLayout = rootView.findViewById(R.id.fav);
        items = new ArrayList<>();
        recyclerView = rootView.findViewById(R.id.recentRecycler);
        progressBar = rootView.findViewById(R.id.progressBar1);

        recyclerView.setHasFixedSize(true);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(layoutManager);
        // Disable change animations when items are updated
        RecyclerView.ItemAnimator animator = recyclerView.getItemAnimator();
        if (animator instanceof SimpleItemAnimator)
            ((SimpleItemAnimator) animator).setSupportsChangeAnimations(false);

        // loadItems hides the bar again as its first step, so it shows only until the favourites
        // list has been built.
        progressBar.setVisibility(View.VISIBLE);

        loadItems();

        return rootView;
    }

    private final String url = AppFile.imageListUrl + "explore.php";

    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    String deviceType;
    RadioButton device1, device2;
    RadioGroup deviceGroup;
    LinearLayout emptyLayout;

    private void showDeviceDialog() {

        // The content view is passed only so the dialog layout gets matching layout parameters;
        // false keeps the dialog layout from being attached to it.
        ViewGroup viewGroup = getActivity().findViewById(android.R.id.content);
        View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.device_dialog, viewGroup, false);
        deviceGroup = dialogView.findViewById(R.id.radioGrpDevice);
        device1 = dialogView.findViewById(R.id.device1);
        device2 = dialogView.findViewById(R.id.device2);

        // Only the values "note10" and "note20" preselect a button; any other stored value leaves
        // both unchecked.
        if (deviceType.equals("note10")) {
            device1.toggle();
        } else if (deviceType.equals("note20")) {
            device2.toggle();
        }

        deviceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any change of selection saves its value with apply, which writes in the
                // background, and then restarts the activity so the new type is read again in
                // onCreateView.
                if (checkedId == R.id.device1) {
                    prefsEditor.putString("type", "note10");
                    prefsEditor.apply();
                } else if (checkedId == R.id.device2) {
                    prefsEditor.putString("type", "note20");
                    prefsEditor.apply();
                }
                // Restart the activity so the new device type takes effect
                alertDialog.dismiss();
                getActivity().finish();
                // Zero transition animations on both sides make the finish and restart look like a
                // reload rather than a screen change.
                getActivity().overridePendingTransition(0, 0);
                getActivity().startActivity(getActivity().getIntent());
                getActivity().overridePendingTransition(0, 0);
            }
        });

        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
        alert.setView(dialogView);
        alertDialog = alert.create();
        alertDialog.show();
    }

    AlertDialog alertDialog;

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int id = menuItem.getItemId();
        // Every menu item reports itself as handled by returning true, including ids that no case
        // matches.
        switch (id) {
            case R.id.pro_button: {
                Intent intent = new Intent(getContext(), Pro_details.class);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            }
            case R.id.edit: {
                showDeviceDialog();
                break;
            }
        }
        return true;
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);

        // Before the view is created (the pager can mark the first tab visible that early) there is
        // no list yet; onCreateView loads it.
        if (visible && adapter != null) {
            // Without the clear, loadItems would append the favourites again and every entry would
            // appear twice.
            items.clear();
            loadItems();
            adapter.notifyDataSetChanged();
        }
    }

    public void loadItems() {

        progressBar.setVisibility(View.GONE);

        // A non-empty store hides the empty-state layout; an empty store shows it.
        List<WallpaperItem> wallpaper = favouritesStore.getFavorites();
        if (wallpaper.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        for (WallpaperItem item : wallpaper) {
            Log.d("ddd", item.getCategory());
            WallpaperItem wallpaperItem = new WallpaperItem();
            wallpaperItem.setImageUrl(item.getImageUrl());
            wallpaperItem.setCategory(item.getCategory());
            wallpaperItem.setDescription(item.getDescription());
            wallpaperItem.setDownloads(item.getDownloads());
            wallpaperItem.setSize(item.getSize());
            // The copied id comes from getImgId converted to a String, not from the stored item's
            // string id.
            wallpaperItem.setId(String.valueOf(item.getImgId()));
            wallpaperItem.setPro(item.getPro());
            wallpaperItem.setResolution(item.getResolution());
            items.add(wallpaperItem);
        }

        if (items.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

        // Each call binds a fresh adapter to the same items list, so the grid always shows the
        // list as rebuilt above.
        adapter = new ExpandAdapter(items, getActivity());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up favourites added or removed on other screens while
        // this one was hidden.
        items.clear();
        loadItems();
        adapter.notifyDataSetChanged();
    }
}
