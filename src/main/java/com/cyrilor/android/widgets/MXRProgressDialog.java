/*
 * An alert dialog that shows its message in a custom layout. setMessage can be called before or
 * after the dialog is created: the text is stored, and it is applied once the message view exists.
 */
package com.cyrilor.android.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.cyrilor.android.R;

public class MXRProgressDialog extends AlertDialog {
	
	private CharSequence mMessageText;
	private TextView mMessageView;
	
	public MXRProgressDialog(Context context) {
		super(context);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(getContext()).inflate(R.layout.view_mxrprogressdialog, null);
		mMessageView = (TextView) view.findViewById(R.id.mxr_message);
		// The custom view is set before super.onCreate so the alert's content setup includes it.
		setView(view);
		if (mMessageText != null) {
			mMessageView.setText(mMessageText);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void setMessage(CharSequence message) {
		// The text is kept so that onCreate can apply it if the view is not built yet.
		mMessageText = message;
		if (mMessageView != null) {
			mMessageView.setText(message);
		}
	}
	
	/**
	 * Resolves a string resource and goes through the CharSequence version.
	 */
	public void setMessage (int messageId) {
		setMessage(getContext().getString(messageId));
	}	

}
