/*
 * Shows one ringtone's detail screen with preview, download-and-save, edit, share and a paged list
 * of more tones by the same author. The tone comes from the fragment arguments; when they hold
 * none, the id saved under "lastRingtone" is refetched and the result arrives through
 * onRingtoneLoaded. Network and playback results come back through the @Subscribe handlers, while
 * downloads for saving or editing run through a loader whose id decides what onLoadFinished does
 * next. One MXRRingtonePlayer serves both the main preview and the list rows, so each starts by
 * stopping the other. onStop shuts the player down and nulls it, and onResume creates a new one.
 */
package com.cyrilor.android.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.android.volley.NoConnectionError;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.TonesListAdapter;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.RingtoneDownloadedEvent;
import com.cyrilor.android.events.RingtoneSavedAndSetEvent;
import com.cyrilor.android.events.ToneReceivedEvent;
import com.cyrilor.android.events.TonesByAuthorReceivedEvent;
import com.cyrilor.android.ringtones.MXRRingtonePlayer;
import com.cyrilor.android.ringtones.RingtoneLoader;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRFileSaveDialog;
import com.cyrilor.android.utils.MXRSharingController;
import com.cyrilor.android.utils.MXRSharingException;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.cyrilor.android.widgets.MXRInfiniteScrollListView;
import com.cyrilor.android.widgets.MXRPlayButton;
import com.cyrilor.android.widgets.MXRProgressDialog;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;

public class MXRRingtoneFragment extends MXRBaseFragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<String>
{
	/**
	 * The tone on screen. It is null until the arguments or a ToneReceivedEvent supply it, and
	 * onClick ignores every tap while it is null.
	 */
	private MXRRingtone mRingtone;
	private TextView mPreviewButton;
	/**
	 * Shared by the main preview and the more-tones rows. It is null between onStop and the next
	 * onResume, so the handlers check it before use.
	 */
	private MXRRingtonePlayer mPlayer = new MXRRingtonePlayer(this);
	private ViewFlipper mMoreTonesFlipper;
	/**
	 * Kept so onResume can reapply the end-of-list state to a list view that was rebuilt.
	 */
	private boolean mNoMoreResults;
	private MXRInfiniteScrollListView mMoreTonesListView;
	private TonesListAdapter mMoreTonesAdapter;
	/**
	 * The list tone being previewed, or null. setMoreTonesPlayingTone never stores the main tone
	 * here, so the preview button only stops playback when a list row started it.
	 */
	private MXRRingtone mMoreTonesPlayingTone;
	private ArrayList<MXRRingtone> mMoreTonesList;
	/**
	 * Used as the server offset for the next page, so it counts every tone the server returned.
	 */
	private int mMoreTonesReceived;
	/**
	 * Shown while a loader downloads the tone, and dismissed in onLoadFinished.
	 */
	private MXRProgressDialog mProgressDialog;
	/**
	 * An empty value means the tone has not been downloaded. A failed download stores null, and
	 * TextUtils.isEmpty treats both the same, so the next tap starts a new download.
	 */
	private String mRingtoneFullLocalPath;

	private static final String ARG_RINGTONE = "ringtone";
	/**
	 * onCreateLoader builds the same download for both ids. The id only selects what
	 * onLoadFinished does with the file: show the save dialog or open the editor.
	 */
	private static final int LOADER_GET = 16;
	private static final int LOADER_EDIT = 17;

	/**
	 * Compared with the index of the item picked in the sharing list dialog, so they must follow
	 * the order of R.array.sharing_options.
	 */
	private static final int SHARE_FACEBOOK = 0;
	private static final int SHARE_TWITTER = 1;
	private static final int SHARE_SMS = 2;
	private static final int SHARE_EMAIL = 3;
	/**
	 * Page size for the cache read in onCreate and for the end-of-list test in onTonesLoaded.
	 * Later pages are requested with the list view's own increment, and the test assumes the two
	 * are equal.
	 */
	private static final int loadIncrement = 20;
	
	public static MXRRingtoneFragment newInstance(MXRRingtone ringtone)
	{
		MXRRingtoneFragment frag = new MXRRingtoneFragment();
		Bundle args = new Bundle();
		// Stored as a serializable argument so that onCreate can read it back after the fragment
		// is recreated.
		args.putSerializable(ARG_RINGTONE, ringtone);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A null tone is allowed here; onStart then falls back to the saved id.
		mRingtone = (MXRRingtone)getArguments().getSerializable(ARG_RINGTONE);
		mRingtoneFullLocalPath = "";
		if (mRingtone != null)
		{
			// The cached first page comes back as a TonesByAuthorReceivedEvent and is handled by
			// onTonesLoaded.
			MXRApiController.getInstance().getTonesByAuthorFromCache(mRingtone, loadIncrement);
			// Ad targeting tag for the artist being viewed, cleared again in onStop.
			MXRAdUserSettings.setString("TONE_ARTIST_ID", String.valueOf(mRingtone.ext_owner_id));
		}
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with no parent, so the layout's root layout parameters are not applied.
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.fragment_ringtone, null);
		if (root == null)
		{
			return null;
		}

		// Set up buttons
		mPreviewButton = (TextView)root.findViewById(R.id.ringtone_preview);
		mPreviewButton.setOnClickListener(this);
		root.findViewById(R.id.ringtone_gettone).setOnClickListener(this);
		root.findViewById(R.id.ringtone_edittone).setOnClickListener(this);
		root.findViewById(R.id.ringtone_share).setOnClickListener(this);
		root.findViewById(R.id.ringtone_moretones_button).setOnClickListener(this);

		mMoreTonesFlipper = (ViewFlipper)root.findViewById(R.id.ringtone_moretones_flipper);
		mMoreTonesListView = (MXRInfiniteScrollListView)root.findViewById(R.id.ringtone_moretones);
		mMoreTonesListView.setDataRequestListener(new MXRInfiniteScrollListView.DataRequestListener()
		{
			@Override
			public void onMoreDataRequested()
			{
				// The offset is the count of tones received, the current one included, so each
				// request continues after the loaded tones.
				MXRApiController.getInstance().getTonesByAuthor(mRingtone, mMoreTonesListView.getLoadIncrement(), mMoreTonesReceived);
			}
		});
		// Created here, so the more-tones list exists only once the view has been built. A rebuilt
		// view keeps the list and count that the kept adapter shows and onResume reattaches.
		if (mMoreTonesAdapter == null)
		{
			mMoreTonesList = new ArrayList<MXRRingtone>();
			mMoreTonesReceived = 0;
		}
		
		return root;
	}

	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
	}

	public void onStart()
	{
		super.onStart();

		// Set up ringtone data from passed in ringtone object
		SharedPreferences prefs = getActivity().getSharedPreferences("Cyrilor", Context.MODE_PRIVATE);
		// An id of 0 is read as "none saved", so a first launch with no arguments shows an empty
		// screen.
		if (mRingtone == null)
		{
			// We weren't passed a ringtone; see if we saved an ID for the last ringtone we found
			long id = prefs.getLong("lastRingtone", 0);
			if (id != 0)
			{
				// The result arrives as a ToneReceivedEvent, which sets mRingtone and fills the
				// views.
				MXRApiController.getInstance().getRingtone(id);
			}
		}
		else
		{
			updateUiFromRingtone();
			// commit() writes synchronously, so a later instance created without arguments finds
			// this id.
			prefs.edit().putLong("lastRingtone", mRingtone.id).commit();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// onStop nulled the player after shutting it down, so returning to the screen needs a
		// fresh one.
		if (mPlayer == null)
		{
			mPlayer = new MXRRingtonePlayer(this);
		}

		// The adapter and its list outlive the view. When the list view comes back empty, child 1
		// of the flipper (the list) is shown again and the kept adapter is reattached.
		if (mMoreTonesListView.hasNoData() && mMoreTonesAdapter != null)
		{
			// We have data still, but the view got a bit torn down.  Bring it back up.
			mMoreTonesFlipper.setDisplayedChild(1);
			mMoreTonesListView.setAdapter(mMoreTonesAdapter);
			if (mNoMoreResults) mMoreTonesListView.setNoMoreResults();
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();
		
		if (mPlayer != null)
		{
			// Resets the preview button label so it does not read "stop" when the screen returns
			// with nothing playing.
			if (mPlayer.isPlaying())
			{
				mPlayer.stopPlayerIfPlaying();
				mPreviewButton.setText(R.string.ringtone_preview);
			}
			mPlayer.shutdown();
		}
		// Nulled so the event handlers and onClick skip playback until onResume creates a new
		// player.
		mPlayer = null;
		// Reset ad tags to indicate we're no longer looking at a ringtone
		MXRAdUserSettings.setString("TONE_ARTIST_ID", null);
	}

	@Override
	public void onClick(View v)
	{
		// Until a ringtone is passed in or refetched, these buttons have nothing to act on.
		if (mRingtone == null) return;
		switch (v.getId())
		{
			case R.id.ringtone_preview:
				if (mPlayer != null)
				{
					// Example: a list row is playing and preview is tapped. The player is stopped
					// and the rows are reset, so isPlaying() below is false and the main tone
					// starts, with only one tone playing.
					if (mMoreTonesPlayingTone != null)
					{
						// Stop listening to the other tone
						mPlayer.stopPlayerIfPlaying();
						mMoreTonesAdapter.resetPlayerRowData();
						mMoreTonesAdapter.notifyDataSetChanged();
						mMoreTonesPlayingTone = null;
					}
					
					if (mPlayer.isPlaying())
					{
						// Stop playing the ringtone preview
						mPlayer.stopPlayerIfPlaying();
						mPreviewButton.setText(R.string.ringtone_preview);
					}
					else
					{
						// Start playing the ringtone we were passed in
						mPlayer.setRingtone(mRingtone);
						// Its return value is ignored here. If the file still has to be
						// downloaded, playback begins later in onRingtoneDownloaded, where the
						// tone equals mRingtone.
						mPlayer.startPlayingRingtone();
						mPreviewButton.setText(R.string.ringtone_stop);
					}
				}
				break;
				
			case R.id.ringtone_gettone:
				MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Get Tone Tapped", mRingtone.name, 0);
				// A file already downloaded by an earlier Get or Edit is reused without
				// downloading it again.
				if (!TextUtils.isEmpty(mRingtoneFullLocalPath))
				{
					MXRFileSaveDialog ringtoneSaveDialog = new MXRFileSaveDialog(getActivity(), mRingtone.name, mRingtoneFullLocalPath);
					ringtoneSaveDialog.show();
				}
				else
				{
					mProgressDialog = MXRDialog.createProgressDialog(getActivity(), "Loading ringtone...");
					// restartLoader discards any earlier loader with this id, so every tap that
					// reaches here starts a new download.
					getActivity().getSupportLoaderManager().restartLoader(LOADER_GET, null, this);
				}
				break;
				
			case R.id.ringtone_edittone:
				if (!TextUtils.isEmpty(mRingtoneFullLocalPath))
				{
					MXRFragmentController.getFragmentController().navigateToEditRingtoneFragment(mRingtoneFullLocalPath);
					MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Edit Tone Tapped (exist locally)", mRingtone.name, 0);
				}
				else
				{
					MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Edit Tone Tapped (empty path)", mRingtone.name, 0);
					mProgressDialog = MXRDialog.createProgressDialog(getActivity(), "Loading ringtone...");
					getActivity().getSupportLoaderManager().restartLoader(LOADER_EDIT, null, this);
				}
				break;
				
			case R.id.ringtone_share:
				MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Share Tone Tapped", mRingtone.name, 0);
				// The index the user picks is passed to shareRingtone as the share method.
				MXRDialog.showListDialog(
					getActivity(), 
					"Share Ringtone", 
					R.array.sharing_options, 
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							shareRingtone(which);
						}
					});
				break;
				
			case R.id.ringtone_moretones_button:
				// With the adapter cleared, the next onTonesLoaded builds and attaches a new
				// adapter. Offset 0 asks for the first page.
				mMoreTonesAdapter = null;
				MXRApiController.getInstance().getTonesByAuthor(mRingtone, mMoreTonesListView.getLoadIncrement(), 0);
				// Child 1 holds the list. onApiError goes back to child 0 if the request fails.
				mMoreTonesFlipper.setDisplayedChild(1);
				break;
		}
	}

	public void customizeActionBar(ActionBar actionBar)
	{
		actionBar.setTitle(R.string.toneshome_title);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_brown_tileable));
	}

	@Override
	public boolean hasAds()
	{
		return true;
	}

	@Override
	public String getAdSiteId()
	{
		return MXRAdMarvelConsts.ADMARVEL_SITE_ID_TONE_ITEM;
	}

	@Override
	public Loader<String> onCreateLoader(int loader_id, Bundle bundle)
	{
		// The loader id is not used here, so both ids download mRingtone in the same way.
		return new RingtoneLoader(getActivity(), mRingtone, false);
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String filename)
	{
		// Destroying the finished loader stops its result from being delivered again later, which
		// would reopen the save dialog or navigate to the editor a second time.
		getActivity().getSupportLoaderManager().destroyLoader(loader.getId());
		mRingtoneFullLocalPath = filename;

		if (mProgressDialog != null)
		{
			mProgressDialog.dismiss();
		}
		
		// Null means the download failed. The path stays null, so the next Get or Edit tap tries
		// again.
		if (mRingtoneFullLocalPath == null)
		{
			MXRDialog.showAlertDialog(getActivity(), "Unable to download", "Sorry, an error occurred while downloading. Please check your internet connection and try again.");
		}
		else if (loader.getId() == LOADER_GET)
		{
			MXRFileSaveDialog ringtoneSaveDialog = new MXRFileSaveDialog(getActivity(), mRingtone.name, mRingtoneFullLocalPath);
			ringtoneSaveDialog.show();
		}
		else if (loader.getId() == LOADER_EDIT)
		{
			// Posting runs the navigation after onLoadFinished has returned, on a later pass of
			// this thread's message loop.
			Handler handler = new Handler();
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					MXRFragmentController.getFragmentController().navigateToEditRingtoneFragment(mRingtoneFullLocalPath);
				}
			});
		}
	}

	@Override
	public void onLoaderReset(Loader<String> loader)
	{
	}

	@Subscribe
	public void onRingtoneLoaded(ToneReceivedEvent event)
	{
		// Replaces whatever tone was shown, then fills the views from it.
		mRingtone = event.tone;
		updateUiFromRingtone();
	}

	@Subscribe
	public void onTonesLoaded(TonesByAuthorReceivedEvent event)
	{
		// Both the list and the count grow before the current tone is removed, so the offset still
		// includes it.
		mMoreTonesList.addAll(event.tones);
		mMoreTonesReceived += event.tones.size();
		
		// Remove the current ringtone from the list
		if (event.tones.indexOf(mRingtone) != -1)
		{
			mMoreTonesList.remove(mRingtone);
		}

		// Only the first page after a reset creates and attaches an adapter; later pages just
		// refresh it.
		if (mMoreTonesAdapter == null)
		{
			if (mMoreTonesFlipper.getDisplayedChild() == 0)
			{
				mMoreTonesFlipper.setDisplayedChild(1);
			}
			mMoreTonesAdapter = new TonesListAdapter(getActivity(), mMoreTonesList);
			mMoreTonesListView.setAdapter(mMoreTonesAdapter);
		}
		else
		{
			mMoreTonesAdapter.notifyDataSetChanged();
		}

		// Are there more tones by this author available?
		if (event.tones.size() != loadIncrement)
		{
			// This must be all of them
			mNoMoreResults = true;
			mMoreTonesListView.setNoMoreResults();
		}
	}

	@Subscribe
	public void onTonePlayButtonClicked(MXRPlayButtonClickedEvent event)
	{
		// Row events are skipped after onStop, before onCreateView and before the first page has
		// built an adapter.
		if (mPlayer == null || mMoreTonesList == null || mMoreTonesAdapter == null)
			return;
		
		// Only ringtones are handled here
		if (!(event.playableObject instanceof MXRRingtone)) return;
		MXRRingtone tone = (MXRRingtone)event.playableObject;
		
		MXRPlayButton.PlayerState newRowState = MXRPlayButton.PlayerState.IDLE;
		// The switch uses the row's state before the tap.
		switch(event.currentState)
		{
			// A tone not yet played. If startPlayingRingtone returns false, the row shows LOADING
			// until onRingtoneDownloaded starts playback.
			case IDLE:
				// Stop previewing this tone if we had started
				mPreviewButton.setText(R.string.ringtone_preview);

				// Start playing the next tone
				mPlayer.setRingtone(tone);
				boolean playing = mPlayer.startPlayingRingtone();
				setMoreTonesPlayingTone(tone);
				
				if (playing) newRowState = MXRPlayButton.PlayerState.PLAYING;
				else newRowState = MXRPlayButton.PlayerState.LOADING;
				break;

			// Restarts without calling setRingtone, so it replays the tone the player was last
			// given.
			case STOPPED:
				// Stop previewing this tone if we had started
				mPreviewButton.setText(R.string.ringtone_preview);

				// Start playing the next tone
				mPlayer.startPlayingRingtone();
				setMoreTonesPlayingTone(tone);
				
				newRowState = MXRPlayButton.PlayerState.PLAYING;
				break;

			case PLAYING:
				// Stop playing the current tone
				mPlayer.stopPlayerIfPlaying();
				setMoreTonesPlayingTone(null);
				
				newRowState = MXRPlayButton.PlayerState.STOPPED;
				break;

			// Returning here skips the row update, so the row keeps its loading state.
			case LOADING:
				// Do nothing.
				return;
		}

		// Rows are found by their position in mMoreTonesList, which is the list the adapter shows.
		mMoreTonesAdapter.setPlayerRowData(mMoreTonesList.indexOf(tone), newRowState);
		mMoreTonesAdapter.notifyDataSetChanged();
	}

	@Subscribe
	public void onRingtoneDownloaded(RingtoneDownloadedEvent event)
	{
		// A null filename means the preview download failed. Both the preview button and every
		// list row are reset, because either one may have started it.
		if (event.filename == null)
		{
			// Something went wrong
			mPreviewButton.setText(R.string.ringtone_preview);
			MXRDialog.showAlertDialog(getActivity(), "Cannot Download", "Unable to preview ringtone. Please check your internet connection and try again.");

			if (mMoreTonesAdapter != null)
			{
				mMoreTonesAdapter.resetPlayerRowData();
				mMoreTonesAdapter.notifyDataSetChanged();
			}
		}
		else
		{
			// Comparing with mRingtone tells a main preview download apart from a list row
			// download.
			if (event.tone.equals(mRingtone))
			{
				// This tone was downloaded for the main preview.
				try
				{
					mPlayer.startMediaPlayer(event.filename);
				}
				catch (IOException e)
				{
					MXRDialog.showAlertDialog(getActivity(), "Error", "Preview could not be started");
				}
			}
			else
			{
				// This tone was downloaded for the more tones list preview.
				try
				{
					mPlayer.startMediaPlayer(event.filename);
					
					// Ensure that the play button still reads "playing"
					mMoreTonesAdapter.setPlayerRowData(mMoreTonesList.indexOf(event.tone), MXRPlayButton.PlayerState.PLAYING);
					mMoreTonesAdapter.notifyDataSetChanged();
				}
				catch (IOException e)
				{
					MXRDialog.showAlertDialog(getActivity(), "Error", "Preview could not be started");

					mMoreTonesAdapter.resetPlayerRowData();
				}
			}
		}
	}

	@Subscribe
	public void onApiError(APIErrorEvent event)
	{
		// Only connection errors show a dialog. For tones-by-author the flipper always returns to
		// child 0, so the button can be tapped again.
		if (event.endpoint.equals("ringtone"))
		{
			if (event.error instanceof NoConnectionError)
			{
				MXRDialog.showAlertDialog(getActivity(), "Error", "Ringtone could not be loaded");
			}
		}
		else if (event.endpoint.equals("tones-by-author"))
		{
			if (event.error instanceof NoConnectionError)
			{
				MXRDialog.showAlertDialog(getActivity(), "Error", "More ringtones could not be loaded");
			}
			mMoreTonesFlipper.setDisplayedChild(0);
		}
	}

	@Subscribe
	public void onRingtoneSavedEvent(RingtoneSavedAndSetEvent ringtoneSavedAndSetEvent)
	{
		// mParentActivity can be null, in which case the interstitial is skipped.
		if (mParentActivity != null)
		{
			mParentActivity.showInterstitialAd(MXRAdMarvelConsts.ADMARVEL_SITE_ID_RINGTONE_DOWNLOADED_INTERSTITIAL);
		}
	}
	/**
	 * A null tone always clears the field. A tone equal to mRingtone leaves it unchanged, so the
	 * main preview is never recorded as a list tone.
	 */
	private void setMoreTonesPlayingTone(MXRRingtone ringtone)
	{
		if (ringtone == null || mRingtone == null || !ringtone.equals(mRingtone))
		{
			mMoreTonesPlayingTone = ringtone;
		}
	}
	
	/**
	 * method is the dialog index. Facebook, Twitter and SMS share one message built from the name,
	 * artist and sharing URL, while email uses a title plus a message built from the id. An index
	 * with no matching case leaves shareType null, and nothing is shared.
	 */
	private void shareRingtone(int method)
	{
		String emailTitle = null;
		String shareMessage = "";
		MXRSharingController.ShareType shareType = null;
		switch (method)
		{
			case SHARE_FACEBOOK:
				shareType = MXRSharingController.ShareType.FACEBOOK;
				shareMessage = getString(R.string.share_myx_ringtone_message, mRingtone.name, mRingtone.ext_owner_name, mRingtone.getSharingUrl(mParentActivity));
				break;
			case SHARE_TWITTER:
				shareType = MXRSharingController.ShareType.TWITTER;
				shareMessage = getString(R.string.share_myx_ringtone_message, mRingtone.name, mRingtone.ext_owner_name, mRingtone.getSharingUrl(mParentActivity));
				break;
			case SHARE_SMS:
				shareType = MXRSharingController.ShareType.SMS;
				shareMessage = getString(R.string.share_myx_ringtone_message, mRingtone.name, mRingtone.ext_owner_name, mRingtone.getSharingUrl(mParentActivity));
				break;
			case SHARE_EMAIL:
				shareType = MXRSharingController.ShareType.EMAIL;
				emailTitle = getString(R.string.share_myx_ringtone_email_title, mRingtone.name);
				shareMessage = getString(R.string.share_myx_ringtone_email_message, mRingtone.id);
				break;
		}
		
		if (shareType != null && mRingtone != null)
		{
			try
			{
				MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "Ringtone Was Shared", shareType.displayName() + ":" + mRingtone.name, 0);
				MXRSharingController.share(
					getActivity(),
					new MXRSharingController.SharingListener()
					{
						@Override
						public void onSuccess()
						{
							Toast.makeText(getActivity(), "The ringtone was shared!", Toast.LENGTH_LONG).show();
						}
					},
					shareType,
					emailTitle,
					shareMessage);
			}
			catch (MXRSharingException mse)
			{
				// When login is required, the login flow is started instead of showing an error.
				// Any other reason reports that this share type is not supported.
				if (mse.getReason() == MXRSharingException.Reason.AUTHENTICATION_REQUIRED)
				{
					mParentActivity.login();
				}
				else
				{
					MXRDialog.showAlertDialog(getActivity(), "Error", getString(R.string.sharing_not_supported, shareType.displayName()));
				}
			}
		}
	}
	/**
	 * Called from onStart and onRingtoneLoaded, so the fragment's views must already exist. A null
	 * tone leaves them unchanged.
	 */
	private void updateUiFromRingtone()
	{
		if (mRingtone != null)
		{
			MXRNetworkImageView ringtoneIcon = (MXRNetworkImageView)findViewById(R.id.ringtone_artist_icon);
			ringtoneIcon.setDefaultImageResId(R.drawable.badge_empty_box);
			ringtoneIcon.setImageUrl(mRingtone.image_url, MXRApplication.getImageLoader());
			
			TextView title = (TextView)findViewById(R.id.ringtone_title);
			title.setText(mRingtone.name);
			
			TextView artist = (TextView)findViewById(R.id.ringtone_details);
			artist.setText("By " + mRingtone.ext_owner_name);

			TextView moreTonesBy = (TextView)findViewById(R.id.ringtone_headertext);
			moreTonesBy.setText("More Tones by " + mRingtone.ext_owner_name);
		}
	}
}
