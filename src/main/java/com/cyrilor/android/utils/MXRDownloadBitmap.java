/*
 * Fetches one image by URL off the main thread and, once decoded, puts it either into an app
 * widget or into the player notification. The constructor used picks the target: only the widget
 * one sets mAppWidgetManager, which onPostExecute checks. A failed or undecodable download leaves
 * the target unchanged.
 */
package com.cyrilor.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.R;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads the album art of the playing song and puts it into the music widget or the player notification.
 */
public class MXRDownloadBitmap extends AsyncTask<String, Void, Bitmap> {

    private final RemoteViews mViews;
    private final String mUrl;
    private int mAppWidgetId;
    private AppWidgetManager mAppWidgetManager;
    private Notification mNotification;
    private NotificationManager mNotificationManager;

    public MXRDownloadBitmap(RemoteViews views, int appWidgetId, AppWidgetManager appWidgetManager, String url) {
        mViews = views;
        mAppWidgetId = appWidgetId;
        mAppWidgetManager = appWidgetManager;
        mUrl = url;
    }

    public MXRDownloadBitmap(RemoteViews views, String url, Notification notification, NotificationManager notificationManager) {
        mViews = views;
        mUrl = url;
        mNotification = notification;
        mNotificationManager = notificationManager;
    }

    @Override
    protected Bitmap doInBackground(String... names) {
        try {
            InputStream in = new URL(mUrl).openStream();
            try {
                // Returns null for data that is not an image, which onPostExecute treats like a
                // failed download.
                return BitmapFactory.decodeStream(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            L.e("album art download failed: " + mUrl, e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        // Non-null only when built with the widget constructor.
        if (mAppWidgetManager != null) {
            // Only the art: the widget's texts may have changed while it downloaded.
            RemoteViews art = new RemoteViews(mViews.getPackage(), mViews.getLayoutId());
            art.setImageViewBitmap(R.id.widgetAlbumImage, bitmap);
            mAppWidgetManager.partiallyUpdateAppWidget(mAppWidgetId, art);
        } else {
            mViews.setImageViewBitmap(R.id.notificationAlbumImage, bitmap);
            // Posting again under the same id replaces the shown notification with one carrying
            // the art.
            mNotificationManager.notify(MXRNotificationController.getNOTIFICATION_ID(), mNotification);
        }
    }
}
