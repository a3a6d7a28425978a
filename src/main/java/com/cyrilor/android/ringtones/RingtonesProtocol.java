/*
 * Builds ringtone endpoint URLs from roots in MXRAppConfig and opens the response as a Reader or
 * an InputStream. The constructor picks a URL according to the ProtocolSource, and the setters can
 * replace it. getReader and getInputStream then read it using the strategy fixed by the PROTOCOL
 * constant; with OK_PROTOCOL that is a plain HttpURLConnection. Failed requests give null instead
 * of throwing, except for a malformed URL. Callers construct the object and then call init, which
 * does work only for LOOPJ_PROTOCOL.
 */
package com.cyrilor.android.ringtones;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.cyrilor.android.api.models.MXRAppConfig;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class RingtonesProtocol {

    /**
     * Decides which endpoint the constructor writes into targetUrlStr.
     */
    public enum ProtocolSource {
        RINGTONE_HOME,
        RINGTONE_ARTIST,
        RINGTONE_SEARCH,
        RINGTONE_DOWNLOAD,
        RINGTONE_SAVE
    }
    
    private enum ProtocolType {
        OK_PROTOCOL,
        LOOPJ_PROTOCOL,
        LOCAL_PROTOCOL
    }

    public static final String TAG = RingtonesProtocol.class.getName();

    /**
     * A compile-time choice: with OK_PROTOCOL, init does nothing, getReader opens an HTTP
     * connection, and getInputStream returns a stream instead of null.
     */
    private static final ProtocolType PROTOCOL = ProtocolType.OK_PROTOCOL;
	
	public static final String LOCAL_RINGTONES_HOME_FILE = "ringtones_home.json";
	public static final String LOCAL_RINGTONES_ARTISTS_FILE = "ringtones_artists.json";
    
    /**
     * These paths are appended to a root from MXRAppConfig. Download and save use the ringtone
     * protocol root; home, artist and search use the V2 API root.
     */
    public static final String RINGTONE_DOWNLOAD_URL    = "/nativeapps/cyrilor/freeRingtoneDownload.ashx";
	public static final String RINGTONE_SAVE_URL        = "/nativeapps/cyrilor/saveRingtone.aspx";
    public static final String RINGTONE_HOME_BASE_URL   = "/api/ringtones/get-recommended";
    public static final String RINGTONE_ARTIST_BASE_URL = "/api/ringtones/get-for-ext-profile-id";
    public static final String RINGTONE_SEARCH_URL      = "/api/ringtones/search-by-string";

    private Context context;
    private String targetUrlStr = null;
    /**
     * getInputStream fills this on its first call and getReader prefers it over targetUrlStr, so a
     * setter called after getInputStream no longer changes the target.
     */
    private URL targetUrl = null;    
    /**
     * getLoopJReader polls this until it becomes non-null.
     */
    private String json = null;
    
    public RingtonesProtocol(Context context, ProtocolSource source) {
        this.context = context;
        String liveUrl = MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2);
        switch (source) {
        	case RINGTONE_HOME:
        		targetUrlStr = liveUrl + RINGTONE_HOME_BASE_URL + "?depth=1";
        		break;
            
        	case RINGTONE_ARTIST:
	            targetUrlStr = liveUrl + RINGTONE_ARTIST_BASE_URL + 
	            		"?id=-1&namespace=m&depth=1;";
        		break;
	            
        	case RINGTONE_SEARCH:
        		final String query = "foo"; // placeholder query
        		targetUrlStr = liveUrl + RINGTONE_SEARCH_URL + 
	            		"?query=" + query +	"&depth=1";
        		break;
            
        	// Only a template; per-tone downloads build their URL with getDownloadTargetUrl or
        	// setDownloadTargetUrl and a numeric id.
        	case RINGTONE_DOWNLOAD:
        		targetUrlStr = MXRAppConfig.getInstance().getRingtoneProtocolURL() + 
        		RINGTONE_DOWNLOAD_URL + "?c=ext_id";
                break;
                
            case RINGTONE_SAVE:
            	targetUrlStr = MXRAppConfig.getInstance().getRingtoneProtocolURL() +
            			RINGTONE_SAVE_URL + "?pn=512-555-5555&c=25692&start=-1.000000&end=-1.000000";
            	break;
                
            default: break;
        }
    }
    
    /**
     * This only returns a string and leaves targetUrlStr unchanged. For example, id 42 gives the
     * ringtone root plus "/nativeapps/cyrilor/freeRingtoneDownload.ashx?c=42".
     */
    public String getDownloadTargetUrl(long id) {
        return MXRAppConfig.getInstance().getRingtoneProtocolURL() + 
                RINGTONE_DOWNLOAD_URL + "?c=" + id;
    }
    
    /**
     * Unlike getDownloadTargetUrl, this overwrites targetUrlStr, so the next getReader fetches
     * this URL unless targetUrl is already cached.
     */
    public void setDownloadTargetUrl(long id) {
        targetUrlStr = MXRAppConfig.getInstance().getRingtoneProtocolURL() + 
                RINGTONE_DOWNLOAD_URL + "?c=" + id;
    } 
    
    public void setDownloadPreviewUrl(String preview_url) {
        // The preview URL is stored as a full address and is not appended to any root.
        targetUrlStr = preview_url;
    }
    
    public void setArtistTargetUrl(long id, String namespace) {
        // For example, id 7 and namespace "m" give the V2 root +
        // "/api/ringtones/get-for-ext-profile-id?id=7&namespace=m&depth=1;", which keeps the same
        // trailing semicolon as the constructor's artist URL.
        targetUrlStr = MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) +
                RINGTONE_ARTIST_BASE_URL + "?id=" + id + 
                "&namespace=" + namespace +
                "&depth=1;";
    }
    
    public void init() {
        switch (PROTOCOL) {
            case LOOPJ_PROTOCOL: 
                initLoopJ();
                break;
            default: break;
        }        
    }
    
    /**
     * Gets a reader that can safely parse the return value. May return null
     * if request fails.
     * @throws MalformedURLException 
     */
    public Reader getReader() throws MalformedURLException {
        Reader reader = null;
        switch (PROTOCOL) {
            case LOOPJ_PROTOCOL: reader = getLoopJReader(); break;
            case OK_PROTOCOL: 
                // Without a cached URL, targetUrlStr is parsed on each call and the result is not
                // stored.
                URL urlToUse = targetUrl == null ? new URL(targetUrlStr) : targetUrl;
                reader = getOKReader(urlToUse); 
                break;
            // Here targetUrlStr is treated as an asset file name.
            case LOCAL_PROTOCOL: reader = getLocalReader(targetUrlStr); break;
        }
        return reader;
    }

    /**
     * Gets an inputstream that can safely parse the return value. May return null
     * if request fails.
     * @throws MalformedURLException 
     */
    public InputStream getInputStream() throws MalformedURLException {
        InputStream is = null;
        switch (PROTOCOL) {
            case OK_PROTOCOL: 
                // Stores the parsed URL, so later reads reuse it.
                targetUrl = targetUrl == null ? new URL(targetUrlStr) : targetUrl;
                is = getOKInputStream(targetUrl); 
                break;
            default: break;
        }
        return is;
    }
    
    private void initLoopJ() {
    }

    private Reader getLocalReader(String target) {
        // Returns null if the asset cannot be opened; the reader decodes with the platform default
        // charset.
        AssetManager am = context.getAssets();
        InputStream is = null;
        try {
            is = am.open(target);
        } catch (IOException e) {
            Log.d(TAG, "Could not load local data");
            return null;
        }
        return new InputStreamReader(is);
    }

    private InputStream getOKInputStream(URL target) {
        InputStream is = null;
        // Any IOException, including an HTTP error status reported by getInputStream, is swallowed
        // and yields null. The caller owns closing the stream.
        try {
            // get a connection to the url
            HttpURLConnection connection = (HttpURLConnection)target.openConnection();
            is = connection.getInputStream();
        } catch (IOException e) {
        }
        return is;
    }
    
    private Reader getOKReader(URL target) {
        Reader reader = null;
        try {
            // get a connection to the url
            HttpURLConnection connection = (HttpURLConnection)target.openConnection();
            InputStream is = connection.getInputStream();
            // No charset is given, so the platform default decodes the response.
            reader = new InputStreamReader(is);
        } catch (MalformedURLException e) {
            Log.e(TAG, "Ringtone request url failed");
        } catch (IOException e) {
        }
        return reader;
    }    
    
    /**
     * Polling runs in 400 ms steps up to 3200 ms, which is at most 8 sleeps.
     */
    private static final int DELAY_LOOP = 400;
    private static final int MAX_DELAY = 3200;    
    
    private Reader getLoopJReader() {
        Reader reader = null;
        long delay = 0;
        // delay goes 0, 400, …, 2800, each below 3200, so it sleeps; after the eighth sleep delay
        // is 3200 and the loop exits. An interrupted sleep is caught and still counts.
        while (json == null && delay < MAX_DELAY) {
            try {
                Thread.sleep(DELAY_LOOP);
            } catch (Exception e) {}
            delay += DELAY_LOOP;
        }
        try {
            // If json is still null, getBytes throws, the catch below swallows it, and the method
            // returns null.
            InputStream jsonStream = new ByteArrayInputStream(json.getBytes("UTF-8"));
            if (jsonStream != null) {
                reader = new InputStreamReader(jsonStream); 
            }
        } catch (Exception e) {}
        return reader;        
    }
}
