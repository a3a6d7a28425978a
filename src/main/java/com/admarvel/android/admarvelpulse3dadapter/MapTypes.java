package com.admarvel.android.admarvelpulse3dadapter;

/** Resource ids of the values of the <code>mapType</code> XML attribute. */
public final class MapTypes {
    /**
     * Type 0x04 here and 0x05 in millennial. Entry numbers match: none is 0, hybrid is 4.
     */
    public static int hybrid=0x7f040004;
    public static int none=0x7f040000;
    public static int normal=0x7f040001;
    public static int satellite=0x7f040002;
    public static int terrain=0x7f040003;
}
