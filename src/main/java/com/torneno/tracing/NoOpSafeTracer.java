/*
 * Implements SafeTracer so that code written against the tracer interface runs with tracing
 * switched off: the work still executes, but nothing is recorded. Wrapping methods hand back the
 * very Supplier or Callable they were given, while the trace, traceDangerous and traceRunnable
 * families call the work at once on the caller's thread. Tag, log, error-marking and inject
 * methods ignore their arguments. Span factories return the shared NoOpCloseableSpan or
 * NoOpContinuableSpan singletons, id getters return null, and debug checks report false. The class
 * has no fields besides INSTANCE.
 */
package com.torneno.tracing;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

public class NoOpSafeTracer implements SafeTracer {

  /**
   * The only instance, since the constructor is private; every caller reuses this one object.
   */
  public static final NoOpSafeTracer INSTANCE = new NoOpSafeTracer();
  
  private NoOpSafeTracer() {
  }
  
  
  @Override
  public <V> Supplier<V> supplierWithTracing(String operationName, Supplier<V> wrappedDecoratedFunction) {
    // Returns the argument itself rather than a wrapper, so the result is the same object as the
    // input and operationName is unused; a null supplier comes back as null.
    return wrappedDecoratedFunction;
  }
  

  @Override
  public <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> wrappedDecoratedFunction) {
    return wrappedDecoratedFunction;
  }

  @Override
  public <V> Supplier<V> supplierWithTracingDebug(String operationName, Supplier<V> wrappedDecoratedFunction, String callingContext) {
    return wrappedDecoratedFunction;
  }


  @Override
  public <V> Callable<V> callableWithTracing(String operationName, Callable<V> wrappedDecoratedFunction) {
    return wrappedDecoratedFunction;
  }

  @Override
  public <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> wrappedDecoratedFunction) {
    return wrappedDecoratedFunction;
  }

  @Override
  public <V> Callable<V> callableWithTracingDebug(String operationName, Callable<V> wrappedDecoratedFunction, String callingContext) {
    return wrappedDecoratedFunction;
  }

  @Override
  public void traceRunnable(String operationName, Runnable runnable) {
    // Runs synchronously on the calling thread, so any RuntimeException from the runnable reaches
    // the caller unchanged, and a null runnable throws NullPointerException.
    runnable.run();
  }

  @Override
  public void traceRunnableDebug(String operationName, Runnable runnable) {
    runnable.run();
  }

  @Override
  public void traceRunnableDebug(String operationName, Runnable runnable, String callingContext) {
    runnable.run();
  }


  /**
   * False because this tracer never opens a span, so callers checking for a current span always
   * see none.
   */
  @Override
  public boolean inActiveSpan() {
    return false;
  }


  @Override
  public <V> V traceDangerous(String operationName, Callable<V> callable) throws Exception {
    // Any checked exception from the callable propagates as declared by throws Exception; nothing
    // is caught, logged or recorded.
    return callable.call();
  }

  @Override
  public <V> V traceDangerousDebug(String operationName, Callable<V> callable) throws Exception {
    return callable.call();
  }

  @Override
  public <V> V traceDangerousDebug(String operationName, Callable<V> callable, String callingContext) throws Exception {
    return callable.call();
  }

  
  @Override
  public <V> V trace(String operationName, Supplier<V> func) {
    // Calls the supplier immediately and returns its value; for example, trace("load", () -> 42)
    // returns 42 with no span around it.
    return func.get();
  }

  @Override
  public <V> V traceDebug(String operationName, Supplier<V> func) {
    return func.get();
  }

  @Override
  public <V> V traceDebug(String operationName, Supplier<V> func, String callingContext) {
    return func.get();
  }


  /**
   * Every setTag and setTagDebug overload discards both name and value, with no checking of the
   * tag name.
   */
  @Override
  public void setTag(String tagName, Enum<?> tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, Enum<?> tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, Enum<?> tagValue, String callingContext) {

  }
  
  @Override
  public void setTag(String tagName, Number tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, Number tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, Number tagValue, String callingContext) {

  }
  
  @Override
  public void setTag(String tagName, boolean tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, boolean tagValue) {

  }

  @Override
  public void setTagDebug(String tagName, boolean tagValue, String callingContext) {

  }
  
  @Override
  public void setTag(Enum<?> allowableTagKey, String tagValue) {
  }

  @Override
  public void setTagDebug(Enum<?> allowableTagKey, String tagValue) {
  }

  @Override
  public void setTagDebug(Enum<?> allowableTagKey, String tagValue, String callingContext) {
  }
  
  /**
   * False for every callingContext, so callers that guard debug-only work on this check skip that
   * work.
   */
  @Override
  public boolean isDebugEnabled() {
    return false;
  }

  @Override
  public boolean isDebugEnabled(String callingContext) {
    return false;
  }
  
  @Override
  public void markAsError() {
  }

  @Override
  public void markAsErrorDebug() {
  }

  @Override
  public void markAsErrorDebug(String callingContext) {
  }
    
  @Override
  public void addLog(Enum<?> logName) {
  }

  @Override
  public void addLogDebug(Enum<?> logName) {
  }

  @Override
  public void addLogDebug(Enum<?> logName, String callingContext) {
  }
  

  @Override
  public void addLog(Throwable t) {
  }

  @Override
  public void addLogDebug(Throwable t) {
  }

  @Override
  public void addLogDebug(Throwable t, String callingContext) {
  }

  /**
   * Every closeable-span factory returns the one shared NoOpCloseableSpan, whose close is empty,
   * so closing it many times or from nested try blocks has no effect; names and start timestamps
   * are ignored.
   */
  @Override
  public CloseableSpan createCloseableSpan(String operationName) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createCloseableNoopSpan() {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createCloseableSpanIfParent(String operationName) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createCloseableSpanWithStartTimestamp(String operationName, long startTimeMicroSec) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createCloseableSpanWithStartTimestampIfParent(String operationName, long startTimeMicroSec) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createDebugCloseableSpan(String operationName) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createDebugCloseableSpan(String operationName, String callingContext) {
    return NoOpCloseableSpan.INSTANCE;
  }
  

  @Override
  public CloseableSpan createDebugCloseableSpanIfParent(String operationName) {
    return NoOpCloseableSpan.INSTANCE;
  }

  @Override
  public CloseableSpan createDebugCloseableSpanIfParent(String operationName, String callingContext) {
    return NoOpCloseableSpan.INSTANCE;
  }

  /**
   * Null rather than an empty string, so callers that dereference or format the id need a null
   * check.
   */
  @Override
  public String getTraceId() {
    return null;
  }

  @Override
  public String getTraceAndSpanId() {
    return null;
  }

  /**
   * Returns the shared NoOpContinuableSpan, whose continueInNewThread yields a scope that does
   * nothing when closed.
   */
  @Override
  public ContinuableSpan createContinuableSpan() {
    return NoOpContinuableSpan.INSTANCE;
  }

  @Override
  public ContinuableSpan createDebugContinuableSpan() {
    return NoOpContinuableSpan.INSTANCE;
  }

  @Override
  public ContinuableSpan createDebugContinuableSpan(String callingContext) {
    return NoOpContinuableSpan.INSTANCE;
  }
  
  /**
   * Nothing is written into the map, so it holds exactly the entries the caller put there.
   */
  @Override
  public void inject(Map<String, String> headers) {

  }

  @Override
  public void injectTextMap(Map<String, String> headers) {

  }

  /**
   * The headers are never read, so no parent context is taken from them.
   */
  @Override
  public CloseableSpan createChildSpanFromContext(Map<String, String> headers, String operationName) {
    // Null rather than NoOpCloseableSpan.INSTANCE; try-with-resources accepts a null resource
     return null;
  }

  @Override
  public CloseableSpan createCloseableSpanWithoutParent(String operationName) {
    // Null rather than NoOpCloseableSpan.INSTANCE; try-with-resources accepts a null resource
    return null;
  }

  /**
   * Null, matching getTraceId, since no span exists to have an id.
   */
  @Override
  public String getActiveSpanId() {
    return null;
  }

  /**
   * The literal true is autoboxed to Boolean.TRUE for the boxed return type.
   */
  @Override
  public Boolean isNoOpSafeTracer() {
    return true;
  }
}
