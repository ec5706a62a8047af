package com.torneno.tracing;

import io.opentracing.Tracer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Static helper for tracing functions. Delegates to the configured SafeTracer, falling back to a no-op tracer
 * when none has been set.
 */
public final class TracingHelper {

  /**
   * Null until setWrapper is called; getWrapper substitutes the no-op tracer in that case.
   */
  private static SafeTracer tracingWrapper;
  // Debug is disabled by default
  private static Supplier<Boolean> booleanSupplier = () -> false;
  /**
   * Reads booleanSupplier on each call and ignores its argument, so replacing booleanSupplier also
   * changes this default until setContextBooleanSupplier overrides it.
   */
  private static Function<String, Boolean> contextBooleanSupplier = (anyInput) -> booleanSupplier.get();
  // Enum names that are allowed to be used for tag names
  private static List<Enum<?>> tagNames = new ArrayList<>();

  private TracingHelper() {
    // Prevent instantiation
  }


  /**
   * Every method here looks up the wrapper on each call, so a new setWrapper takes effect on the
   * next call and the result is whatever that tracer returns.
   */
  public static <V> Supplier<V> supplierWithTracing(String operationName, Supplier<V> supplier) {
    return getWrapper().supplierWithTracing(operationName, supplier);
  }

  public static <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> supplier) {
    return getWrapper().supplierWithTracingDebug(operationName, supplier);
  }


  public static <V> Callable<V> callableWithTracing(String operationName, Callable<V> callable) {
    return getWrapper().callableWithTracing(operationName, callable);
  }

  public static <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> callable) {
    return getWrapper().callableWithTracingDebug(operationName, callable);
  }

  public static void traceRunnable(String operationName, Runnable runnable) {
    getWrapper().traceRunnable(operationName, runnable);
  }

  public static void traceRunnableDebug(String operationName, Runnable runnable) {
    getWrapper().traceRunnableDebug(operationName, runnable);
  }

  public static <V> V traceDangerous(String operationName, Callable<V> dangerous) throws Exception {
    return getWrapper().traceDangerous(operationName, dangerous);
  }

  public static <V> V traceDangerousDebug(String operationName, Callable<V> dangerous) throws Exception {
    return getWrapper().traceDangerousDebug(operationName, dangerous);
  }

  public static <V> V trace(String operationName, Supplier<V> supplier) {
    return getWrapper().trace(operationName, supplier);
  }

  public static <V> V traceDebug(String operationName, Supplier<V> supplier) {
    return getWrapper().traceDebug(operationName, supplier);
  }

  public static void setTag(String tagKey, Enum<?> tagValue) {
    getWrapper().setTag(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, Enum<?> tagValue) {
    getWrapper().setTagDebug(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, Enum<?> tagValue, String callingContext) {
    getWrapper().setTagDebug(tagKey, tagValue, callingContext);
  }

  public static void setTag(String tagKey, Number tagValue) {
    getWrapper().setTag(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, Number tagValue) {
    getWrapper().setTagDebug(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, Number tagValue, String callingContext) {
    getWrapper().setTagDebug(tagKey, tagValue, callingContext);
  }

  public static void setTag(String tagKey, boolean tagValue) {
    getWrapper().setTag(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, boolean tagValue) {
    getWrapper().setTagDebug(tagKey, tagValue);
  }

  public static void setTagDebug(String tagKey, boolean tagValue, String callingContext) {
    getWrapper().setTagDebug(tagKey, tagValue, callingContext);
  }

  public static void setTag(Enum<?> tagKey, String tagValue) {
    getWrapper().setTag(tagKey, tagValue);
  }

  public static void setTagDebug(Enum<?> tagKey, String tagValue) {
    getWrapper().setTagDebug(tagKey, tagValue);
  }

  public static void setTagDebug(Enum<?> tagKey, String tagValue, String callingContext) {
    getWrapper().setTagDebug(tagKey, tagValue, callingContext);
  }

  public static void markAsError() {
    getWrapper().markAsError();
  }

  public static void markAsErrorDebug() {
    getWrapper().markAsErrorDebug();
  }

  public static void markAsErrorDebug(String callingContext) {
    getWrapper().markAsErrorDebug(callingContext);
  }

  public static void addLog(Enum<?> messageEnum) {
    getWrapper().addLog(messageEnum);
  }

  public static void addLogDebug(Enum<?> messageEnum) {
    getWrapper().addLogDebug(messageEnum);
  }

  public static void addLogDebug(Enum<?> messageEnum, String callingContext) {
    getWrapper().addLogDebug(messageEnum, callingContext);
  }

  public static void addLog(Throwable throwable) {
    getWrapper().addLog(throwable);
  }

  public static void addLogDebug(Throwable throwable) {
    getWrapper().addLogDebug(throwable);
  }

  public static void addLogDebug(Throwable throwable, String callingContext) {
    getWrapper().addLogDebug(throwable, callingContext);
  }

  /**
   * Create a span with the given name through the current tracer.
   * The idiomatic usage of a span is in a try-with-resources statement, e.g.
   *
   * <pre>
   *   try(CloseableSpan span = TracingHelper.createCloseableSpan("name")) {
   *     // Your code here
   *   }
   * </pre>
   *
   * @return the created Span
   */
  public static CloseableSpan createCloseableSpan(String spanName) {
    return getWrapper().createCloseableSpan(spanName);
  }

  /**
   * Creates a no-op span through the current tracer.
   *
   * @return A no-op CloseableSpan
   */
  public static CloseableSpan createCloseableNoopSpan() {
    return getWrapper().createCloseableNoopSpan();
  }

  /**
   * Create a debug span with the given name through the current tracer.
   * The idiomatic usage of a span is in a try-with-resources statement, e.g.
   *
   * <pre>
   *   try(CloseableSpan span = TracingHelper.createDebugCloseableSpan("name")) {
   *     // Your code here
   *   }
   * </pre>
   *
   * @return the created Span
   */
  public static CloseableSpan createDebugCloseableSpan(String spanName) {
    return getWrapper().createDebugCloseableSpan(spanName);
  }

  public static CloseableSpan createDebugCloseableSpan(String spanName, String callingContext) {
    return getWrapper().createDebugCloseableSpan(spanName, callingContext);
  }

  public static CloseableSpan createCloseableSpanIfParent(String spanName) {
    return getWrapper().createCloseableSpanIfParent(spanName);
  }

  public static CloseableSpan createDebugCloseableSpanIfParent(String spanName) {
    return getWrapper().createDebugCloseableSpanIfParent(spanName);
  }

  public static CloseableSpan createDebugCloseableSpanIfParent(String spanName, String callingContext) {
    return getWrapper().createDebugCloseableSpanIfParent(spanName, callingContext);
  }

  /**
   * Takes the current span context, converts it into headers and injects those into the map.
   *
   * @param tracerHeaders Non-null map where the headers of the current span will be injected into
   */
  public static void inject(Map<String, String> tracerHeaders) {
    getWrapper().inject(tracerHeaders);
  }

  public static void injectTextMap(Map<String, String> tracerHeaders) {
    getWrapper().injectTextMap(tracerHeaders);
  }

  /**
   * The fallback is stored, so the no-op tracer stays in place until setWrapper installs another;
   * setWrapper(null) brings the fallback back on the next call.
   */
  private static SafeTracer getWrapper() {
    if (tracingWrapper == null) {
      tracingWrapper = NoOpSafeTracer.INSTANCE;
    }
    return tracingWrapper;
  }

  /**
   * Package-private, so only code in com.torneno.tracing can install the tracer that every
   * static method here uses.
   */
  static void setWrapper(SafeTracer safeTracer) {
    tracingWrapper = safeTracer;
  }

  static void setTagNames(List<Enum<?>> tagNames) {
    TracingHelper.tagNames = tagNames;
  }

  /**
   * Package-private like setWrapper; the default context supplier reads this field at call time,
   * so it follows the new supplier as well.
   */
  static void setBooleanSupplier(Supplier<Boolean> booleanSupplier) {
    TracingHelper.booleanSupplier = booleanSupplier;
  }

  static void setContextBooleanSupplier(Function<String, Boolean> booleanSupplier) {
    contextBooleanSupplier = booleanSupplier;
  }

  /**
   * Builds the real tracer over the given Tracer from the toggles and tag names held here.
   */
  static SafeTracer createSafeTracer(Tracer tracer) {
    return new SafeTracerImpl(tracer, booleanSupplier, contextBooleanSupplier, tagNames);
  }

  public static ContinuableSpan createContinuableSpan() {
    return getWrapper().createContinuableSpan();
  }

  public static ContinuableSpan createDebugContinuableSpan() {
    return getWrapper().createDebugContinuableSpan();
  }

  public static ContinuableSpan createDebugContinuableSpan(String callingContext) {
    return getWrapper().createDebugContinuableSpan(callingContext);
  }

  /**
   * The carrier must hold a span context the installed tracer can extract; with TestSafeTracer
   * this also requires a SafeTracerImpl delegate.
   */
  public static CloseableSpan createChildSpanFromContext(Map<String, String> carrier, String spanName) {
    return getWrapper().createChildSpanFromContext(carrier, spanName);
  }

  public static CloseableSpan createCloseableSpanWithoutParent(String spanName) {
    return getWrapper().createCloseableSpanWithoutParent(spanName);
  }

  /**
   * Answered by the installed tracer; the suppliers held in this class are not consulted here.
   */
  public static boolean isDebugEnabled(String callingContext) {
    return getWrapper().isDebugEnabled(callingContext);
  }

  /**
   * False when no tracer has been set, because the no-op fallback is not a TestSafeTracer.
   */
  public static boolean isTestSafeTracer() {
    return getWrapper() instanceof TestSafeTracer;
  }

}
