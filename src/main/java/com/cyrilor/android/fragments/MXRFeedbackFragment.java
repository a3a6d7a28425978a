/*
 * Builds the support-email screen. onCreateView wires the email view's click and a toggle bound to
 * the stored support-log setting, and captures the user id, app version, OS release, SDK level and
 * session cookies into fields. A click reads those fields for the subject and, depending on two
 * stored settings, adds the API root, a play-history CSV attachment and device, network and
 * playback details. It then opens a chooser for a mailto intent. onClick relies on onCreateView
 * having filled the fields, which holds because the click listener is only attached there.
 */
package com.cyrilor.android.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.db.MXRPlayHistoryDBItem;
import com.cyrilor.android.db.MXRTrackHistorySQLiteHelper;
import com.cyrilor.android.radio.util.MXRDeviceInfo;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.NetUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class MXRFeedbackFragment extends MXRBaseFragment implements View.OnClickListener {

    /**
     * Filled in onCreateView and read in onClick. user is "0" without a profile, version falls
     * back to "unknown" if the package lookup fails, and deviceID keeps its previous value (null
     * at first) if fetching cookies throws.
     */
    private String user, deviceID, system, version, platform;

    /**
     * Stays 0 when the package lookup fails, so the subject shows "unknown (0)".
     */
    private int versionCode;
    
    /**
     * Fixed name, so each new attachment overwrites the file written for the previous email.
     */
    private static final String PLAY_HISTORY_FILE_NAME = "playhistory.csv"; 

    @Override
    public void customizeActionBar(ActionBar actionBar) {
		actionBar.setTitle("Feedback");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
        
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_feedback, null);
        if (null != root) {
            View emailView = root.findViewById(R.id.email);
            emailView.setOnClickListener(this);
            ToggleButton diagnosticsToggle = (ToggleButton)root.findViewById(R.id.enable_support_diagnostics);
            // The toggle starts from the stored setting, and every change is written back at once,
            // so the next onClick sees the current choice.
            diagnosticsToggle.setChecked(MXRUserSettings.getEnabledSupportLog());
            diagnosticsToggle.setOnCheckedChangeListener(
            		new CompoundButton.OnCheckedChangeListener() {
            			@Override
            			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            				MXRUserSettings.putEnabledSupportLog(isChecked);
            			}
            		});
        }

        if (mParentActivity.getProfile() == null) {
            user = "0";
        } else {
            user = String.valueOf(mParentActivity.getProfile().id);
        }
        version = "unknown";

        try {
            Context context = getActivity();
            // Version name and code both come from the package info; a NameNotFoundException
            // leaves the defaults set above.
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;

            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        platform = String.valueOf(Build.VERSION.SDK_INT);
        system = Build.VERSION.RELEASE;
        try {
            // The session cookie string is kept as deviceID and is only put into the body when the
            // support log is enabled.
            deviceID = NetUtility.getSessionCookies();
        } catch (Exception e) {
            e.printStackTrace();

        }
        return root;

    }

    @Override
    public void onClick(View v) {

        // The version argument combines name and code, for example "3.2 (57)", before the OS
        // release, SDK level and user id are substituted into the subject template.
        String subject = String.format(getResources().getString(R.string.support_email_subject), version + " (" + versionCode + ")", system, platform, user);

        // ACTION_VIEW with a mailto data URI; the stream extra for the attachment is added to this
        // same intent before it is wrapped in the chooser.
        Intent openEmailIntent = new Intent(Intent.ACTION_VIEW);
        String body = "";
        String supportEmail = "android@feedback.example";
        // The diagnostics-view setting is separate from the support-log toggle; it switches the
        // recipient and adds the API root and the play-history attachment.
        if ( MXRUserSettings.getEnabledDiagnosticsView() )
        {
            supportEmail = "bugs@feedback.example";

            String apiRoot = MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2);
            body +=  "API Root Configured for: " + apiRoot + "\n\n";
            MXRTrackHistorySQLiteHelper playHistoryDB = new MXRTrackHistorySQLiteHelper(mParentActivity);        
            List<MXRPlayHistoryDBItem> trackHistory = playHistoryDB.getAllTracks();
            
            // Null when the history is empty or writing failed, in which case the email goes out
            // without an attachment.
            String tempFilePath = createTempFileFromPlayHistory(trackHistory);
            if ( tempFilePath != null )
            {
                openEmailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + tempFilePath));
            }
            
        }
        if ( MXRUserSettings.getEnabledSupportLog() )
        {
        	//Log file collection starts
        	if ( MXRPlayerControllerService.isPlaying() )
        	{
        		MXRStation station = MXRPlayerControllerService.getCurrentStation();
        		String artist = MXRPlayerControllerService.getCurrentArtistName();
        		String track = MXRPlayerControllerService.getCurrentSongName();
        		// Playback details are added only while playing and only when station, artist and
        		// track are all non-null.
        		if ( station != null && artist != null && track != null )
        		{
        			body +=  "Current Station: " + station.name + "\n" +
        					 "Artist Playing : " + artist + "\n" +
        					 "Track Playing : " + track + "\n\n";
        		}
        	}
    		body +=  "Carrier: " + MXRDeviceInfo.getCarrierName() + "\n";
    		body +=  "IP: " + MXRDeviceInfo.getLocalIpAddress() + "\n";
    		body +=  "Network: " + MXRDeviceInfo.getNetworkName() + "\n";
    		body +=  "Device: " + MXRDeviceInfo.getPhoneAndNetworkType() + "\n";
    		body +=  "Signal: " + MXRDeviceInfo.getSignalStrength() + "\n";
    		// The date line has no trailing newline, which is why the cookie text below is
    		// prefixed with "\n".
    		body +=  "Date: " + DateFormat.getDateTimeInstance().format(new Date());
        	if ( deviceID != null )
            {
                body += "\n" + deviceID + "\n\n";
            }
        	//Log file collection ends
        }
        
        // The prompt always ends the body, whatever diagnostics were added before it.
        body += "What's on your mind today? ";

        // The mailto address is left empty and the recipient travels in the "to" parameter; the
        // subject and body are encoded, so an '&', '#' or '?' in them stays text.
        openEmailIntent.setData(Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body) + "&to=" + supportEmail));
        
        startActivity(Intent.createChooser(openEmailIntent, "Contact support"));

    }
    
    /**
     * Returns the absolute path of the written CSV, or null for a null or empty list or on an
     * IOException, when a toast is shown. The path is the external storage root plus "/temp/" plus
     * the fixed file name.
     */
    private String createTempFileFromPlayHistory(List<MXRPlayHistoryDBItem> playHistory)
    {
        String fullFilePath = null;
        if ( playHistory == null || playHistory.size() == 0 )
            return fullFilePath;
        
        String contents = formatPlayHistory(playHistory);
        if ( contents == null )
            return fullFilePath;
        
        try {
            String tempDirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/temp/";
            File tempDir = new File(tempDirPath);
            // If the directory cannot be created, opening the stream throws FileNotFoundException,
            // an IOException handled below.
            if (!tempDir.exists())
                tempDir.mkdirs();
            fullFilePath = tempDirPath + PLAY_HISTORY_FILE_NAME;

            FileOutputStream fout = new FileOutputStream(fullFilePath);
            Writer w = new OutputStreamWriter(fout, "UTF-8");

            w.write(contents);
            w.flush();
            w.close();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(mParentActivity, "Could not attach play list history to email.", Toast.LENGTH_LONG).show();
            // Reset so the caller does not attach a path that was never fully written.
            fullFilePath = null;
        }
        
        return fullFilePath;
    }
    
    /**
     * Groups items under a "name(id)" key, for example "Jazz(12)", keeping input order within each
     * station. The HashMap leaves the order of station blocks unspecified. The output has a
     * station count line, then the column header, then one block per station with rows numbered
     * from 1.
     */
    private String formatPlayHistory(List<MXRPlayHistoryDBItem> playHistory)
    {
        HashMap<String, List<MXRPlayHistoryDBItem>> stationToSongs = new HashMap<String, List<MXRPlayHistoryDBItem>>();
        
        StringBuilder sb = new StringBuilder();
        for ( MXRPlayHistoryDBItem currItem : playHistory )
        {
            String stationNameKey = currItem.stationName + "(" + currItem.stationId + ")";
            List<MXRPlayHistoryDBItem> songList = stationToSongs.get(stationNameKey);
            if ( songList == null )    
            {
                songList = new ArrayList<MXRPlayHistoryDBItem>();
            }
            songList.add(currItem);
            // Putting the list back on every item is harmless for an existing key and stores the
            // new list for a first-seen key.
            stationToSongs.put(stationNameKey, songList);
        }
        
        sb.append("Total Stations: " + stationToSongs.size() + "\n");
        sb.append("No.,Track,Track ID,Artist,Album,Offset(ms),UID,API Index,Time\n");
        Set<String> stationNames = stationToSongs.keySet();
        for ( String currKey : stationNames )
        {
            List<MXRPlayHistoryDBItem> songsForStation = stationToSongs.get(currKey);
            if ( songsForStation == null || songsForStation.size() <= 0 )
                continue;
            
            sb.append("===== " + currKey + " =====\n");
            sb.append(songsForStation.size() + " songs.\n");
            int count = 1;
            for ( MXRPlayHistoryDBItem currTrack : songsForStation )
            {
                // Numbering restarts at 1 for each station, giving rows such as "1),Title,...".
                sb.append(count++ + "),");
                sb.append(currTrack.trackTitle + "," +
                          currTrack.trackId + "," +
                          currTrack.artistName + "," +
                          currTrack.albumName + "," +
                          currTrack.offset_ms + "," +
                          currTrack.userId + "," +
                          currTrack.apiRootIndex + "," +
                          getDate(currTrack.timeAddedMS, "dd/MM/yyyy hh:mm:ss.SSS"));
                sb.append("\n");
            }
        }
        return sb.toString();
    }
    
    /**
     * Formats epoch milliseconds with the given pattern in the device's default time zone and
     * locale.
     */
    private String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);

        // Create a calendar object that will convert the date and time value in milliseconds to date. 
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(milliSeconds);
         return formatter.format(calendar.getTime());
    }

	@Override
	public boolean hasAds() {
		// Ads are shown on this screen under the feedback site id below.
		return true;
	}

	@Override
	public String getAdSiteId() {
		return MXRAdMarvelConsts.ADMARVEL_SITE_ID_FEEDBACK;
	}

}
