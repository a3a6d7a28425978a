/*
 * Plain holder of a Twitter profile's id, names and link.
 */
package com.cyrilor.android.api.models;

public class MXRTwitterProfileData
{
    public String id;
    public String screen_name;
    public String name;
    public String link;


}
