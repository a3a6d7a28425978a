/*
 * Holds one URI and its cookies, the unit in which the persistent cookie store saves them.
 */
package com.cyrilor.android.utils.cookies;

import java.net.HttpCookie;
import java.net.URI;
import java.util.List;

public class CookieList {

	public URI uri;
	public List<HttpCookie> cookies;

	public CookieList(URI uri, List<HttpCookie> cookies) {
		this.uri = uri;
		this.cookies = cookies;
	}

}
