/*
 * Runs downloads in a started Android service. The static start methods pack track, album or
 * ringtone details into an Intent, onStart unpacks it into a list of DownloadableItems, and a
 * background thread fetches each item in turn from a start index. Each item's state is kept in the
 * downloads database as a Content row that is created or reused, then marked downloaded or failed,
 * so a later request skips items already finished. Failures are retried after a delay on the same
 * thread, and once the retry budget is spent a notification lets the user restart from the failed
 * item. Results go to callbacks registered per URL or for all URLs, to status-bar notifications
 * keyed by the first URL's hash, and to a reference-counted partial wake lock that each started
 * batch acquires and releases.
 */
package com.cyrilor.android;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.cyrilor.android.models.Content;
import com.cyrilor.android.rd.RingdroidEditActivity;
import com.cyrilor.android.rd.RingdroidSaveDialogActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class DownloadService extends Service {

    /**
     * Shared by every instance and overwritten by onCreate and by each static start method, so it
     * always holds the application context; showRingtoneDownloadCompletedNotification reads it to
     * build its Intent.
     */
    private static Context context;

    /**
     * The extra keys below are written by the static start methods and read back in
     * startServiceWorker; the two sides must use the same constant for a value to arrive.
     */
    private static final String INTENT_EXTRA_KEY_URL = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_URL";

    private static final String INTENT_EXTRA_KEY_URLS = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_URLS";

    private static final String INTENT_EXTRA_KEY_TRACK_NAME = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_TRACK_NAME";

    private static final String INTENT_EXTRA_KEY_ARTIST_NAME = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_ARTIST_NAME";

    private static final String INTENT_EXTRA_KEY_ALBUM_NAME = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_ALBUM_NAME";

    private static final String INTENT_EXTRA_KEY_CONTENT_TYPE = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_CONTENT_TYPE";

    private static final String INTENT_EXTRA_KEY_IsALBUM = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_IsALBUM";

    private static final String INTENT_EXTRA_KEY_START_INDEX = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_START_INDEX";

    private static final String INTENT_EXTRA_KEY_TITLE = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_TITLE";
    private static final String INTENT_EXTRA_KEY_CONTENT_DATA = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_CONTENT_DATA";
    private static final String INTENT_EXTRA_KEY_CONTENT_ID = "com.cyrilor.android.cyrilor.services.INTENT_EXTRA_KEY_CONTENT_ID";

    /**
     * The content id follows the "c=" query parameter, which is the parameter getContentIdFromUrl
     * reads back, so a URL built here round-trips to the same id.
     */
    private static final String downloadPathFragment = "/nativeapps/cyrilor/freeRingtoneDownload.ashx?c=";

    private static final String LOG_TAG = DownloadService.class.getSimpleName();
    
    public static final String LOCK_NAME_LOCAL = "com.cyrilor.android.mp3s.services.DownloadService.LOCAL";

    /**
     * Created in onCreate and shared by all batches; startServiceWorker acquires it once per
     * started Intent and each batch releases it once.
     */
    private static PowerManager.WakeLock lockLocal = null;
    
    @Override
    public void onCreate() {
        super.onCreate();
        // The system services and the wake lock come from the application context, not from the
        // service itself.
        context = CyrilorApplication.getContext();
        
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        lockLocal = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, LOCK_NAME_LOCAL);
        // With reference counting, overlapping batches each hold one count, and the CPU stays
        // awake until every batch has made its matching release.
        lockLocal.setReferenceCounted(true);
    }

    private static final String MP3_FILE_EXTENSION = "mp3";

    /**
     * Used only as a map key: a callback registered under it gets every completion and failure,
     * whatever URL was downloaded.
     */
    public static URL CALLBACK_URL_ALL;
    static {
        try {
            CALLBACK_URL_ALL = new URL("http://*");
        } catch (MalformedURLException e) {
            Log.e(LOG_TAG, "Error initilizing constant CALLBACK_URL_ALL", e);
        }
    }

	/**
	 * Maps a download URL to the callback to tell when that URL finishes or fails; the entry under
	 * CALLBACK_URL_ALL is a listener for every URL.
	 */
	private static HashMap<URL, DownloadCompletionCallback> completionCallbacks = new HashMap<URL, DownloadCompletionCallback>();

	/**
	 * Registering a second callback for the same URL replaces the first, because the map holds
	 * only one value per key.
	 */
	public static void registerDownloadCompletionCallback(URL downloadURL, DownloadCompletionCallback downloadCompletionCallback) {
		completionCallbacks.put(downloadURL, downloadCompletionCallback);
	}

    public static void removeDownloadCompletionCallback(URL downloadURL) {
        completionCallbacks.remove(downloadURL);
    }

    /**
     * Runs on the download thread. The callback for this exact URL fires once and is then removed,
     * so it hears about only one completion; the catch-all callback is looked up afterwards and is
     * kept, so it fires for every item.
     */
    private void onDownloadCompleted(DownloadableItem dlItem, URL downloadURL, Uri uri) {
        DownloadCompletionCallback downloadCompletionCallback = completionCallbacks.get(downloadURL);
        if (downloadCompletionCallback != null) {
            downloadCompletionCallback.hasfinishedDownloading(dlItem, downloadURL, uri);
            completionCallbacks.remove(downloadURL);
        }
        
        DownloadCompletionCallback callbackForAll = completionCallbacks.get(CALLBACK_URL_ALL);
        if (callbackForAll != null) {
            callbackForAll.hasfinishedDownloading(dlItem, downloadURL, uri);
        }
    }
    
    /**
     * Mirrors onDownloadCompleted: a per-URL callback is removed after its first failure report,
     * so a retry of the same URL reaches only the catch-all callback.
     */
    private void onDownloadFailed(DownloadableItem dlItem, URL downloadURL, Uri uri) {
        DownloadCompletionCallback downloadCompletionCallback = completionCallbacks.get(downloadURL);
        if (downloadCompletionCallback != null) {
            downloadCompletionCallback.failedDownloading(dlItem, downloadURL, uri);
            completionCallbacks.remove(downloadURL);
        }
        
        DownloadCompletionCallback callbackForAll = completionCallbacks.get(CALLBACK_URL_ALL);
        if (callbackForAll != null) {
            callbackForAll.failedDownloading(dlItem, downloadURL, uri);
        }
    }
    
    /**
     * Builds the base URL plus the download path plus the id, for example id 42 gives a URL ending
     * in "?c=42". On a malformed result the trace is printed and null is returned.
     */
    static URL buildRingtoneUrlFromContentId(int contentId, String trackName) {
        URL downloadURL = null;
        try {
            String urlStr = Constants.WEB_URL_BASE + downloadPathFragment + contentId;
            downloadURL = new URL(urlStr);
            Log.d(LOG_TAG, "Item Download URL: " + downloadURL.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return downloadURL;
    }
    
    @Override
    public void onStart(Intent intent, int startId) {
        Log.d(LOG_TAG, "enter DLService.onStart()");
        super.onStart(intent, startId);
        // All parsing and the database checks after this are done on the thread that called
        // onStart; only the downloads themselves move to a background thread.
        startServiceWorker(intent);
        Log.d(LOG_TAG, "exit DLService.onStart(), d/l is now in the bg");
    }

    private void startServiceWorker(Intent intent) {
        // Acquired before any early return; the no-items path below and the end of the background
        // thread's run are the places that release it.
        lockLocal.acquire();
        
        Bundle bun = intent.getExtras();
        URL url = null;

        try {
            // Intents built from an items JSON alone may carry no usable single URL; a parse
            // failure leaves url null, and the work must then come from the JSON list.
            url = new URL(bun.getString(INTENT_EXTRA_KEY_URL));
        } catch (MalformedURLException e1) {
            Log.d(LOG_TAG, "MalformedURLException: this could be ok | URL: " + bun.getString(INTENT_EXTRA_KEY_URL));
            e1.printStackTrace();
        }
        
        final String contentType = bun.getString(INTENT_EXTRA_KEY_CONTENT_TYPE);
        final boolean isAlbum = bun.getBoolean(INTENT_EXTRA_KEY_IsALBUM);
        
        final String itemsJson = bun.getString(INTENT_EXTRA_KEY_URLS);
        ArrayList<DownloadableItem> items = DownloadableItem.getDownloadableItemsFromJson(itemsJson);
        
        final String albumName = bun.getString(INTENT_EXTRA_KEY_ALBUM_NAME);
        final String trackName = bun.getString(INTENT_EXTRA_KEY_TRACK_NAME);
        final String artistName = bun.getString(INTENT_EXTRA_KEY_ARTIST_NAME);
        // Defaults to 0 when the caller put no start index, as the URL-based startDownload
        // overloads do.
        final int startIndex = bun.getInt(INTENT_EXTRA_KEY_START_INDEX, 0);
        final String contentData = bun.getString(INTENT_EXTRA_KEY_CONTENT_DATA);
        final ArrayList<DownloadableItem> itemsFinal = items;
        
        Log.d(LOG_TAG, "Download intent: " + intent);
        for (String param : bun.keySet()) {
        	Log.d(LOG_TAG, " - " + param + ": " + bun.get(param));
        }
        
        // A single-URL request becomes a one-item list, with its content id read from the URL's
        // "c" parameter or 0 when there is none.
        if (url != null && items.size() == 0) {
        	int contentId = getContentIdFromUrl(url);
        	items.add(new DownloadableItem(contentType, contentId, 0, trackName, artistName, url, false));
        }

        // With neither a parsable URL nor any JSON items there is nothing to do, so the lock is
        // released here to balance the acquire above.
        if(items.size() == 0) {
            Log.d(LOG_TAG, "No Items To Download.");
            lockLocal.release();
            return;
        }
        
        Log.d(LOG_TAG, "FIRST DOWNLOAD URL: " + items.get(0).get_downloadUrl());
        
        // Every item of the batch shares the first item's URL for its notification id and for the
        // url stored in its database row.
        final URL urlFirst = items.get(0).get_downloadUrl();
        // The notification text is the album name for album batches and the track name otherwise.
        final String notification = isAlbum ? albumName : trackName;
        
        Log.d(LOG_TAG, "take the d/l to a bg thread");
        
            // Each started Intent gets its own thread, so several batches can run at the same
            // time.
            new Thread(new Runnable() {
                final int MAX_TRIES = 10;
                // The field lives on the Runnable and is never reset, so the batch as a whole gets
                // 9 retries. Once they are used up, a later failing item in the same batch is not
                // retried at all and goes straight to the failed notification.
                int retries = MAX_TRIES - 1;

                public void run() {
                    download(startIndex);
                    Log.d(LOG_TAG, "lockLocal.release()");
                    lockLocal.release();
                }

                // Walks the list from index to its end. A retry calls this again from the failed
                // index and then returns, so the outer call does no more items.
                public void download(final int index) {
                    Log.d(LOG_TAG, "bg thread - start dl");
                    for(int i = index; i < itemsFinal.size(); i++)
                    {
                        DownloadableItem item = itemsFinal.get(i);

                        ArrayList<Content> content = null;
                        // An item with a content id is looked up by id; an item with id 0 is
                        // looked up by its download URL string instead.
                        if (item.get_contentId() != 0)
                        {
                            content = CyrilorApplication.getDownloadsDBA().getContent(item.get_contentId());
                        }
                        else
                        {
                            content = CyrilorApplication.getDownloadsDBA().getContent(item.get_downloadUrl().toString());
                        }
                        
                        boolean isPendingOrFailed = false;
                        // Only the first matching row decides the item's state; any other row with
                        // the same id or URL is ignored.
                        if (content.size() > 0) {
	                        if (content.get(0).status == Content.NOT_DOWNLOADED
	                                || content.get(0).status == Content.DOWNLOAD_FAILED) {
	                            isPendingOrFailed = true;
	                        }
                        }

                        // There are three cases: no row means a new row is added, a pending or
                        // failed row is reused as is, and any other status falls through to the
                        // already-downloaded branch.
                        if (content.size() == 0 || isPendingOrFailed)
                        {
                        	Content c;
                        	
                            final String trackNameItem = item.get_name();
                            final String artistNameItem = item.get_artistName();
                            
                            // Posts the in-progress notification under urlFirst's hash. The
                            // returned receiver listens on the same action as a failed
                            // notification's receiver and is unregistered after this attempt.
                            BroadcastReceiver progressTapReceiver = showDownloadInProgressNotification(urlFirst, notification);

                            // Formats dateAdded as year-month-day hour:minute:second in the
                            // device's default time zone.
                            DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = new Date();
                            
                            // status 0: pending
                            // 1: downloaded
                            // 2: failed
                            
                            Log.i(LOG_TAG, "contentType: " + contentType
                            		+ " albumName: " + albumName 
            		            	+ " title:" + trackNameItem + " artistsName:" + artistNameItem);
                            
                            if(isPendingOrFailed)
                            {
                                // A reused row keeps its stored title, type and contentData, so
                                // those values come from the earlier request and not from this
                                // Intent.
                                c = content.get(0);
                            }
                            else
                            {
                                c = new Content();
                                c.contentId = item.get_contentId();
                                c.file = "";
                                // See getTitle for how the album, artist and track names are
                                // combined.
                                c.title = getTitle(albumName, trackNameItem, artistNameItem, item);
                                c.duration = 100;

                        		// A content type sent with the Intent wins; otherwise each item's
                        		// own type from the JSON is used.
                        		c.type = Content.parseContentType(contentType == null ? item.get_contentType() : contentType);
                        		c.status = Content.NOT_DOWNLOADED;
                                c.dateAdded = dateFormat.format(date);
                                c.url = urlFirst.toString();
                                c.isAlbum = isAlbum ? 1 : 0;
                                // The whole batch JSON is kept on each row, which lets a later
                                // request rebuild the full list.
                                c.itemsJson = itemsJson;
                                c.albumName = albumName;
                                c.trackName = trackNameItem;
                                c.artistName = artistNameItem;
                                c.contentData = contentData;
                                // The id that comes back is kept in c.id so the updateContent
                                // calls after the download change this same row.
                                c.id = CyrilorApplication.getDownloadsDBA().addContent(c);
                            }

                            URL url = itemsFinal.get(i).get_downloadUrl();
                            String trackTitle = itemsFinal.get(i).get_name();
                            
                            Log.d(LOG_TAG, "album name: "+albumName);

                            boolean success = false;
                            // The default text for the failed notification; an authentication
                            // failure replaces it with the exception's message.
                            String errorMessage = "Check connection and tap here to retry";
                            String path = null;
                            try {
								// Success means a non-null File with a non-empty path. A null
								// return without an exception is recorded as FAILED_OTHER, and a
								// thrown DownloadException as FAILED_AUTH or FAILED_CONN.
								File file = NetUtility.DownloadMp3(url, albumName, trackTitle);
								
                                if(file != null) {
                                	path = file.toString();
                                    success = !TextUtils.isEmpty(path);
                                }
                                if (!success) {
                                	c.failedReason = Content.FAILED_OTHER;
                                }
							} catch (NetUtility.DownloadException e) {
								Log.e(LOG_TAG, "Error downloading: " + url, e);
								if (e instanceof NetUtility.AuthenticationRequiredDownloadException) {
								
									c.failedReason = Content.FAILED_AUTH;
									errorMessage = e.getMessage();
								} else {
									c.failedReason = Content.FAILED_CONN;
								}
							}
                            // This attempt is over, so its progress notification's receiver goes too.
                            CyrilorApplication.getContext().unregisterReceiver(progressTapReceiver);
                            
                            Log.d(LOG_TAG, "downloaded (" + success + ") id: "+c.id+", path: " + path);
                            // Read from c, so for a reused row this is the stored contentData
                            // rather than the value passed with the current Intent.
                            String savedContentData = c.contentData;
                            
                            // The row is marked DOWNLOADED and the callbacks are told before any
                            // notification is posted; for songs, the completion notification waits
                            // until the media scan finishes.
                            if(success) {//first mark this track as done
                                c.status = Content.DOWNLOADED;
                        		c.file = path;
                        		Uri uri = Uri.parse(path);
                                int r = CyrilorApplication.getDownloadsDBA().updateContent(c);

                                Log.d(LOG_TAG, "- updated download: " + r);

                                onDownloadCompleted(item, url, uri);
                                
    	                        // Only the exact string "ringtone" takes this branch; every other
    	                        // type, null included, is handed to the media scanner.
    	                        if ("ringtone".equals(contentType))
    	                        {
    	                            showRingtoneDownloadCompletedNotification(url, uri, trackTitle, artistNameItem, savedContentData);
    	                        }
    	                        else
    	                        {
                                    new MediaScannerNotifier(CyrilorApplication.getContext(), path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(MP3_FILE_EXTENSION), trackTitle, url, savedContentData);
    	                        }
                            }
                            else {
                            	// The row is saved as failed before the delay, so a restart while
                            	// this thread sleeps sees DOWNLOAD_FAILED and reuses the row.
                            	c.status = Content.DOWNLOAD_FAILED;
                            	int r = CyrilorApplication.getDownloadsDBA().updateContent(c);
                                Log.d(LOG_TAG, "- updated download: " + r);
                                
                                onDownloadFailed(item, url, null);

                                int delay = 1000;

                                // retries starts at 9 and only goes down, so each threshold test
                                // holds and the delay always ends at 10000 ms, for example 9 < 80,
                                // then 9 < 60, 9 < 40 and 9 < 20.
                                if (retries < 80)
                                    delay = 2000;

                                if (retries < 60)
                                    delay = 4000;

                                if (retries < 40)
                                    delay = 8000;

                                if (retries < 20)
                                    delay = 10000;

                                Log.d(LOG_TAG, "d/l failed (try #" + (MAX_TRIES - retries)+ "/" + MAX_TRIES + "), retry after " + delay + " miliseconds");
                                try {
                                    Thread.sleep(delay);
                                } catch(InterruptedException e) {
                                    e.printStackTrace(); //it's an obscure condition
                                }
                                // The retry restarts from the failed index i, so items already
                                // finished earlier in the list are not fetched again, and it
                                // finishes the list, so this pass ends here.
                                if(retries > 0)
                                {   //retry starting at the failed item
                                    retries--;
                                    download(i);
                                    return;
                                }
                                else {
                                    Log.d(LOG_TAG, "d/l failed, adding notification");
                                    // The notification carries index i, so tapping it restarts the
                                    // batch at this item. The loop then goes on to the next item
                                    // with no retries left.
                                    showFailedNotification(urlFirst, albumName, artistNameItem, trackNameItem, itemsJson, i, isAlbum, savedContentData, errorMessage, contentType);
                                }
                            }
                        }
                        else {//since this track is done successfully, try the next one as a trial run
                        	// The item already has a row that is neither pending nor failed. It is
                        	// not fetched again; the user is shown the already-downloaded dialog,
                        	// and the row is re-marked DOWNLOADED.
                        	Content c = content.get(0);
                        	
                        	Log.w(LOG_TAG, "We think we have downloaded this already... URL:" + item.get_downloadUrl());
                        	DownloadManagerActivity.launchAlreadyDownloadedDialog(c);
                        	// The stored path is passed through File so the Uri handed to the
                        	// callbacks matches how File prints it.
                        	String path = new File(c.file).toString();
                            URL url = itemsFinal.get(i).get_downloadUrl();
                            Uri uri = Uri.parse(path);
                            c.status = Content.DOWNLOADED;
                    		CyrilorApplication.getDownloadsDBA().updateContent(c);
                            // The completion callbacks fire here too, so listeners hear about
                            // skipped items as well as fetched ones.
                            onDownloadCompleted(item, url, uri);
                        }
                    }
                }
                
                // Example: album "Hits", no artist from the Intent, item artist "Ann", no track
                // name, item name "Song" gives "Ann - Song". If both artist names are null the
                // album name stays, and if that is null too StringBuilder writes "null".
                private String getTitle(String albumName, String trackName, String artistName, DownloadableItem item) {
                    StringBuilder result = new StringBuilder();
                    
                    // the artist name replaces the album name when one is known
                    if (artistName == null) {
                        if (item.get_artistName() != null)
                        {
                            albumName = item.get_artistName();
                        }
                    } else {
                        albumName = artistName;
                    }
                    
                    if (trackName == null) {
                        trackName = item.get_name();
                    }
                    
                    result.append(albumName).append(" - ").append(trackName);
                    
                    return result.toString();
                }
            }).start();
        }

    /**
     * Example: a query of "c=123" gives 123. It returns 0 when there is no "c" parameter, and also
     * when URI conversion or number parsing throws, because every exception is swallowed.
     */
    private static int getContentIdFromUrl(URL url) {
        try {
			// The first "c" parameter wins; later duplicates are never read.
			List<NameValuePair> nvps = URLEncodedUtils.parse(url.toURI(), "UTF8");
			for (int i = 0; i < nvps.size(); i++) {
			    NameValuePair nvp = nvps.get(i);
			    if (nvp.getName().equals("c")) {
			    	return Integer.parseInt(nvp.getValue());
			    }
			}
        } catch (Exception e) {}
        return 0;
    }

    @Override
    public void onDestroy() {
        Log.d(LOG_TAG, "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent arg0) {
        // Clients only start this service and never bind to it, so no binder is returned.
        return null;
    }

    /**
     * Connects to the media scanner in its constructor, scans one file once connected, and on
     * completion posts the song notification, writes contentData, and disconnects.
     */
    private class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {
        private Context mContext;
        private String mPath;
        private String mSongName;
        private String mMimeType;
        private MediaScannerConnection mConnection;
        private URL mUrl;
        private String mContentData;
        
        public MediaScannerNotifier(Context context, String path, String mimeType, String songName, URL url, String contentData) {
            mContext = context;
            mPath = path;
            mSongName = songName;
            mMimeType = mimeType;
            // connect is asynchronous; onMediaScannerConnected is called later, once the
            // connection is up.
            mConnection = new MediaScannerConnection(context, this);
            mConnection.connect();
            mUrl = url;
            mContentData = contentData;
        }

        public void onMediaScannerConnected() {
            mConnection.scanFile(mPath, mMimeType);
        }

        /**
         * A null uri means the file was not added to the media store; then no notification is
         * posted, but the connection is still closed in the finally block.
         */
        public void onScanCompleted(String path, Uri uri) {
            Log.d(LOG_TAG, "onScanCompleted: " + uri);
        	try {
	            if (uri != null) {
	                showSongDownloadCompletedNotification(mUrl, uri, mSongName);
	                if (!TextUtils.isEmpty(mContentData)) {
	                	// Stores the extra data in the media store row for this file, keyed by the
	                	// uri that the scan returned.
	                	updateMediaStoreContentData(uri, mContentData);
	                }
	            }
        	}
        	finally {
        		mConnection.disconnect();
        		mContext = null;
        	}
        }
    }

    /**
     * Starts a song or album batch from a JSON list, with the single URL as a fallback. No content
     * type is sent, so each item's own type is used. Toast needs a Looper thread, so callers must
     * be on the main thread or one that has a Looper.
     */
    public static void startDownload(String dlUrl, boolean isAlbum, String dlItemsJson, String title, String artist, String album, String contentData) {
    	Log.i(LOG_TAG, "Starting Download - url: " + dlUrl);

        context = CyrilorApplication.getContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_KEY_URL, dlUrl);
        intent.putExtra(INTENT_EXTRA_KEY_URLS, dlItemsJson);
        intent.putExtra(INTENT_EXTRA_KEY_TRACK_NAME, title);
        intent.putExtra(INTENT_EXTRA_KEY_ARTIST_NAME, artist);
        intent.putExtra(INTENT_EXTRA_KEY_ALBUM_NAME, album);
        intent.putExtra(INTENT_EXTRA_KEY_IsALBUM, isAlbum);
        if (!TextUtils.isEmpty(contentData)) {
        	intent.putExtra(INTENT_EXTRA_KEY_CONTENT_DATA, contentData);
        }
        context.startService(intent);
        Toast.makeText(context, title + " is being downloaded", Toast.LENGTH_LONG).show();
    }

    /**
     * Same as the five-argument overload but without any extra content data.
     */
    public static void startDownload(URL dlUrl, String title, String artist, String contentType) {
    	startDownload(dlUrl, title, artist, contentType, null);
    }
    
    /**
     * Sends only a single URL and no JSON, so startServiceWorker builds a one-item list whose
     * content id comes from the URL's "c" parameter.
     */
    public static void startDownload(URL dlUrl, String title, String artist, String contentType, String contentData) {
    	Log.i(LOG_TAG, "Starting Download - url: " + dlUrl);

        context = CyrilorApplication.getContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_KEY_URL, dlUrl.toString());
        intent.putExtra(INTENT_EXTRA_KEY_TRACK_NAME, title);
        intent.putExtra(INTENT_EXTRA_KEY_ARTIST_NAME, artist);
        intent.putExtra(INTENT_EXTRA_KEY_CONTENT_TYPE, contentType);
        if (!TextUtils.isEmpty(contentData)) {
        	intent.putExtra(INTENT_EXTRA_KEY_CONTENT_DATA, contentData);
        }
        context.startService(intent);
        Toast.makeText(context, title + " is being downloaded", Toast.LENGTH_LONG).show();
    }

    /**
     * A non-customizable ringtone is downloaded straight away from index 0; a customizable one
     * opens the edit activity instead of starting the service, and contentUrls and contentData go
     * unused.
     */
    public static void startRingtoneDownload(String contentUrls, String artistName, String contentName, int contentId, boolean isCustomizable, String contentData) {
    	if (!isCustomizable) {
            startRingtoneDownload(contentUrls, artistName, contentName, 0, contentData);
    	} else {
    	    Log.i(LOG_TAG, "startRingtoneDownload - customizeContent " 
    	    		+ " contentId: " + contentId
                    + " title: " + contentName
                    + " artistName: " + artistName);
    	    
            Intent editSound = new Intent(CyrilorApplication.getContext(), RingdroidEditActivity.class);
            // The content id becomes the Intent data as a bare string, for example 42 gives the
            // Uri "42".
            editSound.setData(Uri.parse(""+contentId));
            
            editSound.putExtra("BUNDLE_KEY_CONTENT_ID", contentId);
            editSound.putExtra("BUNDLE_KEY_CONTENT_TITLE", contentName);
            editSound.putExtra("BUNDLE_KEY_ARTIST_NAME", artistName);
            editSound.putExtra("BUNDLE_KEY_CONTENT_TYPE", "ringtone");
            editSound.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            CyrilorApplication.getContext().startActivity(editSound);
    	}
    }

    /**
     * Marks the batch with the ringtone content type, so every item is stored as a ringtone
     * whatever its JSON type.
     */
    public static void startRingtoneDownload(String contentUrls, String artistName, String contentName, int startIndex, String contentData) {
        Log.i(LOG_TAG, "Starting Ringtone Download - url: " + contentUrls);

        context = CyrilorApplication.getContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_KEY_URLS, contentUrls);
        intent.putExtra(INTENT_EXTRA_KEY_ARTIST_NAME, artistName);
        intent.putExtra(INTENT_EXTRA_KEY_TRACK_NAME, contentName);
        intent.putExtra(INTENT_EXTRA_KEY_START_INDEX, startIndex);
        intent.putExtra(INTENT_EXTRA_KEY_CONTENT_TYPE, Content.CONTENT_TYPE_RINGTONE);
        if (!TextUtils.isEmpty(contentData)) {
        	intent.putExtra(INTENT_EXTRA_KEY_CONTENT_DATA, contentData);
        }
        context.startService(intent);
        Toast.makeText(context, contentName + " is being downloaded", Toast.LENGTH_LONG).show();
    }
    
    public static void startSongDownload(String songUrls, String albumName, String songName, String contentData) {
        startSongDownload(songUrls, albumName, songName, 0, contentData);
    }
    
    /**
     * Leaves the album flag unset, so rows are stored with isAlbum 0 and the notification shows
     * songName.
     */
    public static void startSongDownload(String songUrls, String albumName, String songName, int startIndex, String contentData) {
        Log.i(LOG_TAG, "Starting Song Download - url: " + songUrls);

        context = CyrilorApplication.getContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_KEY_URLS, songUrls);
        intent.putExtra(INTENT_EXTRA_KEY_ALBUM_NAME, albumName);
        intent.putExtra(INTENT_EXTRA_KEY_TRACK_NAME, songName);
        intent.putExtra(INTENT_EXTRA_KEY_START_INDEX, startIndex);
        if (!TextUtils.isEmpty(contentData)) {
        	intent.putExtra(INTENT_EXTRA_KEY_CONTENT_DATA, contentData);
        }
        context.startService(intent);
        Toast.makeText(context, songName + " is being downloaded", Toast.LENGTH_LONG).show();
    }

    public static void startAlbumDownload(String songsUrls, String artistName, String albumName, String contentData) {
        startAlbumDownload(songsUrls, artistName, albumName, 0, contentData);
    }

    /**
     * Sets the album flag, so the notification text is the album name and each row stores isAlbum
     * 1.
     */
    public static void startAlbumDownload(String songsUrls, String artistName, String albumName, int startTrack, String contentData) {
        Log.i(LOG_TAG, "Starting Downloads - for album: " + albumName);

        context = CyrilorApplication.getContext();
        Intent intent = new Intent(context, DownloadService.class);
        intent.putExtra(INTENT_EXTRA_KEY_URLS, songsUrls);
        intent.putExtra(INTENT_EXTRA_KEY_ARTIST_NAME, artistName);
        intent.putExtra(INTENT_EXTRA_KEY_ALBUM_NAME, albumName);
        intent.putExtra(INTENT_EXTRA_KEY_IsALBUM, true);
        intent.putExtra(INTENT_EXTRA_KEY_START_INDEX, startTrack);
        if (!TextUtils.isEmpty(contentData)) {
        	intent.putExtra(INTENT_EXTRA_KEY_CONTENT_DATA, contentData);
        }
        context.startService(intent);
        Toast.makeText(context, albumName + " is being downloaded", Toast.LENGTH_LONG).show();
    }
    
    private NotificationManager getNotificationManager() {
        return (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);
    }

    /**
     * Posts a failed notification under url's hash. Tapping it broadcasts a per-URL action to a
     * receiver that unregisters itself, clears the notification and restarts from index start.
     */
    private void showFailedNotification(final URL url, final String albumName, final String artistName, final String songName, final String json, final int start, final boolean isAlbum, final String savedContentData, String errorMsg, final String contentType) {
        Notification notification = new Notification(R.drawable.status_icon_failed, songName, System.currentTimeMillis());

        BroadcastReceiver notificationTapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                CyrilorApplication.getContext().unregisterReceiver(this);
                getNotificationManager().cancel(url.hashCode());
                // A null JSON means the batch came from a single URL, so that URL is retried;
                // otherwise the song or album entry point is chosen by isAlbum, with the saved
                // content data and start index.
                if (json == null)
                    startDownload(url, songName, artistName, contentType, savedContentData);
                else if(! isAlbum)
                    startSongDownload(json, albumName, songName, start, savedContentData);
                else
                    startAlbumDownload(json, artistName, albumName, start, savedContentData);
            }
        };

        // The URL's hash in the action keeps one URL's receiver from catching taps meant for
        // another URL's notification.
        Intent intent = new Intent("com.cyrilor.android.mp3s.DownloadFailedTapReceiver." + url.hashCode());
        IntentFilter filter = new IntentFilter("com.cyrilor.android.mp3s.DownloadFailedTapReceiver." + url.hashCode());
        CyrilorApplication.getContext().registerReceiver(notificationTapReceiver, filter);
        PendingIntent pi = PendingIntent.getBroadcast(CyrilorApplication.getContext(), 0, intent, 0);
        notification.setLatestEventInfo(CyrilorApplication.getContext(), "Download failed: " + songName, errorMsg, pi);

        NotificationManager notifManager = getNotificationManager();
    	// Posting under the same id replaces the in-progress notification for this batch.
    	notifManager.cancel(url.hashCode());
        notifManager.notify(url.hashCode(), notification);
    }

    /**
     * Its receiver does nothing; it is returned so the download loop can unregister it once the
     * attempt ends.
     */
    private BroadcastReceiver showDownloadInProgressNotification(final URL url, final String songName) {
        Notification notification = new Notification(R.drawable.status_icon_downloading, songName, System.currentTimeMillis());
        BroadcastReceiver notificationTapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
            }
        };

        Intent intent = new Intent("com.cyrilor.android.mp3s.DownloadFailedTapReceiver." + url.hashCode());
        IntentFilter filter = new IntentFilter("com.cyrilor.android.mp3s.DownloadFailedTapReceiver." + url.hashCode());
        CyrilorApplication.getContext().registerReceiver(notificationTapReceiver, filter);
        PendingIntent pi = PendingIntent.getBroadcast(CyrilorApplication.getContext(), 0, intent, 0);
        notification.setLatestEventInfo(CyrilorApplication.getContext(), songName, "Downloading...", pi);

        NotificationManager notifManager = getNotificationManager();
    	notifManager.cancel(url.hashCode());
        notifManager.notify(url.hashCode(), notification);
        return notificationTapReceiver;
    }
    
    /**
     * Writes the extra data into the COMPOSER column of the media store row; the row count that
     * comes back is only logged.
     */
    private void updateMediaStoreContentData(Uri uri, String contentData) {
        ContentValues values = new ContentValues();
        if (!TextUtils.isEmpty(contentData)) {
        	values.put(MediaStore.Audio.Media.COMPOSER, contentData);
        }
        
        int result = getContentResolver().update(uri, values, null, new String[]{});
        Log.d(LOG_TAG, "Updated media store record with content data: " + uri + "\n" + values + "\n Result=" + result);
    }

    /**
     * Tapping it opens the save dialog activity for the file's uri and passes the notification id
     * in the Intent; no receiver is registered for this notification.
     */
    private void showRingtoneDownloadCompletedNotification(final URL url, Uri uri, String songName, String artistName, String contentData) {
        Notification notification = new Notification(R.drawable.status_icon_done, songName, System.currentTimeMillis());

        Intent editSound = new Intent(context, RingdroidSaveDialogActivity.class);
        editSound.setData(uri);
        editSound.putExtra("BUNDLE_KEY_SAVE_ACTION", true);
        editSound.putExtra("BUNDLE_KEY_ARTIST_NAME", artistName);
        editSound.putExtra(Constants.BUNDLE_KEY_CLEAR_NOTIFICATION, url.hashCode());
        if (!TextUtils.isEmpty(contentData)) {
        	editSound.putExtra("BUNDLE_KEY_CONTENT_DATA", contentData);
        }
        editSound.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(CyrilorApplication.getContext(), 0, editSound, 0);
        notification.setLatestEventInfo(CyrilorApplication.getContext(), songName, "Download complete", pi);

        NotificationManager notifManager = getNotificationManager();
    	notifManager.cancel(url.hashCode());
        notifManager.notify(url.hashCode(), notification);
    }

    /**
     * The tap broadcast goes to a one-shot receiver that clears the notification and opens the
     * scanned file with ACTION_VIEW.
     */
    private void showSongDownloadCompletedNotification(final URL url, final Uri uri, final String songName) {
        Notification notification = new Notification(R.drawable.status_icon_done, songName, System.currentTimeMillis());

        BroadcastReceiver notificationTapReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                CyrilorApplication.getContext().unregisterReceiver(this);
                getNotificationManager().cancel(url.hashCode());

                Intent intent2 = new Intent(Intent.ACTION_VIEW);
                intent2.setData(uri);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                CyrilorApplication.getContext().startActivity(intent2);
            }
        };

        IntentFilter filter = new IntentFilter("com.cyrilor.android.mp3s.DownloadCompletedTapReceiver." + url.hashCode());
        CyrilorApplication.getContext().registerReceiver(notificationTapReceiver, filter);
        Intent intent2 = new Intent("com.cyrilor.android.mp3s.DownloadCompletedTapReceiver." + url.hashCode());
        PendingIntent pi = PendingIntent.getBroadcast(CyrilorApplication.getContext(), 0, intent2, 0);
        notification.setLatestEventInfo(CyrilorApplication.getContext(), songName, "Download complete", pi);

        NotificationManager notifManager = getNotificationManager();
    	notifManager.cancel(url.hashCode());
        notifManager.notify(url.hashCode(), notification);
    }
   

    /**
     * A null controller is skipped, so callers without an ad controller can still call this.
     */
    public static void showInterstitialAd(BaseActivity.AdController adController) {
	        if (adController != null) {
	        	adController.showInterstitialAd(Constants.ADMARVEL_SITE_ID_INTERSTITIAL_DOWNLOAD);
	        }
	}
}
