/*
 * Holds one public, non-final static int, set by its initializer.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Integers
{
    public static int google_play_services_version = 2131099648;
}
