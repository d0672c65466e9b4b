/*
 * Shares one Platform whose executor posts each runnable to a Handler on the main looper, so
 * callbacks run on the main thread in posting order.
 */
package com.wellebex.servicegmu.rpc.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/** Runs rpc callbacks on the main thread. */
public class Platform {
    private static final Platform PLATFORM = new Platform();
    private final Executor mainThreadExecutor = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Always queues, even when called on the main thread, so the runnable never runs
            // inline.
            handler.post(runnable);
        }
    };

    public static Platform get() {
        return PLATFORM;
    }

    public Executor defaultCallbackExecutor() {
        return mainThreadExecutor;
    }

    public void execute(Runnable runnable) {
        defaultCallbackExecutor().execute(runnable);
    }
}
