package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopScopeManager;

/**
 * Represents a span that you can pass around to connect threads together in a trace.
 */
public class ContinuableSpanImpl implements ContinuableSpan {
    private final Tracer tracer;
    private final Span span;

    /**
     * The span may be null, for example when it was captured while no span was active. In that
     * case continuing does nothing.
     */
    public ContinuableSpanImpl(final Tracer tracer, final Span span) {
        this.tracer = tracer;
        this.span = span;
    }

    /**
     * Continues the trace in a potentially new thread. You pass around a ContinuableSpan and then
     * you can continue in a new thread.
     */
    public Scope continueInNewThread() {
        if (null != this.span && null != this.tracer) {
            // The span stays active on the calling thread until the caller closes the returned scope.
            return this.tracer.scopeManager().activate(this.span);
        }
        return NoopScopeManager.NoopScope.INSTANCE;
    }
}
