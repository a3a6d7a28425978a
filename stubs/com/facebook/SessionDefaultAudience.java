// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): who sees posts.
package com.facebook;

/**
 * Only FRIENDS, of the SDK's NONE, ONLY_ME, FRIENDS and EVERYONE.
 */
public enum SessionDefaultAudience {
	FRIENDS
}
