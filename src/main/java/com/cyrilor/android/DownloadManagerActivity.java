/*
 * Lists the stored downloads from the downloads database and lets the user act on one. A
 * downloaded item offers playback or a ringtone save or edit screen; any other item is queued
 * again through DownloadService. initAdapter rebuilds the list from the database. The download
 * callback is registered in onStart and removed in onStop, and it calls initAdapter on the UI
 * thread whenever a download completes or fails. When the activity is started with a URL extra, as
 * launchAlreadyDownloadedDialog does, the dialog for that item opens at once and its buttons close
 * the activity.
 */
package com.cyrilor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrilor.android.models.Content;
import com.cyrilor.android.rd.RingdroidEditActivity;
import com.cyrilor.android.rd.RingdroidSaveDialogActivity;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class DownloadManagerActivity extends BaseActivity {

	private static final String LOG_TAG = "DownloadManagerActivity";
	
	private DownloadManagerAdapter _adapter;
	private ListView _listView;
	
	/**
	 * Set when the activity was started with a URL extra. Dialog buttons then call finish()
	 * instead of leaving the user on the list.
	 */
	private boolean _isExternalLaunch = false;
	
	@Override
	public void onCreate(Bundle bun) {
		setContentView(R.layout.download_manager);
		
		_listView = (ListView)findViewById(R.id.download_list);
		TextView emptyView = (TextView)findViewById(R.id.download_list_empty);
		_listView.setEmptyView(emptyView);
		
		final ArrayList<Content> contentItems = initAdapter();
		
		_listView.setOnItemClickListener(new DownloadManagerClickListener());
		if (Constants.DEVELOPER_MODE) {
			// Developer-only info dialog. It reads the adapter's current list, as a tap does.
			_listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				public boolean onItemLongClick(AdapterView<?> l, View v, int position, long id) {
					Content c = _adapter.getItem(position);
					// The message turns raw JSON into indented HTML. Each brace or comma gets a
					// line break and three spaces after it, and each closing brace gets a break
					// before it. For example, {"a":1} becomes
					// {<br>&nbsp;&nbsp;&nbsp;"a":1<br>}<br>&nbsp;&nbsp;&nbsp;.
					new AlertDialog.Builder(DownloadManagerActivity.this)
					.setTitle("Item info")
					.setMessage(Html.fromHtml(
							"<small>" + 
							(c.contentData == null ? "No Data" : 
								c.contentData.replaceAll("[\\{\\},]", "$0<br>&nbsp;&nbsp;&nbsp;").replaceAll("\\}", "<br>$0")) + 
							"</small>"))
					.setCancelable(true)
					.show();
					return true;
				}
			});
		}
		
		Intent callerIntent = getIntent();
		Bundle b = callerIntent.getExtras();
		String url = null;
		if (b != null) {
			url = b.getString("BUNDLE_KEY_URL");
		}
		if (url != null) {
			_isExternalLaunch = true;
			// Uses the first database row stored for this URL and assumes at least one row
			// matches.
			Content c = CyrilorApplication.getDownloadsDBA().getContent(url).get(0);
			showAlreadyDownloadedDialog(c, this);
		}

		// super.onCreate runs last, after the layout, the list and any launch dialog are set up.
		super.onCreate(bun);
	}
	
	private ArrayList<Content> initAdapter() {
		ArrayList<Content> contents = CyrilorApplication.getDownloadsDBA().getContent();
		_adapter = new DownloadManagerAdapter(this, R.layout.download_manager_row, contents);
		_listView.setAdapter(_adapter);
		return contents;
	}	
	
	@Override
	protected String getAdMarvelSiteId() {
		return Constants.ADMARVEL_SITE_ID_DOWNLOAD;
	}
			
    @Override
    public void onStart() {
        super.onStart();
        
        // CALLBACK_URL_ALL subscribes to every download while the screen is visible. onStop
        // removes the listener under the same key, so the list is not refreshed after the activity
        // stops.
        DownloadService.registerDownloadCompletionCallback(DownloadService.CALLBACK_URL_ALL, _downloadCallback);
    }
    
    @Override
    public void onStop() {
    	super.onStop();

    	DownloadService.removeDownloadCompletionCallback(DownloadService.CALLBACK_URL_ALL);
    }
	
	@Override
	public void onPause() {
	    super.onPause();
	}
	
	/**
	 * The File constructor never returns null, so the result is just file.exists(). A null path
	 * throws a NullPointerException.
	 */
	private static boolean fileExists(String filePath) {
		File file = new File(filePath);
		return (file != null && file.exists());
	}
	
	private class DownloadManagerClickListener implements AdapterView.OnItemClickListener {
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			Content c = _adapter.getItem(position);
			showAlreadyDownloadedDialog(c, DownloadManagerActivity.this);
		}
	}
	
	/**
	 * Chooses between the "already downloaded" dialog and starting the download again. The
	 * customize flag comes from the first item parsed from itemsJson and stays false when there
	 * are no items.
	 */
	private void showAlreadyDownloadedDialog(final Content c, final Context context) {
		String itemsJson = c.itemsJson;
		boolean tmpIsCusomize = false;
		if (itemsJson != null) {
			ArrayList<DownloadableItem> items = DownloadableItem.getDownloadableItemsFromJson(c.itemsJson);
			if (items.size() > 0) {
				tmpIsCusomize = items.get(0).get_isCustomize();
			}
		}
		final boolean isCusomizeFinal = tmpIsCusomize;
		final boolean isRingtone = (c.type.intValue() == Content.RINGTONE);
		
		// Fix for when files are deleted and Download Manager still has them in SQLite
		if (c.status.intValue() == Content.DOWNLOADED &&
				!fileExists(c.file)     ) {
			c.status = Content.NOT_DOWNLOADED; // fake status to re-enable download
			// Saving the reset status makes the list show the item as pending. Because the status
			// is no longer DOWNLOADED, the else branch below starts a new download right away.
			CyrilorApplication.getDownloadsDBA().updateContent(c);
		}
		if (c.status.intValue() == Content.DOWNLOADED) {			
            // The positive button reads "Edit Ringtone" for customizable ringtones, "Save
            // Ringtone" for other ringtones and "Play MP3" for songs.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("This " + (isRingtone ? "ringtone" : "song") + " has already been downloaded successfully.")
                   .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                           if (_isExternalLaunch) {
                        	   finish();
                           }
                       }
                   })
                   .setPositiveButton((isRingtone ? ((isCusomizeFinal ? "Edit" : "Save") + " Ringtone") : "Play MP3"), new DialogInterface.OnClickListener() {
                	   public void onClick(DialogInterface dialog, int id) {
	            		   if (isRingtone) {
	                           Log.i(LOG_TAG, "Launch Ringdroid");
	                           Intent intentRingtone = new Intent();
	                           intentRingtone.putExtra("BUNDLE_KEY_CONTENT_ID", c.contentId);
	                           // Plain ringtones open the save dialog on the local file.
	                           // Customizable ones open the editor with the content id as the
	                           // intent data instead of a file.
	                           if (!isCusomizeFinal) {
		                           intentRingtone.setClass(DownloadManagerActivity.this, RingdroidSaveDialogActivity.class);
		                           intentRingtone.setData(Uri.parse(c.file));
		                           intentRingtone.putExtra("BUNDLE_KEY_SAVE_ACTION", true);
	                           } else {
		                           intentRingtone.setClass(DownloadManagerActivity.this, RingdroidEditActivity.class);
		                           intentRingtone.setData(Uri.parse(c.contentId + ""));
	                           }
	                           intentRingtone.putExtra("BUNDLE_KEY_CONTENT_TITLE", c.title);
	                           intentRingtone.putExtra("BUNDLE_KEY_ARTIST_NAME", c.artistName);
	                           if (!TextUtils.isEmpty(c.contentData)) {
	                           	intentRingtone.putExtra("BUNDLE_KEY_CONTENT_DATA", c.contentData);
	                           }
	   						   context.startActivity(intentRingtone);
	                           dialog.cancel();
	                           if (_isExternalLaunch) {
	                        	   finish();
	                           }
	            		   } else {
	            			   // Songs open in any app that handles audio, through ACTION_VIEW on
	            			   // the file. This path does not finish the activity, even after an
	            			   // external launch.
	            			   Intent intent = new Intent();
	            			   intent.setAction(android.content.Intent.ACTION_VIEW);
	            			   File file = new File(c.file);
	            			   intent.setDataAndType(Uri.fromFile(file), "audio/*");
	            			   context.startActivity(intent);
	            		   }
                   }}
                   );
            AlertDialog alert = builder.create();
            alert.show();
		} else {
            String contentData = c.contentData;
			if (c.type.intValue() == Content.RINGTONE) {
				// A ringtone with no itemsJson is downloaded straight from c.url. Otherwise the
				// stored item list drives the ringtone download, together with the customize flag.
				if (itemsJson == null) {				
					URL dlURL = null;
					try {
						dlURL = new URL(c.url);
					} catch (MalformedURLException e) {
						Log.e(LOG_TAG, "Can't parse URL: " + c.url);
						// If the URL cannot be parsed, the method returns before any download
						// starts or any ad is shown.
						return;
					}
					DownloadService.startDownload(dlURL, c.title, c.artistName, "ringtone", contentData);
				} else {
					DownloadService.startRingtoneDownload(itemsJson, c.artistName, c.title, c.contentId.intValue(), tmpIsCusomize, contentData);
				}
			} else {
				// A song or album download. isAlbum equal to 1 marks an album.
				DownloadService.startDownload(c.url, c.isAlbum.intValue() == 1, c.itemsJson, c.trackName, c.artistName, c.albumName, contentData);
			}
			// An interstitial ad follows every download started from this dialog.
			DownloadService.showInterstitialAd(Ads);
		}		
	}
    
	/**
	 * Starts the activity from the application context, which requires FLAG_ACTIVITY_NEW_TASK. The
	 * URL extra makes onCreate open the dialog for that item.
	 */
	public static void launchAlreadyDownloadedDialog(Content content) {
		Context context = CyrilorApplication.getContext();
		Intent intent = new Intent(context, DownloadManagerActivity.class);
		intent.putExtra("BUNDLE_KEY_URL", content.url);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}    
	
	// ====================
	// Callback methods
	// ====================
	private DownloadCompletionCallback _downloadCallback = new DownloadCompletionCallback() {

		@Override
		public void hasfinishedDownloading(DownloadableItem item, URL url, Uri uri) {
			Log.i(LOG_TAG, "Completed download of " + uri);
			refreshAdapter();
		}

		@Override
		public void failedDownloading(DownloadableItem item, URL url, Uri uri) {
			Log.i(LOG_TAG, "Failed download of " + uri);
			refreshAdapter();
		}
		
		// Posting through runOnUiThread keeps the adapter and ListView changes on the UI thread,
		// whichever thread reports the download.
		private void refreshAdapter() {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					initAdapter();
				}
			});	
		}
	}; 
}
