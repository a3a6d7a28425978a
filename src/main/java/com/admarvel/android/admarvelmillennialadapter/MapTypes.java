package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the values of the <code>mapType</code> XML attribute. */
public final class MapTypes {
    /**
     * Listed by name. By id, none is entry 0 and hybrid is entry 4.
     */
    public static int hybrid=0x7f050004;
    public static int none=0x7f050000;
    public static int normal=0x7f050001;
    public static int satellite=0x7f050002;
    public static int terrain=0x7f050003;
}
