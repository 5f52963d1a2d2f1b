/*
 * Binds a list of WallpaperItem models to rows inflated from expanditem_row, each showing a
 * thumbnail, a category title, a color bar, an optional exclusive label and a favorite toggle. On
 * every bind the favorite state is read from FavDatabase, the thumbnail is fetched with Glide, and
 * its averaged, possibly dimmed color is written back to the item and the color bar. Two click
 * handlers are then attached that capture that item. The favorite button inserts or deletes the
 * database row and raises MainActivity.favoritesChanged, and a tap on the row opens
 * WallpaperPreview with the item's fields as extras. The activity, favorites and fadeAnim fields
 * are reassigned on every bind and read later by those handlers.
 */
package com.prisanex.wallpix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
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

public class ExpandItemAdapter extends RecyclerView.Adapter<ExpandItemAdapter.ExpandItemViewHolder>{
    /**
     * Reset to the bound row's context on each bind; the row click handler reads this field when
     * it fires, not a copy taken at bind time.
     */
    public Activity activity;
    List<WallpaperItem> items;
    Context context;
    /**
     * Replaced with a new FavDatabase on every bind, so the favorite handlers of all rows use
     * whichever instance was assigned last.
     */
    FavDatabase favorites;
    Animation fadeAnim;
    boolean favorited;

    public ExpandItemAdapter(List<WallpaperItem> items, Context context) {
        this.items = items;
        this.context = context;
    }

    /**
     * Only the item frame is wired to onClick; the listener is replaced on every bind, so a
     * recycled holder forwards taps to the handler of its current item.
     */
    class ExpandItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail, favButton;
        public TextView titleText, exclusiveLabel;
        public FrameLayout item;
        private OnItemClickListener listener;
        public RelativeLayout colorBar;


        public ExpandItemViewHolder(View v) {
            super(v);
            item = v.findViewById(R.id.item);
            thumbnail = v.findViewById(R.id.expandRowImage);
            titleText = v.findViewById(R.id.rowText);
            colorBar = v.findViewById(R.id.color);
            exclusiveLabel = v.findViewById(R.id.exc);
            favButton = v.findViewById(R.id.favButton);
            item.setOnClickListener(this);
        }

        public void setClickListener(OnItemClickListener itemClickListener) {
            this.listener = itemClickListener;
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a row is being removed; the
            // handler installed at bind ignores the position and uses the item it captured.
            if (listener != null) {
                listener.onItemClick(view, getAdapterPosition());
            }
        }
    }

    /**
     * Returns the color unchanged unless its brightness, weighted 0.2126 red, 0.7152 green and
     * 0.0722 blue on the 0 to 255 scale, is above 230, and in that case scales RGB to 80%. White
     * gives 255 and becomes (204, 204, 204), pure yellow (255, 255, 0) gives about 236.6 and
     * becomes (204, 204, 0), and pure red gives about 54.2 and stays.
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
        // Each scaled channel is rounded, so 255 * 0.8 becomes 204; the caps at 255 only matter
        // for a factor large enough to push a channel past 255.
        int r = Math.round(Color.red(color) * factor);
        int g = Math.round(Color.green(color) * factor);
        int b = Math.round(Color.blue(color) * factor);
        return Color.argb(a,
                Math.min(r, 255),
                Math.min(g, 255),
                Math.min(b, 255));
    }

    @Override
    public ExpandItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expanditem_row, parent, false);
        return new ExpandItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ExpandItemViewHolder holder, int position) {
        // The cast requires the RecyclerView to live in an Activity context, otherwise it throws
        // ClassCastException.
        activity = (Activity) holder.itemView.getContext();

        final WallpaperItem item = items.get(position);
        favorites = new FavDatabase(context);
        fadeAnim = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);

        // Integer.parseInt throws NumberFormatException for an id that is not a decimal integer.
        // Both branches set the icon and the flag because a recycled holder still shows its
        // previous item's icon.
        if (favorites.countById(Integer.parseInt(item.getId())) > 0) {
            holder.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
            item.setFavorite(true);
        } else {
            holder.favButton.setImageResource(R.drawable.ic_favorite_24dp);
            item.setFavorite(false);
        }

        // The thumbnail URL is the server base from AppFile, then the Thumbnails folder, then the
        // item's image name.
        String src = AppFile.cpanelUrl + "Thumbnails/" + item.getImage();

        RequestBuilder<Bitmap> thumb = com.bumptech.glide.Glide.with(context)
                .asBitmap()
                .load(src)
                .placeholder(R.drawable.place);

        // The override does not call super, so the bitmap is set directly here and the color work
        // runs once per successful load; on a failed load the item's color is left as it was.
        thumb.into(new com.bumptech.glide.request.target.BitmapImageViewTarget(holder.thumbnail) {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                holder.thumbnail.setImageBitmap(resource);

                // Average color by scaling down to a single pixel
                Bitmap smallerBitmap = Bitmap.createScaledBitmap(resource, 1, 1, true);
                int pixel = smallerBitmap.getPixel(0, 0);
                // Clean up to avoid memory leak
                smallerBitmap.recycle();

                int dimmedColor = dimBrightColor(pixel);

                // Storing the color on the item lets the row click pass it to WallpaperPreview; a
                // tap before the thumbnail arrives sends whatever color the item held before.
                item.setColor(dimmedColor);
                holder.colorBar.setBackgroundColor(dimmedColor);
            }
        });

        holder.titleText.setText(item.getCategory());
        // Both branches are needed because a recycled row may still show the exclusive label from
        // its previous item.
        if (item.getPro() == 3) {
            holder.exclusiveLabel.setVisibility(View.VISIBLE);
        } else {
            holder.exclusiveLabel.setVisibility(View.GONE);
        }
        // Chooses between delete and insert from the item's own favorite flag, which bind set from
        // the database and each tap flips after writing, so repeated taps alternate.
        holder.favButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String state;
                if (item.isFavorite()) {
                    holder.favButton.startAnimation(fadeAnim);
                    // Delete is keyed by the id string, while insert and countById take it parsed
                    // to int.
                    favorites.deleteFavorite(item.getId());
                    MainActivity.favoritesChanged = true;
                    holder.favButton.setImageResource(R.drawable.ic_favorite_24dp);
                    item.setFavorite(false);
                    favorited = false;
                    state = "true";
                } else {
                    holder.favButton.startAnimation(fadeAnim);
                    // Arguments go in the order image, category, description, downloads, size,
                    // numeric id, pro and resolution.
                    favorites.insertFavorite(item.getImage(), item.getCategory(), item.getDescription(), item.getDownloads(), item.getSize(), Integer.parseInt(item.getId()), item.getPro(), item.getResolution());
                    holder.favButton.setImageResource(R.drawable.ic_favorite_active_24dp);
                    item.setFavorite(true);
                    MainActivity.favoritesChanged = true;
                    favorited = true;
                    state = "false";
                }
                Log.d("state", state);
            }
        });

        // A fresh listener replaces the one from the holder's previous item; it reads the captured
        // item and the activity field only when tapped.
        holder.setClickListener(new OnItemClickListener() {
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
                // Called right after startActivity so the slide animations replace the default
                // transition for this launch.
                activity.overridePendingTransition(R.anim.right_to_left, R.anim.left_to_right);
            }
        });
    }

    @Override
    public int getItemCount() {
        // Every item is a row here, since this adapter has a single row type.
        return items.size();
    }
}
