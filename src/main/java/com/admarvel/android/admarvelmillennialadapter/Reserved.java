/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.admarvel.android.admarvelmillennialadapter;

public final class Reserved {
}
