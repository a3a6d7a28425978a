/*
 * Runs the inherited edit screen with its content view hidden, and routes every save through the
 * one-argument save after clearing the on-creation ad flag.
 */
package com.cyrilor.android.rd;

import android.view.View;

/**
 * A variant of {@link RingdroidEditActivity} that hides its content view and
 * saves through {@code onSave(true)}.
 */
public class RingdroidSaveDialogActivity extends RingdroidEditActivity {

	@Override
	protected void loadGui() {
		super.loadGui();
		getWindow().getDecorView().findViewById(android.R.id.content).setVisibility(View.GONE);
	}
	
	@Override
	protected void onSave() {
		shouldShowAdOnCreation = false;
		super.onSave(true);
	}
	
}
