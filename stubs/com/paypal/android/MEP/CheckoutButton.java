// Stand-in for the PayPal MEP SDK (billing, not rebuilt): the checkout button view.
package com.paypal.android.MEP;

import android.content.Context;
import android.view.View;

public class CheckoutButton extends View {

	public CheckoutButton(Context context) {
		super(context);
	}
}
