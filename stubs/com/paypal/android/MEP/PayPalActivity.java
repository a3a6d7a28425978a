// Stand-in for the PayPal MEP SDK (billing, not rebuilt): finishes at once, RESULT_CANCELED, or RESULT_OK with a "PAID-" pay key when a test set it paid.
package com.paypal.android.MEP;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.UUID;

public class PayPalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (PayPal.sPaidForTesting) {
			setResult(RESULT_OK, new Intent().putExtra("com.paypal.android.PAY_KEY", "PAID-" + UUID.randomUUID()));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
