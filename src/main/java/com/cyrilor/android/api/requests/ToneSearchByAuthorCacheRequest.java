/*
 * Reuses the author ringtone search with the same URL, parsing, TTL and timing. It adds a way to
 * check whether a response is already stored in the application's request-queue cache, and it
 * answers true to the base class's cacheRequestOnly hook.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.Cache;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.TonesResults;

public class ToneSearchByAuthorCacheRequest extends ToneSearchByAuthorRequest{
	public ToneSearchByAuthorCacheRequest(long uid, String namespace, int limit, int offset,
			Listener<BaseDTO<TonesResults>> listener,
			ErrorListener errorListener) {
		super(uid, namespace, limit, offset, listener, errorListener);
	}

	/**
	 * Looks up getCacheKey() in the application's request-queue cache and returns true only when
	 * an entry is found, whether or not it is fresh.
	 */
	public boolean hasCacheEntry(){
		Cache cache = MXRApplication.getInstance().getRequestQueueCache();
		return null != cache.get(getCacheKey());
	}

	/**
	 * Always returns true; everything else is inherited from ToneSearchByAuthorRequest.
	 */
	@Override
	public boolean cacheRequestOnly() {
		return true;
	}
}
