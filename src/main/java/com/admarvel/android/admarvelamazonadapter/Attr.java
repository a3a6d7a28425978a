/*
 * Holds seventeen named int values as public static fields, each set by its own initializer when
 * the class is first initialized; the class carries no methods.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class Attr
{
    /**
     * These fields are not final, so they are not compile-time constants: each read fetches the
     * current value at run time, and any code may reassign it.
     */
    public static int adSize = 2130771968;
    public static int adSizes = 2130771969;
    public static int adUnitId = 2130771970;
    public static int cameraBearing = 2130771972;
    public static int cameraTargetLat = 2130771973;
    public static int cameraTargetLng = 2130771974;
    public static int cameraTilt = 2130771975;
    public static int cameraZoom = 2130771976;
    /**
     * Values run one apart from 2130771968 to 2130771984 with no repeats; this one is out of name
     * order.
     */
    public static int mapType = 2130771971;
    public static int uiCompass = 2130771977;
    public static int uiRotateGestures = 2130771978;
    public static int uiScrollGestures = 2130771979;
    public static int uiTiltGestures = 2130771980;
    public static int uiZoomControls = 2130771981;
    public static int uiZoomGestures = 2130771982;
    public static int useViewLifecycle = 2130771983;
    public static int zOrderOnTop = 2130771984;
}
