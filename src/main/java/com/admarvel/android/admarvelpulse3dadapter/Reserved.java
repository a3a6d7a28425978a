/*
 * Declares a final class with no members, so it cannot be subclassed.
 */
package com.admarvel.android.admarvelpulse3dadapter;

public final class Reserved {
}
