/*
 * Request body that sets tastes on item id for the given buckets.
 */
package com.cyrilor.android.api.dto;

import java.util.ArrayList;

public class PostBodySetItemTastes {
	public long id;
	public ArrayList<String> buckets;
	public TastesInnerResult tastes;

	public PostBodySetItemTastes() {
		this.buckets = new ArrayList<String>();
		this.tastes = new TastesInnerResult();
	}
}
