/*
 * Holds a package-private version string that code in the same package can read or reassign.
 */
package com.admarvel.android.admarvelmillennialadapter;

class Version {
    
    /** Version string. */
    static String version = "2.4.4.5";
    
}
