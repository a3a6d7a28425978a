/*
 * Wraps a CookieStore taken from a fresh CookieManager and forwards every CookieStore call to it,
 * logging along the way. The wrapped store is static, so all instances and the static saveCookies
 * share it, and each construction replaces it with a new store refilled from the cookie list saved
 * in user settings. add, remove and removeAll mark the store dirty. saveCookies writes one
 * CookieList per URI back to settings only when something changed since the last save, then clears
 * the flag. Log output is limited to messages without a URI or for the API host.
 */
package com.cyrilor.android.utils.cookies;

import android.annotation.TargetApi;
import android.net.Uri;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.utils.MXRUserSettings;

import java.net.CookieManager;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Cookie store backed by a shared in-memory store whose cookies are saved to
 * and restored from the user settings, so they are kept across application
 * restarts
 */
@TargetApi(9)
public class MXRPersistentCookieStore implements CookieStore {

    private URI cookiesForURI;

    private static CookieStore store;

    /**
     * Set by add, remove and removeAll and cleared by saveCookies; being static, a change made
     * through any instance counts.
     */
    private static boolean dirtyStore = false;

    public static void saveCookies() {
        if (dirtyStore) {
            ArrayList<CookieList> cookieStore = new ArrayList<CookieList>();
            for (URI uri : store.getURIs()) {
                L.d("CM - saving cookie for uri : " + uri.toString());

                cookieStore.add(new CookieList(uri, store.get(uri)));
            }

            MXRUserSettings.saveCookieStore(cookieStore);
            dirtyStore = false;
        }
    }

    public MXRPersistentCookieStore() {
        // Each new instance replaces the shared store, so cookies added since the last save are
        // dropped and only what settings hold is restored.
        store = new CookieManager().getCookieStore();

        Uri uri = Uri.parse(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2));
        cookiesForURI = URI.create(uri.getScheme() + "://" + uri.getHost());

        // restore the cookies saved by an earlier session
        if (MXRUserSettings.hasCookieStore()) {
            CookieList[] cookieStore = MXRUserSettings.getCookieStore();

            for (CookieList cl : cookieStore) {
                for (HttpCookie co : cl.cookies) {
                    store.add(cl.uri, co);
                }
            }
        }

        log(null, "CM - construct");
    }

    @Override
    public void add(URI uri, HttpCookie cookie) {
        store.add(uri, cookie);
        dirtyStore = true;

        log(uri, "CM - adding cookie " + cookie.getName() + " for uri: " + uri);
    }

    @Override
    public List<HttpCookie> get(URI uri) {
        log(uri, "CM - get");
        List<HttpCookie> cookies = store.get(uri);
        if (cookies.size() == 0) {
            log(uri, "CM - no cookies for uri " + uri);
        }
        for (HttpCookie cookie : cookies) {
            log(uri, "CM - got " + cookie.getName() + " for uri " + uri);
        }

        return store.get(uri);
    }

    @Override
    public List<HttpCookie> getCookies() {
        log(null, "CM - getCookies");
        return store.getCookies();
    }

    @Override
    public List<URI> getURIs() {
        log(null, "CM - getURIs");
        return store.getURIs();
    }

    @Override
    public boolean remove(URI uri, HttpCookie cookie) {
        log(null, "CM - remove");
        // The store is marked dirty before removing, even when it then reports that nothing was
        // removed.
        dirtyStore = true;
        return store.remove(uri, cookie);
    }

    @Override
    public boolean removeAll() {
        log(null, "CM - removeAll");
        dirtyStore = true;
        return store.removeAll();
    }

    // only logs messages without a uri or for the API host
    private void log(URI uri, String msg) {
        // This is a plain string prefix test, so a URI is logged whenever its text starts with the
        // API scheme and host.
        if (uri == null || uri.toString().startsWith(cookiesForURI.toString())) {
            L.d(msg);
        }
    }
}
