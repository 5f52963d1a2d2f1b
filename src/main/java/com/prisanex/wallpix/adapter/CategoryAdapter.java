/*
 * Shows categories as rows, each with the category name and a thumbnail that Glide loads from the
 * server's CatThumbnails folder. onCreateViewHolder inflates a row, and its holder wires the row
 * layout's clicks once. onBindViewHolder fills the row and replaces the holder's listener, which
 * gets the adapter position at click time. A click starts the originals screen for position 0 and
 * the category screen otherwise, passes the category name under "name", then sets a fade
 * transition on the activity taken from the row view.
 */
package com.prisanex.wallpix.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.RequestBuilder;

import com.prisanex.wallpix.AppFile;
import com.prisanex.wallpix.R;
import com.prisanex.wallpix.ViewCategory;
import com.prisanex.wallpix.WallpixOriginals;
import com.prisanex.wallpix.model.Category;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {

    /**
     * Reassigned on every bind from the row view's context cast to Activity; the click listener
     * uses it to set the transition, so rows must be hosted in an Activity context.
     */
    public Activity activity;
    Context context;
    /**
     * The constructor keeps the caller's list reference, so getItemCount and binding read the
     * caller's current contents.
     */
    List<Category> categories;

    public CategoryAdapter(List<Category> categories, Context context) {
        this.categories = categories;
        this.context = context;
    }


    @Override
    public void onBindViewHolder(CategoryViewHolder holder, int position) {

        // The cast throws ClassCastException if the row's context is not an Activity.
        activity = (Activity) holder.itemView.getContext();

        final Category category = categories.get(position);
        // Glide is tied to the constructor's context, not to the row; e.g. a thumbnail "a.jpg"
        // loads cpanelUrl + "CatThumbnails/a.jpg", with landplace shown until it arrives.
        RequestBuilder<Bitmap> requestBuilder = com.bumptech.glide.Glide.with(context).asBitmap();
        requestBuilder.load(AppFile.cpanelUrl + "CatThumbnails/" + category.getThumbnail());
        requestBuilder.placeholder(R.drawable.landplace).into(holder.thumbnail);


        holder.title.setText(category.getName());
        // Replacing the listener on each bind keeps a recycled holder pointing at the category it
        // last showed.
        holder.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

                // The first category opens the originals screen
                Intent intent;
                // The position tested is the one at click time, so 0 means whichever category sits
                // first in the list then.
                if (position != 0) {
                    intent = new Intent(context, ViewCategory.class);
                } else {
                    intent = new Intent(context, WallpixOriginals.class);
                }
                intent.putExtra("name", category.getName());
                context.startActivity(intent);
                // Called after startActivity so that it applies to this launch.
                activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        });
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    @Override
    public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // Inflate the custom layout
        View view = inflater.inflate(R.layout.categories_row, parent, false);

        // Return a new holder instance
        return new CategoryViewHolder(view);
    }

    class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public RelativeLayout layout;
        public ImageView thumbnail;
        public TextView  title;

        private OnItemClickListener listener;

        /**
         * Clicks are wired once at creation; binding only swaps the listener the holder forwards
         * them to.
         */
        public CategoryViewHolder(View v) {
            super(v);

            layout = v.findViewById(R.id.layout);
            thumbnail = v.findViewById(R.id.categories_imageview);
            title = v.findViewById(R.id.categories_textview);
            layout.setOnClickListener(this);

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
