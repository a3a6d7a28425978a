package com.cyrilor.android.rd;

import android.app.Activity;

public class RingdroidEditActivity extends Activity {
	protected boolean shouldShowAdOnCreation = true;

	protected void loadGui() {
	}

	protected void onSave() {
		onSave(false);
	}

	protected void onSave(boolean saveNow) {
	}
}
