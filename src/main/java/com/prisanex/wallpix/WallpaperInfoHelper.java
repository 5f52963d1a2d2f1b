package com.prisanex.wallpix;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

public class WallpaperInfoHelper {
    private static WallpaperInfo currentInfo;
    /**
     * Returns non-null only when a live wallpaper is set. Otherwise the static wallpaper drawable
     * is read and null is returned.
     */
    public static WallpaperInfo getCurrentWallpaperInfo(Context context) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        currentInfo=wallpaperManager.getWallpaperInfo();
        if (currentInfo==null){
            //live wallpaper not set
            BitmapDrawable wallpaperBitmapDrawable = (BitmapDrawable) wallpaperManager.getDrawable();
            wallpaperBitmapDrawable.getBitmap();
            return currentInfo;
        } else{
            return currentInfo;
        }
    }
}
