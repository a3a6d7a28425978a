// Stand-in for the comScore analytics SDK: writes what it is given to the log.
package com.comscore.analytics;

import android.content.Context;
import android.util.Log;

public class Census {

	private static final Census INSTANCE = new Census();

	public static Census getInstance() {
		return INSTANCE;
	}

	public void notifyStart(Context context, String c2, String secret) {
		Log.i("Census", "start " + c2);
	}
}
