/*
 * JSON container for a list of stations.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRStation;

import java.util.ArrayList;

public class StationList {

	public ArrayList<MXRStation> stations;
}
