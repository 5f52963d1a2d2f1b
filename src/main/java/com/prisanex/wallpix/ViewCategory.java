package com.prisanex.wallpix;

import android.net.Uri;
import android.os.Bundle;

/**
 * One category's wallpapers, shown and paged like the originals. Only the list's address differs:
 * category.php with the category name from the "name" extra.
 */
public class ViewCategory extends WallpixOriginals {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, which loads the first page from baseUrl.
        baseUrl = AppFile.imageListUrl + "category.php?name=" + Uri.encode(getIntent().getStringExtra("name"));
        pageUrl = baseUrl + "&currentpage=";
        super.onCreate(savedInstanceState);
    }
}
