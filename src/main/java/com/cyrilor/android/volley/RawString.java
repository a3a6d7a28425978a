package com.cyrilor.android.volley;

/**
 * Java friendly container for server response, can be used when the parsing is
 * not done via a DTO but instead by something simple like {@link Integer} or
 * {@link String}. The string from the server can be retrieved
 */
public class RawString {

    /**
     * The whole response body as decoded by GsonRequest, not parsed by Gson.
     */
    public final String string;

    public RawString(String str){
        
        string = str;
    }
}
