/*
 * Lists audio files from the device's internal and external media stores in a ListView and lets
 * the user open one in the editor, delete it or set it as a ringtone. displayMediaContent and
 * filter restart two CursorLoaders with a filter bundle. onCreateLoader turns that filter into a
 * LIKE-based selection, and onLoadFinished keeps each result until both cursors exist, then merges
 * them and passes the result to displayContent, which builds the adapter and posts the row count
 * on the bus. Row clicks and the per-row options menu move the adapter's cursor to the chosen row
 * before calling startRingdroidEditor, onDelete or setRingtone, because all three read the
 * cursor's current row.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.MergeCursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.events.RingtoneListCountUpdatedEvent;
import com.cyrilor.android.ringdroid.AfterSaveActionDialog;
import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MXRLocalTonesList implements LoaderManager.LoaderCallbacks<Cursor> {
	private FragmentActivity mParentActivity;
	private ListView mSongList;

	private TonesListAdapter mAdapter;
	private boolean mShowAll;

	private static final int LOAD_TONES_INTERNAL = 1;
    private static final int LOAD_TONES_EXTERNAL = 2;
    private static final String FILTER_STRING = "filter";

    /**
     * The last entry is a double-quoted string, which SQLite returns as a constant column holding
     * the store's content URI text. setRingtone and onDelete look it up by this same quoted name
     * and join its value with _ID to rebuild the row's URI, so each row in the merged list still
     * knows which store it came from.
     */
    private static final String[] INTERNAL_COLUMNS = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_ALARM,
			MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_MUSIC,
			"\"" + MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "\"" };

    private static final String[] EXTERNAL_COLUMNS = new String[] {
			MediaStore.Audio.Media._ID,
			MediaStore.Audio.Media.DATA,
			MediaStore.Audio.Media.TITLE,
			MediaStore.Audio.Media.ARTIST,
			MediaStore.Audio.Media.ALBUM,
			MediaStore.Audio.Media.IS_RINGTONE,
			MediaStore.Audio.Media.IS_ALARM,
			MediaStore.Audio.Media.IS_NOTIFICATION,
			MediaStore.Audio.Media.IS_MUSIC,
			"\"" + MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString() + "\"" };

	/**
	 * These hold the latest result of each loader, and the list is only built once both are
	 * non-null. filter clears them so the view waits for two fresh results; displayMediaContent
	 * does not, so after it the first loader to report is paired with the other's previous cursor.
	 */
	private Cursor internalCursor;
	private Cursor externalCursor;
	
	public MXRLocalTonesList(FragmentActivity parentActivity, ListView songList,
			boolean showAll) {
		mParentActivity = parentActivity;
		mSongList = songList;
		mShowAll = showAll;

		mSongList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// startRingdroidEditor reads the cursor's current row, so the cursor is first
				// moved to the clicked position.
				mAdapter.getCursor().moveToPosition(position);
				startRingdroidEditor();
			}
		});
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoadFinished(android.support.v4.content.Loader, java.lang.Object)
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// Results are stored by loader id. For example, if the external loader finishes first,
		// nothing is drawn until the internal one reports as well.
		if(loader.getId() == LOAD_TONES_INTERNAL) {
			internalCursor = data;
		} else if(loader.getId() == LOAD_TONES_EXTERNAL) {
			externalCursor = data;
		}
		
		if(internalCursor != null && externalCursor != null) {
			// External rows come first, so adapter positions run across the external rows and then
			// the internal ones.
			displayContent(new MergeCursor(new Cursor[] {externalCursor, internalCursor}));
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle filterBundle) {
		// Ids other than the two tone loaders get a null loader.
		Loader<Cursor> loader = null;
		// called when a new loader needs to be created
		if(id == LOAD_TONES_INTERNAL || id == LOAD_TONES_EXTERNAL){
			String filterString = "";
			// The bundle must be non-null; setUpList always passes one that holds the filter key.
			if(filterBundle.containsKey(FILTER_STRING)) {// filtering
                filterString = filterBundle.getString(FILTER_STRING);
			}
			
			// query with a CursorLoader
			String fileSelect = null;
			List<String> fileSpec = new ArrayList<String>();
			
			// In show-all mode, "%" matches every path, and only paths containing ".ogg" are
			// excluded.
			if(mShowAll){
				fileSelect = "(" + MediaStore.Audio.Media.DATA + " LIKE ?)" +
						 " AND (" +
						 MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
				fileSpec.add("%");
				fileSpec.add("%.ogg%");
			} else {
				// Otherwise the selection ORs one LIKE per supported extension and then excludes a
				// scratch folder. If two extensions came back, say mp3 and wav, the selection
				// would be "(((_data LIKE ?) OR (_data LIKE ?))) AND (_data NOT LIKE ?)" with the
				// arguments "%.mp3", "%.wav", "%espeak-data/scratch%".
				String[] extensions = CheapSoundFile.getSupportedExtensions();
				fileSelect = "(";
				for (int i = 0; i < extensions.length; i++) {
					fileSpec.add("%." + extensions[i]);
		    		// fileSelect starts as "(" with length 1, so " OR " goes before every term
		    		// except the first.
		    		if(fileSelect.length() > 1) {
		    			fileSelect += " OR ";
		    		}
					fileSelect += "(" + MediaStore.Audio.Media.DATA + " LIKE ?)";
				}
				fileSelect += ")";
				
				fileSelect = "(" + fileSelect + ")" +
						 " AND (" +
						 MediaStore.Audio.Media.DATA + " NOT LIKE ?)";
				// The arguments are added in the same order as the placeholders: the extensions
				// first, then the exclusion.
				fileSpec.add("%espeak-data/scratch%");
			}
			
			if(filterString.length() > 0) {
				// The term is wrapped for a substring match, so "foo" becomes "%foo%". It is added
				// three times because title, artist and album each take one placeholder.
				filterString = "%" + filterString + "%";
				fileSelect = 
						"(" + fileSelect + 
						" AND ((" + MediaStore.Audio.Media.TITLE + " LIKE ?) " +
						"OR (" + MediaStore.Audio.Media.ARTIST + " LIKE ?) " +
						"OR (" + MediaStore.Audio.Media.ALBUM + " LIKE ?)))";
		
				fileSpec.add(filterString);
				fileSpec.add(filterString);
				fileSpec.add(filterString);
			}

            String[] fileSpecArray = new String[fileSpec.size()];
            fileSpecArray = fileSpec.toArray(fileSpecArray);

            // Each loader queries its own store with its own column set, sorted by title_key.
            loader = new CursorLoader(mParentActivity,
                    (id == LOAD_TONES_INTERNAL ? MediaStore.Audio.Media.INTERNAL_CONTENT_URI
                            : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI),
                    (id == LOAD_TONES_INTERNAL ? INTERNAL_COLUMNS
                            : EXTERNAL_COLUMNS), fileSelect, fileSpecArray, "title_key");
		}
		return loader;
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onLoaderReset(android.support.v4.content.Loader)
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		
	}

	private void displayContent(Cursor c) {
		// _ID is mapped to both the icon and the options button only so that the ViewBinder is
		// called for those two views. The binder fills them itself and returns false for all other
		// views, which keeps the default text binding.
		String[] from = new String[] { MediaStore.Audio.Media.ARTIST,
				MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.TITLE,
				MediaStore.Audio.Media._ID, MediaStore.Audio.Media._ID, };

		int[] to = new int[] { R.id.row_artist, R.id.row_album, R.id.row_title,
				R.id.row_icon, R.id.row_options_button };

		// Before Honeycomb, the constructor that passes flags 0 is used; later versions register a
		// content observer.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			mAdapter = new TonesListAdapter(mParentActivity,
					R.layout.rd_media_select_row, c, from, to);
		} else {
			mAdapter = new TonesListAdapter(mParentActivity,
					R.layout.rd_media_select_row, c, from, to, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
		}
		mAdapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
			public boolean setViewValue(View view, Cursor c, int columnIndex) {
				if (view.getId() == R.id.row_options_button) {
					final ImageView iv = (ImageView) view;
					// The title and position are captured at bind time. The menu later moves the
					// cursor back to this position, because binding other rows moves it away.
					final String title = c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE));
					final int position = c.getPosition();
					iv.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The item index follows the options array: 0 opens the editor, 1 asks
							// before deleting, and 2 offers the ringtone actions.
							MXRDialog.showListDialog(mParentActivity, title, (mShowAll ? R.array.ringtone_options : R.array.ringtone_options_cyrilor_only), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									switch(which) {
									case 0:
										mAdapter.getCursor().moveToPosition(position);
										startRingdroidEditor();
										break;
									case 1:
										confirmDelete(position);
										break;
									case 2:
										mAdapter.getCursor().moveToPosition(position);
										setRingtone();
										break;
									}
									dialog.dismiss();
								}
							});
						}
					});
				} else if (view.getId() == R.id.row_icon) {
					setSoundIconFromCursor((ImageView)view, c);
				} else {
					return false;
				}

				return true;
			}
		});

		mSongList.setAdapter(mAdapter);
		// Subscribers receive the merged row count of both stores.
		BusProvider.getInstance().post(new RingtoneListCountUpdatedEvent(mAdapter.getCount()));
	}
	
	public void displayMediaContent(){
		// When not showing all, the list is filtered by the app's artist-name string, which
		// onCreateLoader matches against title, artist or album.
		setUpList(mShowAll ? "" : mParentActivity.getResources().getString(R.string.artist_name));
	}
	
	public SimpleCursorAdapter getCursorAdapter(){
		return mAdapter;
	}
	
	private void setUpList(String filterArtistName) {
		// Restart both the internal and the external loader with the given filter.
		Bundle bundle = new Bundle();
        bundle.putString(FILTER_STRING, filterArtistName);
        mParentActivity.getSupportLoaderManager().restartLoader(LOAD_TONES_INTERNAL, bundle, this);
        mParentActivity.getSupportLoaderManager().restartLoader(LOAD_TONES_EXTERNAL, bundle, this);
	}

	public void filter(String artistName) {
		// Both cursors are cleared so the filtered list is drawn only after both new results
		// arrive.
		internalCursor = null;
		externalCursor = null;
		setUpList(artistName);
	}
	
	private void setSoundIconFromCursor(ImageView imageView, Cursor c) {
		// The icon comes from the first flag that is set, checked in the order ringtone, alarm,
		// notification, music. If none is set, the image view is left unchanged.
		if (c.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
			imageView.setImageResource(R.drawable.type_ringtone);
		} else if (c
				.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
			imageView.setImageResource(R.drawable.type_alarm);
		} else if (c
				.getInt(c
						.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
			imageView.setImageResource(R.drawable.type_notification);
		} else if (c.getInt(c
				.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
			imageView.setImageResource(R.drawable.type_music);
		}

		String filename = c.getString(c
				.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA));
		// Rows whose file extension is not supported get a different background on the row view.
		if (!CheapSoundFile.isFilenameSupported(filename)) {
			if (imageView.getParent() != null) {
				((View) imageView.getParent())
						.setBackgroundColor(mParentActivity.getResources().getColor(
								R.drawable.type_bkgnd_unsupported));
			}
		}
	}
	
	public void startRingdroidEditor() {
		// This reads the cursor's current row, so callers position the cursor first.
		Cursor c = mAdapter.getCursor();
		int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		String filename = c.getString(dataIndex);

		MXRFragmentController.getFragmentController().navigateToEditRingtoneFragment(filename);
	}

	public void confirmDelete(int position) {
		Cursor c = mAdapter.getCursor();
		c.moveToPosition(position);

		c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
		String artist = c.getString(c
				.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST));

		CharSequence ringdroidArtist = mParentActivity.getResources().getText(
				R.string.artist_name);

		CharSequence message;
		// The message depends on whether the row's artist equals the app's artist-name string. The
		// title follows the same flag order as the icon and falls back to delete_audio.
		if (artist != null && artist.equals(ringdroidArtist)) {
			message = mParentActivity.getResources().getText(
					R.string.confirm_delete_ringdroid);
		} else {
			message = mParentActivity.getResources().getText(
					R.string.confirm_delete_non_ringdroid);
		}
		CharSequence title;
		if (c.getInt(c
				.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_RINGTONE)) != 0) {
			title = mParentActivity.getResources().getText(R.string.delete_ringtone);
		} else if (c
				.getInt(c.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_ALARM)) != 0) {
			title = mParentActivity.getResources().getText(R.string.delete_alarm);
		} else if (c
				.getInt(c
						.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_NOTIFICATION)) != 0) {
			title = mParentActivity.getResources().getText(
					R.string.delete_notification);
		} else if (c.getInt(c
				.getColumnIndexOrThrow(MediaStore.Audio.Media.IS_MUSIC)) != 0) {
			title = mParentActivity.getResources().getText(R.string.delete_music);
		} else {
			title = mParentActivity.getResources().getText(R.string.delete_audio);
		}

		MXRDialog.showConfirmDialog(mParentActivity, title.toString(), message.toString(), R.string.delete_ok_button, R.string.delete_cancel_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
                // onDelete reads the cursor's current row, so it is moved back to the chosen
                // position, which a redraw may have moved away from.
                mAdapter.getCursor().moveToPosition(position);
                onDelete();
                dialog.dismiss();
            }
        });
	}
	
	public void setRingtone() {
		Cursor c = mAdapter.getCursor();
		// Get a uri for the original media item.
		// If the Cursor is coming from the external database, the call below
		// would return "-1".

		int uriIndex = c.getColumnIndex("\""
				+ MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "\"");
		if (uriIndex == -1) {
			uriIndex = c.getColumnIndex("\""
					+ MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
					+ "\"");
		}

		final Uri uri = Uri.parse(c.getString(uriIndex) + "/"
				+ c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));

		// The dialog's chosen action arrives in arg1. "Make default" sets the system default
		// ringtone, and "choose contact" opens the contact picker for this URI.
		Handler handler = new Handler() {
			@Override
			public void handleMessage(Message response) {
				int actionId = response.arg1;
				switch (actionId) {
				case R.id.button_make_default:
					RingtoneManager.setActualDefaultRingtoneUri(mParentActivity,
							RingtoneManager.TYPE_RINGTONE, uri);
					Toast.makeText(mParentActivity,
							R.string.default_ringtone_success_message,
							Toast.LENGTH_SHORT).show();
					break;
				case R.id.button_choose_contact:
					assignToContact(uri);
					break;
				}
			}
		};

		// The message's target is the handler above, and the dialog is given this message.
		Message message = Message
				.obtain(handler);
		AfterSaveActionDialog dlog = new AfterSaveActionDialog(mParentActivity,
				message);
		dlog.show();
	}

	private void assignToContact(Uri uri) {
		try {
			MXRFragmentController.getFragmentController().navigateToChooseContactFragment(uri);
		} catch (Exception e) {
			L.d("Couldn't open Choose Contact Window: " + e.getMessage());
		}
	}

	private void onDelete() {
		// The media-store row is deleted before the file. A failure at either step shows the
		// failure alert, and the list is reloaded whenever the URI column was found.
		Cursor c = mAdapter.getCursor();
		int dataIndex = c.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
		String filename = c.getString(dataIndex);

		int uriIndex = c.getColumnIndex("\""
				+ MediaStore.Audio.Media.INTERNAL_CONTENT_URI.toString() + "\"");
		if (uriIndex == -1) {
			uriIndex = c.getColumnIndex("\""
					+ MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()
					+ "\"");
		}

		if (uriIndex == -1) {
			showFinalAlert(mParentActivity.getResources().getText(
					R.string.delete_failed));
		} else {
			Uri uri = Uri.parse(c.getString(uriIndex) + "/"
					+ c.getString(c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID)));

			int rowsDeleted = mParentActivity.getContentResolver().delete(uri, null,
					null);
			if (rowsDeleted == 0) {
				showFinalAlert(mParentActivity.getResources().getText(
						R.string.delete_failed));
			} else {
				File f = new File(filename);
				if (!f.delete()) {
					showFinalAlert(mParentActivity.getResources().getText(
							R.string.delete_failed));
				}
			}
			displayMediaContent();
		}
	}

	private void showFinalAlert(CharSequence message) {
		// Pressing OK also pops the fragment back stack.
		MXRDialog.showConfirmDialog(mParentActivity, mParentActivity
				.getString(R.string.alert_title_failure), message.toString(),
				R.string.alert_ok_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						mParentActivity.getSupportFragmentManager()
								.popBackStack();
					}
				});
	}
	
	public int size() {
		// Returns 0 before the first displayContent.
		return (mAdapter == null ? 0 : mAdapter.getCount());
	}

	/**
	 * Adds alternating row backgrounds and cleans up display text on top of the standard cursor
	 * binding.
	 */
	class TonesListAdapter extends SimpleCursorAdapter {
		Context context;

		public TonesListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to) {
			super(context, layout, c, from, to, 0);
			this.context = context;
		}

		public TonesListAdapter(Context context, int layout, Cursor c,
				String[] from, int[] to, int flags) {
			super(context, layout, c, from, to, flags);
			this.context = context;
		}

		public View getView(final int position, View view, ViewGroup parent) {
			// Let SimpleCursorAdapter handle filling in the data
			view = super.getView(position, view, parent);
			if (view == null) {
				return null;
			}

			// Rows at positions 1, 3, 5 and so on (the second, fourth and later even-numbered
			// rows) get the dark tile, and the others get the light tile.
			if ((position + 1) % 2 == 0) {
				view.setBackgroundResource(R.drawable.mxr_dk_offwhite_tileable);
			} else {
				view.setBackgroundResource(R.drawable.mxr_lt_offwhite_tileable);
			}
			
			TextView albumView = (TextView) view.findViewById(R.id.row_album);
			if (albumView != null && albumView.getText() != null) {
				if (albumView.getText().equals("<unknown>")) {
					albumView.setText("");
				}
			}
			
			TextView artistView = (TextView) view.findViewById(R.id.row_artist);
			if (artistView != null && artistView.getText() != null) {
				if (artistView.getText().equals("<unknown>")) {
					artistView.setText("");
				}
			}
			
			// This runs after the "<unknown>" check, so an artist of "Ringdroid" is shown as the
			// app's artist-name string.
			if (artistView != null && artistView.getText() != null) {
				if (artistView.getText().equals("Ringdroid")) {
					artistView.setText(R.string.artist_name);
				}
			}
			
			TextView titleView = (TextView) view.findViewById(R.id.row_title);
			if (titleView != null && titleView.getText() != null) {
				if (titleView.getText().equals("<unknown>")) {
					titleView.setText("");
				}
			}

			return view;
		}
	}
}
