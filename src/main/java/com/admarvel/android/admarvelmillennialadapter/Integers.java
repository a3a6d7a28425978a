package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the integers. */
public final class Integers {
    /**
     * This is the resource id, not the version; read the number through Resources.getInteger.
     */
    public static int google_play_services_version=0x7f070000;
}
