// Stand-in for the API 36 class that Robolectric's ShadowWallpaperManager names in its methods;
// android-all 15 (sdk 35) lacks it, so WallpaperManager could not load under Robolectric.
package android.app.wallpaper;

public final class WallpaperDescription {
    private WallpaperDescription() {
    }

    public android.util.SparseArray<android.graphics.Rect> getCropHints() {
        return new android.util.SparseArray<>();
    }
}
