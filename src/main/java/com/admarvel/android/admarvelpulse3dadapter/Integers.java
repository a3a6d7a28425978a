package com.admarvel.android.admarvelpulse3dadapter;

/** Resource ids of the integers. */
public final class Integers {
    /**
     * Type 0x06 here and 0x07 in millennial. It is an id; read the value through
     * Resources.getInteger.
     */
    public static int google_play_services_version=0x7f060000;
}
