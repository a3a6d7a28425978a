// Stand-in for the PayPal MEP SDK (billing, not rebuilt): checkout answers unpaid unless a test has called setPaidForTesting(true).
package com.paypal.android.MEP;

import android.content.Context;
import android.content.Intent;

public class PayPal {

	/** The environment that R.string.paypal_env names. */
	public static final int ENV_NONE = 2;

	private static PayPal sInstance;
	static volatile boolean sPaidForTesting;

	/** For tests only: whether the next checkouts are paid. */
	public static void setPaidForTesting(boolean paid) {
		sPaidForTesting = paid;
	}

	public static synchronized PayPal initWithAppID(Context context, String appId, int env) {
		sInstance = new PayPal();
		return sInstance;
	}

	public static synchronized PayPal getInstance() {
		return sInstance;
	}

	public void setLanguage(String language) {
	}

	public void setShippingEnabled(boolean enabled) {
	}

	/**
	 * The payment is ignored; only the test flag decides the result PayPalActivity gives.
	 */
	public Intent checkout(PayPalPayment payment, Context context) {
		return new Intent(context, PayPalActivity.class);
	}
}
