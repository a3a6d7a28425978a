/*
 * Static HTTP helpers for the app: downloading an MP3 to external storage, posting a string,
 * running GET and HEAD requests, and moving cookies between HTTP responses and the WebView
 * CookieManager. DownloadMp3 gets a target file from getFilePath and cleanNameForFile, adds a
 * cookie header and a country/region header, runs the request through getClient, and stores
 * Set-Cookie values with saveCookies. getClient turns off automatic redirects, so DownloadMp3
 * follows a 302 by calling itself. _execute adds Cookie, client-name and client-time headers only
 * for URLs under the V2 API root, and retries when given a positive count. Static initializers set
 * both date formats to GMT and load the WebView user agent, which getClient loads again if it is
 * still empty.
 */
package com.cyrilor.android.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.http.AndroidHttpClient;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.android.myxer.core.utils.L;
import com.android.volley.NetworkResponse;
import com.cyrilor.android.GlobalInfo;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.models.MXRAppConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EncodingUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class NetUtility {
	private static final String TAG = "NetUtility";
    private static final String LOG_TAG = "NetUtility";

    public static final String CHARSET = "UTF-8";

    /**
     * Both header names are added by _execute, on the first attempt only, to requests that target
     * the V2 API root.
     */
    private static final String HEADER_MSR_CLIENT = "X-MSR-CLIENT";
    private static final String HEADER_MSR_CLIENT_TIME = "X-MSR-CLIENT-TIME";


	/**
	 * DownloadMp3 throws this when a failed response carries JSON whose ErrorMessage equals "Must
	 * Reauthenticate", ignoring case. It is a DownloadException subclass, so callers can catch it
	 * before the general type and ask the user to sign in.
	 */
	public static class AuthenticationRequiredDownloadException extends DownloadException{
		public static final String MSG = "Make sure you're signed in";

		private static final long serialVersionUID = 3954660380200267922L;

		public AuthenticationRequiredDownloadException() {
			super(MSG);
		}
		
	}


	/**
	 * The only checked exception DownloadMp3 declares. Every other failure inside that method is
	 * wrapped in it, through the Exception or Throwable constructor.
	 */
	public static class DownloadException extends Exception {
		private static final long serialVersionUID = 4914895664277159292L;

		public DownloadException(String string) {
			super(string);
		}

		public DownloadException(Exception inner) {
			super(inner);
		}

		public DownloadException(Throwable inner) {
			super(inner);
		}
	}
	
    /**
     * Keeps the HttpResponse so a catcher can read its headers and body. _execute throws it with
     * status 500 once no retries remain. The stored response is null when the failure came before
     * any response arrived.
     */
    public static class CustomHttpResponseException extends HttpResponseException {
    	private HttpResponse response;
    	
		public CustomHttpResponseException(int statusCode, String s, HttpResponse response) {
			super(statusCode, s);
			this.response = response;
		}
		
		public HttpResponse getResponse() {
			return response;
		}
		
		/**
		 * Only 302 counts as a redirect here. A 301 or 307 returns false.
		 */
		public boolean isRedirect() {
			return getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY;
		}
		
        /**
         * True for any code outside 200–207. For example, 304 gives true and 206 gives false.
         */
        private static boolean isNotOk(int statusCode) {
    		return !(statusCode == 200 || statusCode == 201 || statusCode == 202 || statusCode == 203
    				|| statusCode == 204 || statusCode == 205|| statusCode == 206 || statusCode == 207);
    	}
    }
	
	/**
	 * Same as the five-argument form with isPreview false, so the file is named after the album
	 * and track.
	 */
	public static File DownloadMp3(Context context, URL url, String albumName, String trackName) throws DownloadException {
		return DownloadMp3(context, url, albumName, trackName, false);
	}
	
	/**
	 * Returns the written file only when the response body reached the disk. Any other outcome
	 * either throws DownloadException or returns null: a disk write IOException, or a non-200 JSON
	 * body whose Success is true. In both null cases the file is deleted first.
	 */
	public static File DownloadMp3(Context context, URL url, String albumName, String trackName, boolean isPreview) throws DownloadException {
		Log.d(TAG, "enter DownloadMp3: "+url.toExternalForm());
		
		File filePath = null;
		boolean success = false;
		// Set only on a 302. It stops the finally block below from deleting the path, because the
		// recursive call produced the result.
		boolean redirected = false;
		FileOutputStream downloadFileOutputStream = null;
        
        try{
			// Replacing null here means getFilePath's numbering loop never sees a null album, only
			// a possibly empty one.
			if (albumName == null) {
				albumName = "Unknown";
			}

            // previews are written to a fixed temporary file
			if (isPreview) {
				filePath = getFilePath("preview", "preview_temp");
			} else {
				filePath = getFilePath(albumName, trackName);
			}

            // Opening the stream creates or truncates the file at once. That is why a failed
            // download must delete it in the outer finally block.
            downloadFileOutputStream = new FileOutputStream(filePath);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(downloadFileOutputStream, IO_BUFFER_SIZE);

        	String query;
        	if (url.toString().indexOf("?") == -1) {
        		query = "?platform=Android&requestMethod=CyrilorAppAndroid";
        	} else {
        		query = "&platform=Android&requestMethod=CyrilorAppAndroid";
        	}
        	
            URI uri = null;
            try {
                uri = new URI(url.toString() + query);
            } catch (URISyntaxException e)
            {
				(MXRGoogleAnalyticsMgr.getInstance())
				.logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_ERRORS, "mp3 download error", url + " : " + e.getMessage(), 0L);
            	// rebuild the uri, leaving out the parts that contain '{'
            	String s = url.toString();
            	// The true flag returns each "&" as a token too, so the kept pieces keep their
            	// separators. For example, "a?x=1&y={z}&w=2" becomes "a?x=1&&w=2".
            	StringTokenizer strtok = new StringTokenizer(s, "&", true);
            	String nurl = "";
            	while (strtok.hasMoreTokens())
            	{
            		String t = strtok.nextToken();
            		if(!t.contains("{"))
            		{
            			nurl += t;
            		}
            	}
            	
            	try
            	{
                    uri = new URI(nurl + query);
            	}
            	catch(Exception e1)
            	{
    				(MXRGoogleAnalyticsMgr.getInstance())
    				.logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_ERRORS, "mp3(2) download error", url + " : " + e1.getMessage(), 0L);
            	}
                
                Log.e(TAG, "URI Syntax", e);
            }
            // uri is still null here if the rebuilt form also failed to parse. The request then
            // fails in execute, and that failure is wrapped by the catch below.
            HttpGet httpGet = new HttpGet(uri);

            // Reads the cookies that saveCookies stored under the V2 API root URL, so downloads
            // carry the session cookies of API calls.
            final String cookies = CookieManager
                    .getInstance()
                    .getCookie(
                            MXRAppConfig.getInstance().getAPIRootURL(
                                    MXRAppConfig.eMXRApiVersion.MXR_API_V2));
			// A NameNotFoundException here is caught by the outermost Throwable handler and
			// wrapped in DownloadException, and the empty file is deleted.
			final int versionCode = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0)
                        .versionCode;

            Log.d(TAG, "cookies: " + cookies);
            // The anonymous Header builds its value on every getValue call: a fixed tracking
            // prefix ending in "&v=<versionCode>;", followed by any stored cookies. For example,
            // versionCode 42 with cookies "a=1" ends in "&v=42;a=1". getElements returns null, so
            // only the name and value are usable.
            httpGet.addHeader(new Header() {
                @Override
                public String getValue() {
                    String downloadTrackingCookie = "myxerapp=platform=android"
                            + "&v=" + String.valueOf(versionCode) + ";";
                    if (cookies != null) {
                        downloadTrackingCookie += cookies;
                    }
                    return downloadTrackingCookie;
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
            
            // append the country and region to the header for tracking purposes
            SharedPreferences settings = context.getSharedPreferences(
                    "com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE);
			// The empty-string defaults mean a device with no stored location still sends
			// "country=&region=".
			final String country = settings.getString("country", "");
			final String region = settings.getString("region", "");

			Log.d(TAG, "country: " + country + " region: " + region);

			if (country != null && region != null)
			{
				// The value joins both settings as a query-style pair. For example, country "US"
				// and region "CA" send "country=US&region=CA".
				httpGet.addHeader(new Header() {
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
			try {
                // getClient builds a new client for each call, with redirects disabled, so a 302
                // comes back here instead of being followed.
                HttpResponse httpResponse = getClient().execute(httpGet);
				// Cookies are saved before the status is checked. Set-Cookie values from a 302 or
				// an error response are therefore already stored when the redirected request reads
				// them.
				saveCookies(httpResponse);
                
                redirected = httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_MOVED_TEMPORARILY;

                if (redirected) {
                	// If there is no Location header, the array is empty and indexing it throws.
                	// The catch below wraps that in DownloadException.
                	Header[] headers = httpResponse.getHeaders("location");
                	URL redirectedUrl = new URL(headers[0].getValue());
                	Log.i(TAG, "302 follow URL: " + redirectedUrl.toString());
                	// The recursive call appends the query again and rebuilds both headers for the
                	// new URL. This level's finally blocks still close its stream, and redirected
                	// keeps them from deleting the path.
                	return (DownloadMp3(context, redirectedUrl, albumName, trackName, isPreview));
                } else  if (httpResponse.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    Log.e(TAG, "HttpStatus NOT OK :" + httpResponse.getStatusLine().getStatusCode());
                    StringBuilder responseStringBuilder = new StringBuilder();
                    // readLine drops line breaks, so the whole body is joined into one string
                    // before JSON parsing.
                    DataInputStream in = new DataInputStream(new BufferedInputStream(httpResponse.getEntity().getContent()));
                    String strLine;
                    while (null != (strLine = in.readLine())) {
                        responseStringBuilder.append(strLine);
                    }
                    // The error body is expected to hold Success and ErrorMessage. If either key
                    // is missing, JSONException is thrown and wrapped. If Success is true, nothing
                    // is thrown and the method later returns null.
                    try {
                    	JSONObject json = new JSONObject(responseStringBuilder.toString());
                    	boolean success_status = json.getBoolean("Success");
                    	String errorMsg = json.getString("ErrorMessage");
                    	Log.e(TAG, "Request Failed w/ JSON Response: " + responseStringBuilder.toString());
                    	if (!success_status) {
                    		if (errorMsg.equalsIgnoreCase("Must Reauthenticate")) {
                    			// Thrown inside the try, so the catch below logs it and rethrows
                    			// it unchanged.
                    			throw (new AuthenticationRequiredDownloadException());
                    		} else {
                    			throw (new DownloadException(errorMsg));
                    		}
                    	}
                    } catch (JSONException j) {
                    	Log.e(TAG, "Request Failed w/ NON JSON-Response: " + responseStringBuilder.toString(), j);
                    	throw (new DownloadException(j));
                    }
                } else {
                    Log.d(TAG, "HttpStatus OK. Writing file: " + filePath);

                    // Kept in entity so the finally block can consume it. Only this 200 branch
                    // sets it.
                    entity = httpResponse.getEntity();
                    try {
                        // An IOException while writing is logged but not rethrown. success stays
                        // false, so the file is deleted and null is returned.
                        entity.writeTo(bufferedOutputStream);
                        bufferedOutputStream.flush();
                        success = true;
						(MXRGoogleAnalyticsMgr.getInstance())
                                .logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS,
                                        "Ringtone successfully written to disk",
                                        url.getPath(), 0L);
                        Log.d(TAG, "Done writing file");
                    } catch (IOException e) {
						(MXRGoogleAnalyticsMgr.getInstance())
                                .logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_ERRORS,
                                        "mp3 disk write failed",
                                        url + " : " + e.getMessage(), 0L);
                        Log.e(TAG, "Error writing file to disk", e);
                    }
                }

            } catch (Exception e) {
                // isInstance also matches AuthenticationRequiredDownloadException, so subclasses
                // pass through without being wrapped a second time.
                boolean isDownloadError = DownloadException.class.isInstance(e);
                Log.e(TAG, "downloadMp3 failed" + (isDownloadError?" (handled)":""), e);
                String stackTraceString = Log.getStackTraceString(e);
                Log.e(TAG,stackTraceString);
                (MXRGoogleAnalyticsMgr.getInstance())
                        .logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_ERRORS,
								"Download Exception",
                                stackTraceString + " : " + e.getMessage(), 0L);
                if (isDownloadError) {
                    throw (DownloadException)e;
                } else {
                    throw (new DownloadException(e));
                }
            } finally {
                if (entity != null) {
                    // Consuming the rest of the body releases the connection. An IOException here
                    // reaches the outer IOException handler.
                    entity.consumeContent();
                }
            }
        } catch(DownloadException e) {
            throw e;
        } catch(IOException e) {
            Log.e(TAG, "Could not write mp3 file " + e.getMessage() + " Detail: " + e.toString());
            throw (new DownloadException(e));
        } catch (Throwable t) {
            Log.e(TAG, "Could not write mp3 file " + t.getMessage() + " Detail: " + t.toString());
            throw (new DownloadException(t));
        } finally {
            // Close the stream.
            try {
                if (null != downloadFileOutputStream) {
                    // Closes the underlying file stream. The buffered wrapper was already flushed
                    // on the success path, so no written bytes are lost.
                    downloadFileOutputStream.close();
                }
            } catch (IOException e) {
                Log.w(TAG, "failed to close stream");
            }
            // Runs after every non-redirect exit, so a partly written or empty file never remains.
            // filePath becomes null, so the return below gives null.
            if (!success && !redirected) {
                Log.e(TAG, "Could not save file (deleting...): " + filePath);
                filePath.delete();
                filePath = null;
            }
        }
        Log.d(TAG, "exit DownloadMp3");
        return (success ? filePath : null);
	}
	
	/**
	 * Builds <external storage>/cyrilor/<album>/<track>.mp3 and creates the album folder. mkdirs
	 * returns false when the folder already exists, so that case is only logged.
	 */
	private static File getFilePath(String albumName, String trackName) {
		
		String baseDir = "cyrilor";
		File sdCardBaseDirFile = Environment.getExternalStorageDirectory();
		String sdCardBaseDirStr = sdCardBaseDirFile.getAbsolutePath();
		sdCardBaseDirStr += "/" + baseDir + "/";
		
		sdCardBaseDirStr += cleanNameForFile(albumName, "Album") + "/";
		
		File albumDirFile = new File(sdCardBaseDirStr);
		
		boolean isBlnRet = albumDirFile.mkdirs();
		if(!isBlnRet) {
			Log.w(TAG, " base + AlbumDir mkdirs FAIL (dir could be created already): " + sdCardBaseDirStr);
		}
		
		// With a non-empty album and track, an existing file at this path is not renamed and is
		// overwritten when DownloadMp3 opens it.
		String fileDirStr = sdCardBaseDirStr + cleanNameForFile(trackName, "Track") + ".mp3";
		File filePath = new File(fileDirStr);
		
		int intFileNumber = 0;
		
		// only unnamed albums / tracks get a numbered file name instead of overwriting
		while(filePath.exists()
			&& (albumName == null || "".equals(albumName)
				|| trackName == null || "".equals(trackName)) ) {
			// For example, with a null track, "Unknown Track.mp3" already existing leads to
			// "Unknown Track_1.mp3", then "_2", and so on until a free name is found.
			intFileNumber++;
									
			fileDirStr = sdCardBaseDirStr + cleanNameForFile(trackName, "Track") + "_" + intFileNumber + ".mp3";
			filePath = new File(fileDirStr);
		}

		return filePath;
	}
	
	/**
	 * Stores every Set-Cookie value under the V2 API root URL, whatever host sent the response.
	 * CookieSyncManager.getInstance requires createInstance to have been called earlier, or it
	 * throws IllegalStateException.
	 */
	public static void saveCookies(HttpResponse response) {
		Header[] headers = response.getHeaders("Set-Cookie");
		Log.i(TAG, "Set-Cookie headers length:" + headers.length);
		
		CookieManager cookieMan = CookieManager.getInstance();
		
		for (int i = 0; i < headers.length; i++) {
			Log.i(TAG, "Set-Cookie:" + headers[i].getValue());
            
            cookieMan.setCookie(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2),
                    headers[i].getValue());
		}
		
        CookieSyncManager.getInstance().sync();
	}

	
	/**
	 * Sends postString as the request body and returns the response body with line breaks removed.
	 * getBytes uses the platform default charset. Chunked mode 0 uses the default chunk size.
	 */
	public static String post(String strURL, String postString) {
        StringBuilder responseStringBuilder = new StringBuilder();
        HttpURLConnection httpUrlConnection = null;
        try {
            URL url = new URL(strURL);
            httpUrlConnection = (HttpURLConnection) url.openConnection();
            httpUrlConnection.setDoOutput(true);
            httpUrlConnection.setChunkedStreamingMode(0);

            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(httpUrlConnection.getOutputStream());
            bufferedOutputStream.write(postString.getBytes());
            bufferedOutputStream.flush();

            InputStream responseStream;
            Log.d(TAG, "response code: " + httpUrlConnection.getResponseCode());
            // 500 and 503 are read from the error stream. Other error codes make getInputStream
            // throw IOException, so the method returns an empty string, as it does on any
            // IOException.
            switch (httpUrlConnection.getResponseCode()) {
                case HttpStatus.SC_INTERNAL_SERVER_ERROR:
                case HttpStatus.SC_SERVICE_UNAVAILABLE:
                    responseStream = httpUrlConnection.getErrorStream();
                    break;
                default:
                    responseStream = httpUrlConnection.getInputStream();
                    break;
            }

            DataInputStream in = new DataInputStream(new BufferedInputStream(responseStream));
            String strLine;
            while (null != (strLine = in.readLine())) {
                responseStringBuilder.append(strLine);
            }
		} catch (IOException e) {
            Log.e(TAG, e.getMessage());
            e.printStackTrace();
		} finally {
            if (httpUrlConnection != null) {
                httpUrlConnection.disconnect();
            }
        }

        return responseStringBuilder.toString();
	}
	/**
	 * Buffer size for the MP3 file writes in DownloadMp3: 4 KB.
	 */
	private static int IO_BUFFER_SIZE = 4 * 1024;
	 
	/**
	 * Every character that is not a Unicode letter or digit becomes "_". For example, "Rock &
	 * Roll" becomes "Rock___Roll". A null or empty name becomes "Unknown " plus albumOrFile, such
	 * as "Unknown Album", and the space is kept.
	 */
	private static String cleanNameForFile(String name, String albumOrFile) {
		String cleanName = "";
		if (name != null && name.length() != 0) {
			cleanName = name.replaceAll("[^\\p{L}\\p{N}]", "_");
		} else {
			cleanName = "Unknown " + albumOrFile;
			Log.w(TAG, "album / track name should not be null - naming it "
					+ cleanName);
		}

		return cleanName;
	}
	
	/**
	 * Setting the cookie using the HOST only
	 * @param targetUrl
	 * @param response
	 */
	public static void saveCookies(URI targetUrl, NetworkResponse response){
		// headers is a map, so only one Set-Cookie value is seen. Splitting it on ';' stores each
		// piece, attributes included, as its own cookie. For example, "sid=abc; Path=/" stores
		// "sid=abc" and " Path=/" under the host.
		String set_strCookie = response.headers.get("Set-Cookie");
		if (set_strCookie == null) {
			return;
		}
		String[] arrCookies = set_strCookie.split(";");
		
		CookieManager cookieMan = CookieManager.getInstance();
		
		for (int i = 0; i < arrCookies.length; i++) {
			L.v("Set-Cookie:" + arrCookies[i]);
            cookieMan.setCookie(targetUrl.getHost(), arrCookies[i]);
		}
		
		// Expired entries are removed before syncing, so the getCookies log below shows only live
		// cookies.
		cookieMan.removeExpiredCookie();
        CookieSyncManager.getInstance().sync();
        
        if(arrCookies.length > 0){
        	L.v("Persisted Cookies: ");
        	getCookies(targetUrl);
        }
		
	}
	
	/**
	 * Looks up cookies by host alone and returns null when none are stored. The regex removes
	 * name=value pairs whose value is empty. For example, "a=1; b=; c=3" becomes "a=1;c=3".
	 */
	public static String getCookies(URI targetUrl){
		CookieManager cookieMan = CookieManager.getInstance();
		String ret = cookieMan.getCookie(targetUrl.getHost());
		
		if (ret != null) {
			ret = ret.replaceAll("[^=;]+=(;\\s*|$)", "");	// get rid of cookies with empty values
		}
		L.v("Cookies:" + (ret == null? "(No cookies found)" : ("\n- " + ret.replaceAll("; ", ";\n- "))));
		return ret;
	}

	public static String getSessionCookies(){
		String strCookies = null;
		Uri uri = Uri.parse(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2));
		URI targetUrl = URI.create(uri.getScheme()+"://"+uri.getHost());
		
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD){
			String cookies = getCookies(targetUrl);
			L.d("here are the cookies, extract device id from this: "+cookies);
		} else {
			Map<String, List<String>> headers = new HashMap<String, List<String>>();
			
			try {
				// CookieHandler.getDefault() returns null when no handler is installed, and a
				// reply without a "Cookie" entry gives a null list. Both reach the
				// NullPointerException handler. An empty list (no cookie yet) gives null.
				headers = CookieHandler.getDefault().get(targetUrl, headers);
				
				// Only the first entry of the Cookie list is returned, since one Cookie header
				// line holds all the pairs.
				if(headers != null && headers.size() > 0 && !headers.get("Cookie").isEmpty()){
					strCookies = headers.get("Cookie").get(0);
				}
			} catch (IOException e) {
				L.e(e.getMessage());
			} catch (NullPointerException e){
				// It could throw NPE if cookies are not available
				L.e(e.getMessage());
			}
		}
		
		return strCookies;
	}

	@SuppressLint("NewApi")
	public static String getBase64DecodedString(String encodedString) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			return EncodingUtils.getString(Base64.decode(encodedString, Base64.DEFAULT), "UTF-8");
		else
			return EncodingUtils.getString(Base64.decode(encodedString, Base64.DEFAULT), "UTF-8");
	}

    @SuppressLint("NewApi")
    public static String getBase64EncodedString(String raw) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
            return Base64.encodeToString(raw.getBytes(), Base64.DEFAULT)
                    .replaceAll("\n", "");
        else
            return Base64.encodeToString(raw.getBytes(), Base64.DEFAULT)
                    .replaceAll("\n", "");
    }



    private static final String HEADER_COOKIE = "Cookie";
    /**
     * Group 1 is everything up to '=' and group 2 is everything up to ';'. For example, "a=1; b=2"
     * yields a=1 and b=2. A pair with an empty value does not match.
     */
    private static final Pattern PATTERN_COOKIE = Pattern.compile("([^=]+)=([^;]+);?\\s*");

    public static Map<String, String> getCookiesMap(URI targetUrl) {
        String cookies = getCookies(targetUrl);
        return parseCookiesAsMap(cookies);
    }

    private static Map<String, String> parseCookiesAsMap(String cookies) {
        // LinkedHashMap keeps cookie order. For a repeated name, the last value wins. Null input
        // gives an empty map.
        Map<String, String> cookiesMap = new LinkedHashMap<String, String>();
        if (cookies != null) {
            Matcher matcher = PATTERN_COOKIE.matcher(cookies);
            while (matcher.find()) {
                cookiesMap.put(
                        matcher.group(1).trim(), // key
                        matcher.group(2) // value
                        );
            }
        }

        return cookiesMap;
    }




	/**
	 * Because the zone is set to GMT below, the "Z" letter always prints "+0000".
	 */
	public static final DateFormat DATE_FORMAT_UTC_ISO8601 = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);

	static {
		DATE_FORMAT_UTC_ISO8601.setTimeZone(TimeZone.getTimeZone("GMT"));
	}

	/**
	 * Formats the X-MSR-CLIENT-TIME header value in _execute. Its GMT zone is set in the static
	 * block further down.
	 */
	public static final DateFormat DATE_FORMAT_UTC_RFC1123 = new SimpleDateFormat(
			"EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);

    /**
     * Negative retry counts mean one attempt only. -1 logs the failure, -2 skips the log line. A
     * positive count is how many more attempts _execute makes.
     */
    private static final int NO_RETRIES = -1;
    private static final int NO_RETRIES_DISCARD_ERRORS = -2;
    private static final int MAX_RETRIES = 3;    // # retries
    /** Default size for the buffers */
    private static final int BUFFER_SIZE = 8*1024;
    /**
     * Cached after the first successful package lookup. It stays null if the lookup fails, so the
     * next call tries again.
     */
    private static String clientName;

    static {
        DATE_FORMAT_UTC_RFC1123.setTimeZone(TimeZone.getTimeZone("GMT"));
    }


    /**
     * Loaded at class initialization. If GlobalInfo had no user agent yet, getClient loads it
     * again before building a client.
     */
    private static String webViewUA;

    static {
        initWebViewUA();
    }

    private static void initWebViewUA()
    {
        webViewUA = GlobalInfo.getUserAgent();

        if (TextUtils.isEmpty(webViewUA)) {
            Log.e(LOG_TAG, "!!!!!!! WEBVIEW UA IS NULL or EMPTY - did the base actvity forget to " +
                           "call: GlobalInfo.prepareUserAgent(this); !!!!!!!");
        }
    }

    /**
     * Builds new params, a new connection manager and a new client on every call, so no
     * connections are shared between requests. Redirects are off, so a 302 reaches the caller.
     * HTTP uses port 80 and HTTPS uses 443 with the default socket factories.
     */
    private static HttpClient getClient()
    {
        if (TextUtils.isEmpty(webViewUA)) {
            initWebViewUA();
        }

        HttpParams params = new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, CHARSET);
        HttpProtocolParams.setUserAgent(params, webViewUA);
        HttpClientParams.setRedirecting(params, false);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory
                .getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory
                .getSocketFactory(), 443));

        ThreadSafeClientConnManager tm = new ThreadSafeClientConnManager(
                params, schemeRegistry);

        return new DefaultHttpClient(tm, params);
    }


    /**
     * The name is a fixed product prefix, a slash and the app's versionName, and it is sent as
     * X-MSR-CLIENT.
     */
    public static String getMSRClientName(Context context) {
        if (clientName != null) {
            return clientName;
        }

        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            clientName = String.format("Jamaica/%s", pInfo.versionName);
        } catch (final PackageManager.NameNotFoundException e) {
        }

        return clientName;
    }

    public static HttpResponse downloadResponseFromUrl(HttpHead httpMethod, boolean outputErrors) throws IOException, ClientProtocolException, UnknownHostException {
        // outputErrors only chooses whether the failure is logged. Both values are negative, so a
        // HEAD request is never retried.
        return _execute(httpMethod, outputErrors ? NO_RETRIES : NO_RETRIES_DISCARD_ERRORS, false);
    }

    public static HttpResponse downloadResponseFromUrl(HttpGet httpMethod) throws IOException, ClientProtocolException {
        return _execute(httpMethod, NO_RETRIES, false);
    }

    /**
     * Headers are added only when isRetry is false. Retries reuse the same request object, so
     * adding them again would send each header twice. The API check is a substring match of the V2
     * root against the full URL.
     */
    private static HttpResponse _execute(HttpUriRequest httpUriRequest, int noRetries, boolean isRetry) throws IOException, ClientProtocolException {
        HttpResponse response = null;
        try {
            L.d(String.format("Executing [%s] on [%s]", httpUriRequest.getMethod(), httpUriRequest.getURI()));
            URL targetUrl = httpUriRequest.getURI().toURL();

            if (targetUrl.toExternalForm().contains(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2))) {
                if (!isRetry) {
                    String cookies = getCookies(targetUrl.toURI());
                    httpUriRequest.addHeader(new BasicHeader(HEADER_COOKIE, cookies));
                    httpUriRequest.addHeader(new BasicHeader(HEADER_MSR_CLIENT, getMSRClientName(MXRApplication.getAppContext())));
                    String currentUTCTimeInRFC1123Format = DATE_FORMAT_UTC_RFC1123.format(
                            Calendar.getInstance().getTime());
                    httpUriRequest.addHeader(new BasicHeader(HEADER_MSR_CLIENT_TIME, currentUTCTimeInRFC1123Format));
                }
            }
            response = getClient().execute(httpUriRequest);
            // Set-Cookie values from every response are stored under the V2 API root, even for
            // other hosts.
            saveCookies(response);
        } catch (Exception e) {
            String errorMessage;
            if (noRetries >= 0) {
                errorMessage = e.getMessage() + "Error executing call: %s - Retries performed: %s/%s" + httpUriRequest.getURI();
                L.d(errorMessage);
            } else if (noRetries != NO_RETRIES_DISCARD_ERRORS) {
                errorMessage = e.getMessage() + "Error executing call: %s - No retries" + httpUriRequest.getURI();
                L.d(errorMessage);
            }

            // Unknown-host and no-route failures are rethrown as they are, before any retry, so
            // callers can tell a missing network from a server error.
            if (e instanceof UnknownHostException || e instanceof NoRouteToHostException) {
                throw (IOException) e;
            }

            if (e instanceof CustomHttpResponseException) {
                Header contentType = response.getFirstHeader("Content-Type");
                L.d("HTTP Response ContentType: %s" + contentType);
                CustomHttpResponseException ce = (CustomHttpResponseException)e;

                StringBuffer sb = getEntityContent(response.getEntity());

                if (contentType != null && contentType.getValue().startsWith("text/html")) {
                    // "." does not match line breaks here. getEntityContent joins lines without
                    // separators, so the body element sits on one line and the reduction still
                    // works.
                    sb = new StringBuffer(sb.toString().replaceAll(".*?(<body.*?/body>).*?", "$1"));
                }
                L.d("HTTP Response content " + sb);

                if (ce.isRedirect()) {
                    throw ce;
                }


            }
            // Each retry lowers the count by one. For example, noRetries 2 allows up to three
            // attempts in total before the 500 exception is thrown.
            if (noRetries > 0) {
                L.d("Retrying...");
                response = _execute(httpUriRequest, noRetries - 1, true);

            } else {
                throw new CustomHttpResponseException(HttpStatus.SC_INTERNAL_SERVER_ERROR, String.format("Message: %s, URL: %s", e.getClass().getName() + ": " + e.getMessage(), httpUriRequest.getURI()), response);
            }
        }

        return response;
    }

    /**
     * A null entity gives an empty buffer. Otherwise the content is ungzipped, read with the
     * platform default charset, and its lines are joined without separators. On OutOfMemoryError,
     * the text read so far is kept and returned after a garbage collection is requested.
     */
    private static StringBuffer getEntityContent(HttpEntity httpEntity) throws IOException,IllegalStateException {
        StringBuffer sb;
        if (httpEntity == null) {
            sb = new StringBuffer();
        } else {
            BufferedReader in = new BufferedReader(
                    // Gzip decompress if so
                    new InputStreamReader(decompress(httpEntity)), BUFFER_SIZE);
            String inputLine;
            sb = new StringBuffer();
            try {
                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                }
            } catch (OutOfMemoryError oom) {
                // If it overflow the maximum amount of memory this exception is throwm
                // issue a forced Garbage Collection
                try {
                    Runtime.getRuntime().gc();
                } catch (Throwable tw) {
                    // Unable to free memory
                }

                L.d(oom.getMessage());
            }
            in.close();
        }
        return sb;
    }

    @SuppressLint("NewApi")
    protected static InputStream decompress(HttpEntity httpEntity) throws IllegalStateException, IOException {
        return AndroidHttpClient.getUngzippedContent(httpEntity);
    }

}
