/*
 * Feeds a mixed list to a RecyclerView, choosing among three row kinds by each item's viewType: 2
 * for a native ad card, 1 for an expandable wallpaper row, and any other value for a wall-of-day
 * tile. Expand rows get favorites from FavDatabase, a Glide thumbnail whose averaged and dimmed
 * color is stored on the item, and a tap that opens WallpaperPreview. Wall-of-day tiles load their
 * thumbnail and color the same way and open WallpaperPreview with an extra act value. Ad rows
 * start loading an Audience Network native ad when the holder is constructed and do nothing at
 * bind. Taps on both wallpaper kinds also save a per-adapter counter into default shared
 * preferences under adCount.
 */
package com.prisanex.wallpix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.prisanex.wallpix.AppFile;
import com.prisanex.wallpix.FavDatabase;
import com.prisanex.wallpix.MainActivity;
import com.prisanex.wallpix.R;
import com.prisanex.wallpix.WallpaperPreview;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Reassigned from the view context both when an ad holder is created and on every bind; ad
     * loading, the intents and overridePendingTransition all read the latest value.
     */
    public Activity activity;
    List<WallpaperItem> items;
    /**
     * Starts at 1 for each adapter instance; each tap on an expand or wall-of-day row writes the
     * current value and then increments it, so taps write 1, 2, 3 and so on, and a new adapter
     * starts again at 1.
     */
    int adCount = 1;

    /**
     * Both preference fields are fetched again on every bind; the click handlers read them when
     * they fire.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Replaced with a new FavDatabase on each expand-row bind and shared by every row's favorite
     * handler.
     */
    FavDatabase favorites;
    Animation fadeAnim;
    boolean favorited;
    private final Context context;

    public WallpaperAdapter(List<WallpaperItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * One container, layout and ad per adapter rather than per ad holder: each AdViewHolder
     * constructor and each loadNativeAd call overwrites them, so ad callbacks act on the container
     * of the most recently created ad holder.
     */
    private NativeAdLayout adContainer;
    private LinearLayout adLayout;
    private NativeAd nativeAd;

    /**
     * Taps anywhere in the wallofDayLayout container go through onClick to the listener set at
     * bind.
     */
    public static class WallOfDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout container;
        public ImageView thumbnail;
        private OnItemClickListener listener;

        WallOfDayViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.wallofDayLayout);
            thumbnail = v.findViewById(R.id.wallofDay);
            container.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Non-static because its constructor writes the adapter's adContainer and activity fields and
     * calls loadNativeAd; each creation of this holder starts a new ad request, while binding it
     * later does nothing.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public CardView adCard;

        AdViewHolder(View v) {
            super(v);
            adContainer = v.findViewById(R.id.native_ad_container);
            // The holder may be created before any bind, so the activity is taken from the view.
            activity = (Activity) v.getContext();
            // Initializes the Audience Network SDK before loadNativeAd creates the NativeAd.
            AudienceNetworkAds.initialize(activity);
            AudienceNetworkAds.isInAdsProcess(activity);
            loadNativeAd(v, adCard);
        }
    }

    /**
     * Uses the same view ids as the row in ExpandItemAdapter; only the item frame forwards taps,
     * and the listener is replaced on every bind.
     */
    public static class ExpandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail, favButton;
        public TextView titleText, exclusiveLabel;
        public RelativeLayout colorBar;
        public FrameLayout item;
        private OnItemClickListener listener;

        ExpandViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            thumbnail = v.findViewById(R.id.expandRowImage);
            titleText = v.findViewById(R.id.rowText);
            exclusiveLabel = v.findViewById(R.id.exc);
            colorBar = v.findViewById(R.id.color);
            favButton = v.findViewById(R.id.favButton);
            item.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Keeps the color unless its weighted brightness 0.2126 R + 0.7152 G + 0.0722 B exceeds 230,
     * and in that case scales RGB to 80%. For example, (250, 240, 200) gives about 239.2 and
     * becomes (200, 192, 160), while (200, 200, 200) gives 200 and stays.
     */
    private int dimBrightColor(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        double brightness = (0.2126 * r) + (0.7152 * g) + (0.0722 * b);
        if (brightness > 230) {
            return scaleColor(color, 0.8f); // dim by 20%
        }
        return color;
    }

    // Scale the RGB channels by factor, keeping the original alpha
    private int scaleColor(int color, float factor) {
        int a = Color.alpha(color);
        // Each channel is rounded after scaling; the caps at 255 only matter for a factor large
        // enough to push a channel over it.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    @Override
    public int getItemCount() {
        // Ad and wall-of-day entries are counted too, since they are items in the same list.
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every branch below assigns a holder, so the null start never reaches the caller.
        RecyclerView.ViewHolder viewHolder = null;
        View view;

        // The layout and holder come only from the value getItemViewType returned; every value
        // other than 1 and 2 yields a wall-of-day tile.
        if (viewType == 2) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerad, parent, false);
            // Constructing this holder already triggers the ad request.
            viewHolder = new AdViewHolder(view);
        } else if (viewType == 1){
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expanditem_row, parent, false);
            viewHolder = new ExpandViewHolder(view);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallday, parent, false);
            viewHolder = new WallOfDayViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
        // Requires an Activity context; the cast throws ClassCastException otherwise.
        activity = (Activity) viewHolder.itemView.getContext();
        // The preferences and their editor are kept in fields that the row click handlers use
        // later.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        final WallpaperItem item = items.get(position);

        if (viewHolder instanceof ExpandViewHolder) {
            final ExpandViewHolder expand = (ExpandViewHolder) viewHolder;
            favorites = new FavDatabase(context);

            fadeAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

            // Integer.parseInt throws NumberFormatException for a non-numeric id. Both branches
            // are needed so a recycled row drops the previous item's icon and flag.
            if (favorites.countById(Integer.parseInt(item.getId())) > 0) {
                expand.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
                item.setFavorite(true);
            } else {
                expand.favButton.setImageResource(R.drawable.ic_favorite_24dp);
                item.setFavorite(false);
            }

            // The thumbnail URL is the server base from AppFile, then the Thumbnails folder, then
            // the image name.
            String src = AppFile.cpanelUrl + "Thumbnails/" + item.getImage();

            com.bumptech.glide.RequestBuilder<Bitmap> thumb = com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(src)
                    .placeholder(R.drawable.place);

            // No super call, so the bitmap is set here and the color is computed once per
            // successful load.
            thumb.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(expand.thumbnail) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    expand.thumbnail.setImageBitmap(resource);

                    // Average color by scaling down to a single pixel
                    Bitmap smallerBitmap = Bitmap.createScaledBitmap(resource, 1, 1, true);
                    int pixel = smallerBitmap.getPixel(0, 0);
                    // Clean up to avoid memory leak
                    smallerBitmap.recycle();

                    int dimmedColor = dimBrightColor(pixel);

                    // Saved on the item for the preview intent; a tap before the load finishes
                    // sends the item's earlier color.
                    item.setColor(dimmedColor);
                    expand.colorBar.setBackgroundColor(dimmedColor);
                }
            });

            // Only items whose pro value is 3 show the exclusive label. The GONE branch is needed to
            // hide it again on a recycled row.
            if (item.getPro() == 3) {
                expand.exclusiveLabel.setVisibility(View.VISIBLE);
            } else {
                expand.exclusiveLabel.setVisibility(View.GONE);
            }
            expand.titleText.setText(item.getCategory());
            // Chooses delete or insert from the item's favorite flag, which bind set from the
            // database and each tap flips after writing.
            expand.favButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String state;
                    if (item.isFavorite()) {
                        expand.favButton.startAnimation(fadeAnim);
                        // Delete is keyed by the id string, while insert and countById take the
                        // parsed int.
                        favorites.deleteFavorite(item.getId());
                        MainActivity.favoritesChanged = true;
                        expand.favButton.setImageResource(R.drawable.ic_favorite_24dp);
                        item.setFavorite(false);
                        favorited = false;
                        state = "true";
                    } else {
                        expand.favButton.startAnimation(fadeAnim);
                        favorites.insertFavorite(item.getImage(), item.getCategory(), item.getDescription(), item.getDownloads(), item.getSize(), Integer.parseInt(item.getId()), item.getPro(), item.getResolution());
                        expand.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
                        item.setFavorite(true);
                        MainActivity.favoritesChanged = true;
                        favorited = true;
                        state = "false";
                    }
                    Log.d("state", state);
                }
            });

            // Replaces the previous item's listener on this holder; the handler reads item,
            // activity and prefsEditor when tapped.
            expand.setClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(activity, WallpaperPreview.class);
                    intent.putExtra("img", item.getImage());
                    intent.putExtra("category", item.getCategory());
                    intent.putExtra("desc", item.getDescription());
                    intent.putExtra("size", item.getSize());
                    intent.putExtra("downloads", item.getDownloads());
                    intent.putExtra("id", item.getId());
                    intent.putExtra("color", item.getColor());
                    intent.putExtra("pro", item.getPro());
                    intent.putExtra("res", item.getResolution());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

                    // Post-increment stores the current count and then adds one, so the first tap
                    // writes 1 and leaves the field at 2; apply saves in the background without
                    // blocking the tap.
                    prefsEditor.putInt("adCount", adCount++);
                    prefsEditor.apply();
                }
            });
        } else if (viewHolder instanceof AdViewHolder) {
                    }
        else {
            // Every holder that is neither an ExpandViewHolder nor an AdViewHolder is a
            // WallOfDayViewHolder, matching the else branch of onCreateViewHolder; ad rows need
            // nothing at bind because their constructor already started the ad request.
            final WallOfDayViewHolder wallDay = (WallOfDayViewHolder) viewHolder;
            String url = AppFile.cpanelUrl + "Thumbnails/" + item.getImage();

            com.bumptech.glide.RequestBuilder<Bitmap> thumb = com.bumptech.glide.Glide.with(context)
                    .asBitmap()
                    .load(url)
                    .placeholder(R.drawable.place);

            // Unlike expand rows, the color is drawn on no view here and is only stored on the
            // item for the preview intent.
            thumb.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(wallDay.thumbnail) {
                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    wallDay.thumbnail.setImageBitmap(resource);
                    Bitmap bitmap = Bitmap.createScaledBitmap(resource, 1, 1, true);
                    int pixel = bitmap.getPixel(0, 0);
                    bitmap.recycle();
                    int dimmedColor = dimBrightColor(pixel);

                    item.setColor(dimmedColor);
                }
            });

            // Sends the same extras as expand rows plus act set to 1.
            wallDay.setClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Intent intent = new Intent(context, WallpaperPreview.class);
                    intent.putExtra("img", item.getImage());
                    intent.putExtra("category", item.getCategory());
                    intent.putExtra("desc", item.getDescription());
                    intent.putExtra("size", item.getSize());
                    intent.putExtra("downloads", item.getDownloads());
                    intent.putExtra("id", item.getId());
                    intent.putExtra("color", item.getColor());
                    intent.putExtra("res", item.getResolution());
                    intent.putExtra("act", 1);
                    intent.putExtra("pro", item.getPro());
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    // Shares the adCount counter with expand rows, so taps on either kind advance
                    // the same sequence.
                    prefsEditor.putInt("adCount", adCount++);
                    prefsEditor.apply();
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Reads the viewType stored on the model, so the list's contents alone decide where ads
        // and wall-of-day tiles appear.
        return items.get(position).getViewType();
    }

    /**
     * Creates a NativeAd for AppFile.nativeAdId in the shared nativeAd field and requests it with
     * all media cached; on success the listener binds it into the holder's view v and reveals
     * adContainer, while the other callbacks only log.
     */
    private void loadNativeAd(View v, CardView adCard) {
        nativeAd = new NativeAd(activity, AppFile.nativeAdId);

        // Set a listener to get notified when the ad was loaded.
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad error callback
                Log.e("Example", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded, ready to be displayed
                Log.d("Example", "Native ad is loaded and ready to be displayed!");
                // Ignore callbacks for an ad that is not the current one
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                // Inflate Native Ad into Container
                bindAdView(nativeAd, v);
                // Shown only after binding succeeds; if loading fails, the container keeps the
                // visibility its layout gave it.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked callback
                Log.d("Example", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("Example", "Native ad impression logged!");
            }

            @Override
            public void onMediaDownloaded(Ad ad) {

                // Native ad finished downloading all assets
                Log.e("Example", "Native ad finished downloading all assets.");
            }
        });

        // Returns at once; results arrive later through the listener above.
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * Inflates fb_native into adContainer, puts an options view into v's ad_choices_container,
     * fills the text views from the ad, and registers the layout, media view, icon, title and
     * call-to-action button for interaction.
     */
    private void bindAdView(NativeAd ad, View v) {
        // Unregister last ad
        ad.unregisterView();

        LayoutInflater inflater = LayoutInflater.from(activity);
        // Add the Ad view into the ad container
        adLayout = (LinearLayout) inflater.inflate(R.layout.fb_native, adContainer, false);
        // addView appends, so each successful load adds another fb_native layout to the container.
        adContainer.addView(adLayout);

        // Create native UI using the ad metadata.
        LinearLayout adChoicesContainer = v.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, ad, adContainer);
        // Cleared first so only one options view sits in the container, at index 0.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        AdIconView nativeAdIcon = adLayout.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adLayout.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adLayout.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adLayout.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adLayout.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adLayout.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adLayout.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE keeps the button's space in the layout when the ad has no call to action; its
        // text is still set either way.
        nativeAdCallToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and button are made clickable; the media view and icon are passed
        // separately to registerViewForInteraction.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        ad.registerViewForInteraction(
                adLayout,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }
}
