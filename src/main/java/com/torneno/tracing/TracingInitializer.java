package com.torneno.tracing;

import io.opentracing.Tracer;

import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

/**
 * Switches tracing on: hands the toggles and tag names to TracingHelper and installs the tracer
 * that its static methods delegate to.
 */
public final class TracingInitializer {

  private TracingInitializer() {
    // Prevent instantiation
  }

  /**
   * Installs a SafeTracerImpl over the given Tracer. A null contextDebugToggle keeps TracingHelper's
   * default, which follows debugToggle. Returns the installed tracer, which also offers the members
   * TracingHelper does not forward.
   */
  public static SafeTracer init(Tracer tracer, Supplier<Boolean> debugToggle,
      Function<String, Boolean> contextDebugToggle, List<Enum<?>> tagNames) {
    TracingHelper.setBooleanSupplier(debugToggle);
    if (null != contextDebugToggle) {
      TracingHelper.setContextBooleanSupplier(contextDebugToggle);
    }
    TracingHelper.setTagNames(tagNames);
    final SafeTracer safeTracer = TracingHelper.createSafeTracer(tracer);
    TracingHelper.setWrapper(safeTracer);
    return safeTracer;
  }

  /**
   * Like init, but installs a TestSafeTracer over that SafeTracerImpl, so an application's tests
   * can read the spans it records.
   */
  public static TestSafeTracer initForTests(Tracer tracer, Supplier<Boolean> debugToggle,
      Function<String, Boolean> contextDebugToggle, List<Enum<?>> tagNames) {
    final TestSafeTracer testSafeTracer = new TestSafeTracer(init(tracer, debugToggle, contextDebugToggle, tagNames));
    TracingHelper.setWrapper(testSafeTracer);
    return testSafeTracer;
  }
}
