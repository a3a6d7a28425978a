/*
 * Shows a dialog of four content-type buttons: ringtone, MP3, wallpaper and video. A click puts
 * that button's view id into arg1 of the Message passed to the constructor, sends the Message to
 * its target Handler and dismisses the dialog. The receiving handler must compare arg1 with those
 * R.id values to learn which type was picked.
 */
package com.cyrilor.android;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;
import android.widget.Button;

public class PickContentTypeDialog extends Dialog {
	
	private Message mResponse;
	
	public PickContentTypeDialog(Context context, Message response) {
		super(context);
		
		setContentView(R.layout.pick_content_type_dialog);
		setTitle(R.string.pick_content_type_dialog_title);
		
		Button btnRingtone = (Button) findViewById(R.id.btnTypeRingtone);
		btnRingtone.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndSendResult(R.id.btnTypeRingtone);
			}
		});
		
		Button btnMP3 = (Button) findViewById(R.id.btnTypeMP3);
		btnMP3.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndSendResult(R.id.btnTypeMP3);
			}
		});
		
		Button btnWallpaper = (Button) findViewById(R.id.btnTypeWallpaper);
		btnWallpaper.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndSendResult(R.id.btnTypeWallpaper);
			}
		});
		
		Button btnVideo = (Button) findViewById(R.id.btnTypeVideo);
		btnVideo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				closeAndSendResult(R.id.btnTypeVideo);
			}
		});
		
		// Set after the listeners are attached; that is enough because clicks can only happen once
		// the dialog is shown.
		mResponse = response;
	}
	
	/**
	 * The dialog is dismissed right after the send, so one dialog sends its Message at most once.
	 */
	private void closeAndSendResult(int clickedId) {
		mResponse.arg1 = clickedId;
		mResponse.sendToTarget();
		dismiss();
	}

}
