/*
 * Sends a user-picked picture with a title to the server and shows the reply. The choose button
 * starts an image picker whose result lands in onActivityResult and fills imageUri; the upload
 * button runs upload, which needs both imageUri and a non-blank title, reads the whole picture
 * into memory and posts it as a multipart request through UploadApi. The Retrofit callbacks pass
 * their text to showMessage.
 */
package com.prisanex.wallpix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Community upload: the user picks a picture and gives it a title; it goes to e7upload.php with
 * the "uid" that SignIn stored, and the server's message is shown.
 */
public class UploadWallpaper extends AppCompatActivity {

    static final int PICK_IMAGE = 1;
    /**
     * Stays null until a pick succeeds; a later pick replaces it, and a cancelled pick keeps it.
     */
    Uri imageUri;
    ImageView pictureView;
    EditText titleText;
    Button chooseButton, uploadButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_wallpaper);

        pictureView = findViewById(R.id.uploadPicture);
        titleText = findViewById(R.id.uploadTitle);
        chooseButton = findViewById(R.id.uploadChoose);
        uploadButton = findViewById(R.id.uploadSend);

        chooseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, PICK_IMAGE);
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                upload();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            Glide.with(this).load(imageUri).placeholder(R.drawable.place).into(pictureView);
        }
    }

    void upload() {
        // Trimmed first, so a title of only spaces counts as empty.
        String title = titleText.getText().toString().trim();
        // The picture is checked before the title, so with both missing only the picture toast
        // appears.
        if (imageUri == null) {
            Toast.makeText(this, "Please choose a picture", Toast.LENGTH_SHORT).show();
            return;
        }
        if (title.isEmpty()) {
            Toast.makeText(this, "Please enter a title", Toast.LENGTH_SHORT).show();
            return;
        }

        byte[] bytes;
        // The whole picture is buffered in memory; the input stream closes when the try ends.
        try (InputStream input = getContentResolver().openInputStream(imageUri)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] data = new byte[4096];
            int count;
            while ((count = input.read(data)) != -1) {
                output.write(data, 0, count);
            }
            bytes = output.toByteArray();
        } catch (IOException e) {
            // A read failure stops here, before any request is built.
            Toast.makeText(this, "Unable to read the picture", Toast.LENGTH_SHORT).show();
            return;
        }

        // For a file URI ending in pic.png this gives "pic.png"; it serves as the multipart file
        // name and as a separate text field.
        String fileName = imageUri.getLastPathSegment();
        MultipartBody.Part picture = MultipartBody.Part.createFormData("fileToUpload", fileName,
                RequestBody.create(MediaType.parse("image/*"), bytes));
        MediaType text = MediaType.parse("text/plain");
        // Without a stored "uid" the default is used and the request is still sent.
        String uid = PreferenceManager.getDefaultSharedPreferences(this).getString("uid", "");

        // A new client is built for each upload.
        UploadApi api = UserApiClient.createClient().create(UploadApi.class);
        // After the picture part, the text parts go in this order: file name, title, uid.
        api.upload(picture, RequestBody.create(text, fileName), RequestBody.create(text, title),
                RequestBody.create(text, uid)).enqueue(new Callback<ApiResponse>() {
            @Override
            public void onResponse(Call<ApiResponse> call, Response<ApiResponse> response) {
                // Retrofit leaves body null for a non-2xx response, which then shows "Upload
                // failed".
                ApiResponse body = response.body();
                showMessage(body != null ? body.getMessage() : "Upload failed");
            }

            @Override
            public void onFailure(Call<ApiResponse> call, Throwable t) {
                // Reached when the request could not be completed or its reply could not be
                // converted.
                showMessage("Upload failed");
            }
        });
    }

    /**
     * Retrofit calls back on the main thread only where it detects Android's VM; elsewhere (e.g.
     * under Robolectric) on its own thread, where a Toast cannot be shown.
     */
    void showMessage(final String message) {
        // runOnUiThread runs the toast at once when already on the main thread and posts it there
        // otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
