package com.cyrilor.android.ringtones;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.utils.NetUtility;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Async loader for a single ringtone
 * 
 */
public class RingtoneLoader extends AsyncTaskLoader<String> {

    public static final String TAG = RingtoneLoader.class.getName();
    
    private boolean dataIsReady = false;
    
    private String response = null;
    
    private RingtonesProtocol protocol = null;
    
    private MXRRingtone callingTone = null;
    
    private Boolean isPreview = false; // download by default
    
    /**
     * The protocol is used only to build the full-download URL when isPreview is false.
     */
    public RingtoneLoader(Context context, MXRRingtone callingTone, Boolean isPreview) {
        super(context);
        protocol = new RingtonesProtocol(context, RingtonesProtocol.ProtocolSource.RINGTONE_DOWNLOAD);
        protocol.init();
        this.isPreview = isPreview;
        this.callingTone = callingTone;
    }
    
    public void setPreview(Boolean isPreview) {
        this.isPreview = isPreview;
    }
    
    /**
     * Called when the loader is started
     *
     * Overridden parent method
     */
    @Override
    public void onStartLoading() {
        if (dataIsReady) {
            //If the data is ready, deliver the result
            deliverResult(response);
        } else {
            //otherwise force a load
            forceLoad();
        }
    }

    /**
     * Perform the loading on a background thread
     */
    @Override
    public String loadInBackground() {
        File download = null;
        String fullPath = null;
        // Only a preview needs preview_url. A full download needs just the tone's ext_id.
        if (callingTone != null && (!isPreview || callingTone.preview_url != null)) {
            String targetUrl = "";
            // isPreview is a Boolean, so a null value throws on unboxing, already in the check above.
            if (isPreview)
                targetUrl = callingTone.preview_url;
            else
                targetUrl = protocol.getDownloadTargetUrl(callingTone.ext_id);
            // A bad URL or a failed download is only printed. fullPath stays null, and the loader
            // delivers null.
            try 
            {
                download = NetUtility.DownloadMp3(getContext(), new URL(targetUrl), 
                        callingTone.name, callingTone.ext_owner_name, isPreview);
            } 
            catch (MalformedURLException e) 
            {
                e.printStackTrace();
            } 
            catch (NetUtility.DownloadException e) 
            {
                e.printStackTrace();
            }
            if (download != null)
                fullPath = download.getAbsolutePath();
        }
        return fullPath;
    }
}
