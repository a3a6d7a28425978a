/*
 * Holds a package-private version string assigned during class initialization.
 */
package com.admarvel.android.admarvelamazonadapter;

class Version
{
    static String version;
    
    static 
    {
        Version.version = "2.4.4.5";
    }
}
