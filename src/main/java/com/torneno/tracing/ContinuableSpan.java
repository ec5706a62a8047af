package com.torneno.tracing;

/**
 * A span captured on one thread that another thread can make its parent.
 */
public interface ContinuableSpan {
    void continueInNewThread();
}
