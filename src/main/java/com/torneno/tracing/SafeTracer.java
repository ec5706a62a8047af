package com.torneno.tracing;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * Most operations come in three overloads: a plain form, a Debug form and a Debug form that also
 * takes a debugLabel.
 */
public interface SafeTracer {
    <V> Supplier<V> supplierWithTracing(String spanName, Supplier<V> supplier);
    <V> Supplier<V> supplierWithTracingDebug(String spanName, Supplier<V> supplier);
    <V> Supplier<V> supplierWithTracingDebug(String spanName, Supplier<V> supplier, String debugLabel);
    <V> Callable<V> callableWithTracing(String spanName, Callable<V> callable);
    <V> Callable<V> callableWithTracingDebug(String spanName, Callable<V> callable);
    <V> Callable<V> callableWithTracingDebug(String spanName, Callable<V> callable, String debugLabel);
    /**
     * Runnable gives no result and cannot throw checked exceptions, so use traceDangerous when the
     * work throws checked ones.
     */
    void traceRunnable(String spanName, Runnable r);
    void traceRunnableDebug(String spanName, Runnable r);
    void traceRunnableDebug(String spanName, Runnable r, String debugLabel);
    boolean inActiveSpan();
    <V> V traceDangerous(String spanName, Callable<V> callable) throws Exception;
    <V> V traceDangerousDebug(String spanName, Callable<V> callable) throws Exception;
    <V> V traceDangerousDebug(String spanName, Callable<V> callable, String debugLabel) throws Exception;
    <V> V trace(String spanName, Supplier<V> s);
    <V> V traceDebug(String spanName, Supplier<V> s);
    <V> V traceDebug(String spanName, Supplier<V> s, String debugLabel);
    /**
     * Tag values may be an enum, a number or a boolean under a String key, or a String under an
     * enum key. There is no String-to-String form.
     */
    void setTag(String tag, Enum<?> value);
    void setTagDebug(String tag, Enum<?> value);
    void setTagDebug(String tag, Enum<?> value, String debugLabel);
    void setTag(String tag, Number value);
    void setTagDebug(String tag, Number value);
    void setTagDebug(String tag, Number value, String debugLabel);
    void setTag(String tag, boolean value);
    void setTagDebug(String tag, boolean value);
    void setTagDebug(String tag, boolean value, String debugLabel);
    void setTag(Enum<?> tag, String value);
    void setTagDebug(Enum<?> tag, String value);
    void setTagDebug(Enum<?> tag, String value, String debugLabel);
    /**
     * The span factories below say they must be guarded by this check or wrapped in a Debug
     * method.
     */
    boolean isDebugEnabled();
    boolean isDebugEnabled(String debugLabel);
    void markAsError();
    void markAsErrorDebug();
    void markAsErrorDebug(String debugLabel);
    /**
     * Log entries are named only by an enum constant or a Throwable. Free text is not accepted.
     */
    void addLog(Enum<?> event);
    void addLogDebug(Enum<?> name);
    void addLogDebug(Enum<?> name, String debugLabel);
    void addLog(Throwable throwable);
    void addLogDebug(Throwable throwable);
    void addLogDebug(Throwable throwable, String debugLabel);

    //use when you want to control the End of the Observation of a Span
    CloseableSpan createCloseableSpan(String name);

    //for situations where you have to do things optionally with sub spans, ensures close is always called
    CloseableSpan createCloseableNoopSpan();

    // FOR INTERNAL USE ONLY. DO NOT ADD A SPAN TO TRACE UNLESS YOU KNOW WHAT YOU'RE DOING
    // SPANS ARE EXPENSIVE, ALWAYS DEBUG SPANS WITH ISDEBUGENABLED OR ELSE WRAP WITH DEBUG WRAPPER METHOD.
    CloseableSpan createCloseableSpanIfParent(String name);

    // FOR INTERNAL USE ONLY. DO NOT ADD A SPAN TO TRACE UNLESS YOU KNOW WHAT YOU'RE DOING
    // SPANS ARE EXPENSIVE, ALWAYS DEBUG SPANS WITH ISDEBUGENABLED OR ELSE WRAP WITH DEBUG WRAPPER METHOD.
    CloseableSpan createCloseableSpanWithStartTimestamp(String name, long startTimestampMicroseconds);

    // FOR INTERNAL USE ONLY. DO NOT ADD A SPAN TO TRACE UNLESS YOU KNOW WHAT YOU'RE DOING
    // SPANS ARE EXPENSIVE, ALWAYS DEBUG SPANS WITH ISDEBUGENABLED OR ELSE WRAP WITH DEBUG WRAPPER METHOD.
    CloseableSpan createCloseableSpanWithStartTimestampIfParent(String name, long startTimestampMicroseconds);

    // FOR INTERNAL USE ONLY. DO NOT ADD A SPAN TO TRACE UNLESS YOU KNOW WHAT YOU'RE DOING
    // SPANS ARE EXPENSIVE, ALWAYS DEBUG SPANS WITH ISDEBUGENABLED OR ELSE WRAP WITH DEBUG WRAPPER METHOD.
    CloseableSpan createDebugCloseableSpan(String name);
    CloseableSpan createDebugCloseableSpan(String name, String debugLabel);

    // FOR INTERNAL USE ONLY. DO NOT ADD A SPAN TO TRACE UNLESS YOU KNOW WHAT YOU'RE DOING
    // SPANS ARE EXPENSIVE, ALWAYS DEBUG SPANS WITH ISDEBUGENABLED OR ELSE WRAP WITH DEBUG WRAPPER METHOD.
    CloseableSpan createDebugCloseableSpanIfParent(String name);
    CloseableSpan createDebugCloseableSpanIfParent(String name, String debugLabel);

    String getTraceId();
    String getTraceAndSpanId();

    //use this to continue tracing across threads
    ContinuableSpan createContinuableSpan();

    //Only use these if you know what you're doing.
    ContinuableSpan createDebugContinuableSpan();
    ContinuableSpan createDebugContinuableSpan(String debugLabel);

    /**
     * This returns nothing, so any entries reach the caller only through the given map, which must
     * be modifiable.
     */
    void inject(Map<String, String> headers);

    /**
     * Like inject, output can only come back through the given map.
     */
    void injectTextMap(Map<String, String> textMap);

    CloseableSpan createChildSpanFromContext(Map<String, String> context, String spanName);

    //Only use if you want to create no-parent span.
    CloseableSpan createCloseableSpanWithoutParent(String name);

    String getActiveSpanId();

    /**
     * This is a boxed Boolean, so unboxing it directly throws NullPointerException if an
     * implementation returns null.
     */
    Boolean isNoOpSafeTracer();
}
