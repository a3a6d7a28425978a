// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): where a token came from; the app passes null.
package com.facebook;

/**
 * Empty here, while the SDK's enum lists the sources a token can come from.
 */
public enum AccessTokenSource {
}
