/*
 * Holds one compile-time constant flag, and callers inline its false value when they are compiled.
 */
package com.admarvel.android.admarvelmillennialadapter;

public final class BuildFlags {
    public final static boolean DEBUG = false;
}
