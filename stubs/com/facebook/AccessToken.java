// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): a stored token to reopen a session with.
package com.facebook;

import java.util.Date;
import java.util.List;

public class AccessToken {

	final String mToken;
	final Date mExpires;
	final List<String> mPermissions;

	private AccessToken(String token, Date expires, List<String> permissions) {
		mToken = token;
		mExpires = expires;
		mPermissions = permissions;
	}

	public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
			AccessTokenSource source, List<String> permissions) {
		// Drops lastRefresh and source; the Facebook SDK keeps them.
		return new AccessToken(token, expires, permissions);
	}
}
