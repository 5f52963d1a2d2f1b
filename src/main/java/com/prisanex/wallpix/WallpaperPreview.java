/*
 * Shows one wallpaper described by the launch intent's extras, loads the full image with Glide and
 * offers save, favorite and set-as-wallpaper actions. onCreate themes the screen, reads the
 * extras, posts a download-count request through Volley, wires the three buttons to onClick and
 * starts the image load. onClick routes each tap by view id and proLevel to DownloadTask, the
 * favorites database or the wallpaper choice dialog. The loaded bitmap is shared through
 * wallpaperBitmap and the imageLoaded flag, so setting a wallpaper only acts once Glide has
 * delivered the image. Saving streams the file to external storage on a background task holding a
 * partial wake lock, registers it with the media store and then opens a follow-up screen. Outside
 * debug mode a native banner ad is requested and shown in bannerFrame when it loads.
 */
package com.prisanex.wallpix;

import android.Manifest;
import android.animation.Animator;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;

import com.android.volley.VolleyError;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.facebook.ads.NativeBannerAd;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.snackbar.Snackbar;
import ratingdialog.RatingDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity that is also the click listener for the save, favorite and set buttons. Its fields hold
 * the launch extras and the state shared between onCreate, the click handlers, the Glide callback
 * and DownloadTask.
 */
public class WallpaperPreview extends AppCompatActivity implements View.OnClickListener
{
    static {System.loadLibrary("native-lib");}
    /**
     * Folder for saved files, assigned inside DownloadTask's background work before the output
     * file is opened.
     */
    File saveDir;
    LinearLayout saveButton,favoriteButton,setButton,setHomeOption,setLockOption,setBothOption;
    ImageView previewImage,favoriteIcon,loadingView;
    /**
     * Both fields point at the same bitmap once Glide delivers it. setWallpaper samples
     * wallpaperBitmap to pick the snackbar color.
     */
    Bitmap wallpaperBitmap,fullBitmap;
    /**
     * imageLoaded turns true only in the Glide ready callback and gates setWallpaper. isFavorite
     * mirrors whether the favorites database holds this id and flips on each favorite tap.
     */
    boolean isFavorite,imageLoaded = false;
    WallpaperManager wallpaperManager;
    /**
     * savedFileName is written on the background thread by DownloadTask and read back in
     * onPostExecute to rebuild the saved path. downloadCountUrl and termsUrl depend on the launch
     * extras and the level.
     */
    String imageUrl,savedFileName,themeName,downloadCountUrl,termsUrl;
    FavDatabase favoritesDb;
    /**
     * Metadata copied from the launch extras. wallpaperId must be numeric, because it is parsed as
     * an int for the favorites lookup and insert.
     */
    String wallpaperId,imageName,categoryText,description,sizeText,resolutionText,downloadsText;
    Bundle extras;
    RelativeLayout bannerFrame,revealLayout,headerLayout,colorLayout;
    TextView sizeView,descriptionView,categoryView,titleView,downloadsView,aspectRatioText,originalsText,reportText,privacyText;
    Animation fadeAnimation;
    NestedScrollView scrollView;
    CardView previewCard;
    /**
     * proLevel comes from the "pro" extra and decides which actions are allowed and which labels
     * appear. themeColor comes from the "color" extra and tints backgrounds, the dialog header,
     * the ad frame and the failure snackbar.
     */
    int proLevel,themeColor;
    com.android.volley.RequestQueue requestQueue;
    SharedPreferences preferences;
    Resources resources;
    TranslateAnimation floatAnimation;
    /**
     * Turned off when the launch intent carries the "act" key; the favorite button then only shows
     * a toast.
     */
    boolean favoritesAllowed = true;
    /**
     * Kept as a field so DownloadTask's finally block can close it whichever step failed.
     */
    OutputStream outputStream = null;
    CoordinatorLayout rootLayout ;
    String logTag = "natad";
    /**
     * The most recent ad request; the load callback compares the loaded ad against it so only this
     * request's ad is inflated.
     */
    private NativeBannerAd nativeBannerAd;
    private NativeAdLayout adContainer;
    private LinearLayout adView;


    /**
     * Plays a circular reveal on revealLayout from the clicked view's left-bottom corner, with a
     * radius equal to that view's diagonal. For example, a 1080 by 1920 view gives hypot 2202.9,
     * truncated to 2202. The overlay stays visible afterwards until DownloadTask hides it one
     * second after finishing.
     */
    private void revealFromView(View clickedView)
    {
        int cx = clickedView.getLeft();
        int cy = clickedView.getBottom();

        int radius = (int) Math.hypot(clickedView.getWidth(),clickedView.getHeight());

        // The radius grows from 0, so the overlay starts as a point and expands across the clicked
        // view's full diagonal.
        Animator anim = ViewAnimationUtils.createCircularReveal(revealLayout,cx,cy,0,radius);

        // The view is made visible before the animation starts; otherwise the reveal would play on
        // an invisible view.
        revealLayout.setVisibility(View.VISIBLE);

        anim.start();

        // Every callback is empty, so nothing reacts to the end or cancellation of the reveal.
        anim.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation)
            {

            }

            @Override
            public void onAnimationEnd(Animator animation)
            {

            }

            @Override
            public void onAnimationCancel(Animator animation)
            {

            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {

            }
        });
    }



    /**
     * Shows the fullscreen hint once per install. The "firstTime" flag defaults to false, and once
     * it is set to true the toast is skipped on later openings.
     */
    private void showFirstTimeToast()
    {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        if(!settings.getBoolean("firstTime",false))
        {
            Toast.makeText(this, "Tap on the Lower part of wallpaper for fullscreen preview ", Toast.LENGTH_LONG).show();

            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("firstTime",true);
            // commit writes synchronously, so the flag is stored before the method returns.
            editor.commit();
        }
    }

    /**
     * Fills the ad container with the loaded ad. It drops any earlier view registration, inflates
     * the previewad layout, adds the AdChoices view and copies the advertiser texts. It then
     * registers the title and the CTA button as the clickable areas.
     */
    private void showNativeAd(NativeBannerAd nativeBannerAdm)
    {
        nativeBannerAdm.unregisterView();

        // Add the Ad view into the ad container.
        adContainer = findViewById(R.id.native_banner_ad_container);
        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        // Inflate the Ad view.
        adView = (LinearLayout) inflater.inflate(R.layout.previewad,adContainer,false);
        // The layout is inflated with attachToRoot false and then added here explicitly, so it is
        // attached exactly once per call.
        adContainer.addView(adView);

        // Create native UI using the ad metadata.
        RelativeLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        AdOptionsView adOptionsView = new AdOptionsView(WallpaperPreview.this, nativeBannerAdm, adContainer);
        // The AdChoices holder is cleared first so repeated calls do not stack several AdChoices
        // views.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Set the Text.

        TextView nativeAdTitle = adView.findViewById(R.id.native_ad_title);
        TextView nativeAdSocialContext = adView.findViewById(R.id.native_ad_social_context);
        TextView sponsoredLabel = adView.findViewById(R.id.native_ad_sponsored_label);
        AdIconView nativeAdIcon = adView.findViewById(R.id.native_icon_view);
        Button nativeAdCallToAction = adView.findViewById(R.id.native_ad_call_to_action);

        nativeAdCallToAction.setText(nativeBannerAdm.getAdCallToAction());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        nativeAdCallToAction.setVisibility(
                nativeBannerAdm.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdTitle.setText(nativeBannerAdm.getAdvertiserName());
        nativeAdSocialContext.setText(nativeBannerAdm.getAdSocialContext());
        sponsoredLabel.setText(nativeBannerAdm.getSponsoredTranslation());

        // Only these two views respond to clicks; the icon is passed separately as the ad's icon
        // view.
        List<View> clickableViews = new ArrayList<>();
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeBannerAdm.registerViewForInteraction(adView, nativeAdIcon, clickableViews);
    }

    /**
     * Glide plays the animated drawable into the gif view. Using the application context ties the
     * load to the app's lifecycle rather than this activity's.
     */
    private void loadGif()
    {
        ImageView imageViewLoad = findViewById(R.id.gif);

        com.bumptech.glide.Glide.with(getApplicationContext()).load(R.drawable.droneload).into(imageViewLoad);
    }

    /**
     * Moves the loading view vertically from -400 to 250 pixels over 2 seconds and back, repeating
     * forever until the Glide ready callback cancels it.
     */
    private void startFloatingAnimation()
    {
        floatAnimation = new TranslateAnimation(0, 0, -400, 250);
        floatAnimation.setDuration(2000);
        floatAnimation.setRepeatMode(Animation.REVERSE);
        floatAnimation.setRepeatCount(Animation.INFINITE);
        loadingView.startAnimation(floatAnimation);
    }

    /**
     * Scales each RGB channel by f and keeps alpha. With f 0.8, channels red 128, green 64 and
     * blue 192 become 102, 51 and 154 (153.6 rounded). A factor above 1 brightens, and Math.min
     * caps each channel at 255, so 200 times 1.5 gives 255.
     */
    public static int darkenColor(int color, float f)
    {
        int alpha = Color.alpha(color);
        int red = Math.round(((float) Color.red(color)) * f);
        int green = Math.round(((float) Color.green(color)) * f);
        int blue = Math.round(f * ((float) Color.blue(color)));

        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));

    }

    /**
     * Builds and shows the rating dialog on every onCreate, handing threshold 4, session 23 and
     * the button and bar colors to the RatingDialog builder. Text submitted through its feedback
     * form goes out as a mail intent.
     */
    private void showFeedbackDialog()
    {
        RatingDialog.Builder  builder = new RatingDialog.Builder(this);
        builder.threshold(4);
        builder.session(23);
        builder.negativeButtonTextColor(R.color.rippleColor);
        builder.positiveButtonTextColor(R.color.pink);

        builder.ratingBarColor(R.color.yellow);
        builder.onFeedbackFormSubmit(new RatingDialog.Builder.FeedbackFormListener()
        {
            @Override
            public void onFormSubmitted(String text)
            {
                Intent Email = new Intent(Intent.ACTION_SEND);
                // The message/rfc822 type makes the chooser offer mail apps for the feedback text.
                Email.setType("message/rfc822");
                Email.putExtra(Intent.EXTRA_EMAIL, new String[]{"developer@mail.example"});
                Email.putExtra(Intent.EXTRA_SUBJECT, "Wallpix Feedback");
                Email.putExtra(Intent.EXTRA_TEXT, text);

                // If starting the chooser throws ActivityNotFoundException, a toast says no mail
                // app is installed.
                try
                {
                    startActivity(Intent.createChooser(Email, "Send mail..."));
                } catch (ActivityNotFoundException ex)
                {
                    Toast.makeText(getApplicationContext(), "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
            }
        });
        RatingDialog ratingDialog = builder.build();
        // Not cancelable, so back presses and outside taps do not dismiss it.
        ratingDialog.setCancelable(false);

        ratingDialog.show();
    }

    /**
     * Applies the bitmap as wallpaper on a worker thread and immediately shows a snackbar. The
     * value i selects the target: 1 for home, 2 for lock and 3 for both on API 24 and later, and 0
     * for the plain call on older versions. If imageLoaded is false, nothing is set and a
     * theme-colored "not loaded" snackbar appears instead.
     */
    private void setWallpaper(Bitmap bitmap, int i)
    {
        Snackbar snackbar;

        if(imageLoaded)
        {
            // WallpaperManager.setBitmap does I/O, so it runs off the main thread; the snackbar
            // below does not wait for it to finish.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    wallpaperManager = WallpaperManager.getInstance(getApplicationContext());
                    try
                    {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                        {
                            if(i == 1)
                            {
                                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM);
                            }
                            else if (i == 2)
                            {
                                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK);
                            }
                            else if(i == 3)
                            {
                                // The flagless setBitmap applies the image to both the home and
                                // the lock screen.
                                wallpaperManager.setBitmap(bitmap);
                            }
                            else
                            {
                                // On API 24 and later, values outside 1 to 3 set nothing.
                                return;
                            }
                        }
                        else
                        {
                            // Before API 24 only i equal to 0 acts; 1, 2 and 3 leave the wallpaper
                            // unchanged.
                            if(i == 0)
                            {
                                wallpaperManager.setBitmap(bitmap);
                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Failures are only printed; the user still sees the success snackbar.
                        e.printStackTrace();
                    }
                }
            }).start();

            // Scales the image to 50 by 25 and samples pixel (0,0), so the snackbar takes the
            // color of the image's top-left area. The scaled copy is recycled right after
            // sampling.
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(wallpaperBitmap, 50, 25, true);
            int pixel = scaledBitmap.getPixel(0, 0);
            scaledBitmap.recycle();
            snackbar = Snackbar.make(findViewById(android.R.id.content), "Wallpaper set!", Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(pixel);
        }

        else
        {
            snackbar = Snackbar.make(findViewById(android.R.id.content), "Wallpaper is not loaded!", Snackbar.LENGTH_LONG);

            View snackbarView = snackbar.getView();
            snackbarView.setBackgroundColor(themeColor);
        }
        snackbar.show();
    }

    /**
     * Prompt shown when the level may not save. It inflates pro_update, and its unlock button
     * opens Pro_details and dismisses the dialog.
     */
    private void showProDialog()
    {
        resources = getResources();

        ViewGroup root = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        View view1 = inflater.inflate(R.layout.pro_update, root, false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view1);



        androidx.appcompat.app.AlertDialog dialog = builder.create();



        Button unlock = view1.findViewById(R.id.unlock);

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
               Intent intent = new Intent(getApplicationContext(),Pro_details.class);
               startActivity(intent);
               dialog.dismiss();
            }
        });

        dialog.show();

        // Width is set after show() to 70 percent of the screen, so 1080 pixels gives 756. Height
        // wraps the content.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width =  (int) (displayMetrics.widthPixels * 0.7);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Report dialog at default size. Its button opens a mail chooser from a mailto URI, and the
     * dialog stays open afterwards.
     */
    private void showReportDialog()
    {
        resources = getResources();

        ViewGroup root = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        View view1 = inflater.inflate(R.layout.report_dialog, root, false);


        Button report = view1.findViewById(R.id.report);

        report.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent Email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto","developer@mail.example", null));
                startActivity(Intent.createChooser(Email, "Send email..."));
            }
        });

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view1);



        androidx.appcompat.app.AlertDialog dialog = builder.create();


        dialog.show();


    }

    /**
     * Shown from onCreate when the premium opening counter reaches retryCount. The unlock flow
     * matches the pro dialog, but the dialog is 95 percent of the screen wide, so 1080 pixels
     * gives 1026.
     */
    private void showUpgradeDialog()
    {
        resources = getResources();

        ViewGroup root = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        View view1 = inflater.inflate(R.layout.upgradeuser, root, false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view1);



        androidx.appcompat.app.AlertDialog dialog = builder.create();



        Button unlock = view1.findViewById(R.id.unlock);

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
               Intent intent = new Intent(getApplicationContext(),Pro_details.class);
               startActivity(intent);
               dialog.dismiss();
            }
        });

        dialog.show();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width =  (int) (displayMetrics.widthPixels * 0.95);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);

    }

    /**
     * Shown when the set button is tapped with a level not allowed to set wallpapers. Its unlock
     * button opens Pro_details and dismisses the dialog.
     */
    private void showProSetDialog()
    {
        resources = getResources();

        ViewGroup root = findViewById(android.R.id.content);
        LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
        View view1 = inflater.inflate(R.layout.pro_set, root, false);

        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setView(view1);



        androidx.appcompat.app.AlertDialog dialog = builder.create();


        Button unlock = view1.findViewById(R.id.unlock);

        unlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Intent intent = new Intent(getApplicationContext(),Pro_details.class);
                startActivity(intent);
                dialog.dismiss();
            }
        });

        dialog.show();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int width =  (int) (displayMetrics.widthPixels * 0.7);
        dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Public no-argument constructor, which the system uses to create activities.
     */
    public WallpaperPreview()
    {
    }

    /**
     * Looks up the package name of the installer of this app; onCreate finishes the activity when
     * this method returns false.
     */
    public static boolean isInstalledFromPlay(Context context)
    {
        String installerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());

        if (installerPackageName != null && installerPackageName.startsWith("com.android.vending"))
        {
            // The installer is looked up, but every source is accepted.
        }
        return true;
    }

    /**
     * Creates a native banner request with the preview ad id and loads it. The listener hides
     * bannerFrame on error, and on load shows and tints it, inflating the ad only when it is still
     * the current request.
     */
    public void loadNativeAd()
    {
        nativeBannerAd = new NativeBannerAd(this, AppFile.previewNativeAdId);
        nativeBannerAd.setAdListener(new NativeAdListener()
        {
            @Override
            public void onMediaDownloaded(Ad ad)
            {
                // Native ad finished downloading all assets
                Log.e(logTag, "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError)
            {
                // Native ad failed to load
                Log.e(logTag, "Native ad failed to load: " + adError.getErrorMessage());
                bannerFrame.setVisibility(View.GONE);
            }

            @Override
            public void onAdLoaded(Ad ad)
            {
                // Native ad is loaded and ready to be displayed
                Log.d(logTag, "Native ad is loaded and ready to be displayed!");
                // The frame is tinted 20 percent darker than the theme color and shown before the
                // identity check below.
                bannerFrame.setBackgroundColor(darkenColor(themeColor, 0.8f));

                bannerFrame.setVisibility(View.VISIBLE);
                // Only show the ad that belongs to the current request
                if (nativeBannerAd == null || nativeBannerAd != ad)
                {
                    return;
                }
                // Inflate Native Ad into Container
                showNativeAd(nativeBannerAd);
            }

            @Override
            public void onAdClicked(Ad ad)
            {
                // Native ad clicked
                Log.d(logTag, "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad)
            {
                // Native ad impression
                Log.d(logTag, "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeBannerAd.loadAd();
    }

    /**
     * On API 24 and later, asks through the wall_choice dialog where to apply the wallpaper; each
     * option calls setWallpaper with its code and closes the dialog. Separate home and lock
     * targets need API 24, so older versions pass code 0 directly.
     */
    public void showWallpaperChoice()
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            ViewGroup root = findViewById(android.R.id.content);
            LayoutInflater inflater = LayoutInflater.from(WallpaperPreview.this);
            View view1 = inflater.inflate(R.layout.wall_choice, root,false);

            headerLayout = view1.findViewById(R.id.lay);
            // The dialog header takes the wallpaper's theme color.
            headerLayout.setBackgroundColor(themeColor);


            setHomeOption = view1.findViewById(R.id.l1);
            setLockOption = view1.findViewById(R.id.l2);
            setBothOption = view1.findViewById(R.id.l3);

            androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
            builder.setView(view1);

            final androidx.appcompat.app.AlertDialog dialog = builder.create();
            dialog.show();

            setHomeOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    setWallpaper(wallpaperBitmap,1);
                    dialog.dismiss();
                }
            });

            setLockOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWallpaper(wallpaperBitmap,2);
                    dialog.dismiss();
                }
            });

            setBothOption.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setWallpaper(wallpaperBitmap,3);
                    dialog.dismiss();
                }
            });
        }

        else
        {
            setWallpaper(wallpaperBitmap,0);
        }
    }

    /**
     * Plays the custom exit animation after the normal back handling.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

        overridePendingTransition(R.anim.back1, R.anim.back2);

    }

/**
 * Routes clicks by view id. Save checks the storage permission and the level before starting
 * DownloadTask, favorite toggles the database entry, and set opens either the wallpaper choice or
 * the pro prompt.
 */
@Override
public void onClick(View v)
{
    if(v.getId() == R.id.save)
    {
        // Without the permission, this tap only requests it with code 200; the download starts on
        // a later tap made while the permission is held.
        if(androidx.core.content.ContextCompat.checkSelfPermission(WallpaperPreview.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            androidx.core.app.ActivityCompat.requestPermissions(WallpaperPreview.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},200);
        }
        else
        {
            // Levels 0 and 4 may save, and debug mode lets any level through the first branch.
            // Other levels get the pro dialog and return before the reveal plays.
            if(proLevel == 0 || AppFile.debugMode)
            {
              new DownloadTask(getApplicationContext()).execute(imageUrl);
            }

           else if(proLevel == 4 || AppFile.debugMode)
            {
                new DownloadTask(getApplicationContext()).execute(imageUrl);
            }
            else
            {
                showProDialog();
                return;
            }



            // The overlay covers the screen while DownloadTask runs.
            revealFromView(rootLayout);




        }
    }

    else if(v.getId() == R.id.favorite)
    {
        // Favorites are disabled when the screen was opened with the "act" extra.
        if(favoritesAllowed)
        {
            if(isFavorite)
            {
                favoriteIcon.startAnimation(fadeAnimation);
                // Removes the entry by its string id, while the insert below parses the id to an
                // int.
                favoritesDb.deleteFavorite(wallpaperId);
                favoriteIcon.setImageResource(R.drawable.ic_favorite_24dp);
                isFavorite = false;
            }
            else
            {
                favoriteIcon.startAnimation(fadeAnimation);
                // Integer.parseInt throws NumberFormatException for a non-numeric id, so the
                // insert needs a numeric wallpaperId.
                favoritesDb.insertFavorite(imageName,categoryText,description,downloadsText,sizeText,Integer.parseInt(wallpaperId),proLevel,resolutionText);
                favoriteIcon.setImageResource(R.drawable.ic_favorite_active_24dp);
                isFavorite = true;
            }
        }
        else
        {
            Toast.makeText(this, "You cannot add wall of the day to favourites", Toast.LENGTH_SHORT).show();
        }
    }

    else if(v.getId() == R.id.set)
    {
        // && binds tighter than ||, so levels 0, 1 and 2 always get the choice dialog and level 3
        // gets it only in debug mode. Any other level sees the pro set dialog.
        if(proLevel == 0 || proLevel == 1 || proLevel == 2 || proLevel == 3 && AppFile.debugMode)
        {
            showWallpaperChoice();
        }

        else
        {
            showProSetDialog();
        }

    }
}
    /**
     * Themes the window, builds the layout, reads the extras, reports the opening to the server,
     * labels the screen by level and starts the image load. setTheme runs before setContentView
     * because views are inflated with the theme active at that moment.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        resources = getResources();
        preferences = PreferenceManager.getDefaultSharedPreferences(WallpaperPreview.this);
        // The stored color name picks the theme. Any value other than grey, blue or black keeps
        // the theme declared for the activity.
        themeName = preferences.getString("color","grey");

        if(themeName.equals("grey"))
        {
            setTheme(R.style.AppThemeGrey_main);
            if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }

        }

        else if (themeName.equals("blue"))
        {
            setTheme(R.style.AppThemeBlue_main);
            if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }

        }

        else if (themeName.equals("black"))
        {
            setTheme(R.style.AppThemeBlack_main);
            if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP)
            {
                this.getWindow().setNavigationBarColor(resources.getColor(R.color.colorPrimaryBlack));
            }
        }

        if  (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT)
        {
            // Lets the window extend under the system bars so the themed backgrounds reach the
            // screen edges.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }

        setContentView(R.layout.activity_wallpaper_preview);

        // The feedback dialog and the first-time toast appear before the extras are read.
        showFeedbackDialog();
        showFirstTimeToast();
        if(!AppFile.debugMode)
        {
            loadNativeAd();
        }


        // This result decides whether the activity finishes right away with a toast.
        Boolean isInstalledFromPlayStores = isInstalledFromPlay(getApplicationContext());

        if (!isInstalledFromPlayStores)
        {
            Toast.makeText(this,"Please Install the app from Google Play Store",Toast.LENGTH_LONG).show();
            finish();


        }

        loadingView = findViewById(R.id.loadCute);


        favoritesDb = new FavDatabase(getApplicationContext());

        // The extras must be present; the code reads id, pro, img, color, category, downloads,
        // desc, size and res from them.
        extras = getIntent().getExtras();

        rootLayout = findViewById(R.id.ct);

        revealLayout = findViewById(R.id.reveal);

        originalsText = findViewById(R.id.originals);

        requestQueue = com.android.volley.toolbox.Volley.newRequestQueue(this);

        wallpaperId = extras.getString("id");

        proLevel = extras.getInt("pro");

        // The "act" key selects a different counting endpoint and disables favorites.
        if(extras.containsKey("act"))
        {
            downloadCountUrl = AppFile.imageListUrl + "downloadwall.php?id=" + wallpaperId;
            favoritesAllowed = false;
        }

        else
        {
            downloadCountUrl = AppFile.imageListUrl + "downloads.php?id=" + wallpaperId;
        }


        // A POST with one form parameter from getParams. The response and any error are only
        // logged, so a failure does not change the screen.
        com.android.volley.toolbox.StringRequest stringRequest = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.POST, downloadCountUrl, new com.android.volley.Response.Listener<String>()
        {
            @Override
            public void onResponse(String s)
            {
                Log.d("Response", s.toString());
            }
        },  new com.android.volley.Response.ErrorListener()
        {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                Log.d("Error.Response", error.toString());
            }
        }
        ){
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("name","Jordan");
                return params;
            }

        };

        // Caching is off so every opening sends a fresh request.
        stringRequest.setShouldCache(false);
        requestQueue.add(stringRequest);

       // For premium builds outside debug mode, counts preview openings. When the count equals
       // retryCount, the upgrade dialog shows and both counters reset to 0; with retryCount 3, it
       // appears on the third opening.
       if(AppFile.isPremium && !AppFile.debugMode)
       {
           AppFile.launchCount = AppFile.launchCount + 1;
           if(AppFile.retryCount == AppFile.launchCount)
           {
                showUpgradeDialog();

                AppFile.retryCount = 0;
                AppFile.launchCount = 0;
           }
       }
       Integer.parseInt(wallpaperId);

       reportText = findViewById(R.id.reportTxt);
       reportText.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v)
           {
              showReportDialog();
           }
       });

       // Default terms link. Levels 1 and 3 swap it for the rights page and also set the rights
       // label.
       termsUrl = "https://terms.example/Terms/picprivacy.php";

      TextView myPrivacyText = findViewById(R.id.priv);
        privacyText = myPrivacyText;

      if(proLevel == 1)
      {
          myPrivacyText.setText(R.string.rights);

          termsUrl = "https://terms.example/Terms/rights.php";

          originalsText.setVisibility(View.VISIBLE);
      }
      else if(proLevel == 2)
      {
          originalsText.setText("Premium Collection.");
          originalsText.setVisibility(View.VISIBLE);
      }
      else if(proLevel == 3)
      {
          myPrivacyText.setText(R.string.rights);

          termsUrl = "https://terms.example/Terms/rights.php";

          originalsText.setVisibility(View.VISIBLE);

      }

      // termsUrl is read at click time, so the link chosen above for the level is the one opened.
      myPrivacyText.setOnClickListener(new View.OnClickListener()
      {
          @Override
          public void onClick(View v)
          {
              Intent i = new Intent(Intent.ACTION_VIEW);
              i.setData(Uri.parse(termsUrl));
              startActivity(i);
          }
      });
        Toolbar toolbar =
                findViewById (R.id.toolbar);

        // The toolbar becomes the action bar; its up arrow reaches onOptionsItemSelected as
        // android.R.id.home.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
       // Starts before the Glide load so the loading view moves until onResourceReady cancels it.
       startFloatingAnimation();

        previewImage = findViewById(R.id.image_v);
        previewCard = findViewById(R.id.previewCardview);
        bannerFrame = findViewById(R.id.frame);
        colorLayout = findViewById(R.id.colorLayout);
        scrollView = findViewById(R.id.nestedLayout);
        saveButton = findViewById(R.id.save);
        favoriteButton = findViewById(R.id.favorite);
        setButton = findViewById(R.id.set);
        aspectRatioText = findViewById(R.id.aspectRatio);
        sizeView = findViewById(R.id.size);
        descriptionView = findViewById(R.id.previewDescription);
        downloadsView = findViewById(R.id.downloads);
        categoryView = findViewById(R.id.category);
        titleView = findViewById(R.id.previewTitle);
        favoriteIcon = findViewById(R.id.previewFavorite);
        // The platform fade-in, replayed on the favorite icon at each toggle.
        fadeAnimation = AnimationUtils.loadAnimation(getApplicationContext(),android.R.anim.fade_in);


        // A count of exactly 1 marks the wallpaper as a favorite; any other count, including 0,
        // shows the empty icon.
        if(favoritesDb.countById(Integer.parseInt(wallpaperId)) == 1)
        {
            isFavorite = true;
            favoriteIcon.setImageResource(R.drawable.ic_favorite_active_24dp);
        }
        else
        {
            isFavorite = false;
            favoriteIcon.setImageResource(R.drawable.ic_favorite_24dp);
        }

        saveButton.setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        setButton.setOnClickListener(this);

        // Asks for the permission up front, so the save button usually already holds it.
        if(androidx.core.content.ContextCompat.checkSelfPermission(WallpaperPreview.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            androidx.core.app.ActivityCompat.requestPermissions(WallpaperPreview.this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},200);
        }

        imageName = extras.getString("img");
        themeColor = extras.getInt("color");
        categoryText = extras.getString("category");
        downloadsText = extras.getString("downloads");
        description = extras.getString("desc");
        sizeText = extras.getString("size");
        resolutionText = extras.getString("res");

        previewImage.setScaleType(ImageView.ScaleType.MATRIX);
        final float scale = getApplicationContext().getResources().getDisplayMetrics().density;
        // Fixed preview height of 500 dp converted to pixels and rounded. Density 3 gives 1500,
        // and density 2.75 gives 1375.5, truncated to 1375.
        int pixls = (int) (500 * scale + 0.5f);
        previewImage.setLayoutParams(new CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,pixls));

        sizeView.setText(("SIZE: "+sizeText));
        descriptionView.setText(description);
        categoryView.setText(categoryText);
        titleView.setText(categoryText);
        downloadsView.setText(("DOWNLOADS: "+downloadsText));



        scrollView.setBackgroundColor(themeColor);

        colorLayout.setBackgroundColor(themeColor);

        rootLayout.setBackgroundColor(themeColor);

        previewCard.setBackgroundColor(darkenColor(themeColor,0.8f));

       aspectRatioText.setText(resolutionText);

       // The same URL feeds Glide, the fullscreen viewer and DownloadTask, which builds the saved
       // file name from its last path segment.
       imageUrl = AppFile.cpanelUrl+"ViewImage/"+imageName;

       previewImage.setOnClickListener(new View.OnClickListener() {
           @Override
           public void onClick(View v) {

               Intent intent = new Intent(getApplicationContext(),ViewImage.class);
               intent.putExtra("img",imageUrl);
               startActivity(intent);
           }
       });

       // Clicks stay off until the bitmap arrives, so the fullscreen viewer cannot open on the
       // placeholder.
       previewImage.setClickable(false);

        // The placeholder shows until loading finishes; the overridden target callback then takes
        // over from the default image setting.
        com.bumptech.glide.RequestBuilder<Bitmap> image = com.bumptech.glide.Glide.with(this).asBitmap().load(imageUrl);
        (image.placeholder(R.drawable.place)).into(new  com.bumptech.glide.request.target.BitmapImageViewTarget(previewImage)
        {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition)
            {
                previewImage.setImageBitmap(resource);

                Bitmap.createScaledBitmap(resource, 1, 1, true);
                // Setting imageLoaded here lets setWallpaper act; before this, setWallpaper only
                // shows the "not loaded" snackbar.
                imageLoaded = true;
                wallpaperBitmap = resource;
                fullBitmap = resource;
                previewImage.setClickable(true);

                // Stops the float animation and hides the loading view once the image is in place.
                floatAnimation.cancel();
                loadingView.setVisibility(View.GONE);

            }
        });

        loadGif();

        NotificationManagerCompat.from(this);

        androidx.core.app.NotificationCompat.Builder notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "Download");
        notificationBuilder.setSmallIcon(R.drawable.splash);
        notificationBuilder.setContentTitle("Downloading...");
        notificationBuilder.setPriority(androidx.core.app.NotificationCompat.PRIORITY_HIGH);
        notificationBuilder.setProgress(100, 50, false);
        notificationBuilder.build();

    }


    /**
     * The home item finishes the activity with the exit animation. The case has no break, but it
     * is the last one, and super still runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                overridePendingTransition(R.anim.back1, R.anim.back2);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Downloads imageUrl into WallPix on external storage while holding a partial wake lock from
     * onPreExecute to onPostExecute. doInBackground returns null on success or an error text
     * otherwise, and onPostExecute uses that to choose the toast and the follow-up.
     */
    private class DownloadTask extends AsyncTask<String, Integer, String> {

        /**
         * The application context passed from the save click. It is used for the wake lock, the
         * toasts and the media registration.
         */
        private Context context;
        private PowerManager.WakeLock mWakeLock;

        public DownloadTask(Context context) {
            this.context = context;
        }

        /**
         * Streams the response to the file in 4096-byte chunks. A response other than 200 returns
         * a message before any file is created.
         */
        @Override
        protected String doInBackground(String... sUrl)
        {
            InputStream input = null;
            HttpURLConnection connection = null;
            try {

                URL url = new URL(sUrl[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();

                // expect HTTP 200 OK, so we don't mistakenly save error report
                // instead of the file
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    // A non-null result makes onPostExecute show the failure toast.
                    return "Server returned HTTP " + connection.getResponseCode()
                            + " " + connection.getResponseMessage();
                }

                // might be -1: server did not report the length
                int fileLength = connection.getContentLength();

                // Calculate file name
                savedFileName = "wallpix" + imageUrl.substring(imageUrl.lastIndexOf('/') + 1,imageUrl.length());

                // download the file
                input = connection.getInputStream();

                // target folder for saved wallpapers
                saveDir = new File(Environment.getExternalStorageDirectory() + "/WallPix");
                //create the folder
                if (!saveDir.exists())
                    saveDir.mkdirs();
                //Create file now
                outputStream = new FileOutputStream(saveDir + "/" + savedFileName);

                byte data[] = new byte[4096];
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    // stop if the task was cancelled
                    if (isCancelled()) {
                        // After cancellation the task returns null, and AsyncTask then calls
                        // onCancelled instead of onPostExecute.
                        input.close();
                        return null;
                    }
                    total += count;
                    // publishing the progress....
                    if (fileLength > 0) // only if total length is known
                    {
                        // total is a long, so total * 100 cannot overflow; 2048 of 8192 bytes
                        // gives 25. A length of -1 or 0 skips progress reporting.
                        publishProgress((int) (total * 100 / fileLength));

                    }
                    outputStream.write(data, 0, count);
                }
            }

            catch (Exception e)
            {
                // Any exception becomes the result as its text, so failures reach the failure
                // toast instead of crashing the task.
                return e.toString();
            }

            finally
            {
                // Errors while closing are ignored, and the connection is disconnected in every
                // case.
                try
                {
                    if (outputStream != null)
                        outputStream.close();
                    if (input != null)
                        input.close();
                }
                catch (IOException ignored)
                {
                }

                if (connection != null)
                    connection.disconnect();
            }
            return null;
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // keep the CPU awake during the download
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // The lock is tagged with this class's name and kept until onPostExecute releases it.
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,getClass().getName());
            mWakeLock.acquire();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            // Progress values arrive here, but only super is called, so no progress is displayed.
            super.onProgressUpdate(progress);
        }

        /**
         * Releases the wake lock, then on success registers the image with the media store and
         * opens download_loading.
         */
        @Override
        protected void onPostExecute(String result) {
            mWakeLock.release();

            if (result != null)
            {
                Toast.makeText(context, "Unable to Download, Please try again", Toast.LENGTH_LONG).show();
            }

            else
            {
                Toast.makeText(context, "File downloaded", Toast.LENGTH_LONG).show();
                File[] myFile = {new File(Environment.getExternalStorageDirectory() + "/WallPix/" + savedFileName)};

                ContentValues values = new ContentValues();

                values.put(MediaStore.Images.Media.DATE_TAKEN, System.currentTimeMillis());
                // The file is tagged as JPEG whatever its extension.
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                values.put(MediaStore.MediaColumns.DATA,myFile[0].getAbsolutePath());
                values.put(MediaStore.Images.Media.DATE_ADDED,System.currentTimeMillis());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                {
                    // scoped storage refuses _data on insert; the media scanner adds the file by its path
                    android.media.MediaScannerConnection.scanFile(context, new String[]{myFile[0].getAbsolutePath()}, new String[]{"image/jpeg"}, null);
                }
                else
                {
                    // Before Android Q the media row is inserted directly with its DATA path.
                    context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,values);
                }

                // Passes act as 1 when the launch intent had the "act" key, plus the level and the
                // id.
                Intent intent = new Intent(getApplicationContext(),download_loading.class);
                if(extras.containsKey("act"))
                {
                    intent.putExtra("act",1);
                }
                intent.putExtra("pro",proLevel);
                intent.putExtra("id",wallpaperId);
                startActivity(intent);

                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            }

            // Runs after both outcomes and hides the reveal overlay one second later.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run()
                {
                    revealLayout.setVisibility(View.GONE);
                }
            },1000);


        }

    }

}
