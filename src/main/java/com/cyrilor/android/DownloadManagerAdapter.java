/*
 * Binds each stored download to a list row that shows its title and a status line. The status
 * comes from the item's status, its failure reason and whether its file still exists. A row is
 * inflated from download_manager_row only when no recycled view is passed in.
 */
package com.cyrilor.android;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrilor.android.models.Content;

import java.io.File;
import java.util.ArrayList;

public class DownloadManagerAdapter extends ArrayAdapter<Content> {

	private static final String LOG_TAG = DownloadManagerAdapter.class.getSimpleName();
	
	private ArrayList<Content> _contents;  
	
	public DownloadManagerAdapter(Context context, int textViewResourceId, ArrayList<Content> contents) {
		super(context, textViewResourceId, contents);
		_contents = contents;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Check if an existing view is being reused, otherwise inflate the view
		if (row == null) {
			LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(R.layout.download_manager_row, null);
		}
		
		// Get the data item for this position
		Content c = getItem(position);
		
		Log.i(LOG_TAG, "content #" + (position+1) + ": " + c.title + 
				" - status: " + c.status +
				(c.status.intValue() == Content.DOWNLOAD_FAILED ? (" (failed reason: " + c.failedReason + ")") : "") + 
				" - file: " + c.file);
		
		TextView tv = (TextView)row.findViewById(R.id.content_title);
		tv.setText(c.title);
		
		tv = (TextView)row.findViewById(R.id.content_status);
		
		// NOT_DOWNLOADED reads "pending" and DOWNLOADED reads "successful". A failure with
		// FAILED_AUTH builds its text from the exception's MSG in lower case. Every other status
		// reads "failed, click to retry".
		String status = c.status.intValue() == Content.NOT_DOWNLOADED ? "Download pending" :
			(c.status.intValue() == Content.DOWNLOADED ? "Download successful" :
				(c.status.intValue() == Content.DOWNLOAD_FAILED && c.failedReason.intValue() == Content.FAILED_AUTH) ? "Download failed, " + NetUtility.AuthenticationRequiredDownloadException.MSG.toLowerCase() + "." :
				"Download failed, click to retry."		
					);
		
		// A DOWNLOADED row with a non-empty path whose file is gone gets the "deleted" text
		// instead. This matches the activity, which downloads such an item again when it is
		// tapped.
		status = "Status: " + ((c.status.intValue() == Content.DOWNLOADED) && c.file != null && !c.file.equals("") && !fileExists(c.file) ?
				"File has been deleted, click to download again." : status);
		
		tv.setText(status);
		
		return row;
	}
	
	private static boolean fileExists(String filePath) {
		File file = new File(filePath);
		return (file != null && file.exists());
	}
}
