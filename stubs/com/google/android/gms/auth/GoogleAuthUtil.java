// Stand-in for Google Play services (sign-in, not rebuilt): the local token "local-google:<account>", which the stand-in server accepts.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {

	/**
	 * The scope is ignored and no server is asked.
	 */
	public static String getToken(Context context, String account, String scope) throws IOException, GoogleAuthException {
		return "local-google:" + account;
	}
}
