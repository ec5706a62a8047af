package com.torneno.tracing;

/**
 * A span handed out by the SafeTracer span factories. Meant for try-with-resources: close() ends
 * the span and throws no checked exception.
 */
public interface CloseableSpan extends AutoCloseable {
    @Override
    void close();

    boolean isNoOp();
}
