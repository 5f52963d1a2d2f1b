/*
 * Feeds a RecyclerView with three kinds of rows, chosen per item by its view type: community rows,
 * wall-of-day rows and native ad rows. onCreateViewHolder inflates the layout for the type.
 * onBindViewHolder loads the thumbnail through Glide, samples one color from it and sets a click
 * handler that opens WallpaperPreview with the item's fields as extras. Ad rows request an
 * Audience Network native ad as soon as their holder is built. The holder and the load callback
 * share the adapter's activity, adLayout, adContainer and nativeAd fields, so the ad is filled
 * into whichever container was set last.
 */
package com.prisanex.wallpix.adapter2;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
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
import com.prisanex.wallpix.FavDatabase;
import com.prisanex.wallpix.R;
import com.prisanex.wallpix.WallpaperPreview;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.ArrayList;
import java.util.List;

public class WallpaperAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing list: its size is the row count, and each entry's view type picks the row layout.
     */
    List<WallpaperItem> items;
    /**
     * Re-fetched on every bind, so a click handler writes through whichever editor the latest bind
     * stored.
     */
    SharedPreferences.Editor prefsEditor;
    SharedPreferences prefs;
    /**
     * Holds the most recent ad request; onAdLoaded ignores callbacks for any other ad.
     */
    private NativeAd nativeAd;
    /**
     * Set from a view's context both when an ad holder is built and on every bind; used to start
     * the preview and to build ad views.
     */
    public Activity activity;
    FavDatabase favorites;
    private final Context context;
    /**
     * Starts at 1 for each adapter instance and is never read back from preferences, so a new
     * adapter starts counting again at 1.
     */
    int adCount = 1;

    public WallpaperAdapter(List<WallpaperItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Inflates a fresh fb_native view into adLayout, fills it with the ad's text and registers it
     * so the SDK tracks clicks and impressions. adLayout must already be set by an AdViewHolder
     * before this runs.
     */
    private void bindAdView(NativeAd ad, View view) {
        // Detaches the ad from any views it was registered on earlier, so the registration at the
        // end is the only one.
        ad.unregisterView();
        LayoutInflater inflater = LayoutInflater.from(activity);
        adContainer = (LinearLayout) inflater.inflate(R.layout.fb_native, adLayout, false);
        adLayout.addView(adContainer);
        // The ad-choices slot is looked up in the holder's root view, while the other views come
        // from the newly inflated adContainer.
        LinearLayout adChoicesContainer = view.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(activity, ad, adLayout);
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);
        AdIconView nativeAdIcon = adContainer.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = adContainer.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = adContainer.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = adContainer.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = adContainer.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = adContainer.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = adContainer.findViewById(R.id.native_ad_call_to_action);

        nativeAdTitle.setText(ad.getAdvertiserName());
        nativeAdBody.setText(ad.getAdBodyText());
        nativeAdSocialContext.setText(ad.getAdSocialContext());
        // INVISIBLE rather than GONE keeps the button's space in the layout.
        nativeAdCallToAction.setVisibility(
                ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(ad.getAdCallToAction());
        sponsoredLabel.setText(ad.getSponsoredTranslation());

        // Only the title and the call-to-action button take ad clicks; media and icon views are
        // passed to the registration separately.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        ad.registerViewForInteraction(adContainer, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Container of the most recently created ad holder; bindAdView inflates into it.
     */
    private NativeAdLayout adLayout;
    private LinearLayout adContainer;

    /**
     * Each call replaces nativeAd with a new request, and the result arrives later on the
     * listener.
     */
    private void loadNativeAd(View view, CardView cardView) {
        nativeAd = new NativeAd(activity, AppFile.nativeAdId);
        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                Log.e("Example", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Example", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d("Example", "Native ad is loaded and ready to be displayed!");
                // A callback from an earlier request, whose NativeAd has since been replaced, is
                // dropped.
                if (nativeAd == null || nativeAd != ad) {
                    return;
                }
                bindAdView(nativeAd, view);
                // The container is shown only after binding has filled it.
                adLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d("Example", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d("Example", "Native ad impression logged!");
            }
        });
        nativeAd.loadAd(NativeAdBase.MediaCacheFlag.ALL);
    }

    // Darken color if its weighted luminance is > 230
    private int darkenIfBright(int color) {
        // Example: pure yellow (255,255,0) gives 0.2126*255 + 0.7152*255 = 236.6, which is above
        // 230, so it becomes (204,204,0). Mid gray (128,128,128) gives 128 and is returned
        // unchanged.
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int a = Color.alpha(color);

        double brightness = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        return brightness > 230 ? scaleColor(color, 0.8f) : color;
    }

    // Scales RGB values by the given factor (capped at 255), but keeps alpha untouched
    private int scaleColor(int color, float factor) {
        int a = Color.alpha(color);
        // Example: with factor 0.8 a channel of 255 becomes 204. The 255 cap only matters for
        // factors above 1.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Each item carries its own view type, which onCreateViewHolder maps to a layout.
        return items.get(position).getViewType();
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The activity comes from the bound row's context and is used later by the click handlers.
        activity = (Activity) holder.itemView.getContext();

        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefsEditor = prefs.edit();
        WallpaperItem item = items.get(position);
        if (holder instanceof CommunityViewHolder) {
            final CommunityViewHolder communityHolder = (CommunityViewHolder) holder;

            // A new FavDatabase is opened on each community bind, and an id count above zero marks
            // the item as a favorite. Integer.parseInt throws NumberFormatException if the id is
            // not numeric.
            favorites = new FavDatabase(context);
            AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
            item.setFavorite(favorites.countById(Integer.parseInt(item.getId())) > 0);
            // Thumbnails are fetched from the Thumbnails folder under AppFile.cpanelUrl, named by
            // the item's image field.
            String imageUrl = AppFile.cpanelUrl+ "Thumbnails/" + item.getImage();

            RequestBuilder<Bitmap> request = Glide.with(context).asBitmap();
            request.load(imageUrl);
            request.placeholder(R.drawable.place)
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(communityHolder.image) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            communityHolder.image.setImageBitmap(resource);

                            // Scaling to 1x1 with filtering reduces the thumbnail to a single
                            // color sample. The scaled copy is recycled at once because only its
                            // pixel is needed.
                            Bitmap scaled = Bitmap.createScaledBitmap(resource, 1, 1, true);
                            int color = scaled.getPixel(0, 0);
                            scaled.recycle();

                            int finalColor = darkenIfBright(color);
                        }
                    });

            item.getPro();
            communityHolder.title.setText(item.getCategory());


            // The handler reads the captured item rather than clickedPosition, so it opens the item that
            // was bound here.
            communityHolder.setOnItemClickListener((view, clickedPosition) -> {
                Intent i = new Intent(activity, WallpaperPreview.class);
                i.putExtra("img", item.getImage());
                i.putExtra("category", item.getCategory());
                i.putExtra("desc", item.getDescription());
                i.putExtra("size", item.getSize());
                i.putExtra("downloads", item.getDownloads());
                i.putExtra("id", item.getId());
                i.putExtra("color", item.getColor());
                i.putExtra("pro",item.getPro());
                i.putExtra("res",item.getResolution());

                activity.startActivity(i);
                activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

                // The post-increment stores the value from before the increment: the first click
                // writes 1 and leaves adCount at 2. apply() writes in the background.
                prefsEditor.putInt("adCount", adCount++);
                prefsEditor.apply();

            });
        } else if (holder instanceof AdViewHolder) {
            // the ad row loads its ad when it is created
        } else {
            final WallOfDayViewHolder wallHolder = (WallOfDayViewHolder) holder;

            String imageUrl = AppFile.cpanelUrl + "Thumbnails/" + item.getImage();
            RequestBuilder<Bitmap> request = Glide.with(context).asBitmap();
            request.load(imageUrl);
            request.placeholder(R.drawable.place)
                    .into(new com.bumptech.glide.request.target.BitmapImageViewTarget(wallHolder.image) {
                        @Override
                        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                            wallHolder.image.setImageBitmap(resource);
                            // Same one-pixel sampling as in the community branch.
                            Bitmap scaled = Bitmap.createScaledBitmap(resource, 1, 1, true);
                            int color = scaled.getPixel(0, 0);
                            scaled.recycle();

                            int finalColor = darkenIfBright(color);
                            // Storing the color on the item means a click after the image has
                            // loaded passes it as the color extra. A click before then passes
                            // whatever color the item already had.
                            item.setColor(finalColor);
                        }
                    });

            wallHolder.setOnItemClickListener((view, clickedPosition) -> {
                // Unlike the community branch, this starts from the adapter's context and adds
                // act=1. The transition still goes through the bound activity.
                Intent i = new Intent(context, WallpaperPreview.class);
                i.putExtra("img", item.getImage());
                i.putExtra("category", item.getCategory());
                i.putExtra("desc", item.getDescription());
                i.putExtra("size", item.getSize());
                i.putExtra("downloads", item.getDownloads());
                i.putExtra("id", item.getId());
                i.putExtra("color", item.getColor());
                i.putExtra("res", item.getResolution());
                i.putExtra("act", 1);
                i.putExtra("pro",item.getPro());
                context.startActivity(i);
                activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);

                // Shares the same counter and key as community clicks, so both row kinds advance
                // one running count.
                prefsEditor.putInt("adCount", adCount++);
                prefsEditor.apply();

            });
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Type 2 inflates the ad row, type 1 the community row, and any other value the
        // wall-of-day row.
        if (viewType == 2) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerad, parent, false);
            return new AdViewHolder(itemView);
        } else if (viewType == 1) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.community_row, parent, false);
            return new CommunityViewHolder(itemView);
        } else {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallday, parent, false);
            return new WallOfDayViewHolder(itemView);
        }
    }


    /**
     * Clicks anywhere on wallofDayLayout are forwarded with the current adapter position. Nothing
     * happens until a bind has set a listener.
     */
    public static class WallOfDayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView image;
        public RelativeLayout layout;
        private OnItemClickListener clickListener;

        WallOfDayViewHolder(View v) {
            super(v);
            layout = v.findViewById(R.id.wallofDayLayout);
            image = v.findViewById(R.id.wallofDay);

            layout.setOnClickListener(this);
        }

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the adapter is
                // updating. The adapter's handlers ignore the position and use the item they
                // captured.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    /**
     * Not static, so its constructor can set the adapter's adLayout and activity before starting
     * the ad load.
     */
    public class AdViewHolder extends RecyclerView.ViewHolder {
        public CardView adCard;

        AdViewHolder(View v) {
            super(v);
            // Overwrites the shared adLayout, so the next successful onAdLoaded fills this
            // holder's container.
            adLayout = v.findViewById(R.id.native_ad_container);
            // The holder may be created before any bind, so the activity is taken from the view.
            activity = (Activity) v.getContext();
            // The SDK is initialized before the request below is made.
            AudienceNetworkAds.initialize(activity);
            AudienceNetworkAds.isInAdsProcess(activity);
            loadNativeAd(v, adCard);
        }
    }



    /**
     * Forwards clicks on the card with the current adapter position, and ignores clicks until a
     * bind sets a listener.
     */
    public static class CommunityViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView title;
        public ImageView image;
        public CardView card;
        private OnItemClickListener clickListener;

        CommunityViewHolder(View v) {
            super(v);
            card = v.findViewById(R.id.item);
            image = v.findViewById(R.id.wallpost);
            title = v.findViewById(R.id.title);

            card.setOnClickListener(this);
        }

        public void setOnItemClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }
}
