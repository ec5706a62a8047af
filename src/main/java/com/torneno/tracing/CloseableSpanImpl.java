/*
 * Ties a span's scope and its ids in the SLF4J MDC to one closeable object. The constructor saves
 * any spanId and traceId already in the MDC and writes the new span's ids. close deactivates the
 * scope, finishes the span, removes the ids it added and puts the saved ones back.
 */
package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.Span;

import org.slf4j.MDC;

public class CloseableSpanImpl implements CloseableSpan {
    private static final String SPAN_ID = "spanId";
    private static final String TRACE_ID = "traceId";

    private final Span span;
    private final Scope scope;
    private final String existingSpanIdInMDC;
    private final String existingTraceIdInMDC;
    private MDC.MDCCloseable traceMdcCloseable;
    private MDC.MDCCloseable spanMdcCloseable;

    public CloseableSpanImpl(
            final Span span,
            final Scope scope) {
        this.span = span;
        this.scope = scope;

        this.existingSpanIdInMDC = MDC.get(SPAN_ID);
        this.existingTraceIdInMDC = MDC.get(TRACE_ID);
        // A span without a context leaves the MDC untouched.

        if (null == span.context()) {
            return;
        }

        final String spanId = span.context().toSpanId();
        final String traceId = span.context().toTraceId();
        if (spanId != null && !spanId.isEmpty()) {
            // Stored values carry the key as a prefix: span id abc is stored as spanId=abc.
            this.spanMdcCloseable = MDC.putCloseable(SPAN_ID, SPAN_ID + "=" + spanId);
        }
        if (traceId != null && !traceId.isEmpty()) {
            this.traceMdcCloseable = MDC.putCloseable(TRACE_ID, TRACE_ID + "=" + traceId);
        }
    }

    @Override
    public void close() {
        this.scope.close();
        this.span.finish();

        if (null != this.spanMdcCloseable) {
            this.spanMdcCloseable.close();
        }

        if (null != this.traceMdcCloseable) {
            this.traceMdcCloseable.close();
        }

        // Restoring must come after closing the MDCCloseables, because closing one removes its
        // key. Saved values are written back as they were, and an empty saved value is not
        // restored.
        if (null != this.existingSpanIdInMDC && !this.existingSpanIdInMDC.isEmpty()) {
            MDC.put(SPAN_ID, this.existingSpanIdInMDC);
        }

        if (null != this.existingTraceIdInMDC && !this.existingTraceIdInMDC.isEmpty()) {
            MDC.put(TRACE_ID, this.existingTraceIdInMDC);
        }
    }

    @Override
    public boolean isNoOp() {
        return false;
    }
}
