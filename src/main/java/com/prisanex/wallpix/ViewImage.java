package com.prisanex.wallpix;

import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

/**
 * Shows the picture whose full URL comes in the "img" extra, full screen.
 */
public class ViewImage extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_image);

        ImageView imageView = findViewById(R.id.fullImage);
        Glide.with(this).load(getIntent().getStringExtra("img")).placeholder(R.drawable.place).into(imageView);
    }
}
