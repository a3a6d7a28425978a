/*
 * Event carrying an MXRPersonalizableObject together with the MXRPersonalizableRow passed
 * alongside it; both are held in final public fields.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.widgets.MXRPersonalizableRow;

public class MXRPersonalizableRowClicked {

	public final MXRPersonalizableObject mApiObject;
	public final MXRPersonalizableRow mRow;
	
	public MXRPersonalizableRowClicked(MXRPersonalizableObject apiObject,
			MXRPersonalizableRow row) {
		super();
		mApiObject = apiObject;
		mRow = row;
	}
	
	
	
}
