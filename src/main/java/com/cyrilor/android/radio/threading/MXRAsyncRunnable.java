/*
 * Base class for background work run on one of two shared pools. Essential tasks go to a scheduled
 * pool; the others go to a pausable pool that can be held for a delay and have tasks removed.
 * ThreadAwareCallback reads the ExecutionThread annotation on a subclass's onStart, onSuccess or
 * onError method. From it, it decides whether a callback is posted to the UI thread or run in
 * place.
 */
package com.cyrilor.android.radio.threading;

import android.os.Handler;
import android.os.Looper;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public abstract class MXRAsyncRunnable implements Runnable {

    /**
     * RUNTIME retention is needed because shouldRunOnUIThread reads this annotation by reflection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    public @interface ExecutionThread {
        ThreadContext value() default ThreadContext.BACKGROUND;
    }

    protected enum ExecutionCallback {
        START("onStart"),
        SUCCESS("onSuccess"),
        /**
         * methodName must match a callback method on the class given to ThreadAwareCallback, or
         * its annotation is never found.
         */
        ERROR("onError");

        private String methodName;

        private ExecutionCallback(String name) {
            methodName = name;
        }
    }

    public static enum ThreadContext {
        BACKGROUND, UI
    }

    public static class ThreadAwareCallback implements Runnable {
        private ExecutionCallback callbackType;
        private Class<?> callbackClass;
        private Class<?>[] callbackResultClasses;
        private Runnable callback;

        public ThreadAwareCallback(ExecutionCallback callbackType, Class<?> callbackClass, Class<?>[] callbackResultClasses, Runnable callback) {
            this.callbackType = callbackType;
            this.callbackClass = callbackClass;
            this.callbackResultClasses = callbackResultClasses;
            this.callback = callback;
        }

        @Override
        public void run() {
            boolean onUIThread = shouldRunOnUIThread();
            if (onUIThread) {
                // The main looper's Handler reaches the UI thread from whatever thread calls run().
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        callback.run();
                    }
                });
            } else {
                callback.run();
            }
        }

        /**
         * Uses getDeclaredMethod, so the method must be declared on callbackClass itself with
         * exactly these parameter types. An inherited method, a missing method or a missing
         * annotation each leave the callback on the calling thread.
         */
        private boolean shouldRunOnUIThread() {
            boolean onUiThread = false;
            try {
                Method callbackMethod = callbackClass.getDeclaredMethod(callbackType.methodName, callbackResultClasses);
                ExecutionThread executionThread = callbackMethod.getAnnotation(ExecutionThread.class);
                if (executionThread != null) onUiThread = executionThread.value().equals(ThreadContext.UI);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }
            return onUiThread;
        }
    }

    private static final int MAIN_POOL_SIZE = 3;
    private static final int NON_ESSENTIAL_POOL_SIZE = 3;

    //we create 2 thread pools:
    //the main one runs essential tasks
    //the non-essential one can be paused and its tasks can be removed before they run
    private static final ScheduledExecutorService threadExecutor = ErrorAwareExecutor
            .newScheduledThreadPool(MAIN_POOL_SIZE,
                    new NamedThreadFactory(MXRAsyncRunnable.class.getSimpleName() + ".main"));

    private static final PausableThreadPoolExecutor nonEssentialThreadExecutor = PausableThreadPoolExecutor
            .newPausableFixedThreadPool(NON_ESSENTIAL_POOL_SIZE,
                    new NamedThreadFactory(MXRAsyncRunnable.class.getSimpleName() + ".nonEssential"));




    /**
     * Set by execute and executeLater, and null until one of them is called.
     */
    protected Future<?> _task;
    /**
     * Subclasses set this before execute to choose the pool; false makes the task pausable and
     * removable.
     */
    protected boolean isEssential = true;

    private ExecutorService pickExecutor() {
        if (this.isEssential) return threadExecutor;
        else return nonEssentialThreadExecutor;
    }

    public Future<?> execute() {
        _task = pickExecutor().submit(this);
        return _task;
    }

    /**
     * Always uses the main scheduled pool, whatever isEssential says, so pauseNonEssentialExecutor
     * never holds these tasks. With 5, the task runs about five seconds after the call.
     */
    public Future<?> executeLater(int seconds) {
        _task = threadExecutor.schedule(this, seconds, TimeUnit.SECONDS);
        return _task;
    }

    /**
     * Needs execute or executeLater to have set _task first. cancel(true) also interrupts the task
     * if it is already running.
     */
    public void preventExecution() {
        if (this.isEssential) {
            throw new RuntimeException(
                    "Can't prevent execution of essential task. Make sure you only try to stop tasks that were instantiated with isEssential=false");
        } else {
            nonEssentialThreadExecutor.remove(this);
            _task.cancel(true);
        }
    }

    /**
     * The delay reaches a java.util.Timer in milliseconds, so 3000 resumes after three seconds.
     * Each call cancels the previous pending resume, and a delay of zero or less pauses until
     * resumeNonEssentialExecutor is called.
     */
    public static void pauseNonEssentialExecutor(int delay) {
        nonEssentialThreadExecutor.pauseAndScheduleResume(delay);
    }

    public static void resumeNonEssentialExecutor() {
        nonEssentialThreadExecutor.resume();
    }

}
