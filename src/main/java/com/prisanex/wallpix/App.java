/*
 * At process start, onCreate initializes the Audience Network SDK and then registers the
 * notification channel used for downloads. The channel is only created on Android O (API 26) and
 * later, because NotificationChannel does not exist below that.
 */
package com.prisanex.wallpix;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import com.facebook.ads.AudienceNetworkAds;

public class App extends Application {
    private void createDownloadChannel(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            // The id "Download" is what a notification names to post to this channel, and
            // IMPORTANCE_HIGH lets those notifications show as heads-up.
            NotificationChannel downloadChannel = new NotificationChannel("Download", "Downloads", NotificationManager.IMPORTANCE_HIGH);
            downloadChannel.setDescription("Downloading...");
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(downloadChannel);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        AudienceNetworkAds.initialize(this);
        AudienceNetworkAds.isInAdsProcess(this);

        createDownloadChannel();
    }
}
