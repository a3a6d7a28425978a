/*
 * Loads a sound, lets the user pick a stretch of it in seconds, plays that stretch and saves it.
 * onCreate decides whether the intent data names a local file or leaves a content id for load to
 * fetch. load downloads and parses off the main thread, then hands the outcome to showSound, which
 * fills the start and end fields and the segment spinner. onPlay and onSave both read those two
 * fields, and onSave turns seconds into frame numbers of the parsed CheapSoundFile before handing
 * them to MXRFileSaveDialog.
 */
package com.cyrilor.android.rd;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.BaseActivity;
import com.cyrilor.android.Constants;
import com.cyrilor.android.CustomizeData;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.NetUtility;
import com.cyrilor.android.R;
import com.cyrilor.android.Segment;
import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;
import com.cyrilor.android.utils.MXRFileSaveDialog;

import java.io.File;
import java.net.URL;

/**
 * The ringtone editor. Opened with a file (a download or a sound on the device) or with a content
 * id (Customize: the preview and its suggested segments come from GetData.aspx). The user picks a
 * suggested segment or types start and end in seconds, plays the selection and saves it through
 * MXRFileSaveDialog.
 */
public class RingdroidEditActivity extends BaseActivity {
	private static final String LOG_TAG = RingdroidEditActivity.class.getSimpleName();

	/**
	 * Null until a local file is known; when the intent names no file, load fills it with the
	 * downloaded preview's path.
	 */
	private String _path;
	private String _title;
	private String _artistName;
	/**
	 * Set only after a successful load; the frame arithmetic in frameAt and onSave depends on it.
	 */
	private CheapSoundFile _soundFile;
	/**
	 * Suggested segments, or null when none were found.
	 */
	private Segment[] _segments;
	private TextView _info;
	private EditText _start;
	private EditText _end;
	/**
	 * Non-null exactly while a playback runs, so onPlay uses it as an on/off switch.
	 */
	private MediaPlayer _player;
	/**
	 * Set when a chooser is started, so the save dialog's dismissal does not close the screen
	 * under it.
	 */
	private boolean _choosingContact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up ahead of super.onCreate, so the fields already exist if onSave runs
		// below.
		loadGui();
		_title = getIntent().getStringExtra(Constants.BUNDLE_KEY_CONTENT_TITLE);
		_artistName = getIntent().getStringExtra(Constants.BUNDLE_KEY_ARTIST_NAME);
		// The data is a file's path or URI, or (Customize) a content id.
		String path = getIntent().getData().getPath();
		// Anything that is not an existing file leaves _path null, which load reads as the signal
		// to download.
		if (new File(path).isFile()) {
			_path = path;
			// Without a title extra, the file name minus its last extension is used: "my.song.mp3"
			// gives "my.song".
			if (_title == null)
				_title = new File(path).getName().replaceFirst("\\.[^.]*$", "");
		}
		// Runs before BaseActivity sets up the banner, so the subclass can turn it off.
		boolean saveAction = getIntent().getBooleanExtra(Constants.BUNDLE_KEY_SAVE_ACTION, false);
		// A save-action launch opens the save dialog straight away and never calls load.
		if (saveAction)
			onSave();
		super.onCreate(savedInstanceState);
		if (!saveAction)
			load();
	}

	@Override
	protected String getAdMarvelSiteId() {
		return Constants.ADMARVEL_SITE_ID_MYO;
	}

	protected void loadGui() {
		setContentView(R.layout.rd_edit);
		_info = (TextView) findViewById(R.id.rd_info);
		_start = (EditText) findViewById(R.id.rd_start);
		_end = (EditText) findViewById(R.id.rd_end);
		findViewById(R.id.rd_play).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onPlay();
			}
		});
		findViewById(R.id.rd_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onSave();
			}
		});
	}

	/** Fetches the preview when there is no file, parses the sound and asks for suggested segments. */
	private void load() {
		// Network and parsing run on this plain thread; the views are only touched in the Runnable
		// posted at the end.
		new Thread() {
			public void run() {
				String error = null;
				try {
					CustomizeData data = null;
					if (_path == null) {
						// A missing content id extra reads as 0.
						data = CustomizeData.getDataForContentId(getIntent().getIntExtra(Constants.BUNDLE_KEY_CONTENT_ID, 0));
						_path = NetUtility.DownloadMp3(new URL(data.previewUrl), _artistName, _title).getPath();
					}
					CheapSoundFile soundFile = CheapSoundFile.create(_path, null);
					// Only a local file reaches here with no data; its segments are looked up by
					// artist, title and length in ms, e.g. 1000 frames of 1152 samples at 44100 Hz
					// is about 26122 ms.
					if (data == null) {
						try {
							data = CustomizeData.getDataForSong(_artistName, _title, 1000.0 * soundFile.getNumFrames() * soundFile.getSamplesPerFrame() / soundFile.getSampleRate());
						} catch (CustomizeData.CustomizeDataException e) {
							// A failed lookup only means no suggestions; the sound still loads.
							Log.d(LOG_TAG, "No suggested segments: " + e.getMessage());
						}
					}
					_segments = data == null ? null : data.segments;
					_soundFile = soundFile;
				} catch (CustomizeData.CustomizeDataException e) {
					// A failure fetching the content's data shows its own message instead of the
					// generic load error.
					error = e.getMessage();
				} catch (Exception e) {
					Log.e(LOG_TAG, "Loading " + _path, e);
					error = getString(R.string.rd_load_error);
				}
				final String message = error;
				_handler.post(new Runnable() {
					public void run() {
						showSound(message);
					}
				});
			}
		}.start();
	}

	private void showSound(String error) {
		if (error != null) {
			_info.setText(error);
			return;
		}
		// Length in seconds: 1000 frames × 1152 samples / 44100 Hz is about 26.1 s.
		double seconds = (double) _soundFile.getNumFrames() * _soundFile.getSamplesPerFrame() / _soundFile.getSampleRate();
		_info.setText(String.format("%s (%.1f s)", _title, seconds));
		// Starts with the whole sound selected; play and save become usable only after a
		// successful load.
		setSelection(0, seconds);
		findViewById(R.id.rd_play).setEnabled(true);
		findViewById(R.id.rd_save).setEnabled(true);
		if (_segments == null || _segments.length == 0)
			return;
		String[] names = new String[_segments.length];
		// Labels show each segment's start and end in seconds, e.g. startms 12000 with lengthms
		// 30000 reads "12.0 - 42.0 s".
		for (int i = 0; i < names.length; i++)
			names[i] = String.format("%.1f - %.1f s", _segments[i].startms / 1000.0, (_segments[i].startms + _segments[i].lengthms) / 1000.0);
		Spinner spinner = (Spinner) findViewById(R.id.rd_segments);
		spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, names));
		spinner.setVisibility(View.VISIBLE);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Picking a label copies that segment into the start and end fields, which play
				// and save then read.
				Segment s = _segments[position];
				setSelection(s.startms / 1000.0, (s.startms + s.lengthms) / 1000.0);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	private void setSelection(double start, double end) {
		_start.setText(String.valueOf(start));
		_end.setText(String.valueOf(end));
	}

	/**
	 * Rounds to the nearest frame index: 10 s at 44100 Hz and 1152 samples per frame is 382.8, so
	 * 383.
	 */
	private int frameAt(double seconds) {
		return (int) Math.round(seconds * _soundFile.getSampleRate() / _soundFile.getSamplesPerFrame());
	}

	/** Plays from start to end; pressed again, stops. */
	private void onPlay() {
		// A second press, the stop timer or onPause lands here and releases the running player.
		if (_player != null) {
			_player.release();
			_player = null;
			return;
		}
		try {
			// Unparsable text throws NumberFormatException, caught below as a playback error.
			final double start = Double.parseDouble(_start.getText().toString());
			double end = Double.parseDouble(_end.getText().toString());
			final MediaPlayer player = _player = new MediaPlayer();
			player.setDataSource(_path);
			player.prepare();
			player.seekTo((int) (start * 1000));
			player.start();
			// Stops after end minus start seconds; a negative span stops almost at once.
			_handler.postDelayed(new Runnable() {
				public void run() {
					// Skips if this player was already stopped or replaced, so an old timer never
					// cuts off a newer playback.
					if (_player == player)
						onPlay();
				}
			}, (long) ((end - start) * 1000));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Playing " + _path, e);
			_player = null;
			Toast.makeText(this, R.string.rd_play_error, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers this screen with the controller while it is in front; onPause clears it.
		MXRFragmentController.setRingtoneMaker(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MXRFragmentController.setRingtoneMaker(null);
		// Leaving the screen stops playback through the same toggle.
		if (_player != null)
			onPlay();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a save-action launch closes here, and only when the controller reports it handled
		// the result.
		super.onActivityResult(requestCode, resultCode, data);
		// After a save-as the screen stays until the contact chooser has answered.
		if (MXRFragmentController.getFragmentController().onActivityResult(this, requestCode, resultCode, data) && getIntent().getBooleanExtra(Constants.BUNDLE_KEY_SAVE_ACTION, false))
			finish();
	}

	/** The after-save dialog's "Assign to contact" starts the contact chooser from this screen. */
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// Every result request from this screen sets the flag, whatever activity it starts.
		_choosingContact = true;
		super.startActivityForResult(intent, requestCode);
	}

	protected void onSave() {
		// The buttons and the save-action launch save the selected range, not the whole file.
		onSave(false);
	}

	/** Saves the whole file (saveNow) or the frames between start and end, and closes with the dialog when saving at once, unless it chooses a contact. */
	protected void onSave(final boolean saveNow) {
		MXRFileSaveDialog dialog;
		if (saveNow) {
			dialog = new MXRFileSaveDialog(this, _title, _path);
		} else {
			int startFrame, endFrame;
			try {
				// Either field failing to parse zeroes both frames, which the range check below
				// rejects.
				startFrame = frameAt(Double.parseDouble(_start.getText().toString()));
				// An end past the sound's length is cut to its last frame, so the save still
				// reaches the end.
				endFrame = Math.min(frameAt(Double.parseDouble(_end.getText().toString())), _soundFile.getNumFrames());
			} catch (NumberFormatException e) {
				startFrame = endFrame = 0;
			}
			// Rejects negative starts and empty or reversed ranges, e.g. start 5 s with end 5 s.
			if (startFrame < 0 || endFrame <= startFrame) {
				Toast.makeText(this, R.string.rd_bad_range, Toast.LENGTH_SHORT).show();
				return;
			}
			// The duration in ms is computed in long: 2000 frames × 1152 × 1000 exceeds int range
			// before dividing by 44100 to 52244 ms.
			dialog = new MXRFileSaveDialog(this, _title, _path, startFrame, endFrame,
					(int) (1000L * (endFrame - startFrame) * _soundFile.getSamplesPerFrame() / _soundFile.getSampleRate()));
		}
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				// Only a whole-file save closes the screen on dismissal, and not while a contact
				// is being chosen.
				if (saveNow && !_choosingContact)
					finish();
			}
		});
		dialog.show();
	}
}
