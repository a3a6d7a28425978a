/*
 * Maps XML attribute names to integer resource ids that all share the 0x7f01 prefix, with low bits
 * running from 0x0000 to 0x0010 and no gaps. The fields are static but not final, so any code can
 * reassign them.
 */
package com.admarvel.android.admarvelmillennialadapter;

/** Resource ids of the XML attributes. */
public final class Attrs {
    public static int adSize=0x7f010000;
    public static int adSizes=0x7f010001;
    public static int adUnitId=0x7f010002;
    public static int cameraBearing=0x7f010004;
    public static int cameraTargetLat=0x7f010005;
    public static int cameraTargetLng=0x7f010006;
    public static int cameraTilt=0x7f010007;
    public static int cameraZoom=0x7f010008;
    /**
     * Its id, 0x7f010003, falls between adUnitId and cameraBearing even though it is declared
     * after the camera fields.
     */
    public static int mapType=0x7f010003;
    public static int uiCompass=0x7f010009;
    public static int uiRotateGestures=0x7f01000a;
    public static int uiScrollGestures=0x7f01000b;
    public static int uiTiltGestures=0x7f01000c;
    public static int uiZoomControls=0x7f01000d;
    public static int uiZoomGestures=0x7f01000e;
    public static int useViewLifecycle=0x7f01000f;
    public static int zOrderOnTop=0x7f010010;
}
