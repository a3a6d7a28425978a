/*
 * User profile deserialized from the API, with display-name helpers and the list of favourite
 * (fan) stations. Changes to that list go through the lazily created getFanStationIds list and
 * post a UserProfileUpdatedEvent on the shared bus so listeners can refresh.
 */
package com.cyrilor.android.api.models;

import android.text.TextUtils;

import com.cyrilor.android.events.UserProfileUpdatedEvent;
import com.cyrilor.android.utils.BusProvider;

import java.util.ArrayList;

/**
 * Object to represent a backend user for deserialization with GSON.
 */

public class MXRProfile extends MXRApiObject {

	public int age;
	public String image_url;
	public String gender;
	public String username;
	public String name;

	private ArrayList<Long> fan_station_ids;
	private ArrayList<Long> edit_station_ids;
	private ArrayList<Long> own_station_ids;

	private MXRFacebookData facebook;
	private MXRTwitterProfileData twitter;
	private MXREmailProfileData email;
	private MXRGooglePlusProfileData google_oauth2;

	/**
	 * Falls back to username only when name is null; an empty name is returned as is.
	 */
	public String getName()	{
		return (name == null) ? username : name;

	}

	/**
	 * An empty or null name gives "My". Otherwise "'s" is added unless the name ends in s or S, so
	 * "Band" becomes "Band's" and "Hits" stays "Hits".
	 */
	public String getNamePossessive() {
		String possessiveName;
		if(TextUtils.isEmpty(getName())){
			possessiveName = "My";
		}
		else {
			possessiveName = getName();
			if (!possessiveName.endsWith("s") && !possessiveName.endsWith("S")) {
				possessiveName += "'s";
			}
		}
		return possessiveName;
	}

	/**
	 * Linear scan over the fan ids.
	 */
	public boolean isFavoriteStation(long stationId)
	{
		boolean isFavorite = false;
		for (long curId : getFanStationIds())
		{
			if (curId == stationId)
			{
				isFavorite = true;
				break;
			}
		}
		return isFavorite;
	}

	/**
	 * Duplicates are not checked, so adding an id twice stores it twice.
	 */
	public void addFavoriteStation(long stationId)
	{
		getFanStationIds().add(stationId);
		BusProvider.getInstance().post(new UserProfileUpdatedEvent(this));
	}

	public void removeFavoriteStation(long stationId)
	{
		// The long is boxed, so this removes the first matching value, not an index. The event is
		// posted even if the id was absent.
		getFanStationIds().remove(stationId);
		BusProvider.getInstance().post(new UserProfileUpdatedEvent(this));
	}
	
	public int getNumberFanStations()
	{
		return getFanStationIds().size();
	}

	public ArrayList<Long> getFanStationIds() {
		// Created lazily since the field may be null after deserialization.
		if( fan_station_ids == null ){
			fan_station_ids = new ArrayList<Long>();
		}
		return fan_station_ids;
	}
}
