/*
 * Holds five named int values as public, non-final static fields.
 */
package com.admarvel.android.admarvelamazonadapter;

public final class MapType
{
    public static int hybrid = 2130968580;
    /**
     * The lowest value, 2130968576; the other four follow one apart up to 2130968580.
     */
    public static int none = 2130968576;
    public static int normal = 2130968577;
    public static int satellite = 2130968578;
    public static int terrain = 2130968579;
}
