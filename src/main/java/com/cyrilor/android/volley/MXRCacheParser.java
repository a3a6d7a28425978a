package com.cyrilor.android.volley;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.toolbox.HttpHeaderParser;

public class MXRCacheParser
{
    // keeps cache entries valid for 365 days regardless of the response headers; a response
    // marked no-cache or no-store gets no entry (null) and is not cached
    public static Cache.Entry parseCacheHeaders(NetworkResponse response)
    {
        Cache.Entry ret = HttpHeaderParser.parseCacheHeaders(response);
        // 31,536,000,000 ms is 365 × 24 × 3600 × 1000, so the entry expires one year from now.
        if (ret != null) ret.ttl = System.currentTimeMillis() + 31536000000L;
        return ret;
    }
}
