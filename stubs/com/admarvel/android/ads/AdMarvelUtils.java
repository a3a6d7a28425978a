// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): its error reasons and ad networks.
package com.admarvel.android.ads;

public class AdMarvelUtils {

	public enum ErrorReason {
		NO_BANNER_FOUND, NO_NETWORK_CONNECTIVITY, NETWORK_CONNECTIVITY_DISRUPTED, AD_REQUEST_MISSING_XML_ELEMENTS,
		AD_REQUEST_XML_PARSING_EXCEPTION, AD_UNIT_NOT_ABLE_TO_RENDER, BOT_USER_AGENT_FOUND
	}

	public enum SDKAdNetwork {
		ADMARVEL
	}

	public static void disableLogDump() {
	}
}
