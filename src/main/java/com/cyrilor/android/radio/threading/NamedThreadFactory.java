package com.cyrilor.android.radio.threading;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class NamedThreadFactory implements ThreadFactory {

    private ThreadFactory _factory = Executors.defaultThreadFactory();
    private String _name;

    public NamedThreadFactory(String name) {
        _name = name;
    }

    @Override
    public Thread newThread(Runnable r) {
        // Default names look like pool-1-thread-1, so a main pool thread becomes
        // MXRAsyncRunnable.main.pool-1-thread-1.
        Thread t = _factory.newThread(r);
        //Prefix the default thread name so the thread shows which pool it belongs to
        t.setName(_name + "." + t.getName());
        return t;
    }

}
