/*
 * Builds the custom RemoteViews for the music player notification and fills it from the static
 * playback state of MXRPlayerControllerService. The play/pause button and album image get pending
 * intents from MXRMusicWidgetProvider, and the exit button gets an activity intent carrying the
 * EXIT_APP purpose. updateNotificationDetails sets the titles and the play/pause icon, and it
 * starts a download of the album image when a song is known. A static forceClose flag is reset on
 * every notification rebuild and read or set through static accessors.
 */
package com.cyrilor.android.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.View;
import android.widget.RemoteViews;

import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.R;
import com.cyrilor.android.appwidget.MXRMusicWidgetProvider;
import com.cyrilor.android.services.MXRPlayerControllerService;

public class MXRNotificationController 
{
    private static final String ACTION_PLAY_PAUSE_TAPPED="widgetPlayButtonTapped";  
    private static final String ACTION_OPEN_APP="widgetAlbumImageTapped";  
    private static final int NOTIFICATION_ID = 23894613;
    public static final String INTENT_PURPOSE = "intent purpose";
    public static final String EXIT_APP = "exit app";
    
    /**
     * Shared static state; updateNotification resets it to false, and other callers read or change
     * it only through the accessors below.
     */
    private static Boolean forceClose = false;

	public static void updateNotification(Context context, Notification notification)
    {

        forceClose = false;
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification_custom);
        
        // On API 10 and below the exit button is hidden.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1)
        	contentView.setViewVisibility(R.id.notificationExitButton, View.INVISIBLE);
     
        contentView.setOnClickPendingIntent(R.id.notificationPlayButton, getPendingSelfIntent(context, ACTION_PLAY_PAUSE_TAPPED));
        contentView.setOnClickPendingIntent(R.id.notificationAlbumImage, getPendingSelfIntent(context, ACTION_OPEN_APP));
        
        //Creating intent for exit app button.
      	Intent closeAppIntent = new Intent(context, MXRActivity.class);
      	closeAppIntent.putExtra(INTENT_PURPOSE, EXIT_APP);
      	closeAppIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      	// FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with request code 100 for this
      	// intent, so the new one carries the current extras.
      	final PendingIntent exitPendingIntent = PendingIntent.getActivity(context, 100, closeAppIntent, PendingIntent.FLAG_CANCEL_CURRENT);
      	   
        contentView.setOnClickPendingIntent(R.id.notificationExitButton, exitPendingIntent);
        // The views are filled before being attached to the notification.
        updateNotificationDetails(context, contentView, notification, NOTIFICATION_ID);
        notification.contentView = contentView;
    }
    
	public static void updateNotificationDetails(Context context, RemoteViews contentView, Notification notification, int notificationId) {
		
		String artistName = "" ;
		String songName = context.getString(R.string.no_song);
		
		// Artist and song are read only while playing; otherwise the artist stays empty and the
		// title shows the no_song string.
		if(MXRPlayerControllerService.isPlaying()) {	
			
			if(MXRPlayerControllerService.getCurrentArtistName() != null) {	
				artistName = MXRPlayerControllerService.getCurrentArtistName();   
			}
			
			if(MXRPlayerControllerService.getCurrentSongName() != null) {	
				songName =	MXRPlayerControllerService.getCurrentSongName() ;
			}	
		}

		contentView.setTextViewText(R.id.notificationArtistName, artistName);
		contentView.setTextViewText(R.id.notificationSongTitle, songName);

		// The pause icon appears only when playing and not paused; any other state shows play.
		if(!MXRPlayerControllerService.isPaused() && (MXRPlayerControllerService.isPlaying())) {  
			contentView.setImageViewResource(R.id.notificationPlayButton, R.drawable.pause);
		} else {
			contentView.setImageViewResource(R.id.notificationPlayButton, R.drawable.play);
		}
			
		// The image depends on whether a song name exists, not on playback. With a name but no
		// URL, the album image view is left unchanged.
		if(MXRPlayerControllerService.getCurrentSongName() != null){	
			if(MXRPlayerControllerService.getCurrentSongImageURL() != null){
				// String.replace swaps every "g.jpeg" occurrence: "x/123g.jpeg" becomes
				// "x/123s.jpeg".
				String smallImageURL=MXRPlayerControllerService.getCurrentSongImageURL().replace("g.jpeg", "s.jpeg");
				NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
				// The views, the notification and the NotificationManager go to MXRDownloadBitmap
				// along with the URL, and the task is then started with execute.
				MXRDownloadBitmap imageDownloader = new MXRDownloadBitmap(contentView, smallImageURL, notification, notificationManager);
				imageDownloader.execute(new String[] {"ImageDownLoadTaskWidget"});
			}
		} else{
			contentView.setImageViewResource(R.id.notificationAlbumImage, R.drawable.empty_box);
		}
	}


    protected static PendingIntent getPendingSelfIntent(Context context, String action) 
	{
		return MXRMusicWidgetProvider.getPendingSelfIntent(context, action);
	}


	public static int getNOTIFICATION_ID() {
		return NOTIFICATION_ID;
	}


	public static Boolean getForceClose() {
		return forceClose;
	}


	public static void setForceClose(Boolean forceClose) {
		MXRNotificationController.forceClose = forceClose;
	}
}
