/*
 * Listener that is told, with the item, its source URL and its Uri, when a download finishes or
 * fails.
 */
package com.cyrilor.android;

import android.net.Uri;

import java.net.URL;

public interface DownloadCompletionCallback {
	public void    hasfinishedDownloading(DownloadableItem item, URL url, Uri uri);
	public void    failedDownloading(DownloadableItem item, URL url, Uri uri);
}
