// Stand-in for the PayPal MEP SDK (billing, not rebuilt): a payment; its values are not used.
package com.paypal.android.MEP;

import java.math.BigDecimal;

public class PayPalPayment {

	public void setSubtotal(BigDecimal subtotal) {
	}

	public void setCurrencyType(String currency) {
	}

	public void setRecipient(String recipient) {
	}

	public void setMerchantName(String name) {
	}

	public void setDescription(String description) {
	}
}
