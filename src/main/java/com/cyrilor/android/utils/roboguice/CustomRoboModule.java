/*
 * Asks Guice to inject the static members of MXRDeviceInfo and SignalStrengthMeter when the
 * injector is built, and adds no bindings.
 */
package com.cyrilor.android.utils.roboguice;

import com.google.inject.AbstractModule;
import com.cyrilor.android.radio.util.MXRDeviceInfo;
import com.cyrilor.android.radio.util.SignalStrengthMeter;

public class CustomRoboModule extends AbstractModule {

	@Override
	protected void configure() {
		
		requestStaticInjection(MXRDeviceInfo.class);
		requestStaticInjection(SignalStrengthMeter.class);
	}

}
