package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the layouts. */
public final class Layouts {
    /**
     * Type byte 0x03 means layouts here, but colors in the pulse3d package.
     */
    public static int main=0x7f030000;
}
