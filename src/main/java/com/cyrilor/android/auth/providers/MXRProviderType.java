/*
 * Names each login provider and pairs it with a lowercase key; toString returns that key and
 * fromString maps it back. fromString matches exactly and is case-sensitive, so "gplus" gives
 * GPLUS, while "GPlus", null or unknown text gives null.
 */
package com.cyrilor.android.auth.providers;

public enum MXRProviderType {
    FACEBOOK("facebook"), GPLUS("gplus"), TWITTER("twitter"), EMAIL("email");

    private String key;

    private MXRProviderType(String key) {
        this.key = key;
    }

    @Override
    public String toString() {
        return key;
    }

    public static MXRProviderType fromString(String value) {
        MXRProviderType type = null;
        if (FACEBOOK.key.equals(value)) {
            type = FACEBOOK;

        } else if (GPLUS.key.equals(value)) {
            type = GPLUS;

        } else if (TWITTER.key.equals(value)) {
            type = TWITTER;

        } else if (EMAIL.key.equals(value)) {
            type = EMAIL;
        }
        return type;
    }
}
