// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): the answer to a Request; the app reads nothing from it.
package com.facebook;

/**
 * Holds no graph object or error, unlike the SDK's Response.
 */
public class Response {

	Response() {
	}
}
