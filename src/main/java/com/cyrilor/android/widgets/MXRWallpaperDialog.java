/*
 * Asks the user before opening the wallpaper web page. The constructor builds the dialog once, and
 * show displays it. OK saves the "do not show again" choice if the checkbox is ticked, dismisses
 * the dialog, logs an analytics event and opens WALLPAPER_URL in a browser with an ACTION_VIEW
 * intent. Cancel only dismisses, so the checkbox is ignored in that case.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.cyrilor.android.R;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRUserSettings;

public class MXRWallpaperDialog {

	private MXRDialog mDialog;
	private CheckBox mCheckBox;
	private Context mContext;
	/**
	 * The page opened after the user presses OK.
	 */
	public static final String WALLPAPER_URL = "http://m.tones.example/wap/xhtml/contentType.aspx?ct=Wallpaper";

	public MXRWallpaperDialog(Context context) {
		this.mContext = context;
		prepareDialog();
	}

	private void prepareDialog() {
		mDialog = new MXRDialog(mContext);
		// The view is inflated with no parent because the dialog takes it through setView.
		View wallpaperView = LayoutInflater.from(mContext).inflate(R.layout.dialog_wallpaper, null);
		mCheckBox = (CheckBox) wallpaperView.findViewById(R.id.wallpaper_checkBox);
		mDialog.setView(wallpaperView);
		mDialog.setTitle(R.string.dialog_wallpaper_title);
		mDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {

				if(mCheckBox.isChecked()) {
					// The opt-out is saved only on this path; pressing Cancel never records it.
					MXRUserSettings.setDoNotShowWallpaperDialog();
				}
				mDialog.dismiss();
				// Open the wallpaper page in the browser
				Intent browserIntent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(WALLPAPER_URL));
				
				// The event is logged with an empty label and a value of 0.
				MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_WALLPAPER_LAUNCH, "wallpaper launch post dialog", "", 0L);
				mContext.startActivity(browserIntent);
			}
		});
		mDialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				mDialog.dismiss();
			}
		});
	}
	public void show() {
		mDialog.show();
	}
}
