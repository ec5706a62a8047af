/*
 * Wraps an OpenTracing Tracer so callers can add spans, tags, logs and context propagation around
 * the tracer's active span. Most tag, log and wrap operations first look up the active span and
 * fall back to doing nothing, or to running the work untraced, when there is none. The Debug
 * variants first consult a global toggle or a per-context function. Tags keyed by an enum must be
 * listed in allowedTagKeys. The CloseableSpan factories start a span, activate it and hand it to
 * CloseableSpanImpl, which the caller must close to deactivate it, finish it and restore the MDC.
 */
package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.Span;
import io.opentracing.SpanContext;
import io.opentracing.Tracer;
import io.opentracing.noop.NoopSpan;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import io.opentracing.tag.Tags;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

final class SafeTracerImpl implements SafeTracer {
    private final Tracer tracer;
    /**
     * Read on every Debug call, so a changing value switches debug tracing at runtime.
     */
    private final Supplier<Boolean> debugToggleSupplier;
    /**
     * Maps a calling context to a debug decision; a true result enables debug for that context
     * even when the global toggle is off.
     */
    private final Function<String, Boolean> debugContextToggleSupplier;
    /**
     * Only consulted by setTag(Enum, String); matching uses equals, which for enum constants is
     * identity.
     */
    private final List<Enum<?>> allowedTagKeys;

    /**
     * With no allowed keys, setTag(Enum, String) throws UndeclaredTagException for every key.
     */
    public SafeTracerImpl(final Tracer tracer) {
        this(tracer, () -> false, null, Collections.emptyList());
    }

    public SafeTracerImpl(final Tracer tracer, final Supplier<Boolean> debugToggleSupplier) {
        this(tracer, debugToggleSupplier, null, Collections.emptyList());
    }

    public SafeTracerImpl(final Tracer tracer, final List<Enum<?>> allowedTagKeys) {
        this(tracer, () -> false, null, allowedTagKeys);
    }

    public SafeTracerImpl(final Tracer tracer, final Supplier<Boolean> debugToggleSupplier, final List<Enum<?>> allowedTagKeys) {
        this(tracer, debugToggleSupplier, null, allowedTagKeys);
    }

    public SafeTracerImpl(final Tracer tracer, final Supplier<Boolean> debugToggleSupplier,
                          final Function<String, Boolean> debugContextToggleSupplier, final List<Enum<?>> allowedTagKeys) {
        this.tracer = tracer;
        this.debugToggleSupplier = debugToggleSupplier;
        this.allowedTagKeys = allowedTagKeys;

        // Without a context function, every context falls back to the global toggle, so
        // isDebugEnabled(context) reads the toggle twice when it is false.
        if (null == debugContextToggleSupplier) {
            this.debugContextToggleSupplier = anyInput -> this.debugToggleSupplier.get();
        } else {
            this.debugContextToggleSupplier = debugContextToggleSupplier;
        }
    }

    @Override
    public <V> Supplier<V> supplierWithTracing(final String operationName, final Supplier<V> supplier) {
        // The active span is checked when the wrapper is built, not when it runs. A supplier
        // wrapped outside any span stays untraced even if it later runs inside one.
        if (null == this.tracer.activeSpan()) {
            return supplier;
        } else {
            return () -> {
                // buildSpan makes the new span a child of whatever span is active when the wrapper
                // is invoked, which may differ from the span seen at wrap time.
                final Span span = this.tracer.buildSpan(operationName).start();
                // The scope is closed before the finally block finishes the span, and the span is
                // finished even if the supplier throws.
                try (final Scope ignored = this.tracer.scopeManager().activate(span)) {
                    return supplier.get();
                } finally {
                    span.finish();
                }
            };
        }
    }

    @Override
    public <V> Supplier<V> supplierWithTracingDebug(final String operationName, final Supplier<V> supplier) {
        // The debug decision is also fixed at wrap time; flipping the toggle later does not change
        // an already returned supplier.
        if (isDebugEnabled()) {
            return this.supplierWithTracing(operationName, supplier);
        } else {
            return supplier;
        }
    }

    public <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> supplier, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.supplierWithTracing(operationName, supplier);
        } else {
            return supplier;
        }
    }

    @Override
    public <V> Callable<V> callableWithTracing(final String operationName, final Callable<V> callable) {
        // Same wrap-time check as supplierWithTracing; checked exceptions from the callable reach
        // whoever calls the returned Callable.
        if (null == this.tracer.activeSpan()) {
            return callable;
        } else {
            return () -> {
                final Span span = this.tracer.buildSpan(operationName).start();
                try (final Scope ignored = this.tracer.scopeManager().activate(span)) {
                    return callable.call();
                } finally {
                    span.finish();
                }
            };
        }
    }

    public <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> callable, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.callableWithTracing(operationName, callable);
        } else {
            return callable;
        }
    }

    @Override
    public <V> Callable<V> callableWithTracingDebug(final String operationName, final Callable<V> callable) {
        if (isDebugEnabled()) {
            return this.callableWithTracing(operationName, callable);
        } else {
            return callable;
        }
    }

    @Override
    public void traceRunnable(final String operationName, final Runnable action) {
        // Unlike the wrapping methods, this checks for an active span at call time and runs the
        // action right away.
        if (null == this.tracer.activeSpan()) {
            action.run();
        } else {
            final Span span = this.tracer.buildSpan(operationName).start();
            try (final Scope ignored = this.tracer.scopeManager().activate(span)) {
                action.run();
            } finally {
                span.finish();
            }
        }
    }

    @Override
    public void traceRunnableDebug(final String operationName, final Runnable action) {
        if (isDebugEnabled()) {
            this.traceRunnable(operationName, action);
        } else {
            action.run();
        }
    }

    public void traceRunnableDebug(String operationName, Runnable action, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.traceRunnable(operationName, action);
        } else {
            action.run();
        }
    }

    @Override
    public boolean inActiveSpan() {
        // A NoopSpan is not treated as a parent, so after createCloseableNoopSpan the IfParent
        // factories return the no-op closeable.
        return this.tracer.activeSpan() != null && !(this.tracer.activeSpan() instanceof NoopSpan);
    }

    @Override
    public <V> V traceDangerous(final String operationName, final Callable<V> callable) throws Exception {
        // Builds the wrapper and calls it at once, so the active span check and the call happen
        // together; exceptions from the callable propagate unchanged.
        return this.callableWithTracing(operationName, callable).call();
    }

    @Override
    public <V> V traceDangerousDebug(final String operationName, final Callable<V> callable) throws Exception {
        if (isDebugEnabled()) {
            return this.callableWithTracing(operationName, callable).call();
        } else {
            return callable.call();
        }
    }

    public <V> V traceDangerousDebug(String operationName, Callable<V> callable, String callingContext) throws Exception {
        if (isDebugEnabled(callingContext)) {
            return this.callableWithTracing(operationName, callable).call();
        } else {
            return callable.call();
        }
    }

    @Override
    public <V> V trace(final String operationName, final Supplier<V> supplier) {
        // Same as traceDangerous for a Supplier, which cannot throw checked exceptions.
        return this.supplierWithTracing(operationName, supplier).get();
    }

    @Override
    public <V> V traceDebug(final String operationName, final Supplier<V> supplier) {
        if (isDebugEnabled()) {
            return this.supplierWithTracing(operationName, supplier).get();
        } else {
            return supplier.get();
        }
    }

    public <V> V traceDebug(String operationName, Supplier<V> supplier, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.supplierWithTracing(operationName, supplier).get();
        } else {
            return supplier.get();
        }
    }

    @Override
    public void setTag(final String key, final Enum<?> value) {
        // Tag calls without an active span are silently ignored; the enum is stored by its name(),
        // so a null value throws NullPointerException only when a span is active.
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            span.setTag(key, value.name());
        }
    }

    @Override
    public void setTagDebug(final String key, final Enum<?> value) {
        if (isDebugEnabled()) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(String key, Enum<?> value, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTag(final String key, final Number value) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            span.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(final String key, final Number value) {
        if (isDebugEnabled()) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(String key, Number value, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTag(final String key, final boolean value) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            span.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(final String key, final boolean value) {
        if (isDebugEnabled()) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(String key, boolean value, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTag(final Enum<?> key, final String value) {
        // The key check runs before the active span lookup, so an unregistered key throws even
        // when no span is active.
        if (!this.allowedTagKeys.contains(key)) {
            throw new UndeclaredTagException("The following String tag key is not registered: " + key.name());
        } else {
            final Span span = this.getTracer().activeSpan();
            if (null != span) {
                // The tag key is the enum constant's name(): constant USER_ID becomes key
                // "USER_ID".
                span.setTag(key.name(), value);
            }
        }
    }

    @Override
    public void setTagDebug(final Enum<?> key, final String value) {
        if (isDebugEnabled()) {
            this.setTag(key, value);
        }
    }

    @Override
    public void setTagDebug(Enum<?> key, String value, String callingContext) {
        if (this.isDebugEnabled(callingContext)) {
            this.setTag(key, value);
        }
    }

    public boolean isDebugEnabled() {
        // The Boolean is unboxed, so a supplier returning null throws NullPointerException.
        return this.debugToggleSupplier.get();
    }

    @Override
    public boolean isDebugEnabled(String callingContext) {
        // The context function wins first: if it returns true for "billing", debug is on for that
        // context even though the global toggle is off; otherwise the global toggle decides.
        if (this.debugContextToggleSupplier.apply(callingContext)) {
            return true;
        }
        return this.isDebugEnabled();
    }

    @Override
    public void markAsError() {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            // The error tag is set to the string "true", not a boolean.
            span.setTag("error", "true");
        }
    }

    @Override
    public void markAsErrorDebug() {
        if (isDebugEnabled()) {
            this.markAsError();
        }
    }

    @Override
    public void markAsErrorDebug(String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.markAsError();
        }
    }
    
    @Override
    public void addLog(final Enum<?> value) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            span.log(value.name());
        }
    }

    @Override
    public void addLogDebug(final Enum<?> value) {
        if (isDebugEnabled()) {
            this.addLog(value);
        }
    }

    @Override
    public void addLogDebug(Enum<?> value, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.addLog(value);
        }
    }

    @Override
    public void addLog(final Throwable throwable) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            // The logged text is the flattened stack, without the exception message.
            span.log(ExceptionWithoutCausesPrinter.printStack(throwable));
        }
    }

    @Override
    public void addLogDebug(final Throwable throwable) {
        if (isDebugEnabled()) {
            this.addLog(throwable);
        }
    }

    @Override
    public void addLogDebug(Throwable throwable, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            this.addLog(throwable);
        }
    }

    @Override
    public CloseableSpan createCloseableSpan(final String spanName) {
        // The new span becomes a child of any active span and is activated right away. It stays
        // active until the returned CloseableSpan is closed.
        final Span span = this.tracer.buildSpan(spanName).start();
        final Scope scope = this.tracer.scopeManager().activate(span);
        return new CloseableSpanImpl(span, scope);
    }

    @Override
    public CloseableSpan createCloseableNoopSpan() {
        final Span span = NoopSpan.INSTANCE;
        // Activates a NoopSpan so code that checks inActiveSpan sees no parent while it is open;
        // closing still restores the scope and MDC.
        final Scope scope = this.tracer.scopeManager().activate(span);
        return new CloseableSpanImpl(span, scope);
    }

    @Override
    public CloseableSpan createCloseableSpanIfParent(final String spanName) {
        // Without a real parent nothing is started, which avoids opening new root spans.
        if (inActiveSpan()) {
            return createCloseableSpan(spanName);
        }
        return NoOpCloseableSpan.INSTANCE;
    }

    public CloseableSpan createCloseableSpanWithStartTimestamp(final String spanName, final long startTimestamp) {
        // OpenTracing start timestamps are in microseconds since the epoch.
        final Span span = this.tracer.buildSpan(spanName).withStartTimestamp(startTimestamp).start();
        final Scope scope = this.tracer.scopeManager().activate(span);
        return new CloseableSpanImpl(span, scope);
    }

    public CloseableSpan createCloseableSpanWithStartTimestampIfParent(final String spanName, final long startTimestamp) {
        if (inActiveSpan()) {
            return createCloseableSpanWithStartTimestamp(spanName, startTimestamp);
        }
        return NoOpCloseableSpan.INSTANCE;
    }

    @Override
    public CloseableSpan createDebugCloseableSpan(final String spanName) {
        // The debug factories return the shared NoOpCloseableSpan when debug is off, so callers
        // can close the result in either case.
        if (isDebugEnabled()) {
            return this.createCloseableSpan(spanName);
        } else {
            return NoOpCloseableSpan.INSTANCE;
        }
    }

    @Override
    public CloseableSpan createDebugCloseableSpan(String spanName, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.createCloseableSpan(spanName);
        } else {
            return NoOpCloseableSpan.INSTANCE;
        }
    }

    @Override
    public CloseableSpan createDebugCloseableSpanIfParent(final String spanName) {
        if (isDebugEnabled()) {
            return this.createCloseableSpanIfParent(spanName);
        } else {
            return NoOpCloseableSpan.INSTANCE;
        }
    }

    @Override
    public CloseableSpan createDebugCloseableSpanIfParent(String spanName, String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.createCloseableSpanIfParent(spanName);
        } else {
            return NoOpCloseableSpan.INSTANCE;
        }
    }

    @Override
    public String getTraceId() {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            final SpanContext spanContext = span.context();
            final String traceId = spanContext.toTraceId();
            // Returns null when no span is active or the trace id is null or empty.
            if (null != traceId && !traceId.isEmpty()) {
                return traceId;
            }
        }
        return null;
    }

    @Override
    public String getTraceAndSpanId() {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            final SpanContext spanContext = span.context();
            final String traceId = spanContext.toTraceId();
            final String spanId = spanContext.toSpanId();
            if (null != traceId && !traceId.isEmpty() && spanId != null && !spanId.isEmpty()) {
                // Result is traceId:spanId, for example trace abc and span 12 give "abc:12"; null
                // unless both ids are non-empty.
                return traceId + ":" + spanId;
            }
        }
        return null;
    }

    @Override
    public ContinuableSpan createContinuableSpan() {
        // Captures whatever span is active now, possibly null; continueInNewThread then returns a
        // no-op scope.
        return new ContinuableSpanImpl(this.tracer, this.tracer.activeSpan());
    }

    @Override
    public ContinuableSpan createDebugContinuableSpan() {
        if (isDebugEnabled()) {
            return this.createContinuableSpan();
        } else {
            return NoOpContinuableSpan.INSTANCE;
        }
    }

    @Override
    public ContinuableSpan createDebugContinuableSpan(String callingContext) {
        if (isDebugEnabled(callingContext)) {
            return this.createContinuableSpan();
        } else {
            return NoOpContinuableSpan.INSTANCE;
        }
    }

    @Override
    public void inject(final Map<String, String> tracerHeaders) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            final SpanContext spanContext = span.context();
            // TextMapAdapter writes into the caller's map, so the headers appear in tracerHeaders
            // itself; nothing is written when no span is active.
            this.tracer.inject(spanContext, Format.Builtin.HTTP_HEADERS, new TextMapAdapter(tracerHeaders));
        }
    }

    @Override
    public void injectTextMap(final Map<String, String> tracerHeaders) {
        final Span span = this.getTracer().activeSpan();
        if (null != span) {
            final SpanContext spanContext = span.context();
            // Same as inject but uses the TEXT_MAP format, which pairs with the extraction in
            // createChildSpanFromContext.
            this.tracer.inject(spanContext, Format.Builtin.TEXT_MAP, new TextMapAdapter(tracerHeaders));
        }
    }

    @Override
    public CloseableSpan createChildSpanFromContext(final Map<String, String> spanContextMap, final String spanName) {
        // Extracts the parent span context from the map
        final SpanContext extractedContext = this.tracer.extract(Format.Builtin.TEXT_MAP, new TextMapAdapter(spanContextMap));
        // The extracted remote context becomes the parent. The span kind is tagged as server, and
        // a follows_from reference points at the local active span only when inActiveSpan is true.
        Span childSpan = this.tracer
                      .buildSpan(spanName)
                      .asChildOf(extractedContext)
                      .withTag(Tags.SPAN_KIND.getKey(), "server")
                      .addReference("follows_from", this.inActiveSpan() ? this.tracer.activeSpan().context() : null)
                      .start();
        final Scope scope = this.tracer.scopeManager().activate(childSpan);
        return new CloseableSpanImpl(childSpan, scope);
    }

    @Override
    public CloseableSpan createCloseableSpanWithoutParent(final String spanName) {
        // The trace id must be read before the new span is activated; afterwards getTraceId would
        // return the new span's own trace.
        final String parentTraceId = this.getTraceId();

        // ignoreActiveSpan starts a new trace, and the parentTraceId tag keeps the link to the old
        // trace for correlation.
        final Span span = this.tracer.buildSpan(spanName).ignoreActiveSpan().start();
        final Scope scope = this.tracer.scopeManager().activate(span);

        if (null != parentTraceId && !parentTraceId.isEmpty()) {
            span.setTag("parentTraceId", parentTraceId);
        }
        return new CloseableSpanImpl(span, scope);
    }

    protected Tracer getTracer() {
        return this.tracer;
    }

    @Override
    public String getActiveSpanId() {
        // Assumes an active span with a context; with none, activeSpan() returns null and this
        // call throws NullPointerException.
        return this.tracer.activeSpan().context().toSpanId();
    }

    @Override
    public Boolean isNoOpSafeTracer() {
        return false;
    }
}
