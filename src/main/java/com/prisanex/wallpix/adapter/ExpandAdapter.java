/*
 * Lists wallpaper rows with a thumbnail, a favorite toggle stored in FavDatabase, an exclusive
 * label and a color strip taken from the thumbnail. Each bind looks up the item's id in the
 * favorites database to set the heart icon and the item's favorite flag. It then loads the
 * thumbnail through Glide and, once the bitmap arrives, shrinks it to one pixel to get the strip
 * color, darkening very bright colors. Toggling the heart inserts or deletes the favorite, removes
 * an unfavorited row from the list and sets MainActivity.favoritesChanged. A row tap opens
 * WallpaperPreview with the item's fields, including the derived color, as extras.
 */
package com.prisanex.wallpix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import com.prisanex.wallpix.AppFile;
import com.prisanex.wallpix.FavDatabase;
import com.prisanex.wallpix.MainActivity;
import com.prisanex.wallpix.R;
import com.prisanex.wallpix.WallpaperPreview;
import com.prisanex.wallpix.model.WallpaperItem;

import java.util.List;

public class ExpandAdapter extends RecyclerView.Adapter<ExpandAdapter.ExpandViewHolder> {
    /**
     * Reloaded on each bind and shared by all rows; click handlers read the field, so they play
     * whichever animation was loaded last.
     */
    Animation favAnimation;

    /**
     * A new FavDatabase is stored here on each bind; handlers from earlier binds read the field at
     * click time, so they use the latest instance.
     */
    FavDatabase favoritesDb;
    boolean isFavorite;
    public Activity activity;
    List<WallpaperItem> wallpapers;
    Context context;

    public ExpandAdapter(List<WallpaperItem> wallpapers, Context context) {
        this.wallpapers = wallpapers;
        this.context = context;
    }

    /**
     * Leaves colors at or below the threshold unchanged; e.g. pure yellow (255,255,0) scores 54.2
     * + 182.4 + 0 = 236.6, above 230, and becomes (204,204,0), while pure green scores 182.4 and
     * stays.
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
            // For (250,250,250) the weights sum to 1, so brightness is 250 and each channel
            // becomes 200.
            return scaleColor(color, 0.8f); // 80% of original brightness
        }

        return color; // keep color as is if not too bright
    }

    /**
     * Multiplies each RGB channel by factor with rounding and keeps alpha, e.g. 255 * 0.8 gives
     * 204; the 255 cap only matters for factors above 1.
     */
    private int scaleColor(int color, float factor) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * factor);
        int green = Math.round(Color.green(color) * factor);
        int blue = Math.round(Color.blue(color) * factor);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    @Override
    public void onBindViewHolder(final ExpandViewHolder holder, final int position) {
        // The cast throws ClassCastException if the row's context is not an Activity; the
        // row-click handler needs this field for the transition.
        this.activity = (Activity) holder.itemView.getContext();

        final WallpaperItem item = this.wallpapers.get(position);

        favoritesDb = new FavDatabase(context);

        favAnimation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        // The id string is parsed as an int, so a non-numeric id throws NumberFormatException;
        // setting both branches resets a recycled holder's icon and gives the click handler the
        // state to toggle from.
        if (favoritesDb.countById(Integer.parseInt(item.getId())) > 0) {

            holder.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
            item.setFavorite(true);

        } else {
            holder.favButton.setImageResource(R.drawable.ic_favorite_24dp);
            item.setFavorite(false);

        }

        // e.g. img "b.jpg" loads cpanelUrl + "Thumbnails/b.jpg", with the place drawable shown
        // meanwhile.
        String thumbUrl = AppFile.cpanelUrl + "Thumbnails/" + item.getImg();

        RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
        requestBuilder.load(thumbUrl);
        requestBuilder.placeholder(R.drawable.place).into(new com.bumptech.glide.request.target.BitmapImageViewTarget(holder.thumbnail) {
            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // Overriding onResourceReady replaces the target's default display, so the bitmap
                // is set here by hand.
                holder.thumbnail.setImageBitmap(bitmap);

                // Scaling to one filtered pixel approximates a single color for the whole image;
                // the temporary bitmap is recycled at once, while the displayed bitmap is kept.
                Bitmap scaled = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
                int color = scaled.getPixel(0, 0);
                scaled.recycle();

                color = darkenIfBright(color); // make it darker if too bright

                // Stored on the item so the preview intent can carry it; a tap before the load
                // finishes sends whatever color the item held before.
                item.setColor(color);
                holder.colorLayout.setBackgroundColor(color);

            }
        });

        holder.title.setText(item.getCategory());
        // Only a pro value of 3 shows this label. A recycled row hides it again.
        if(item.getPro() == 3) {
            holder.exclusiveLabel.setVisibility(View.VISIBLE);
        } else {
            holder.exclusiveLabel.setVisibility(View.GONE);
        }

        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The flag set at bind and flipped below decides the branch, so repeated taps
                // alternate delete and insert.
                if (item.isFavorite()) {
                    holder.favButton.startAnimation(favAnimation);
                    favoritesDb.deleteFavorite(item.getId());
                    // Uses the position captured when this row was bound, so an unfavorited row
                    // leaves the list at once.
                    removeItem(position);
                    holder.favButton.setImageResource(R.drawable.ic_favorite_24dp);
                    item.setFavorite(false);
                    isFavorite = false;
                } else {
                    holder.favButton.startAnimation(favAnimation);
                    // The insert takes the id parsed as an int, as countById does, while
                    // deleteFavorite takes the id string.
                    favoritesDb.insertFavorite(item.getImg(), item.getCategory(), item.getDesc(), item.getDownloads(),
                            item.getSize(), Integer.parseInt(item.getId()), item.getPro(), item.getRes());
                    holder.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
                    item.setFavorite(true);
                    isFavorite = true;
                }
                // Set after either branch so that other screens can see the favorites changed.
                MainActivity.favoritesChanged = true;
            }
        });

        // The handler reads the item captured at bind time, so extras reflect the fields as they
        // are at the moment of the tap.
        holder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                Intent wallReal = new Intent(context, WallpaperPreview.class);
                wallReal.putExtra("img", item.getImg());
                wallReal.putExtra("category", item.getCategory());
                wallReal.putExtra("desc", item.getDesc());
                wallReal.putExtra("size", item.getSize());
                wallReal.putExtra("downloads", item.getDownloads());
                wallReal.putExtra("id", item.getId());
                wallReal.putExtra("color", item.getColor());
                wallReal.putExtra("res", item.getRes());
                wallReal.putExtra("pro", item.getPro());
                context.startActivity(wallReal);
                // Called after startActivity so that the slide transition applies to this launch.
                activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });
    }


    @Override
    public ExpandViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.expanditem_row, parent, false);

        // Return a new holder instance
        return new ExpandViewHolder(view);

    }

    /**
     * notifyItemRangeChanged starts at position with a count equal to the new size, which reaches
     * every later row, so they rebind and their handlers capture their shifted positions; e.g.
     * removing index 2 of 5 leaves 4 rows and rebinds from 2.
     */
    public void removeItem(int position) {
        wallpapers.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, wallpapers.size());
    }


    @Override
    public int getItemCount() {
        return wallpapers.size();
    }

    class ExpandViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public FrameLayout item;
        public ImageView thumbnail, favButton;
        public RelativeLayout colorLayout;
        public TextView  title, exclusiveLabel;
        private OnItemClickListener listener;

        public ExpandViewHolder(View v) {
            super(v);


            item = v.findViewById(R.id.item);
            thumbnail = v.findViewById(R.id.expandRowImage);
            title = v.findViewById(R.id.rowText);
            colorLayout = v.findViewById(R.id.color);
            favButton = v.findViewById(R.id.favButton);
            exclusiveLabel = v.findViewById(R.id.exc);
            // Only the outer FrameLayout forwards to the row listener; the heart gets its own
            // listener in bind.
            item.setOnClickListener(this);

        }

        public void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View v) {
            // A click before the first bind has no listener yet and is ignored.
            if (listener != null) {
                listener.onItemClick(v, getAdapterPosition());
            }
        }
    }

}
