/*
 * JSON container for a list of artists.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRArtist;

import java.util.ArrayList;

public class ArtistList {
	public ArrayList<MXRArtist> artists;
}
