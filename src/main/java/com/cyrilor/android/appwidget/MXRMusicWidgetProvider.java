/*
 * Runs a home-screen player widget: it redraws every placed instance from the static state of
 * MXRPlayerControllerService and turns taps into broadcasts back to this same receiver.
 * updateWidgets builds one RemoteViews per widget id and wires both tap targets through
 * getPendingSelfIntent. It then fills in the text, button image and artwork through updateProgress
 * and pushes the result with updateAppWidget. onReceive matches the custom tap actions to toggle
 * playback or open MXRActivity, and for system enable and update broadcasts it logs an event and
 * redraws.
 */
package com.cyrilor.android.appwidget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.android.myxer.core.utils.MXRCoreFlurryWrapper;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.R;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.MXRDownloadBitmap;
import com.cyrilor.android.widgets.MXRPlayButton;

public class MXRMusicWidgetProvider extends AppWidgetProvider {

    /**
     * The tap PendingIntents carry these custom actions, and onReceive compares against the exact
     * same strings, so changing one without the other breaks taps.
     */
    private static final String ACTION_PLAY_PAUSE_TAPPED = "widgetPlayButtonTapped";
    private static final String ACTION_OPEN_APP = "widgetAlbumImageTapped";

    /**
     * Method called when the first widget is added to the home screen.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

    }

    /**
     * Method called when widgets are added or refreshed; redraws all widget instances.
     */

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
        updateWidgets(context);
    }

    public static void updateWidgets(Context context) {
        ComponentName myWidget = new ComponentName(context, MXRMusicWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Widget ids come from the manager rather than from onUpdate's argument, so every placed
        // instance is redrawn whenever any refresh is requested.
        int[] activeWidgetIds = appWidgetManager.getAppWidgetIds( myWidget );
        for( int widgetId : activeWidgetIds ){

            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.mxr_player_appwidget);

            // Register an onClickListener
            remoteViews.setOnClickPendingIntent(R.id.widgetPlayButton, getPendingSelfIntent(context, ACTION_PLAY_PAUSE_TAPPED));

            remoteViews.setOnClickPendingIntent(R.id.widgetRelativeLayout, getPendingSelfIntent(context, ACTION_OPEN_APP));

            // Must run before updateAppWidget, because it fills the views that are then pushed.
            updateProgress(context, remoteViews, widgetId, appWidgetManager);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        }

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction()!=null){

            if (intent.getAction().equals(ACTION_PLAY_PAUSE_TAPPED)) {

                // isPaused is checked before isPlaying, so a paused player always takes the first
                // branch. The app is opened instead only when neither check holds.
                if(MXRPlayerControllerService.isPaused()) {
                    MXRPlayerControllerService.playPauseClickedExternally(MXRPlayButton.PlayerState.STOPPED);
                }else if(MXRPlayerControllerService.isPlaying()) {
                    MXRPlayerControllerService.playPauseClickedExternally(MXRPlayButton.PlayerState.PLAYING);
                }else {
                    // nothing is playing, open the app
                    bringAppFromBackground(context);
                }

            } else if (intent.getAction().equals(ACTION_OPEN_APP)) {
                MXRCoreFlurryWrapper.logEvent("Widget Tapped Open App");
                bringAppFromBackground(context);

            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_ENABLED)
                    || intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
                MXRCoreFlurryWrapper.logEvent("Widget Enabled/Updated");

                updateWidgets(context);

            } else if (intent.getAction().equals(AppWidgetManager.ACTION_APPWIDGET_DELETED)) {
                MXRCoreFlurryWrapper.logEvent("Widget Deleted");

                // Nothing else to do when a widget is removed.
            }
            // The superclass dispatch runs only for broadcasts that carry an action; an intent
            // with a null action is ignored entirely.
            super.onReceive(context, intent);
        }
    }

    private static void updateProgress(Context context, RemoteViews remoteViews, int appWidgetId, AppWidgetManager appWidgetManager) {

        // These defaults show when nothing is playing: an empty artist and the no_song string.
        // Each one is replaced only when the service returns a non-null value.
        String artistName = "";
        String songName = context.getString(R.string.no_song);

        {
            if (MXRPlayerControllerService.isPlaying())
            {
                if(MXRPlayerControllerService.getCurrentArtistName()!=null)
                    artistName = MXRPlayerControllerService.getCurrentArtistName();

                if(MXRPlayerControllerService.getCurrentSongName()!=null)
                    songName = MXRPlayerControllerService.getCurrentSongName();

            }
        }


        remoteViews.setTextViewText(R.id.widgetArtistName, artistName);

        remoteViews.setTextViewText(R.id.widgetSongTitle, songName);


        //set play pause button image
        if(!MXRPlayerControllerService.isPaused() && MXRPlayerControllerService.isPlaying()){

            remoteViews.setImageViewResource(R.id.widgetPlayButton, R.drawable.pause);

        }else{

            remoteViews.setImageViewResource(R.id.widgetPlayButton, R.drawable.play);
        }

        //set image
        //if no song is loaded -- set to default image

        if(MXRPlayerControllerService.getCurrentSongName()!=null){

            // MXRDownloadBitmap, started here, fetches the artwork. When a song name exists but
            // there is no image URL, the album image view is left untouched.
            if(MXRPlayerControllerService.getCurrentSongImageURL()!=null){

                // The g.jpeg substring is swapped for s.jpeg before the download; a URL without
                // that substring is used unchanged.
                String imageURLString = MXRPlayerControllerService.getCurrentSongImageURL().replace("g.jpeg", "s.jpeg");

                MXRDownloadBitmap loadBitmapTask = new MXRDownloadBitmap(remoteViews, appWidgetId, appWidgetManager, imageURLString);
                loadBitmapTask.execute("ImageDownloadTaskWidget");
            }

        }else{

            remoteViews.setImageViewResource(R.id.widgetAlbumImage, R.drawable.empty_box);
        }


    }

    protected void bringAppFromBackground(Context context)
    {
        Intent intent = new Intent(context, MXRActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a receiver
        // context, not from an Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static PendingIntent getPendingSelfIntent(Context context, String action) {
        // An intent to the broadcast receiver
        Intent intent = new Intent(context, MXRMusicWidgetProvider.class);
        intent.setAction(action);

        // Both actions share request code 0, but their actions differ, so Intent matching still
        // gives each action its own PendingIntent.
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
