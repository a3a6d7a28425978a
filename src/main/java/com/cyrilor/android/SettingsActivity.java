/*
 * An activity that adds nothing beyond BaseActivity's own onCreate.
 */
package com.cyrilor.android;

import android.os.Bundle;

public class SettingsActivity extends BaseActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
