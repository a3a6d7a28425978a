/*
 * Adds to Volley's disk cache a size query that sums the lengths of the entries directly under its
 * root directory.
 */
package com.cyrilor.android.volley;

import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

/**
 * Volley's disk cache, with the bytes its files take up on disk.
 */
public class MXRDiskBasedCache extends DiskBasedCache {

    private final File mRoot;

    public MXRDiskBasedCache(File rootDirectory) {
        super(rootDirectory);
        mRoot = rootDirectory;
    }

    public synchronized long getCacheSize() {
        long size = 0;
        // listFiles gives null when the root is missing or unreadable, and the size is then 0.
        File[] files = mRoot.listFiles();
        if (files != null) {
            for (File f : files) {
                size += f.length();
            }
        }
        return size;
    }
}
