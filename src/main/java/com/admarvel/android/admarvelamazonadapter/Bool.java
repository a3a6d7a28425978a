/*
 * Declares an empty final class with no fields or methods.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Bool
{
}
