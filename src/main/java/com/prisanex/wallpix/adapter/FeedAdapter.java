/*
 * Builds a mixed feed of three row kinds chosen from each item's view type: 2 gives a native ad
 * row, 1 a live wallpaper row, and any other value a wallpaper-of-the-day row. Live and
 * wallpaper-of-the-day rows load a thumbnail through Glide, derive a one-pixel color, darken it
 * when bright and store it on the item. A tap on either opens LivePreview with the item's fields
 * and saves the adapter's adCount to default SharedPreferences. Ad rows do their work when the
 * holder is created: they initialize Audience Network and load a NativeAd, whose onAdLoaded
 * callback inflates the ad layout into the shared container and shows it.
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
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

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
import com.prisanex.wallpix.LivePreview;
import com.prisanex.wallpix.R;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class FeedAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Per adapter instance; each tap stores the current value under "adCount" and then increments
     * it, so the first tap stores 1 and the second stores 2.
     */
    int adCount = 1;
    /**
     * Set on each bind and also when an AdViewHolder is created; ad inflation and the ad SDK use
     * it as their context.
     */
    public Activity activity;
    List<WallpaperItem> items;
    /**
     * Both are fetched again on every bind; click handlers read the fields, so they write through
     * the editor from the latest bind.
     */
    SharedPreferences prefs;
    SharedPreferences.Editor prefsEditor;
    private final Context context;
    private LinearLayout adView;
    private NativeAd nativeAd;
    /**
     * Shared by all ad rows: the last AdViewHolder created sets it, and binding an ad inflates
     * into whichever container is stored then.
     */
    private NativeAdLayout adContainer;



    public FeedAdapter(List<WallpaperItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemViewType(int position) {

        // The returned value must be one that onCreateViewHolder maps, so 1 and 2 pick special
        // layouts and anything else gives the wallpaper-of-the-day row.
        return items.get(position).getViewType();

    }

    /**
     * Example: (240,240,200) scores 51.0 + 171.6 + 14.4 = 237.1, above 230, so it becomes
     * (192,192,160); pure green scores 182.4 and stays.
     */
    private int darkenIfBright(int color) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);

        // Compute perceived luminance (standard formula)
        double brightness = 0.2126 * red + 0.7152 * green + 0.0722 * blue;

        // Threshold: if brighter than ~230, darken it
        if (brightness > 230) {
            return scaleColor(color, 0.8f); // 80% of original brightness
        }

        return color; // keep color as is if not too bright
    }

    /**
     * Multiplies each RGB channel by factor with rounding and keeps alpha, e.g. 240 * 0.8 gives
     * 192; the 255 cap only matters for factors above 1.
     */
    private int scaleColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast throws ClassCastException if the row's context is not an Activity.
        this.activity = (Activity) holder.itemView.getContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();

        final WallpaperItem item = items.get(position);


        // Dispatches on the holder class that onCreateViewHolder made; the final else casts to
        // WallOfDayViewHolder, matching every view type other than 1 and 2.
        if (holder instanceof LiveViewHolder) {

           final LiveViewHolder liveViewHolder = (LiveViewHolder) holder;
            AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

            // Live thumbnails come from the VideoThumb folder and are named by the item's desc
            // field, not by img.
            String thumbUrl = AppFile.cpanelUrl + "VideoThumb/" + item.getDesc();
            RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
            requestBuilder.load(thumbUrl);
            requestBuilder.placeholder(R.drawable.place).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(liveViewHolder.thumbnail) {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    liveViewHolder.thumbnail.setImageBitmap(bitmap);

                    // One filtered pixel approximates a single color for the whole frame; the
                    // temporary bitmap is recycled at once, while the displayed one is kept.
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
                    int color = scaled.getPixel(0, 0);
                    scaled.recycle();

                    color = darkenIfBright(color); // make it darker if too bright


                    // Stored on the item so the tap handler can send it as the "color" extra.
                    item.setColor(color);
                    liveViewHolder.colorLayout.setBackgroundColor(color);

                }
            });


            liveViewHolder.title.setText(item.getCategory());

            liveViewHolder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    Intent intent = new Intent(activity, LivePreview.class);
                    intent.putExtra("img", item.getImg());
                    intent.putExtra("category", item.getCategory());
                    intent.putExtra("desc", item.getDesc());
                    intent.putExtra("size", item.getSize());
                    intent.putExtra("downloads", item.getDownloads());
                    intent.putExtra("id", item.getId());
                    intent.putExtra("color", item.getColor());
                    intent.putExtra("pro", item.getPro());
                    intent.putExtra("res", item.getRes());
                    activity.startActivity(intent);
                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    // putInt takes the value before the increment; apply writes it in the
                    // background.
                    prefsEditor.putInt("adCount", adCount++);
                    prefsEditor.apply();
                }
            });

        } else if (holder instanceof AdViewHolder) {


        } else {

            final WallOfDayViewHolder wallOfDayHolder = (WallOfDayViewHolder) holder;
            // This row type names its thumbnail by img in the Thumbnails folder.
            String thumbUrl = AppFile.cpanelUrl + "Thumbnails/" + item.getImg();
            RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
            requestBuilder.load(thumbUrl);
            requestBuilder.placeholder(R.drawable.place).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(wallOfDayHolder.image) {
                @Override
                public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    wallOfDayHolder.image.setImageBitmap(bitmap);

                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
                    int color = scaled.getPixel(0, 0);
                    scaled.recycle();

                    color = darkenIfBright(color); // make it darker if too bright


                    // Only the item receives the color, since this row has no color strip.
                    item.setColor(color);
                }
            });



            wallOfDayHolder.setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    Intent intent = new Intent(context, LivePreview.class);
                    intent.putExtra("img", item.getImg());
                    intent.putExtra("category", item.getCategory());
                    intent.putExtra("desc", item.getDesc());
                    intent.putExtra("size", item.getSize());
                    intent.putExtra("downloads", item.getDownloads());
                    intent.putExtra("id", item.getId());
                    intent.putExtra("color", item.getColor());
                    intent.putExtra("res", item.getRes());
                    // Only this row type adds "act" with value 1; live rows open the same screen
                    // without it.
                    intent.putExtra("act", 1);
                    intent.putExtra("pro", item.getPro());
                    context.startActivity(intent);
                    activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
                    prefsEditor.putInt("adCount", adCount++);
                    prefsEditor.apply();
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Each branch inflates the layout for one view type and wraps it in the matching holder
        // class.
        if (viewType == 2) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());

            // Inflate the custom layout
            View view = inflater.inflate(R.layout.recyclerad, parent, false);

            // Return a new holder instance
            return new FeedAdapter.AdViewHolder(view);
        } else if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.live_row, parent, false);

            // Return a new holder instance
            return new LiveViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.wallday, parent, false);

            // Return a new holder instance
            return new WallOfDayViewHolder(view);
        }
    }

    /**
     * Fills the ad layout from the ad's metadata; unregisterView first clears the ad's earlier
     * view registration, and registerViewForInteraction at the end registers the new views.
     */
    private void bindNativeAd(NativeAd nativeAd, View adItemView) {
        // Unregister last ad
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.fb_native, adContainer, false);
        // Each call adds the newly inflated layout to the shared container as a new child.
        adContainer.addView(adView);

        // Add the AdChoices icon
        LinearLayout adChoicesContainer = adItemView.findViewById(R.id.ad_choices_container);
        // The ad choices slot is looked up in the row view, not in the inflated ad layout, and is
        // cleared first so it holds one options view.
        AdOptionsView adOptionsView = new AdOptionsView(activity, nativeAd, adContainer);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adView.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adView.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button are passed as clickable views.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(
                adView,
                nativeAdMedia,
                nativeAdIcon,
                clickableViews);
    }



    /**
     * Creates a new NativeAd and stores it in the shared field before loading, so that the
     * onAdLoaded check can compare a callback's ad against the most recent request.
     */
    private void loadNativeAd(final View adItemView, CardView customAdCard) {
        nativeAd = new NativeAd(activity, "YOUR_PLACEMENT_ID");

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("Example", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("Example", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                Log.d("Example", "Native ad is loaded and ready to be displayed!");
                // Ignore an ad that is not the current one
                if (nativeAd == null || nativeAd != ad) {
                    // An ad from an earlier request, replaced by a later ad holder, is dropped
                    // here instead of being bound.
                    return;
                }
                // Inflate Native Ad into Container
                bindNativeAd(nativeAd, adItemView);
                // Set the AdContainer to visible
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("Example", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("Example", "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }

    /**
     * Only the outer layout forwards clicks, and the listener gets the adapter position at click
     * time.
     */
    public static class WallOfDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView image;
        public RelativeLayout layout;


        private OnItemClickListener listener;

        WallOfDayViewHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.wallofDayLayout);
            image = v.findViewById(R.id.wallofDay);

            layout.setOnClickListener(this);

        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Clicks on the item FrameLayout are forwarded to the listener set at bind time.
     */
    public static class LiveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public ImageView thumbnail;
        public FrameLayout item;
        public TextView title;
        public RelativeLayout colorLayout;


        private OnItemClickListener listener;

        LiveViewHolder(View v) {
            super(v);

            item = v.findViewById(R.id.item);
            thumbnail = v.findViewById(R.id.expandRowImage);
            title = v.findViewById(R.id.rowText);
            colorLayout = v.findViewById(R.id.color);
            ImageView favButton = v.findViewById(R.id.favButton);


            item.setOnClickListener(this);

        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }



    /**
     * An inner class because it writes the adapter's adContainer and activity fields;
     * onBindViewHolder does nothing for this type, so all the ad work happens here at creation.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public CardView cardView;

        AdViewHolder(View v) {
            super(v);
            // Locate the ad container in your layout
             adContainer = v.findViewById(R.id.native_ad_container);


            // The holder may be created before any bind, so the activity is taken from the view here
            // as onBindViewHolder does.
            activity = (Activity) v.getContext();
            // Audience Network is initialized before the NativeAd is created, and this runs for
            // every ad holder created.
            AudienceNetworkAds.initialize(activity);
            AudienceNetworkAds.isInAdsProcess(activity);
            // Continue to load the ad and show it when it's loaded
            loadNativeAd(v, cardView);

        }
    }

    @Override
    public int getItemCount() {
        // Counts ad rows too, since they are entries in the same item list.
        return items.size();
    }


}
