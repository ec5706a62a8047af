/*
 * Exercises TestSafeTracer as initForTests installs it over a MockTracer: the span counts, the map
 * from root span name to trace ids, the per-trace span tree, the disable and enable switch, and
 * the split between debug and non-debug spans. Before each test, a fresh tracer is installed with
 * the global debug toggle on and no context toggle. TestSafeTracer's own records are checked
 * against the spans that the mock finished.
 */
package com.torneno.tracing.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.ContinuableSpan;
import com.torneno.tracing.TestSafeTracer;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.TracingInitializer;
import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TestSafeTracer installed the way an application's tests install it, over a MockTracer.
 */
class TestSafeTracerTest {

  enum Key { ALLOWED }

  enum Event { STARTED }

  private final MockTracer mockTracer = new MockTracer();
  private TestSafeTracer testSafeTracer;

  @BeforeEach
  void switchOnForTests() {
    // A null context toggle keeps TracingHelper's default, which follows the global toggle.
    // Key.ALLOWED is the only registered enum tag key.
    testSafeTracer = TracingInitializer.initForTests(mockTracer, () -> true, null, List.of(Key.ALLOWED));
  }

  @AfterEach
  void leaveEnabled() {
    // Switches recording back on, so a test that disabled it does not leave it off.
    testSafeTracer.enable();
  }

  @Test
  void recordsCountsAndTreeOfEachTrace() {
    assertTrue(TracingHelper.isTestSafeTracer());
    final String traceId;
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      traceId = testSafeTracer.getTraceId();
      try (CloseableSpan child = TracingHelper.createCloseableSpan("child")) {
        TracingHelper.createCloseableSpan("grandchild").close();
      }
      assertEquals("result", TracingHelper.trace("traced", () -> {
        TracingHelper.createCloseableSpan("insideTrace").close();
        return "result";
      }));
      TracingHelper.createCloseableSpan("child").close();
    }
    // There are five non-debug spans: root, two spans named child, grandchild and insideTrace. The
    // span that trace opens for "traced" is not counted here, although the mock's six finished
    // spans include it.
    assertEquals(5, testSafeTracer.getNumberOfNonDebugSpans());
    assertEquals(Map.of("root", 1, "child", 2, "grandchild", 1, "insideTrace", 1),
        testSafeTracer.getNonDebugSpanNameToCountMap());
    assertEquals(Map.of("root", List.of(traceId)), testSafeTracer.getRootSpanNameToTraceIds());
    // The flat map lists spans in the order they were opened and leaves out the span trace opened,
    // so insideTrace comes right after grandchild.
    assertEquals(List.of("root", "child", "grandchild", "insideTrace", "child"),
        testSafeTracer.getTraceStructure().get(traceId).getSpanFlatMap());
    assertEquals(6, mockTracer.finishedSpans().size());
    // A span made from an empty context map starts a new trace, and that trace is recorded as a
    // root under the span's own name.
    try (CloseableSpan request = TracingHelper.createChildSpanFromContext(Map.of(), "request")) {
      assertEquals(List.of(testSafeTracer.getTraceId()), testSafeTracer.getRootSpanNameToTraceIds().get("request"));
    }
  }

  @Test
  void tracedWorkTagsLogsAndContinuableSpansReachTheDelegate() throws Exception {
    final AtomicBoolean ran = new AtomicBoolean();
    try (CloseableSpan root = testSafeTracer.createCloseableSpanWithStartTimestamp("root", 1000L)) {
      assertEquals("supplier", TracingHelper.supplierWithTracingDebug("supplier", () -> "supplier").get());
      assertEquals("callable", TracingHelper.callableWithTracing("callable", () -> "callable").call());
      assertEquals("dangerous", TracingHelper.traceDangerous("dangerous", () -> "dangerous"));
      TracingHelper.traceRunnable("runnable", () -> ran.set(true));
      TracingHelper.setTag(Key.ALLOWED, "value");
      TracingHelper.setTag("number", 1);
      TracingHelper.markAsError();
      TracingHelper.addLog(Event.STARTED);
      // Both checks are true: the global toggle is on, and the null context toggle falls back to
      // it.
      assertTrue(testSafeTracer.isDebugEnabled() && TracingHelper.isDebugEnabled("any"));
      final ContinuableSpan continuable = TracingHelper.createContinuableSpan();
      final Thread thread = new Thread(() -> {
        try (Scope scope = continuable.continueInNewThread()) {
          TracingHelper.traceRunnable("worker", () -> { });
        }
      });
      thread.start();
      thread.join();
    }
    assertTrue(ran.get());
    // Root closes last, so it is the final finished span. The tags, error mark and log set through
    // TracingHelper inside it all landed on it.
    final MockSpan root = mockTracer.finishedSpans().get(mockTracer.finishedSpans().size() - 1);
    assertEquals(1000L, root.startMicros());
    assertEquals(Map.of("ALLOWED", "value", "number", 1, "error", "true"), root.tags());
    assertEquals("STARTED", root.logEntries().get(0).fields().get("event"));
    assertEquals(List.of("supplier", "callable", "dangerous", "runnable", "worker", "root"),
        mockTracer.finishedSpans().stream().map(MockSpan::operationName).toList());
  }

  @Test
  void ifParentWithoutParentHandsBackNoOpSpanAndRecordsNothing() {
    // With no active span, the IfParent form yields a no-op span, and TestSafeTracer records
    // neither a count nor a trace.
    try (CloseableSpan orphan = TracingHelper.createCloseableSpanIfParent("orphan")) {
      assertTrue(orphan.isNoOp());
    }
    assertEquals(0, testSafeTracer.getNumberOfNonDebugSpans());
    assertTrue(testSafeTracer.getTraceStructure().isEmpty());
  }

  @Test
  void disableDropsRecordsAndHandsOutNoOpSpansUntilEnable() {
    TracingHelper.createCloseableSpan("before").close();
    // disable clears everything recorded so far, including the before span.
    testSafeTracer.disable();
    assertEquals(0, testSafeTracer.getNumberOfNonDebugSpans());
    assertTrue(testSafeTracer.getTraceStructure().isEmpty());
    assertTrue(TracingHelper.createCloseableSpan("disabled").isNoOp());
    assertEquals(0, testSafeTracer.getNumberOfNonDebugSpans());
    testSafeTracer.enable();
    TracingHelper.createCloseableSpan("after").close();
    // Only the span made after enable is counted, so records dropped by disable do not return.
    assertEquals(Map.of("after", 1), testSafeTracer.getNonDebugSpanNameToCountMap());
  }

  @Test
  void debugSpansAreCountedApartAndStayOutOfTree() {
    final String traceId;
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      traceId = testSafeTracer.getTraceId();
      try (CloseableSpan debug = TracingHelper.createDebugCloseableSpan("debug")) {
        TracingHelper.createCloseableSpan("underDebug").close();
      }
    }
    // The debug span is counted on its own. underDebug, opened under it, counts as non-debug and
    // follows root directly in the tree.
    assertEquals(1, testSafeTracer.getNumberOfDebugSpans());
    assertEquals(Map.of("debug", 1), testSafeTracer.getDebugSpanNameToCountMap());
    assertEquals(2, testSafeTracer.getNumberOfNonDebugSpans());
    assertEquals(List.of("root", "underDebug"), testSafeTracer.getTraceStructure().get(traceId).getSpanFlatMap());
  }
}
