package com.cyrilor.android.radio.threading;

import com.android.myxer.core.utils.L;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class ErrorAwareExecutor extends ScheduledThreadPoolExecutor {

    /**
     * Weak keys let entries for runnables that never reach afterExecute be collected. The map is
     * synchronized because pool threads write to it concurrently.
     */
    Map<Runnable,Thread> _executedRunnables =
        Collections.synchronizedMap(new WeakHashMap<Runnable,Thread>());

    public ErrorAwareExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }

    @Override
    protected void beforeExecute(Thread thread, Runnable runnable) {
        super.beforeExecute(thread, runnable);
        //Remember the thread running this runnable so afterExecute can pass it
        //on to handleThrowable.
        _executedRunnables.put(runnable, thread);
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        Thread thread = _executedRunnables.remove(runnable);
        handleThrowable(runnable, throwable, thread);
    }

    public static void handleThrowable(Runnable runnable, Throwable throwable, Thread thread) {
    	//this method is called from afterExecute; exceptions thrown by submitted tasks
    	//are NOT passed in throwable but are carried inside "Future" objects
    	//which we need to unwrap. We don't bother unwrapping throwable if it's already set
    	//nor a periodic task's future, which is not done between its runs (get() would block)
        if(throwable == null && runnable instanceof Future<?> && ((Future<?>) runnable).isDone()) {
            @SuppressWarnings("unchecked")
            Future<Object> future = (Future<Object>) runnable;
            try {
                // For a finished task get() rethrows its failure wrapped in ExecutionException, or
                // throws CancellationException if the task was cancelled.
                future.get();
            } catch (Throwable t) {
                throwable = t;
            }
        }
        if(throwable != null) {
        	L.d(throwable.getLocalizedMessage() + " Error executing runnable on separate thread");
        }
    }

    /**
     * Returns the pool as a plain ScheduledThreadPoolExecutor, so callers get error logging
     * without depending on this class.
     */
    public static ScheduledThreadPoolExecutor newScheduledThreadPool(int corePoolSize,ThreadFactory threadFactory) {
        return new ErrorAwareExecutor(corePoolSize,threadFactory);
    }

}
