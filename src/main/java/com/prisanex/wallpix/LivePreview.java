/*
 * Shows one live wallpaper's details from the launching intent's extras and lets the user save its
 * file. onCreate reads the extras once into fields, fills the views, paints the root with the
 * passed colour and the card with a shade derived from it, and loads the thumbnail with Glide. A
 * save tap goes through onClick, which either asks for storage permission, starts DownloadTask for
 * fileUrl, or opens Pro_details. DownloadTask writes the file on a worker thread, then reports on
 * the main thread and on success opens download_loading.
 */
package com.prisanex.wallpix;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Preview of a live wallpaper: its thumbnail (the "desc" extra names it), category, size,
 * downloads and resolution on the "color" background. Save downloads the wallpaper file ("img")
 * the way WallpaperPreview saves a picture and then opens download_loading.
 */
public class LivePreview extends AppCompatActivity implements View.OnClickListener {

    /**
     * Kept after onCreate because onPostExecute checks it again for the "act" key.
     */
    Bundle extras;
    String wallpaperId, imageName, fileUrl, savedFileName;
    int proLevel, themeColor;
    ImageView previewImage;
    TextView categoryView, sizeView, downloadsView, resolutionView;
    Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_preview);

        extras = getIntent().getExtras();
        wallpaperId = extras.getString("id");
        // Bundle.getInt gives 0 when "pro" is missing, so such a wallpaper counts as free in
        // onClick.
        proLevel = extras.getInt("pro");
        imageName = extras.getString("img");
        themeColor = extras.getInt("color");
        // For example img "waves" gives cpanelUrl + "Live/waves".
        fileUrl = AppFile.cpanelUrl + "Live/" + imageName;

        previewImage = findViewById(R.id.livePreviewImage);
        categoryView = findViewById(R.id.livePreviewCategory);
        sizeView = findViewById(R.id.livePreviewSize);
        downloadsView = findViewById(R.id.livePreviewDownloads);
        resolutionView = findViewById(R.id.livePreviewResolution);
        saveButton = findViewById(R.id.livePreviewSave);

        findViewById(R.id.livePreviewRoot).setBackgroundColor(themeColor);
        // The card colour comes from the same theme colour through WallpaperPreview.darkenColor
        // with factor 0.8f, so both follow the passed colour together.
        findViewById(R.id.livePreviewCard).setBackgroundColor(WallpaperPreview.darkenColor(themeColor, 0.8f));
        categoryView.setText(extras.getString("category"));
        sizeView.setText("SIZE: " + extras.getString("size"));
        downloadsView.setText("DOWNLOADS: " + extras.getString("downloads"));
        resolutionView.setText(extras.getString("res"));

        // The thumbnail comes from the VideoThumb folder under the "desc" extra, not from img; the
        // placeholder shows until it loads.
        Glide.with(this).load(AppFile.cpanelUrl + "VideoThumb/" + extras.getString("desc")).placeholder(R.drawable.place).into(previewImage);

        saveButton.setOnClickListener(this);
    }

    /**
     * As in WallpaperPreview: storage permission first, then free (pro 0 or 4) wallpapers are
     * downloaded and the others lead to the pro offer.
     */
    @Override
    public void onClick(View v) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Only asks for the permission, under request code 200; this branch starts no
            // download.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 200);
        } else if (proLevel == 0 || proLevel == 4 || AppFile.debugMode) {
            // AsyncTask runs doInBackground on a worker thread, then onPostExecute on the main
            // thread with its return value.
            new DownloadTask().execute(fileUrl);
        } else {
            startActivity(new Intent(getApplicationContext(), Pro_details.class));
        }
    }

    /**
     * Saves the file under WallPix on external storage as "wallpix" + its name. Returns null on
     * success, or the error.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... sUrl) {
            // Declared outside the try so finally can disconnect it; it stays null if
            // openConnection throws.
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(sUrl[0]).openConnection();
                connection.connect();
                // Any status other than 200 ends the task with a message before a folder or file
                // is touched.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return "Server returned HTTP " + connection.getResponseCode();
                }
                // No separator is added: img "waves" is saved as "wallpixwaves".
                savedFileName = "wallpix" + imageName;
                File saveDir = new File(Environment.getExternalStorageDirectory() + "/WallPix");
                // mkdirs also creates missing parents; its result is not checked, so a failure
                // surfaces as the IOException from FileOutputStream below.
                if (!saveDir.exists())
                    saveDir.mkdirs();
                try (InputStream input = connection.getInputStream();
                     OutputStream output = new FileOutputStream(new File(saveDir, savedFileName))) {
                    byte[] data = new byte[4096];
                    int count;
                    while ((count = input.read(data)) != -1) {
                        // Only count bytes are written, since the last read usually fills the
                        // 4096-byte buffer only partly.
                        output.write(data, 0, count);
                    }
                }
            } catch (IOException e) {
                return e.toString();
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // A null result means success; for any error string the text itself is not shown,
            // every failure gets the same toast.
            if (result != null) {
                Toast.makeText(getApplicationContext(), "Unable to Download, Please try again", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "File downloaded", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getApplicationContext(), download_loading.class);
                if (extras.containsKey("act")) {
                    intent.putExtra("act", 1);
                }
                intent.putExtra("pro", proLevel);
                intent.putExtra("id", wallpaperId);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }
        }
    }
}
