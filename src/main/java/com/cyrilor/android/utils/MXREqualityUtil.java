/*
 * Null-tolerant equality checks for a string, an unordered string list and an ordered list of
 * longs.
 */
package com.cyrilor.android.utils;

import java.util.ArrayList;

public class MXREqualityUtil {

    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The same strings, in any order. */
    public static boolean isEqual(ArrayList<String> a, ArrayList<String> b) {
        if (a == null || b == null) {
            // Reached when either list is null, so this is true only when both are.
            return a == b;
        }
        return a.size() == b.size() && a.containsAll(b) && b.containsAll(a);
    }

    public static boolean isOrderedEqual(ArrayList<Long> a, ArrayList<Long> b) {
        return a == null ? b == null : a.equals(b);
    }
}
