/*
 * One shared cached pool runs the speed-test tasks: it creates threads as needed and reuses idle
 * ones, with no upper bound.
 */
package com.wellebex.servicegmu.rpc.dns;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Threads for the speed tests. */
public class RealTimeThreadPool {
    private static final RealTimeThreadPool INSTANCE = new RealTimeThreadPool();
    /**
     * Idle threads end after the cached pool's keep-alive, so a quiet pool holds no threads.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public static RealTimeThreadPool getInstance() {
        return INSTANCE;
    }

    public void execute(Runnable runnable) {
        executor.execute(runnable);
    }
}
