/*
 * Holds a payment method's display name and its icon resource id.
 */
package com.cyrilor.android;

public class PaymentType {
	
	public String name;
	public int iconResource;
	
	public PaymentType(String name, int iconResource) {
		this.name = name;
		this.iconResource = iconResource;
	}
	
}
