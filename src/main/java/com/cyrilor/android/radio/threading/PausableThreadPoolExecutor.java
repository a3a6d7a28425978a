package com.cyrilor.android.radio.threading;

import com.android.myxer.core.utils.L;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * An extension to ThreadPoolExecutor to give us control over execution. 
 * It adds the following power features:
 * 
 * 1. Pause & resume 
 * 2. Flushing out existing tasks (regardless of paused status)
 * 3. removing specific tasks from the queue
 * 
 */
public class PausableThreadPoolExecutor extends ThreadPoolExecutor {

    /**
     * When true, every queue, hold and skip decision is logged.
     */
    public boolean debug=false;

	// Flag status of pause, and the condition that must be signaled to resume
	private boolean isPaused;
	/**
	 * pauseLock guards isPaused. unpaused is signalled on resume to wake every worker held in
	 * beforeExecute.
	 */
	private ReentrantLock pauseLock = new ReentrantLock();
	private Condition unpaused = pauseLock.newCondition();
	
	/** Tasks that are currently paused and would not run if attempted */
	private List<WeakReference<Runnable>> pausedRunnables = new ArrayList<WeakReference<Runnable>>();
	/** Tasks that have been purposefully removed from the queue */
	private List<WeakReference<Runnable>> removedRunnables = new ArrayList<WeakReference<Runnable>>();
    
    /**
     * Remembers which worker ran each task, for afterExecute. It is weak-keyed and synchronized
     * for the same reasons as in ErrorAwareExecutor.
     */
    Map<Runnable,Thread> _executedRunnables =
        Collections.synchronizedMap(new WeakHashMap<Runnable,Thread>());
	/**
	 * Only the latest resume timer is kept, so a new pause replaces the pending resume instead of
	 * adding another.
	 */
	private Timer _previousTimer = null;
    
    public PausableThreadPoolExecutor(int poolSize,ThreadFactory factory) {
        // Core and maximum are both poolSize and the queue is unbounded, so extra tasks wait in
        // the queue and no extra threads are created.
        super(poolSize,poolSize, 0,
                    TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    factory);
    }

    /**
     * Method invoked prior to executing the given Runnable in the given thread. 
     * This method is invoked by thread t that will execute task r.
     * 
     * This being a PausableThreadPoolExecutor, we are also using this method to 
     * hold back tasks that are about to run while paused, and to prevent tasks
     * that were removed from running.
     */
    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        // WeakReference keeps identity equals, so list lookups with this reference only find the
        // entry this call added. This is why wasRemoved also compares the referents.
        WeakReference<Runnable> runnable = new WeakReference<Runnable>(r);
        // Lock to see if we are paused, and if so wait until our resume()
        // method is called to unpause.
        pauseLock.lock();
        // If the wait is interrupted, the task goes ahead even while still paused, with the
        // interrupt flag restored for the task to see.
        try {
            if (debug) {
                L.d(String.format("Checking runnable %s - paused: %s", r, isPaused));
            }
            // A loop rather than an if, so a spurious wakeup or a pause set again keeps the task
            // held. await releases pauseLock so that resume can take it.
            while (isPaused) {
                synchronized (pausedRunnables) {
                    if (!pausedRunnables.contains(runnable)) {
                        pausedRunnables.add(runnable);
                    }
                }
                // Causes the current thread to wait until another thread calls signalAll
                unpaused.await();
            }
        } catch (InterruptedException ie) {
            // restore the interrupted status of the thread
            t.interrupt();
        } finally {
            pauseLock.unlock();
        }
        
        // we are no longer waiting, so take the task off the paused list
        synchronized (pausedRunnables) {
            if (pausedRunnables.contains(runnable)) {
                pausedRunnables.remove(runnable);
            }
        }
        
        // Checked after the hold ends, so a task removed while it was held still never runs.
        boolean wasRemoved = wasRemoved(r, runnable);
        if(debug) {
        	L.d(String.format("About to execute runnable %s - paused: %s - removed: %s", r, isPaused, wasRemoved));
        }

        // a removed task must not run
        if (wasRemoved) {
            if(debug) {
            	L.d( String.format("Not executing runnable %s - was removed",r) );
            }
            // Throwing here skips the task without calling afterExecute. ThreadPoolExecutor ends
            // this worker and starts a replacement.
            throw new IgnorableRuntimeException("Runnable was removed from queue, preventing execution");
        } else {
            _executedRunnables.put(r, t);
        }
    }

    @Override
    protected void afterExecute(Runnable runnable, Throwable throwable) {
        super.afterExecute(runnable, throwable);
        //grab the thread the runnable was executed in and pass everything on to our
        //shared error handler
        Thread thread = _executedRunnables.remove(runnable);
        ErrorAwareExecutor.handleThrowable(runnable, throwable, thread);
    }

    /**
     * Checks whether this runnable was removed from the executor through
     * {@link #remove(Runnable)}, either directly or through a WeakReference
     * that still points to an equal Runnable.
     * 
     * @param r Runnable to check for removed state
     * @param runnable same Runnable as r that is inside a WeakReference
     * @return True if the Runnable was removed, or if the check failed
     */
    public boolean wasRemoved(Runnable r, WeakReference<Runnable> runnable) {
        synchronized (removedRunnables) {
            boolean removed;
            try {
                // contains(runnable) matches only the same reference object. The loop below
                // catches a removal recorded through another WeakReference to an equal task.
                if (removedRunnables.contains(r) || removedRunnables.contains(runnable)) {
                    removed = true;
                } else {
                    removed = false;
                    for (WeakReference<Runnable> removedRunnable : new ArrayList<WeakReference<Runnable>>(
                            removedRunnables)) {
                        
                        // skip references that have been cleared by the GC
                        if (removedRunnable.get() != null
                                && removedRunnable.get().equals(r)) {
                            removed = true;
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                // treat any failure as removed
                removed = true;
            }
            return removed;
        }
    }

    /**
     * Cancelling the old timer drops its pending resume, so only the latest delay counts. Example:
     * calling with 2000 and then 500 resumes 500 ms after the second call. resumeAfter is in
     * milliseconds; zero or less means no automatic resume.
     */
    public synchronized void pauseAndScheduleResume(int resumeAfter) {

    	if(_previousTimer != null) {
    		_previousTimer.cancel();
    	}

    	// A cancelled Timer cannot schedule again, so each call creates a new one, with its own
    	// thread.
    	_previousTimer = new Timer();
    	
    	L.d("pause");
    	pause();
    	if (resumeAfter > 0) {
    		TimerTask task = new TimerTask() {
				@Override
				public void run() {
					L.d("resume threads after delay");
						// Runs on the Timer thread. resume takes only pauseLock, not this object's
						// monitor.
						PausableThreadPoolExecutor.this.resume();
				}
			};
			_previousTimer.schedule(task, resumeAfter);
    	}
    	
    }

    /**
     * Only sets the flag. Tasks already running carry on, and the next task a worker picks up
     * waits in beforeExecute.
     */
    private void pause() {    
        pauseLock.lock();
        try {
            isPaused = true;
        } finally {
            pauseLock.unlock();
        }
    }

    public void resume() {
    	L.d("resume threads");
        pauseLock.lock();
        try {
            isPaused = false;
            // signalAll rather than signal, because every held worker must recheck isPaused.
            unpaused.signalAll();
        } finally {
            pauseLock.unlock();
        }
    }

    @Override
    public void execute(Runnable command) {
        if(debug) {
        	L.d( String.format("Queueing runnable %s",command) );
        }
        super.execute(command);
    }
    
    /**
     * Method to remove all the paused runnables from the paused runnables list and from the 
     * queue (should there be anything still in the queue) and also to purge the executor. 
     */
    public void removePaused() {
    	synchronized (pausedRunnables) {
    		List<WeakReference<Runnable>> cloneRunnables = new ArrayList<WeakReference<Runnable>>(pausedRunnables);
    		if( debug ) {
    			L.d(String.format("Removing %s paused runnables", cloneRunnables.size()));
    		}
    		// Held tasks have already left the queue, so super.remove finds nothing for them. The
    		// record in removedRunnables is what makes beforeExecute reject them when they wake.
    		for (WeakReference<Runnable> runnable : cloneRunnables) {
    			// remove also records the task in the removedRunnables list so it won't run
    			remove(runnable.get());
    			pausedRunnables.remove(runnable);
    		}
    	}
        // Tasks not yet taken by a worker are removed and recorded as well, so the whole backlog
        // is dropped.
        List<Runnable> cloneQueue = new ArrayList<Runnable>(getQueue());
        if( debug ) {
        	L.d(String.format("Removing %s queued runnables", cloneQueue.size()));
        }
		for (Runnable runnable : cloneQueue) {
			remove(runnable);
		}
		purge(); // drop cancelled tasks from the queue
    }

    @Override
    public boolean remove(Runnable task) {
        synchronized (removedRunnables) {
            // Recorded before super.remove, so a worker that has already taken the task still sees
            // it as removed in beforeExecute.
            removedRunnables.add(new WeakReference<Runnable>(task));
        }
        return super.remove(task);
    }

    /**
     * Thrown from beforeExecute to stop a removed task; the name marks it as expected rather than
     * as a failure.
     */
    public static class IgnorableRuntimeException extends RuntimeException {
        private static final long serialVersionUID = 1L;

        public IgnorableRuntimeException(String message) {
            super(message);
        }

    }

    public static PausableThreadPoolExecutor newPausableFixedThreadPool(int nThreads,
            ThreadFactory factory) {
        return new PausableThreadPoolExecutor(nThreads, factory);
    }

}
