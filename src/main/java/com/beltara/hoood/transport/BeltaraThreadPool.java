package com.beltara.hoood.transport;

import android.graphics.Bitmap;

import com.beltara.hoood.BeltaraHoood;
import com.beltara.hoood.util.BeltaraLogUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class implements a work queue with an ExecutorService.
 */
public class BeltaraThreadPool {

    private static final String TAG = BeltaraThreadPool.class.getSimpleName();
    /**
     * Pool work queue
     */
    private ExecutorService mPoolExecutor;
    /**
     * Singleton
     */
    private static BeltaraThreadPool mPool;

    /**
     * Returns the singleton BeltaraThreadPool object, creating it if needed.
     */
    public static synchronized BeltaraThreadPool getInstance() {
        if (mPool == null) {
            mPool = new BeltaraThreadPool();
        }
        return mPool;
    }

    /**
     * Creates a fixed-sized thread pool.
     */
    public BeltaraThreadPool() {
        BeltaraLogUtils.i(TAG, "pool size: " + Runtime.getRuntime().availableProcessors());
        // One worker per processor reported when the pool is built; 8 cores give 8 threads. Extra
        // tasks wait in the executor's queue.
        this.mPoolExecutor = Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors());
    }

    /**
     * Adds a Runnable task to the thread pool.
     *
     * @param task A Runnable task to run.
     */
    public synchronized void add(Runnable task) {
	    try {
            // Tasks run only once getInstance() has set the singleton. Before that they are
            // dropped without error, even on an instance built directly.
            if (mPool != null) {
                this.mPoolExecutor.execute(task);
            }
	    } catch (Exception e) {
	        e.printStackTrace();
            // A rejected or failed submission sets BeltaraHoood.mSendUser.
            if (!BeltaraHoood.mSendUser) {
                BeltaraHoood.mSendUser = true;
            }
	    }
    }

    /**
     * Submits a value-returning task for execution and
     * returns a Future representing the pending results of the task.
     *
     * @param task A Callable task to return an object.
     * @return A Future representing pending completion of the task.
     */
    public synchronized Future<Bitmap> add(Callable<Bitmap> task) {
        try {
            if (mPool != null) {
                return this.mPoolExecutor.submit(task);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null when the singleton is unset or submit throws, so callers must check the result.
        return null;
    }
}
