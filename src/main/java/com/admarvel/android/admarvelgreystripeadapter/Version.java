package com.admarvel.android.admarvelgreystripeadapter;

class Version {
    /**
     * Returned by getAdapterVersion and embedded in the SDK version info string.
     */
    static String ADAPTER_VERSION = "2.3.0";					// The Version of AdMarvel Adapter 
}
