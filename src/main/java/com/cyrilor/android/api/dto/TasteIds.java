/*
 * Fan, add and ban id lists; the constructor starts all three empty.
 */
package com.cyrilor.android.api.dto;

import java.util.ArrayList;

public class TasteIds {
	public ArrayList<Long> fan;
	public ArrayList<Long> add;
	public ArrayList<Long> ban;

	public TasteIds() {
		fan = new ArrayList<Long>();
		add = new ArrayList<Long>();
		ban = new ArrayList<Long>();
	}
}
