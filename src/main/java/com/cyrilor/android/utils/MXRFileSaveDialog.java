/*
 * Copies or trims a recorded audio file into a uniquely named file under external storage,
 * registers it with MediaStore and lets the user make it a default tone. The Save click records
 * the chosen kind from the spinner, builds the output path, then copies or trims on a worker
 * thread. It posts results back through mHandler, which is bound to the thread that built the
 * dialog. Back on that thread, afterSavingRingtone inserts the MediaStore row and branches on the
 * kind: a toast for music and alarm, a yes/no prompt for notification, an action dialog for
 * ringtone. The dialog is registered on the event bus in init and unregistered in onStop.
 */
package com.cyrilor.android.utils;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.events.RingtoneSavedAndSetEvent;
import com.cyrilor.android.ringdroid.AfterSaveActionDialog;
import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;
import com.cyrilor.android.widgets.MXRProgressDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

public class MXRFileSaveDialog extends Dialog {
	/**
	 * Created in the constructor, so it posts to the constructing thread's looper; the worker
	 * thread uses it to reach that thread for UI work.
	 */
	private Handler mHandler;

	private String mExtension;
	private File mFile;

	/**
	 * Assigned only on the trimming path, from the source file at mFile.
	 */
	private CheapSoundFile mSoundFile;
	private EditText mFilename;
	
	/**
	 * Spinner index whose type label was last written into the filename box;
	 * setFilenameEditBoxFromName compares against it to tell whether the user has edited the name.
	 */
	private int mPreviousSelection;
	private Spinner mTypeSpinner;
	private ArrayList<String> mTypeArray;
	private String mOriginalName;
	private MXRProgressDialog mProgressDialog;

	/**
	 * Passed in by the trimming constructor; with the frame fields it selects the whole-file copy
	 * when all three are -1, and it is written to MediaStore only when not -1.
	 */
	private int mDuration = -1;

	
	// Set by the trimming constructor; -1 saves the whole file
	private int mStartFrame = -1;
	
	// Set by the trimming constructor; -1 saves the whole file
	private int mEndFrame = -1;
	
	/**
	 * Spinner positions; they must match the order in which init adds labels to mTypeArray.
	 */
	public static final int FILE_KIND_MUSIC = 0;
	public static final int FILE_KIND_ALARM = 1;
	public static final int FILE_KIND_NOTIFICATION = 2;
	public static final int FILE_KIND_RINGTONE = 3;
	/**
	 * Read from the spinner on each Save click; it picks the target subdirectory and the
	 * MediaStore IS_* flags.
	 */
	private int mNewFileKind;
	

	public MXRFileSaveDialog(Context context, String originalName,
			String resultsFilename)
	{
		super(context);
		
		mHandler = new Handler();
		
		init(context, originalName, resultsFilename);
	}
	
	// constructor for trimming
	public MXRFileSaveDialog(Context context, String originalName,
			String resultsFilename, int startFrame, int endFrame, int duration)
	{
		super(context);
		
		mHandler = new Handler();
		
		// init runs before the frame fields are set, and nothing in init reads them, so the order
		// is harmless.
		init(context, originalName, resultsFilename);
		mStartFrame = startFrame;
		mEndFrame = endFrame;
		mDuration = duration;
	}

	private void init(Context context, String originalName,
			String resultsFilename) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rd_file_save);
		
		TextView mxrdialog_title = (TextView) findViewById(R.id.mxrdialog_title);
		mxrdialog_title.setText(R.string.file_save_title);

		Resources res = context.getResources();
		mTypeArray = new ArrayList<String>();
		mTypeArray.add(res.getString(R.string.type_music));
		mTypeArray.add(res.getString(R.string.type_alarm));
		mTypeArray.add(res.getString(R.string.type_notification));
		mTypeArray.add(res.getString(R.string.type_ringtone));

		mFilename = (EditText) findViewById(R.id.filename);

		mOriginalName = originalName;
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, mTypeArray);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	
		mTypeSpinner = (Spinner) findViewById(R.id.ringtone_type);
		mTypeSpinner.setAdapter(adapter);
		// Ringtone is preselected, and mPreviousSelection is set before the first name fill so
		// later comparisons use the right label.
		mTypeSpinner.setSelection(FILE_KIND_RINGTONE);
		mPreviousSelection = FILE_KIND_RINGTONE;

		// Passing false fills the box unconditionally, e.g. originalName "Song" gives "Song
		// Ringtone".
		setFilenameEditBoxFromName(false);

		mTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
									   View view,
									   int position,
									   long id)
			{
				setFilenameEditBoxFromName(true);
			}
			
			public void onNothingSelected(AdapterView<?> parent) {
				// Do nothing
			}
        });
		
        Button saveButton = (Button) findViewById(R.id.save);
        saveButton.setOnClickListener(saveListener);
        
        Button cancelButton = (Button) findViewById(R.id.cancel);

        cancelButton.setOnClickListener(cancelListener);
        
        mFile = new File(resultsFilename);
        // The result keeps the dot: "/a/b.mp3" gives ".mp3". resultsFilename must contain a '.',
        // or substring gets -1 and throws.
        mExtension = getExtensionFromFilename(resultsFilename);
        // Pairs with the unregister in onStop.
        BusProvider.getInstance().register(this);
 
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		BusProvider.getInstance().unregister(this);
	}

	private void setFilenameEditBoxFromName(boolean onlyIfNotEdited) {
		// Only replace the filename if the user hasn't edited it yet, i.e.
		// it still is the original name plus the previously selected type.
		if (onlyIfNotEdited) {
			CharSequence curFilename = mFilename.getText();
			String originalRecordedFilename = mOriginalName + " ";
			originalRecordedFilename += mTypeArray.get(mPreviousSelection);
			// Example: the box holds "Song Ringtone" and the previous selection was Ringtone, so
			// picking Alarm rewrites it to "Song Alarm". If the user had typed "Mine", it is kept.
			if (!originalRecordedFilename.contentEquals(curFilename))
				return;
		}
		
		int selectedItem = mTypeSpinner.getSelectedItemPosition();
		String name = mTypeArray.get(selectedItem);
		
		mFilename.setText(mOriginalName + " " + name);
		
		mPreviousSelection = mTypeSpinner.getSelectedItemPosition();
	}
	
	private View.OnClickListener saveListener = new View.OnClickListener() {
		public void onClick(View view) {
			CharSequence title = mFilename.getText();
			// Must be set before saveRingtone, because makeRingtoneFilename picks the subdirectory
			// from this field.
			mNewFileKind = mTypeSpinner.getSelectedItemPosition();
		
			saveRingtone(title);
			MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Save Ringtone Dialog", mFilename.getText().toString(), 0L);
		}
	};
	

	private View.OnClickListener cancelListener = new View.OnClickListener() {
		public void onClick(View view) {
			dismiss();
		}
	};
	
	private void saveRingtone(final CharSequence title) {
		final String outPath = makeRingtoneFilename(title, mExtension);
		// Null means all 100 candidate names were already openable.
		if (outPath == null) {
			MXRDialog.showAlertDialog(getContext(), "Error" ,getContext().getString(R.string.no_unique_filename));
			dismiss();
			return;
		}
		
		mProgressDialog = MXRDialog.createProgressDialog(getContext(), getContext().getString(R.string.progress_dialog_saving));

		final Thread thread = new Thread() {
			
			public void run() {

				File outFile = new File(outPath);
				
				try {
					// Only when the trimming constructor was not used (all three markers still -1)
					// is the source copied byte for byte; otherwise the frame range is re-encoded.
					if(mStartFrame == -1 && mEndFrame == -1 && mDuration == -1)
					{
						saveDirectly(outFile);
					}
					else{
						saveSelectedFramesOnly(outPath, outFile, mStartFrame, mEndFrame);
					}
					}
					catch (Exception e) {
						// Report any save failure and show a message box
						// with the error.
						MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_ERRORS, "Save Tone Exception", e.getMessage(), 0L);
						
					// Both the failure path and the success path dismiss the progress dialog
					// before returning or posting.
					mProgressDialog.dismiss();
					displayError(e);
					return;
				}
				
				mProgressDialog.dismiss();

				// MediaStore insertion and the follow-up dialogs run on mHandler's thread, not on
				// this worker.
				Runnable runnable = new Runnable() {
					public void run() {
						afterSavingRingtone(title, outPath, outFile);
					}
				};
				mHandler.post(runnable);
			}

			private void displayError(Exception e) {
				mHandler.post(new Runnable() {
					public void run() {
						Exception ex = e;
						String err;
						// Only the exact message "No space left on device" gets the dedicated
						// string. Clearing ex makes that case pass null to L.e; every other
						// exception is passed along with write_error.
						if (ex != null && "No space left on device".equals(ex.getMessage())) {
							err = getContext().getResources().getString(R.string.no_space_error);
							ex = null;
						} else {
							err = getContext().getResources().getString(R.string.write_error);
						}
						L.e("Error in saving ringtone",ex);
						MXRDialog.showAlertDialog(getContext(), "WriteError", err);
					}
				});
				return;
			}

			private void saveSelectedFramesOnly(final String outPath,
					File outFile, int startFrame, int endFrame)
					throws IOException {
				mSoundFile = CheapSoundFile.create(mFile.getAbsolutePath(), null);
	
				// The third argument is a frame count, not an end index: start 100 and end 350
				// write 250 frames.
				mSoundFile.WriteFile(outFile, 
						             startFrame, 
						             endFrame - startFrame);
	
				CheapSoundFile.ProgressListener progressListener = new CheapSoundFile.ProgressListener() {
	
					
					// Returning true on every report lets the parse of the output file run to
					// completion.
					public boolean reportProgress(double fractionComplete) {
						return true;
					}
				};
				CheapSoundFile.create(outPath, progressListener);
			}

			private void saveDirectly(File outFile)
					throws IOException {
				
				FileInputStream in = new FileInputStream(mFile);
				FileOutputStream out = new FileOutputStream(outFile);
				
				byte[] buffer = new byte[4096];
				int bytes_read;
				// Copies in 4 KB chunks until read returns -1; a zero-length source produces an
				// empty file, which afterSavingRingtone later deletes.
				while ((bytes_read = in.read(buffer)) != -1) {
				    out.write(buffer, 0, bytes_read);
				}
				in.close();
				out.close();
			}
		};
		thread.start();
	}

	
	private String makeRingtoneFilename(CharSequence title, String extension) {
		String subdir;
		// Any kind outside the three named cases, including FILE_KIND_MUSIC, goes to the music
		// folder.
		switch (mNewFileKind) {
			case FILE_KIND_ALARM:
				subdir = "media/audio/alarms";
				break;
			case FILE_KIND_NOTIFICATION:
				subdir = "media/audio/notifications";
				break;
			case FILE_KIND_RINGTONE:
				subdir = "media/audio/ringtones";
				break;
			default:
				subdir = "media/audio/music";
				break;
		}
		String parentdir;

		// Create the parent directory
		File parentDirFile = new File(Environment.getExternalStorageDirectory(), subdir);
		// The mkdirs result is ignored; the isDirectory check below decides whether the folder is
		// usable.
		parentDirFile.mkdirs();
		
		// If we can't write to that special path, try just writing
		// directly to the sdcard
		if (!parentDirFile.isDirectory())
			parentdir = Environment.getExternalStorageDirectory().getAbsolutePath();
		else
			parentdir = parentDirFile.getAbsolutePath();
		
		// Turn the title into a filename
		String filename = "";
		// Keeps only letters and digits, so the title "My Song! 2" becomes "MySong2".
		for (int i = 0; i < title.length(); i++) {
			if (Character.isLetterOrDigit(title.charAt(i))) {
				filename += title.charAt(i);
			}
		}
		
		// Try to make the filename unique
		String path = null;
		// Tries "MySong2.mp3", then "MySong21.mp3" through "MySong299.mp3", 100 names in all. Any
		// exception while opening a name for reading counts as free.
		for (int i = 0; i < 100; i++) {
			String testPath;
			if (i > 0)
				testPath = parentdir + "/" + filename + i + extension;
			else
				testPath = parentdir + "/" + filename + extension;
			
			try {
				RandomAccessFile f = new RandomAccessFile(new File(testPath), "r");
				f.close();
			} catch (Exception e) {
				// Good, the file didn't exist
				path = testPath;
				break;
			}
		}

		return path;
	}

	private String getExtensionFromFilename(String filename) {
		return filename.substring(filename.lastIndexOf('.'),
								  filename.length());
	}

	private void afterSavingRingtone(CharSequence title,
									 String outPath,
									 File outFile)
	{
		// Runs on mHandler's thread after the worker finished writing outFile.
		long fileSize = outFile.length();
		
		// Any file of 512 bytes or fewer is deleted and reported as too small.
		if (fileSize <= 512) {
			// A file this small means the save went wrong
			
			outFile.delete();
			MXRDialog.showAlertDialog(getContext(), R.string.alert_title_failure, R.string.too_small_error);
			return;
		}
		
		// Create the database record, pointing to the existing file path
		String mimeType = "audio/mpeg";

		String artist = getContext().getResources().getString(R.string.artist_name);

		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, outPath);
		values.put(MediaStore.MediaColumns.TITLE, title.toString());
		values.put(MediaStore.MediaColumns.SIZE, fileSize);
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
		values.put(MediaStore.Audio.Media.ARTIST, artist);
		
		if(mDuration != -1)
			values.put(MediaStore.Audio.Media.DURATION, mDuration);
		
		// At most one of the four IS_* flags is true: the one matching mNewFileKind.
		values.put(MediaStore.Audio.Media.IS_RINGTONE, mNewFileKind == FILE_KIND_RINGTONE);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, mNewFileKind == FILE_KIND_NOTIFICATION);
		values.put(MediaStore.Audio.Media.IS_ALARM, mNewFileKind == FILE_KIND_ALARM);
		values.put(MediaStore.Audio.Media.IS_MUSIC, mNewFileKind == FILE_KIND_MUSIC);


		// The content URI is chosen from the path, and the row points at the file already written
		// to outPath.
		Uri uri = MediaStore.Audio.Media.getContentUriForPath(outPath);

		final Uri newUri = getContext().getContentResolver().insert(uri, values);

		// Music and alarm files only get a toast; no default is set for either.
		if (mNewFileKind == FILE_KIND_MUSIC || mNewFileKind == FILE_KIND_ALARM) {
			Toast.makeText(getContext(), R.string.save_success_message, Toast.LENGTH_SHORT)
			   .show();
			dismiss();
			return;
		}
		
		if (mNewFileKind == FILE_KIND_NOTIFICATION) {
			MXRDialog.showConfirmDialogActionOnNegative(getContext(),
					R.string.alert_title_success,
					R.string.set_default_notification, 
					R.string.alert_yes_button,
					R.string.alert_no_button, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_NEGATIVE:
			                    dialog.dismiss();
			                    dismiss();
								break;

							case DialogInterface.BUTTON_POSITIVE:
								RingtoneManager.setActualDefaultRingtoneUri(getContext(), RingtoneManager.TYPE_NOTIFICATION, newUri);
								dialog.dismiss();
								dismiss();
								break;
							default:
								break;
							}
						}
					});
			return;
		}
		
		// AfterSaveActionDialog returns the pressed button's id in arg1 of the message obtained
		// from this handler; any id other than the two handled ones still posts the saved event
		// and closes.
		Handler handler = new Handler(){

			@Override
			public void handleMessage(Message response) {
				int whichButton = response.arg1;

				switch (whichButton) {
				case R.id.button_make_default:
					// Posted before the default ringtone is changed.
					BusProvider.getInstance().post(new RingtoneSavedAndSetEvent());
					RingtoneManager.setActualDefaultRingtoneUri(getContext(),
							RingtoneManager.TYPE_RINGTONE, newUri);

					Toast.makeText(getContext(), R.string.default_ringtone_success_message, Toast.LENGTH_SHORT)
						 .show();
					dismiss();
					break;
				
				case R.id.button_choose_contact:
					// The dialog is dismissed before navigating, so the contact picker is given
					// the new row's URI.
					dismiss();
					MXRFragmentController fragmentController = MXRFragmentController.getFragmentController();
					fragmentController.navigateToChooseContactFragment(newUri);
					break;
					
				default:
					BusProvider.getInstance().post(new RingtoneSavedAndSetEvent());
					dismiss();	
				}
			}
			
		};
		Message message = Message.obtain(handler);
		AfterSaveActionDialog dlog = new AfterSaveActionDialog(getContext(), message);
		dlog.show();
	}

	
}
