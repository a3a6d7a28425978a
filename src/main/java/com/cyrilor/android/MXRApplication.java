/*
 * Sets up process-wide networking in onCreate. It starts a Volley queue with a disk cache under
 * the app cache directory and an image loader backed by a small in-memory bitmap cache. It also
 * installs a default cookie handler so HTTP requests share persistent cookies. Every static
 * accessor goes through sInstance; the queue and loader stay null until onCreate has run.
 */
package com.cyrilor.android;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.ServerError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.utils.cookies.MXRPersistentCookieStore;
import com.cyrilor.android.volley.MXRDiskBasedCache;

import java.io.File;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;

import roboguice.RoboGuice;

/**
 * The radio & tones side's part of the one Application: CyrilorApplication (the manifest's) extends it. It holds the
 * Volley queue and image loader, installs the persistent cookie store and sets up the API headers, analytics and the
 * RoboGuice injector (which reads res/values roboguice_modules).
 */
public class MXRApplication extends Application {

    private static MXRApplication sInstance;
    private RequestQueue mRequestQueue;
    private ImageLoader mImageLoader;

    /**
     * Set in the constructor so getInstance and getAppContext work as soon as the framework
     * creates the object, even before onCreate.
     */
    public MXRApplication() {
        sInstance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A ServerError that carries a response is returned as an ordinary response; one without a
        // response is rethrown unchanged.
        mRequestQueue = new RequestQueue(new MXRDiskBasedCache(new File(getCacheDir(), "volley")), new BasicNetwork(new HurlStack()) {
            // GsonRequest turns a reply over 299 into an MXRVolleyError from its body, so such replies are handed on.
            @Override
            public NetworkResponse performRequest(Request<?> request) throws VolleyError {
                try {
                    return super.performRequest(request);
                } catch (ServerError e) {
                    if (e.networkResponse == null) throw e;
                    return e.networkResponse;
                }
            }
        });
        mRequestQueue.start();
        // With no sizeOf override LruCache counts entries, so at most 20 bitmaps are kept and the
        // least recently used is evicted first.
        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(20);
        mImageLoader = new ImageLoader(mRequestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
        // HurlStack goes through HttpURLConnection, which uses this default handler, so Volley
        // requests send and store cookies through the persistent store; ACCEPT_ALL accepts cookies
        // from any host.
        CookieHandler.setDefault(new CookieManager(new MXRPersistentCookieStore(), CookiePolicy.ACCEPT_ALL));
        MXRApiController.initializeHeaders(this);
        MXRGoogleAnalyticsMgr.initInstance(this, getString(R.string.ga_tracking_id));
        RoboGuice.getBaseApplicationInjector(this);
    }

    public static MXRApplication getInstance() {
        return sInstance;
    }

    public static Context getAppContext() {
        return sInstance;
    }

    public static ImageLoader getImageLoader() {
        return sInstance.mImageLoader;
    }

    public static void addVolleyRequest(Request<?> request) {
        sInstance.mRequestQueue.add(request);
    }

    public Cache getRequestQueueCache() {
        return mRequestQueue.getCache();
    }

    /**
     * The result also lists the frames of getStackTrace and of this method at its top.
     */
    public static String getCurrentStackTrace() {
        StringBuilder trace = new StringBuilder();
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            trace.append(e).append('\n');
        }
        return trace.toString();
    }
}
