/*
 * User tastes and station tastes; only the user side is read when checking bans.
 */
package com.cyrilor.android.api.dto;

public class TastesResult {

	public TastesInnerResult user_tastes;
	public TastesInnerResult station_tastes;

	public TastesResult() {
		station_tastes = new TastesInnerResult();
		user_tastes =new TastesInnerResult();
	}
	
	/**
	 * Only user_tastes.track_ids.ban is consulted, and a null anywhere on that chain gives false.
	 * The long is boxed to Long, so it matches by value.
	 */
	public boolean isBannedTrack(long trackId) {
		boolean isBanned = false;
		
		if (user_tastes != null) {
			if (user_tastes.track_ids != null) {
				if (user_tastes.track_ids.ban != null) {
					isBanned = user_tastes.track_ids.ban.contains(trackId);
				}
			}
		}

		return isBanned;
	}
}
