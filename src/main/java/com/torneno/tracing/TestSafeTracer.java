/*
 * Wraps another SafeTracer and records what test code needs to check about the spans it creates.
 * The plain span-creation methods, apart from the start-timestamp ones, count spans by name and
 * build one tree of span names per trace id from the trace, span and parent ids the delegate
 * reports. The debug variants only count their spans, and every other method forwards to the
 * delegate unchanged. A static enabled flag, shared by all instances, turns recording and span
 * creation off; the records themselves are plain per-instance maps and counters that the getters
 * expose directly.
 */
package com.torneno.tracing;

import io.opentracing.SpanContext;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.logging.Logger;

public class TestSafeTracer implements SafeTracer {

  private static final Logger LOG = Logger.getLogger(TestSafeTracer.class.getName());
  /**
   * Does the real tracing; trace and span ids are read back from it around each span creation.
   */
  private final SafeTracer delegate;

  // Keys off of span name, values are the span counts
  private final Map<String, Integer> nonDebugSpanNameToCountMap = new HashMap<>();
  /**
   * Debug spans are counted here only and never enter the trace structure.
   */
  private final Map<String, Integer> debugSpanNameToCountMap = new HashMap<>();
  /**
   * Running totals; each equals the sum of the values in its name-to-count map.
   */
  private int numberOfNonDebugSpans = 0;
  private int numberOfDebugSpans = 0;
  /**
   * Parent id given to a span that starts a trace; recordSpanStructure starts a new trace holder
   * when it sees this marker.
   */
  private static String ROOT_SPAN_PLACEHOLDER = "ROOT";
  /**
   * Static, so enable() or disable() on any instance turns recording on or off for every instance,
   * while the recorded data stays per instance.
   */
  private static AtomicBoolean IS_ENABLED = new AtomicBoolean(true);
  /**
   * One holder per trace id; a later root span with the same trace id replaces the earlier holder.
   */
  private final Map<String, TestTraceHolder> traceStructure = new HashMap<>();
  /**
   * Lists trace ids in the order their roots were recorded; a trace id can appear more than once
   * if it starts a holder again.
   */
  private final Map<String, List<String>> rootSpanNameToTraceIds = new HashMap<>();
  /**
   * Captured once here; createChildSpanFromContext instead asks the delegate again on each call.
   */
  private final boolean isNoOpTestSafeTracer;

  /**
   * The delegate must be non-null, and its isNoOpSafeTracer() result is unboxed, so a null Boolean
   * would throw NullPointerException.
   */
  public TestSafeTracer(SafeTracer delegate) {
    this.delegate = delegate;
    isNoOpTestSafeTracer = delegate.isNoOpSafeTracer();
    if (isNoOpTestSafeTracer) {
      LOG.warning("Test tracer initialized with NoOp Delegate");
    }
  }

  /**
   * Resets recorded data only; the shared enabled flag keeps its value.
   */
  public void clear() {
    this.nonDebugSpanNameToCountMap.clear();
    this.debugSpanNameToCountMap.clear();
    this.numberOfDebugSpans = 0;
    this.numberOfNonDebugSpans = 0;
    this.traceStructure.clear();
    this.rootSpanNameToTraceIds.clear();
  }

  public void enable() {
    IS_ENABLED.set(true);
    LOG.warning("Test tracer enabled");
  }

  /**
   * The flag goes off for all instances, but only this instance's records are cleared.
   */
  public void disable() {
    IS_ENABLED.set(false);
    clear();
    LOG.warning("Test tracer disabled and cache cleared");
  }

  @Override
  public CloseableSpan createCloseableSpan(String spanName) {
    // When disabled, the delegate is not called at all and the shared no-op span comes back.
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }

    String parentTraceId;
    String parentSpanId;
    CloseableSpan span;

    // Order matters: inside an active span, the parent ids are read before the new span is
    // created. With no active span, the span is created first, so getTraceId reports the trace it
    // starts and the parent becomes the root marker.
    if (delegate.inActiveSpan()) {
      parentTraceId = delegate.getTraceId();
      parentSpanId = delegate.getActiveSpanId();
      span = delegate.createCloseableSpan(spanName);
    } else {
      span = delegate.createCloseableSpan(spanName);
      parentTraceId = delegate.getTraceId();
      parentSpanId = ROOT_SPAN_PLACEHOLDER;
    }

    // Read after creation, relying on the delegate having made the new span the active one.
    String spanId = delegate.getActiveSpanId();

    recordBaseNonDebugSpanMetrics(spanName);
    recordSpanStructure(spanName, parentTraceId, spanId, parentSpanId);
    // The wrapper carries the name for tests; spans it wraps report isNoOp() as false.
    return new TestCloseableSpan(span, spanName);
  }

  @Override
  public CloseableSpan createCloseableNoopSpan() {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }

    return delegate.createCloseableNoopSpan();
  }

  @Override
  public CloseableSpan createChildSpanFromContext(Map<String, String> spanContextMap, String spanName) {
    // Checks the delegate directly rather than the cached isNoOpTestSafeTracer flag.
    if (!IS_ENABLED.get() || delegate.isNoOpSafeTracer()) {
      return NoOpCloseableSpan.INSTANCE;
    }

    // Requires the delegate to be a SafeTracerImpl; any other delegate throws ClassCastException
    // here. The parent ids come from the carrier map, not from the active span. A map without a
    // trace context extracts null; the span then follows the active span or starts a trace.
    SpanContext extractedContext = ((SafeTracerImpl) delegate)
        .getTracer()
        .extract(Format.Builtin.TEXT_MAP, new TextMapAdapter(spanContextMap));
    // Parent span id, in order of preference: the extracted context, then the active span, then
    // the root marker. It is computed before the span is created, since creation changes the
    // active span.
    String parentSpanId = null != extractedContext ? extractedContext.toSpanId()
        : delegate.inActiveSpan() ? delegate.getActiveSpanId() : ROOT_SPAN_PLACEHOLDER;
    CloseableSpan span = delegate.createChildSpanFromContext(spanContextMap, spanName);
    // Without an extracted context this is read after creation, so it is the active trace or the
    // one the new span just started.
    String parentTraceId = null != extractedContext ? extractedContext.toTraceId() : delegate.getTraceId();
    String spanId = delegate.getActiveSpanId();

    recordBaseNonDebugSpanMetrics(spanName);
    recordSpanStructure(spanName, parentTraceId, spanId, parentSpanId);
    return new TestCloseableSpan(span, spanName);
  }

  @Override
  public CloseableSpan createCloseableSpanIfParent(String spanName) {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }

    // Both parent ids are read before creation; with no active span the parent span id is null.
    String parentTraceId = delegate.getTraceId();
    String parentSpanId = delegate.inActiveSpan() ? delegate.getActiveSpanId() : null;
    CloseableSpan span = delegate.createCloseableSpanIfParent(spanName);
    // When the delegate opens no span, nothing is recorded and the delegate's span is returned
    // without the wrapper.
    if (span.isNoOp()) {
      return span;
    }

    String spanId = delegate.getActiveSpanId();

    recordBaseNonDebugSpanMetrics(spanName);
    recordSpanStructure(spanName, parentTraceId, spanId, parentSpanId);
    return new TestCloseableSpan(span, spanName);
  }

  /**
   * Forwards without the enabled check and without recording, so these spans appear in no count or
   * tree.
   */
  public CloseableSpan createCloseableSpanWithStartTimestamp(String spanName, long startTimestamp) {
    return delegate.createCloseableSpanWithStartTimestamp(spanName, startTimestamp);
  }

  public CloseableSpan createCloseableSpanWithStartTimestampIfParent(String spanName, long startTimestamp) {
    return delegate.createCloseableSpanWithStartTimestampIfParent(spanName, startTimestamp);
  }

  @Override
  public CloseableSpan createDebugCloseableSpan(String spanName) {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }
    // Debug spans are counted only; their ids are not stored, so a later span whose parent is a
    // debug span is attached under the trace's root.
    CloseableSpan closeableSpan = delegate.createDebugCloseableSpan(spanName);
    recordBaseDebugSpanMetrics(spanName);
    return new TestCloseableSpan(closeableSpan, spanName);
  }

  @Override
  public CloseableSpan createDebugCloseableSpan(String spanName, String callingContext) {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }
    CloseableSpan closeableSpan = delegate.createDebugCloseableSpan(spanName, callingContext);
    recordBaseDebugSpanMetrics(spanName);
    return new TestCloseableSpan(closeableSpan, spanName);
  }

  @Override
  public CloseableSpan createDebugCloseableSpanIfParent(String spanName) {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }
    CloseableSpan closeableSpan = delegate.createDebugCloseableSpanIfParent(spanName);
    // Counts only a real span, but the result is wrapped even when it is the delegate's no-op
    // span.
    if (!closeableSpan.isNoOp()) {
      recordBaseDebugSpanMetrics(spanName);
    }
    return new TestCloseableSpan(closeableSpan, spanName);
  }

  @Override
  public CloseableSpan createCloseableSpanWithoutParent(String spanName) {
    // Records the span metadata regardless of the enabled flag or a no-op delegate
    CloseableSpan span = delegate.createCloseableSpanWithoutParent(spanName);
    // Read after creation, so this is the id of the trace the new span starts.
    String parentTraceId = delegate.getTraceId();
    String parentSpanId = ROOT_SPAN_PLACEHOLDER;
    String spanId = delegate.getActiveSpanId();

    recordBaseNonDebugSpanMetrics(spanName);
    recordSpanStructure(spanName, parentTraceId, spanId, parentSpanId);

    // Unlike the other creators, the delegate's span is returned without a TestCloseableSpan
    // wrapper.
    return span;
  }

  @Override
  public CloseableSpan createDebugCloseableSpanIfParent(String spanName, String callingContext) {
    if (!IS_ENABLED.get() || isNoOpTestSafeTracer) {
      return NoOpCloseableSpan.INSTANCE;
    }
    CloseableSpan closeableSpan = delegate.createDebugCloseableSpanIfParent(spanName, callingContext);
    if (!closeableSpan.isNoOp()) {
      recordBaseDebugSpanMetrics(spanName);
    }
    return new TestCloseableSpan(closeableSpan, spanName);
  }

  /**
   * Example: creating "db" twice and "http" once leaves the map as db=2, http=1 and the total at
   * 3.
   */
  private void recordBaseNonDebugSpanMetrics(String spanName) {
    numberOfNonDebugSpans++;
    nonDebugSpanNameToCountMap.put(spanName, nonDebugSpanNameToCountMap.getOrDefault(spanName, 0) + 1);
  }

  private void recordBaseDebugSpanMetrics(String spanName) {
    numberOfDebugSpans++;
    debugSpanNameToCountMap.put(spanName, debugSpanNameToCountMap.getOrDefault(spanName, 0) + 1);
  }

  private void recordSpanStructure(
      String spanName,
      String traceId,
      String spanId,
      String parentSpanId) {
    // A new trace holder is started in three cases: a null trace id (HashMap accepts it as a key),
    // a root-marker parent, or a trace id not seen before. For example, a span opened inside a
    // trace begun through createCloseableSpanWithStartTimestamp becomes the root of a new holder,
    // because that trace was never recorded.
    if (traceId == null || parentSpanId.equals(ROOT_SPAN_PLACEHOLDER) || !traceStructure.containsKey(traceId)) {
      // create a new one
      traceStructure.put(traceId, new TestTraceHolder(traceId, spanName, spanId));
      // getOrDefault with a fresh list, then put, creates the list on first use for this root
      // name.
      List<String> traceIds = rootSpanNameToTraceIds.getOrDefault(spanName, new ArrayList<>());
      traceIds.add(traceId);
      rootSpanNameToTraceIds.put(spanName, traceIds);
      return;
    }
    // The trace is known and the parent is a real span id, so the span joins the existing tree.
    TestTraceHolder traceHolder = traceStructure.get(traceId);
    // A span whose parent was never recorded (a wrapper or debug span) hangs under the trace's root.
    traceHolder.addNewChildSpan(spanName, spanId, parentSpanId);
  }

  /**
   * Returns the live map, so later spans and clear() change what a caller already holds; the other
   * getters behave the same way.
   */
  public Map<String, Integer> getNonDebugSpanNameToCountMap() {
    return nonDebugSpanNameToCountMap;
  }

  public Map<String, Integer> getDebugSpanNameToCountMap() {
    return debugSpanNameToCountMap;
  }

  public Map<String, List<String>> getRootSpanNameToTraceIds() {
    return rootSpanNameToTraceIds;
  }

  public int getNumberOfNonDebugSpans() {
    return numberOfNonDebugSpans;
  }

  public int getNumberOfDebugSpans() {
    return numberOfDebugSpans;
  }

  public Map<String, TestTraceHolder> getTraceStructure() {
    return traceStructure;
  }

  /**
   * Inner class tying a delegate span to the name it was created with, so tests can read the name
   * back.
   */
  public class TestCloseableSpan implements CloseableSpan {

    private final CloseableSpan delegateSpan;
    private final String spanName;

    public TestCloseableSpan(CloseableSpan delegateSpan, String spanName) {
      this.delegateSpan = delegateSpan;
      this.spanName = spanName;
    }

    public String getSpanName() {
      return spanName;
    }

    @Override
    public void close() {
      // Closing only closes the delegate span; nothing is recorded at close time.
      delegateSpan.close();
    }

    @Override
    public boolean isNoOp() {
      // Returns false even when the wrapped span is the delegate's no-op span.
      return false;
    }
  }

  @Override
  public String getTraceId() {
    return delegate.getTraceId();
  }

  @Override
  public String getTraceAndSpanId() {
    return delegate.getTraceAndSpanId();
  }

  @Override
  public ContinuableSpan createContinuableSpan() {
    return delegate.createContinuableSpan();
  }

  @Override
  public ContinuableSpan createDebugContinuableSpan() {
    return delegate.createDebugContinuableSpan();
  }

  @Override
  public ContinuableSpan createDebugContinuableSpan(String callingContext) {
    return delegate.createDebugContinuableSpan(callingContext);
  }

  @Override
  public void inject(Map<String, String> tracerHeaders) {
    delegate.inject(tracerHeaders);
  }

  @Override
  public void injectTextMap(Map<String, String> tracerHeaders) {
    delegate.injectTextMap(tracerHeaders);
  }

  @Override
  public String getActiveSpanId() {
    return delegate.getActiveSpanId();
  }

  @Override
  public Boolean isNoOpSafeTracer() {
    // Reports false even when the delegate is a no-op tracer.
    return false;
  }


  // Start Tracing Function Wrappers
  @Override
  public <V> Supplier<V> supplierWithTracing(String operationName, Supplier<V> supplier) {
    // The wrapping helpers below forward straight to the delegate, so this class records nothing
    // for the spans they open.
    return delegate.supplierWithTracing(operationName, supplier);
  }

  @Override
  public <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> supplier) {
    return delegate.supplierWithTracingDebug(operationName, supplier);
  }

  public <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> supplier, String callingContext) {
    return delegate.supplierWithTracingDebug(operationName, supplier, callingContext);
  }

  @Override
  public <V> Callable<V> callableWithTracing(String operationName, Callable<V> callable) {
    return delegate.callableWithTracing(operationName, callable);
  }

  @Override
  public <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> callable) {
    return delegate.callableWithTracingDebug(operationName, callable);
  }

  public <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> callable, String callingContext) {
    return delegate.callableWithTracingDebug(operationName, callable, callingContext);
  }

  @Override
  public void traceRunnable(String operationName, Runnable runnable) {
    delegate.traceRunnable(operationName, runnable);
  }

  @Override
  public void traceRunnableDebug(String operationName, Runnable runnable) {
    delegate.traceRunnableDebug(operationName, runnable);
  }

  public void traceRunnableDebug(String operationName, Runnable runnable, String callingContext) {
    delegate.traceRunnableDebug(operationName, runnable, callingContext);
  }

  @Override
  public boolean inActiveSpan() {
    return delegate.inActiveSpan();
  }

  @Override
  public <V> V traceDangerous(String operationName, Callable<V> dangerous) throws Exception {
    return delegate.traceDangerous(operationName, dangerous);
  }

  @Override
  public <V> V traceDangerousDebug(String operationName, Callable<V> dangerous) throws Exception {
    return delegate.traceDangerousDebug(operationName, dangerous);
  }

  public <V> V traceDangerousDebug(String operationName, Callable<V> dangerous, String callingContext) throws Exception {
    return delegate.traceDangerousDebug(operationName, dangerous, callingContext);
  }

  @Override
  public <V> V trace(String operationName, Supplier<V> supplier) {
    return delegate.trace(operationName, supplier);
  }

  @Override
  public <V> V traceDebug(String operationName, Supplier<V> supplier) {
    return delegate.traceDebug(operationName, supplier);
  }

  public <V> V traceDebug(String operationName, Supplier<V> supplier, String callingContext) {
    return delegate.traceDebug(operationName, supplier, callingContext);
  }

  @Override
  public void setTag(String tagKey, Enum<?> tagValue) {
    delegate.setTag(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, Enum<?> tagValue) {
    delegate.setTagDebug(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, Enum<?> tagValue, String callingContext) {
    delegate.setTagDebug(tagKey, tagValue, callingContext);
  }

  @Override
  public void setTag(String tagKey, Number tagValue) {
    delegate.setTag(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, Number tagValue) {
    delegate.setTagDebug(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, Number tagValue, String callingContext) {
    delegate.setTagDebug(tagKey, tagValue, callingContext);
  }

  @Override
  public void setTag(String tagKey, boolean tagValue) {
    delegate.setTag(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, boolean tagValue) {
    delegate.setTagDebug(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(String tagKey, boolean tagValue, String callingContext) {
    delegate.setTagDebug(tagKey, tagValue, callingContext);
  }

  @Override
  public void setTag(Enum<?> tagKey, String tagValue) {
    delegate.setTag(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(Enum<?> tagKey, String tagValue) {
    delegate.setTagDebug(tagKey, tagValue);
  }

  @Override
  public void setTagDebug(Enum<?> tagKey, String tagValue, String callingContext) {
    delegate.setTagDebug(tagKey, tagValue, callingContext);
  }

  public boolean isDebugEnabled() {
    return delegate.isDebugEnabled();
  }

  @Override
  public boolean isDebugEnabled(String callingContext) {
    return delegate.isDebugEnabled(callingContext);
  }

  @Override
  public void markAsError() {
    delegate.markAsError();
  }

  @Override
  public void markAsErrorDebug() {
    delegate.markAsErrorDebug();
  }

  @Override
  public void markAsErrorDebug(String callingContext) {
    delegate.markAsErrorDebug(callingContext);
  }

  @Override
  public void addLog(Enum<?> messageEnum) {
    delegate.addLog(messageEnum);
  }

  @Override
  public void addLogDebug(Enum<?> messageEnum) {
    delegate.addLogDebug(messageEnum);
  }

  @Override
  public void addLogDebug(Enum<?> messageEnum, String callingContext) {
    delegate.addLogDebug(messageEnum, callingContext);
  }

  @Override
  public void addLog(Throwable throwable) {
    delegate.addLog(throwable);
  }

  @Override
  public void addLogDebug(Throwable throwable) {
    delegate.addLogDebug(throwable);
  }

  @Override
  public void addLogDebug(Throwable throwable, String callingContext) {
    delegate.addLogDebug(throwable, callingContext);
  }

  /**
   * Node of a recorded trace tree; children are kept in the order they were added.
   */
  public static class TestSpanHolder {

    String name;
    String spanId;
    List<TestSpanHolder> children = new ArrayList<>();

    TestSpanHolder(String name, String spanId) {
      this.name = name;
      this.spanId = spanId;
    }

    void addChild(TestSpanHolder child) {
      children.add(child);
    }

    public String getSpanId() {
      return spanId;
    }
  }

  /**
   * Tree for one trace id, rooted at the span that started that trace holder.
   */
  public static class TestTraceHolder {

    String traceId;
    TestSpanHolder rootSpan;

    TestTraceHolder(String traceId, String rootSpanName, String spanId) {
      this.traceId = traceId;
      this.rootSpan = new TestSpanHolder(rootSpanName, spanId);
    }

    /**
     * Depth-first search from the root; it returns the first span with the given id, or null when
     * the id is absent.
     */
    public TestSpanHolder findSpan(String spanId) {
      return findSpanRecursive(rootSpan, spanId);
    }

    /**
     * Example: with root A (id 1), adding B with parent 1 gives A the child [B]; adding C with
     * parent 9, an id not in the tree, gives [B, C].
     */
    public void addNewChildSpan(String spanName, String spanId, String parentSpanId) {
      TestSpanHolder parentSpan = findSpan(parentSpanId);
      (null == parentSpan ? rootSpan : parentSpan).addChild(new TestSpanHolder(spanName, spanId));
    }

    private TestSpanHolder findSpanRecursive(TestSpanHolder span, String spanId) {
      // Pre-order check with equals, so when span ids repeat, the first match in depth-first order
      // wins.
      if (span.getSpanId().equals(spanId)) {
        return span;
      }

      for (TestSpanHolder child : span.children) {
        TestSpanHolder result = findSpanRecursive(child, spanId);
        if (result != null) {
          return result;
        }
      }
      return null;
    }

    /**
     * Produces a flat list of all span names in the trace hierarchy, starting from the root span.
     *
     * @return List of span names in the trace hierarchy
     */
    public List<String> getSpanFlatMap() {
      List<String> flatMap = new ArrayList<>();
      collectSpanNames(rootSpan, flatMap);
      return flatMap;
    }

    /**
     * Pre-order walk: a root A with children B (which has child D) and C yields [A, B, D, C].
     */
    private void collectSpanNames(TestSpanHolder span, List<String> flatMap) {
      if (span == null) {
        return;
      }

      flatMap.add(span.name);

      for (TestSpanHolder child : span.children) {
        collectSpanNames(child, flatMap);
      }
    }
  }
}
