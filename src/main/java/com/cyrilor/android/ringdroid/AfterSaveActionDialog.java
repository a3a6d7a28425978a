/*
 * Offers three choices after a tone is saved and reports the pressed one through a Message
 * supplied by the caller.
 */
package com.cyrilor.android.ringdroid;

import android.app.Dialog;
import android.content.Context;
import android.os.Message;
import android.view.View;

import com.cyrilor.android.R;

/**
 * Asks what to do with a saved tone: make it the default ringtone, assign it to a contact, or
 * close. Replies with the pressed button's id in the message's arg1.
 */
public class AfterSaveActionDialog extends Dialog {
	private Message mResponse;

	public AfterSaveActionDialog(Context context, Message response) {
		super(context);
		mResponse = response;
		setContentView(R.layout.after_save_action);
		setTitle(R.string.after_save_title);
		View.OnClickListener listener = new View.OnClickListener() {
			public void onClick(View view) {
				// The caller matches arg1 against the three button ids; dismissing right after
				// keeps it to one send per dialog.
				mResponse.arg1 = view.getId();
				mResponse.sendToTarget();
				dismiss();
			}
		};
		findViewById(R.id.button_make_default).setOnClickListener(listener);
		findViewById(R.id.button_choose_contact).setOnClickListener(listener);
		findViewById(R.id.button_do_nothing).setOnClickListener(listener);
	}
}
