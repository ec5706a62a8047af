package com.torneno.tracing;

import io.opentracing.Scope;

/**
 * A span captured on one thread that another thread can make its parent.
 */
public interface ContinuableSpan {
    /**
     * Close the returned scope when the work on this thread ends.
     */
    Scope continueInNewThread();
}
