/*
 * Lists audio tones on the device through MXRLocalTonesList and lets the user record a new tone
 * from the microphone. newInstance stores a flag in the arguments, and onCreate reads it back.
 * When the flag is set, only app-created tones are listed, the options menu and action bar styling
 * are skipped, and the fragment reports itself as tab-hosted. onCreateView refuses to build a view
 * unless external storage is mounted writable, and onActivityCreated fills the list and posts its
 * size on the bus. Recording writes a temporary 3GPP file behind a progress dialog; stopping it
 * registers the file in the media store and opens the ringtone editor on it.
 */
package com.cyrilor.android.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.events.RingtoneListCountUpdatedEvent;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.widgets.MXRLocalTonesList;

import java.io.File;
import java.io.IOException;

public class MXRRingdroidSelectFragment extends MXRBaseFragment {
        
    private static final int CMD_EDIT = 4;
    private static final int CMD_DELETE = 5;
    private static final int CMD_SET_RINGTONE = 6;
    private static final String ARG_MYXERTONESONLY = "myxertonesonly";
    
    private ListView mSongList;
    private MXRLocalTonesList list;
    private SearchView mFilter;
    
    /**
     * True in tab mode: it hides the options menu, skips action bar styling and makes isTabHosted
     * return true.
     */
    private boolean showOnlyCyrilorCreatedTones = false;
    
    public static MXRRingdroidSelectFragment newInstance(boolean showOnlyCyrilorCreatedTones) {
    	MXRRingdroidSelectFragment fragment = new MXRRingdroidSelectFragment();
		Bundle args = new Bundle();
		args.putBoolean(ARG_MYXERTONESONLY, showOnlyCyrilorCreatedTones);
		fragment.setArguments(args);
		return fragment;
	}

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments must be non-null here, so the fragment has to be built through newInstance.
		showOnlyCyrilorCreatedTones = getArguments().getBoolean(ARG_MYXERTONESONLY, false);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.rd_media_select, null);
        mSongList = (ListView) root.findViewById(R.id.songList);
        if (showOnlyCyrilorCreatedTones) {
	    	setHasOptionsMenu(false);
	    }
	    else {
	    	setHasOptionsMenu(true);
	    }
        // Read-only and shared states get their own messages and are checked before the general
        // case; any state other than MEDIA_MOUNTED ends with a null view.
        String status = Environment.getExternalStorageState();
        if (status.equals(Environment.MEDIA_MOUNTED_READ_ONLY)) {
            showFinalAlert(getResources().getText(R.string.sdcard_readonly));
            // No view is returned; the alert's OK button pops the back stack and leaves the
            // screen.
            root = null;
        } 
        else if (status.equals(Environment.MEDIA_SHARED)) {
            showFinalAlert(getResources().getText(R.string.sdcard_shared));
            root = null;
        } 
        else if (!status.equals(Environment.MEDIA_MOUNTED)) {
			L.d("Failure in editing a ringtone because external storage state is " + status);
            showFinalAlert(getResources().getText(R.string.no_sdcard));
            root = null;
        }
        return root;
       }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The count is posted right after the list is filled so bus subscribers learn how many
		// tones exist.
		try {
			boolean showAllTones = !showOnlyCyrilorCreatedTones;
			list = new MXRLocalTonesList(getActivity(), mSongList, showAllTones);
			list.displayMediaContent();
			BusProvider.getInstance().post(new RingtoneListCountUpdatedEvent(list.size()));
		} 
		catch (SecurityException e) {
			// On either exception list stays null, so getRingtoneListCount reports 0.
			Log.e("Ringdroid", e.toString());
		} 
		catch (IllegalArgumentException e) {
			Log.e("Ringdroid", e.toString());
		}
	}
    
    @Override
	public void customizeActionBar(ActionBar actionBar) {
		if (!showOnlyCyrilorCreatedTones) {
			actionBar.setTitle(R.string.select_ringtone_title);
			actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_brown_tileable));
		}
	}
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// With the drawer open nothing is inflated and mFilter is left as it was.
		if (!mParentActivity.isDrawerOpen()) {
			inflater.inflate(R.menu.rd_select_options, menu);

			mFilter = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_search_filter));
			if (mFilter != null) {
				mFilter.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

					@Override
					public boolean onQueryTextChange(String newText) {
						// Change and submit both reapply the filter, so the list narrows on every
						// keystroke.
						refreshListView();
						return true;
					}

					@Override
					public boolean onQueryTextSubmit(String query) {
						refreshListView();
						return true;
					}
				});
			}
		}
	}
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_record:
			onRecord();
			handled = true;
			break;
		}
		// Unhandled items return false so other handlers can take them.
		return handled;
	}
    
    @Override
	public boolean hasAds() {
		return true;
	}

	@Override
	public String getAdSiteId() {
		return MXRAdMarvelConsts.ADMARVEL_SITE_ID_RT_CREATE;
	}
	
	@Override
	protected boolean isTabHosted() {
		return showOnlyCyrilorCreatedTones;
	}
	
    private void showFinalAlert(CharSequence message) {
        // The OK button pops this fragment off the back stack before dismissing the dialog.
        MXRDialog.showConfirmDialog(getActivity(), getString(R.string.alert_title_failure), message.toString(), R.string.alert_ok_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (getFragmentManager() != null) {
                    getFragmentManager().popBackStack();
                }
                dialog.dismiss();
            }
        });
    }
    
    private void onRecord() {
        try {
        	recordAudio(false);
        } 
        catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor");
        }
    }
    
    /**
     * Shared by recordAudio, the dialog callbacks and processaudiofile; each recording replaces
     * it.
     */
    File audiofile = null;
    
    @SuppressLint("InlinedApi")
	public void recordAudio(boolean defaultEncoder) {
        Log.d("RingdroidSelect recordAudio:", "media/audio/music");
        final MediaRecorder recorder = new MediaRecorder();

        recorder.reset();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1 && !defaultEncoder) {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_WB);
        }
        else {
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
        }
        final File sampleDir = Environment.getExternalStorageDirectory();
            try {
                // The temp file is made in the external storage root with a "cyrilor" prefix and a
                // .3gpp suffix to match the THREE_GPP output format.
                audiofile = File.createTempFile("cyrilor",".3gpp", sampleDir);
            } catch (IOException e) {
                L.e("sdcard access error");
                return;
            }
        recorder.setOutputFile(audiofile.getAbsolutePath());
        try {
            recorder.prepare();
        } catch (Exception e) {
            // The failed recorder is released and its empty file deleted before the retry, which
            // builds a new one.
            recorder.release();
            audiofile.delete();
            // Retry once with the default encoder if the preferred one can't be prepared
            if (!defaultEncoder && "prepare failed.".equals(e.getMessage())) {
                recordAudio(true);
            }
            else {
                showFinalAlert("Recording could not be started");
                e.printStackTrace();
            }
            return;
        }

        // The dialog controls the recording: its stop button finishes and processes the file,
        // while cancelling it only stops and releases the recorder.
        final ProgressDialog progressDialog = new ProgressDialog(getActivity());

        progressDialog.setTitle("Recording");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Stop recording",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        progressDialog.dismiss();
                        try {
                            recorder.stop();
                        } catch (RuntimeException e) {
                            // Stopped before any audio arrived: the file holds nothing to edit.
                            recorder.release();
                            audiofile.delete();
                            return;
                        }
                        // Reset before release, and processing only happens after a stop that
                        // succeeded.
                        recorder.reset();
                        recorder.release();
                        processaudiofile();
                    }
                });
        
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                try {
                    recorder.stop();
                } catch (RuntimeException e) {
                    // Cancelled before any audio arrived.
                }
                recorder.reset();
                recorder.release();
            }
        });

        // Recording starts only after both dialog listeners are attached, so the dialog can always
        // stop it.
        recorder.start();

        progressDialog.show();
    }
    
    protected void processaudiofile() {
        final ContentValues values = new ContentValues(3);

        final long current = System.currentTimeMillis();
        values.put(MediaStore.Audio.Media.TITLE, "audio" + audiofile.getName());
        // DATE_ADDED is in seconds, so milliseconds are divided by 1000; for example 12,345 ms
        // gives 12.
        values.put(MediaStore.Audio.Media.DATE_ADDED, (int) (current / 1000));
        values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/3gpp");
        values.put(MediaStore.Audio.Media.DATA, audiofile.getAbsolutePath());

        ContentResolver contentResolver = getActivity().getContentResolver();
        Uri base = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Inserting the row into the external audio store makes the recording visible to media
        // queries before the editor opens it by path.
        contentResolver.insert(base, values);
        startRingdroidEditor(audiofile.getAbsolutePath());

    }
    
    private void startRingdroidEditor(String audioFilepath) {
        MXRFragmentController.getFragmentController().navigateToEditRingtoneFragment(audioFilepath);
    }
    
	private void refreshListView() {
		// mFilter is set whenever this runs, because only its own query listener calls it.
		String filterStr = mFilter.getQuery().toString();
		list.filter(filterStr);
	}
	
	/**
	 * Returns 0 until list has been built, including when building it threw.
	 */
	public int getRingtoneListCount() {
		int count = 0;
		if (list != null) {
			count = list.size();
		}
		return count;
	}
    
}
