/*
 * Fetches content over HTTP: DownloadMp3 saves an audio response to a file, and downloadUrl
 * returns a response body as one string. Both send the WebView cookies for Constants.WEB_URL_BASE
 * and a countryregion header built from the stored country and region preferences, so these
 * requests share the session of the app's web pages. DownloadMp3 gets a new Apache HttpClient from
 * getClient for each request. It copies Set-Cookie headers back into the WebView store through
 * saveCookies, follows a 302 by calling itself, and turns server errors into DownloadException or
 * its authentication subclass. The user agent is taken from GlobalInfo when the class loads, and
 * again if it is still empty.
 */
package com.cyrilor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Do NOT use methods on this class in the UI thread or Activities may
 * return ANR (Application not responding) errors.
 *
 */
public final class NetUtility {
    private static final String LOG_TAG = "NetUtility";
    
    private static final String TAG = "NetUtility";
    static {
    	// Static initializers run in textual order and webViewUA has no initializer of its own, so
    	// the value set here is kept even though the field is declared below.
    	initWebViewUA();
    }

	private static String webViewUA;

    /**
     * GlobalInfo must already hold a user agent when this class first loads; otherwise only an
     * error is logged and getClient retries later.
     */
    private static void initWebViewUA() {
        webViewUA = GlobalInfo.getUserAgent();
        if(TextUtils.isEmpty(webViewUA)) {
            Log.e(LOG_TAG, "!!!!!!! WEBVIEW UA IS NULL or EMPTY - did the base actvity forget to call: GlobalInfo.prepareUserAgent(this); !!!!!!!");
        }
    }
    
    /**
     * Builds a new client and connection manager on every call; nothing is pooled between
     * downloads.
     */
    private static HttpClient getClient() {
    	
    	if(TextUtils.isEmpty(webViewUA)) {
    		initWebViewUA();
    	}
    	
    	HttpParams params = new BasicHttpParams();
    	HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    	HttpProtocolParams.setContentCharset(params, "UTF-8");
    	HttpProtocolParams.setUserAgent(params, webViewUA);

    	// Redirects are followed manually
    	HttpClientParams.setRedirecting(params, false);

    	SchemeRegistry schemeRegistry = new SchemeRegistry();
    	// Only the plain http scheme is registered, on port 80.
    	schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    	ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

    	HttpClient client = new DefaultHttpClient(cm, params);

    	return client;
    }
    
    /**
     * Buffer size in bytes for the BufferedOutputStream that wraps the file output.
     */
    private static int IO_BUFFER_SIZE = 4096;
    
	/**
	 * Writes to the shared external-storage path rather than the private preview file.
	 */
	public static File DownloadMp3(URL url, String albumName, String trackName) throws DownloadException {
		return DownloadMp3(url, albumName, trackName, false);
	}
	/**
	 * You MUST make sure this method is not run in the UI Thread
	 */
	public static File DownloadMp3(URL url, String albumName, String trackName, boolean onPrivate) 
	throws DownloadException 
	{
		Log.d(TAG, "enter DownloadMp3: " + url.toExternalForm());
		// Stays true until the file has been written completely
		boolean failedInternal = true;
		// Set when a 302 hands the download to a recursive call, so the finally block below leaves
		// the file to that call.
		boolean followedRedirect = false;
		File point = null;
		try
		{
			if (albumName == null) {
				// in case the album name is missing
				albumName = "Unknown";
			}
			point = getFilePath(albumName, trackName, onPrivate);
			
			OutputStream out;
		
			// In private mode the bytes go to the app-private file "tempPreview", while point,
			// which is returned and deleted on failure, is still the path from getFilePath.
			if (onPrivate) {
				out = CyrilorApplication.getContext().openFileOutput("tempPreview", Context.MODE_PRIVATE);
			} else {
				out = new FileOutputStream(point);
			}
			out = new BufferedOutputStream(out, IO_BUFFER_SIZE);
			URI u = null;
			String platformSuffix;
			
			// Picks the separator so the tracking parameters extend an existing query: a URL with
			// no '?' gets "?platform=…", one like ".../a?id=5" gets "&platform=…".
			if (url.toString().indexOf("?") == -1) {
				platformSuffix = "?platform=Android&requestMethod=CyrilorAppAndroid";
			} else {
				platformSuffix = "&platform=Android&requestMethod=CyrilorAppAndroid";
			}
			
			try {
				u = new URI(url.toString() + platformSuffix);
			} catch (URISyntaxException e) {
				Log.e(LOG_TAG, "URI Syntax", e);
			}
			HttpGet get = new HttpGet(u);
		
			// Cookies set by the WebView for the site base are forwarded so the download runs in
			// the user's signed-in session.
			final String cookies = CookieManager.getInstance().getCookie(Constants.WEB_URL_BASE);
			Log.d(LOG_TAG, "cookies present: " + (cookies != null));
			get.addHeader(new Header() {

				@Override
				public String getValue() {
					return cookies;
				}
				
				@Override
				public String getName() {
					return "cookie";
				}
				
				@Override
				public HeaderElement[] getElements() throws ParseException {
					return null;
				}

				
			});
			
			SharedPreferences settings = CyrilorApplication.getContext().getSharedPreferences("com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE);
			// Both default to an empty string; with country "US" and region "CA" the header value
			// is "country=US&region=CA".
			final String country = settings.getString("country", "");
			final String region = settings.getString("region", "");
			Log.d(LOG_TAG, "country: " + country + " region: " + region);
			if(country != null && region != null)
			{
	        	get.addHeader(new Header() {

					@Override
					public String getValue() {
						return "country=" + country + "&region=" + region;
					}
					
					@Override
					public String getName() {
						return "countryregion";
					}
					
					@Override
					public HeaderElement[] getElements() throws ParseException {
						return null;
					}

					
				});
			}
			HttpEntity entity = null;
			try 
			{
				HttpResponse res = getClient().execute(get);
				// Stored before the status is checked, so cookies from redirect and error
				// responses are kept as well.
				saveCookies(res);
				if (res.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY)
				{
					followedRedirect = true;
				}
				else
				{
					followedRedirect = false;
				}
				if (followedRedirect)
				{
					Header[] goTo = res.getHeaders("location");
					URL newURL = new URL(goTo[0].getValue());
					Log.i(TAG, "302 follow URL: " + newURL.toString());
					// The outer call's stream was already opened on the same path; it is closed by
					// the finally below, and the file is not deleted here because followedRedirect
					// is true.
					return DownloadMp3(newURL, albumName, trackName, onPrivate);
				}
				else if (res.getStatusLine().getStatusCode() == HttpStatus.SC_OK) 
				{
					Log.d(TAG, "HttpStatus OK. Writing file: " + point);
				
					entity = res.getEntity();
					try
					{
						// failedInternal is cleared only after the whole body is written and
						// flushed, so a partial write still leads to the file being deleted.
						entity.writeTo(out);
						out.flush();
						failedInternal = false;
						Log.d(TAG, "Done writing file");
					}
					catch (IOException e) 
					{
						Log.e(TAG, "Error writing file to disk", e);
						failedInternal = true;
					}
				
				} 
				else 
				{
					Log.e(TAG, "HttpStatus NOT OK :" + res.getStatusLine().getStatusCode());
					failedInternal = true;

					// The error body is read line by line and joined without line breaks, then
					// parsed as JSON with a boolean "Success" and a string "ErrorMessage".
					StringBuilder output = new StringBuilder();

					DataInputStream dis = new DataInputStream(new BufferedInputStream(res.getEntity().getContent()));
					String s;
					while ((s = dis.readLine()) != null) {
						output.append(s);
					}

					try {
						JSONObject jobj = new JSONObject(output.toString());

						// A missing key makes getBoolean or getString throw JSONException, which
						// is handled like a non-JSON body.
						boolean success = jobj.getBoolean("Success");
						boolean reauthenticate = false;

						final String errorMessage = jobj.getString("ErrorMessage");

						Log.e(TAG, "Request Failed w/ JSON Response: " + output.toString());

						// When Success is true nothing is thrown, so the method ends with
						// failedInternal still true, deletes the file and returns null.
						if(!success) {
							// Only this exact message, in any letter case, is reported as needing
							// sign-in; every other message becomes a plain DownloadException.
							if(errorMessage.equalsIgnoreCase("Must Reauthenticate"))
								reauthenticate = true;

							if(reauthenticate) {
								throw new AuthenticationRequiredDownloadException();
							} else {
								throw new DownloadException(errorMessage);
							}
						}
					} catch(JSONException e) {
						Log.e(TAG, "Request Failed w/ NON JSON-Response: " + output.toString(), e);
						// we'll assume that any non-json response is a non-authentication issue
						throw new DownloadException(e);
					}
				}
			}
			catch (Exception e) 
			{
				// DownloadException and its subclass are rethrown unchanged so callers can tell an
				// authentication failure from other errors; anything else is wrapped.
				boolean knownFail = DownloadException.class.isInstance(e);
				Log.e(TAG, "downloadMp3 failed" + (knownFail ? " (handled)" : ""), e);
				failedInternal = true;
				if (knownFail) 
				{
					throw (DownloadException)e;
				} 
				else 
				{
					throw new DownloadException(e);
				}
			}
			finally
			{
				{
					// Runs on every path, including the redirect return, so the file stream is
					// closed before the outer finally may delete the file.
					out.close();
					if (entity != null)
					{
						entity.consumeContent();
					}
				}
			}
		}
		catch (IOException ioe)
		{
			Log.e(TAG, "Could not write mp3 file " 
					+ ioe.getMessage() + " Detail: " + ioe.toString());
			throw new DownloadException(ioe);
		}
		finally
		{
			// Removes a partial or empty file unless a redirect handed the download to a recursive
			// call.
			if (failedInternal == true && followedRedirect == false)
			{
				Log.e(TAG, "Could not save file (deleting...): " + point);
				point.delete();
				point = null;
			}
		}
		Log.d(TAG, "exit DownloadMp3");
		// A null result means nothing was saved without an exception; this happens when the error
		// body reports Success true.
		if (failedInternal == true)
		{
			return null;
		}
		return point;
	}

	/**
	 * Builds <external storage>/cyrilor/<album>/<track>.mp3 with names from cleanNameForFile; the
	 * album directory is created if needed.
	 */
	private static File getFilePath(String albumName, String trackName, boolean shouldEncrypt) {
    	File newFile;
		String SDCardRoot;
        SDCardRoot = "cyrilor";

		//SDCC -> SD Card location
        File SDCCRoot = Environment.getExternalStorageDirectory();
        SDCardRoot = SDCCRoot.getAbsolutePath() + "/" + SDCardRoot + "/";

		String SDCardAlbumDir = SDCardRoot + cleanNameForFile(albumName, "Album") + "/";
		File tmpAlbumDir = new File(SDCardAlbumDir);
		// mkdirs also returns false when the directory already exists, so a failure is only
		// logged.
		if (!tmpAlbumDir.mkdirs()) {
    		Log.w(LOG_TAG, " base + AlbumDir mkdirs FAIL (dir could be created already): " + SDCardAlbumDir);
    	}
		
		String SDCardFilePath = SDCardAlbumDir + cleanNameForFile(trackName, "Track") + ".mp3";
        newFile = new File(SDCardFilePath);
		
        int i = 0;
        // A numbered name is tried only when the album or track name is null or empty; for
        // example, if "Unknown Track.mp3" exists the next tries are "Unknown Track_1.mp3", then
        // "_2". A file with a real name is reused and truncated by FileOutputStream.
        while (newFile.exists() && (albumName == null || "".equals(albumName) || trackName == null || "".equals(trackName)))
        {
             // the filename is taken, so try another...
            i++;
            SDCardFilePath = SDCardAlbumDir + cleanNameForFile(trackName, "Track") + "_" + i + ".mp3";
            newFile = new File(SDCardFilePath);
        }
		return newFile;
	}
	
	/**
	 * Copies every Set-Cookie value into the WebView cookie store under the site base, then syncs
	 * so the WebView and later requests see them.
	 */
	static void saveCookies(HttpResponse res) {
		final Header[] setCookieHeaders = res.getHeaders("Set-Cookie");
		Log.i(TAG, "Set-Cookie headers length:" + setCookieHeaders.length);
		CookieManager cm = CookieManager.getInstance();
		for(int i = 0; i < setCookieHeaders.length; i++)
		{
			Log.i(TAG, "Set-Cookie received");
			cm.setCookie(Constants.WEB_URL_BASE, setCookieHeaders[i].getValue());
		}
		CookieSyncManager.getInstance().sync();
	}

	public static class DownloadException extends Exception {
		private static final long serialVersionUID = 4914895664277159292L;

		public DownloadException(String msg) {
			super(msg);
		}
		public DownloadException(Exception inner) {
			super(inner);
		}
	}
	
	public static class AuthenticationRequiredDownloadException extends DownloadException {
		private static final long serialVersionUID = 3954660380200267922L;
		public static final String MSG = "Make sure you're signed in";
		public AuthenticationRequiredDownloadException() {
			super(MSG);
		}
	}

	public static String downloadUrl(URL url) {
		return downloadUrl(url, true);
	}
	
	/**
	 * Returns the body with its lines joined without line breaks, or whatever was read before a
	 * MalformedURLException or IOException, which are logged rather than thrown.
	 */
	public static String downloadUrl(URL url, boolean sendCookies) {
		InputStream myInput = null;
		StringBuilder output = new StringBuilder();
		boolean good = true;

		Log.d(LOG_TAG,"starting download from url: " + url.toString());
		try {
			//fetch a resource over HTTP
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// Connect and read timeouts are each 60 000 ms, so a stalled server fails after a
			// minute.
			conn.setConnectTimeout(60 * 1000);
			conn.setReadTimeout(60 * 1000);
			
			if (sendCookies) {
				SharedPreferences settings = CyrilorApplication.getContext().getSharedPreferences("com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE);
				final String country = settings.getString("country", "");
				final String region = settings.getString("region", "");
				Log.d(LOG_TAG, "country: " + country + " region: " + region);
				conn.setRequestProperty("countryregion", "country=" + country + "&region=" + region);
		
				final String cookies = 
						CookieManager.getInstance().getCookie(Constants.WEB_URL_BASE);
				conn.setRequestProperty("cookie", cookies);
			}
			
			Log.i(LOG_TAG, "RESPONSE CODE: " + conn.getResponseCode());
			
			// For 500 and 503 the body comes from the error stream and is logged as a failure; any
			// other status is read as a normal response.
			switch(conn.getResponseCode())
			{
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				good = false;
				myInput = conn.getErrorStream();
				break;
			case HttpURLConnection.HTTP_UNAVAILABLE:
				good = false;
				myInput = conn.getErrorStream();
				break;
			default:
				good = true;
				myInput = conn.getInputStream();
				break;
			}
			
			DataInputStream dis = new DataInputStream(new BufferedInputStream(myInput));
			String s;
			while ((s = dis.readLine()) != null) {
				output.append(s);
			}
	
			if(!good) {
				Log.e("NetUtility", "Call Failed - URL:" + url + " Response:" + output.toString());
			}else {
				Log.v("NetUtility", "Completed - URL:" + url + " Response:" + output.toString());
			}
			
		}catch (MalformedURLException mue) {
			Log.d(LOG_TAG, "Ouch - a MalformedURLException happened.");
			mue.printStackTrace();
			
		} catch (IOException ioe) {
			Log.d(LOG_TAG, "Oops- an IOException happened.");
			ioe.printStackTrace();
		
		} finally {
            try {
				// myInput is still null when the connection failed before a stream was chosen; the
				// NullPointerException catch covers that case.
				myInput.close();
			} catch (IOException e) {				
			} catch (NullPointerException npe) {
			}
        }
		
		return output.toString();
	}

	/**
	 * Every character that is not a Unicode letter or digit becomes '_', so "Rock & Roll" gives
	 * "Rock___Roll"; a null or empty name gives "Unknown Album" or "Unknown Track".
	 */
	private static String cleanNameForFile(String name, String albumOrFile) {
		String cleanName;
		if (name == null || name.length() == 0) {
			cleanName = "Unknown " + albumOrFile;
			Log.w(LOG_TAG, "album / track name should not be null - naming it " + cleanName);
		}
		else {
			cleanName = name.replaceAll("[^\\p{L}\\p{N}]", "_");
		}
		return cleanName;
	}

	/**
	 * Returns null for a malformed URL string, but an empty or partial string when the request
	 * itself fails.
	 */
	public static String downloadUrl(String stringUrl) {
		try {
			URL url; 

			url = new URL(stringUrl);
			return downloadUrl(url);
		} catch (MalformedURLException mue) {
			mue.printStackTrace();
		}
		
		return null;
	}
}
