package com.cyrilor.android.volley;

import android.net.Uri;
import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.cyrilor.android.utils.NetUtility;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Type;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

/**
 * parse JSON responses into model objects by converting JSON response into gson
 * object and then parsing into model object
 *
 * @param <T>
 */
public class GsonRequest<T> extends Request<T> {

	private static final boolean LOG_RESPONSES = false;

	private final Gson gson = new Gson();
	/**
	 * Each constructor sets either clazz or responseType. parseNetworkResponse rejects a request
	 * that has neither.
	 */
	private Class<T> clazz;
	private Type responseType;
	private final Map<String, String> headers;
	private final Response.Listener<T> listener;
	/**
	 * Stays 0 until startTimer runs. stopTimer does not reset it, so repeated calls all measure
	 * from the same start.
	 */
	private long mStartTime;
	protected boolean cacheHit;

	/**
	 * constructor for types (i.e. List<ModelType>)
	 * 
	 * @param url
	 * @param type
	 * @param headers
	 * @param listener
	 * @param errorListener
	 */
	public GsonRequest(String url, Type type, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		responseType = type;
		this.headers = headers;
		this.listener = listener;
	}

	/*
	 * constructor for a single model class; passing RawString.class makes the
	 * listener receive a RawString object that contains the response body
	 */
	public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
			Response.Listener<T> listener, Response.ErrorListener errorListener) {
		super(Method.GET, url, errorListener);
		this.clazz = clazz;
		this.headers = headers;
		this.listener = listener;
	}

	/**
	 * constructor for types with an explicit request method
	 * 
	 * @param method
	 * @param url
	 * @param type
	 * @param headers
	 * @param listener
	 * @param errorListener
	 */
	public GsonRequest(int method, String url, Type type,
			Map<String, String> headers, Response.Listener<T> listener,
			Response.ErrorListener errorListener) {
		super(method, url, errorListener);
		responseType = type;
		this.headers = headers;
		this.listener = listener;
	}

	@Override
	public Map<String, String> getHeaders() throws AuthFailureError {
		Map<String, String> ret = null;
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) { // below APIv9 android
			// doesn't handle
			// cookies
			String cookies = NetUtility.getCookies(getFullHostURI());

			if (headers == null) {
				ret = new HashMap<String, String>();

				ret.put("Cookie", cookies);
			} else {
				// Writes the cookie into the caller's map, so the header stays in that map
				// afterwards.
				headers.put("Cookie", cookies);
				ret = headers != null ? headers : super.getHeaders();
			}
			return ret;
		}

		return headers != null ? headers : super.getHeaders();
	}

	@Override
	protected void deliverResponse(T response) {
		if (response == null) {
			// report null responses as errors, through this request's own error listener
			deliverError(new VolleyError("empty response"));
		} else {
			listener.onResponse(response);
		}
	}

	private URI getFullHostURI() {
		Uri uri = Uri.parse(this.getUrl());
		return URI.create(uri.getScheme() + "://" + uri.getHost());
	}

	@Override
	protected Response<T> parseNetworkResponse(NetworkResponse response) {

		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD) { // below APIv9 android
			// doesn't handle
			// cookies

			URI uri = getFullHostURI();

			// Runs before the status check, so cookies from error responses are saved too.
			NetUtility.saveCookies(uri, response);
		}

		Response result = null;

		try {
			String json = new String(response.data,
					HttpHeaderParser.parseCharset(response.headers));

			// Any status above 299 is parsed as an API error body. A body that is not valid JSON
			// throws JsonSyntaxException there and becomes a ParseError below.
			if (response.statusCode > 299) {
				result = Response.error(new MXRVolleyError(json));
			} else if(clazz == RawString.class){
				result = Response.success(new RawString(json), 
						MXRCacheParser.parseCacheHeaders(response));
			} else if (clazz == null && responseType != null) {
				result = Response.success(gson.fromJson(json, responseType),
						MXRCacheParser.parseCacheHeaders(response));
			} else if (responseType == null && clazz != null) {
				result = Response.success(gson.fromJson(json, clazz),
						MXRCacheParser.parseCacheHeaders(response));
			} else {
				// Not caught below, so this exception leaves parseNetworkResponse.
				throw new IllegalArgumentException(
						"Request must have a response type defined");
			}

		} catch (UnsupportedEncodingException e) {
			result = Response.error(new ParseError(e));
		} catch (JsonSyntaxException e) {
			result = Response.error(new ParseError(e));
		}

		return result;
	}

	// can be overridden by subclasses, false by default
	public boolean cacheRequestOnly() {
		return false;
	}

	/**
	 * Helper methods to calculate the time this request took to run.
	 */
	public void startTimer() {
		mStartTime = System.nanoTime();
	}

	// elapsed time in milliseconds, 0 if the timer was never started
	public long stopTimer() {
		long time = 0;

		if (mStartTime > 0) {
			long nowTime = System.nanoTime();
			// Nanoseconds to milliseconds, truncated, e.g. 2,500,000 ns gives 2 ms.
			time = (nowTime - mStartTime) / 1000000L;
		}

		return time;
	}

	@Override
	public void addMarker(String tag) {
		super.addMarker(tag);

		// Reset on every marker, so cacheHit is true only while the most recent marker is
		// cache-hit.
		cacheHit = false;

		if (tag.equals("cache-hit")) {
			cacheHit = true;
		}
	}

}
