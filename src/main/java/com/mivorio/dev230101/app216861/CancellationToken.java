package com.mivorio.dev230101.app216861;

/**
 * Lets the main thread stop a cache read or write running on a worker thread.
 */
public class CancellationToken {
    /**
     * Volatile so the worker thread sees a cancel set on the main thread; nothing resets it.
     */
    private volatile boolean cancelled;

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
