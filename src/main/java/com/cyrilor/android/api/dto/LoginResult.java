/*
 * Login response: the user id and that user's profiles.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRProfile;

import java.util.ArrayList;

public class LoginResult {
	public int user_id;
	public ArrayList<MXRProfile> profiles;
}
