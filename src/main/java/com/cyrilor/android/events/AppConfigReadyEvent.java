/*
 * Event message that carries one MXRAppConfig instance in a final field.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRAppConfig;

public class AppConfigReadyEvent {

	public final MXRAppConfig config;
	
	public AppConfigReadyEvent(MXRAppConfig appConfig) {
		this.config = appConfig;
	}
}
