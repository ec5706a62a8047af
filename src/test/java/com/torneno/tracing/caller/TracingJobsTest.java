/*
 * Drives the TracingHelper and SafeTracer API from outside the package over a MockTracer and
 * checks what reaches the mock's finished spans: parent links, tags, logs, ids, MDC entries and
 * propagated contexts. Before each test, init runs again with three settings: a global debug
 * toggle read from an AtomicBoolean that starts false, a context toggle that is true only for
 * "on", and Key.ALLOWED as the only registered tag key. The mock lists spans in the order they
 * finished, so in every asserted name list children come before their parents.
 */
package com.torneno.tracing.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.ContinuableSpan;
import com.torneno.tracing.ExceptionWithoutCausesPrinter;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.TracingInitializer;
import com.torneno.tracing.UndeclaredTagException;
import io.opentracing.Scope;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import io.opentracing.propagation.Format;
import io.opentracing.propagation.TextMapAdapter;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.slf4j.MDC;

/**
 * The jobs of the library as a caller outside the package uses them, over a MockTracer.
 */
class TracingJobsTest {

  enum Key { ALLOWED, UNREGISTERED }

  enum Event { STARTED }

  private final MockTracer mockTracer = new MockTracer();
  private final AtomicBoolean debug = new AtomicBoolean();
  private SafeTracer safeTracer;

  @BeforeEach
  void switchOn() {
    // The context toggle "on"::equals makes the context checks true for "on" even while the global
    // toggle is off.
    safeTracer = TracingInitializer.init(mockTracer, debug::get, "on"::equals, List.of(Key.ALLOWED));
  }

  /**
   * Gives the operation names of the finished spans, in the order the mock finished them.
   */
  private List<String> names() {
    return mockTracer.finishedSpans().stream().map(MockSpan::operationName).toList();
  }

  /**
   * Gives the first finished span with that name. orElseThrow fails the test when there is none.
   */
  private MockSpan finished(String name) {
    return mockTracer.finishedSpans().stream().filter(span -> span.operationName().equals(name)).findFirst().orElseThrow();
  }

  @Test
  void initInstallsRealTracerThatTracingHelperReaches() {
    assertFalse(safeTracer.isNoOpSafeTracer());
    assertFalse(TracingHelper.isTestSafeTracer());
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      assertFalse(root.isNoOp());
      TracingHelper.setTag(Key.ALLOWED, "value");
    }
    assertEquals(List.of("root"), names());
    assertEquals("value", finished("root").tags().get("ALLOWED"));
    assertFalse(TracingHelper.isDebugEnabled("any"));
    debug.set(true);
    // isDebugEnabled reads the supplier on each call, so flipping the AtomicBoolean takes effect
    // without running init again.
    assertTrue(TracingHelper.isDebugEnabled("any"));
  }

  @Test
  void tracedWorkIsChildOfActiveSpanAndPassesResultOn() throws Exception {
    final AtomicBoolean ran = new AtomicBoolean();
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      assertEquals("trace", TracingHelper.trace("trace", () -> "trace"));
      assertEquals("supplier", TracingHelper.supplierWithTracing("supplier", () -> "supplier").get());
      assertEquals("callable", TracingHelper.callableWithTracing("callable", () -> "callable").call());
      TracingHelper.traceRunnable("runnable", () -> ran.set(true));
      assertEquals("dangerous", TracingHelper.traceDangerous("dangerous", () -> "dangerous"));
    }
    assertTrue(ran.get());
    assertEquals(List.of("trace", "supplier", "callable", "runnable", "dangerous", "root"), names());
    // Each traced form opened its span as a child of the active root, as the parent ids show.
    for (final String name : List.of("trace", "supplier", "callable", "runnable", "dangerous")) {
      assertEquals(finished("root").context().spanId(), finished(name).parentId());
    }
  }

  @Test
  void noChildSpanWithoutActiveSpan() throws Exception {
    assertEquals("trace", TracingHelper.trace("trace", () -> "trace"));
    TracingHelper.traceRunnable("runnable", () -> { });
    assertEquals("dangerous", TracingHelper.traceDangerous("dangerous", () -> "dangerous"));
    // With no active span, the traced forms still run the work and return its result, but they
    // open no span.
    assertTrue(mockTracer.finishedSpans().isEmpty());
  }

  @Test
  void spanFinishedAndExceptionPassedOnWhenWorkThrows() {
    final IOException checked = new IOException("checked");
    final IllegalStateException unchecked = new IllegalStateException("unchecked");
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      final String rootId = safeTracer.getActiveSpanId();
      // Checked and unchecked exceptions both reach the caller as the same instance. The span of
      // each is still finished, and root is active again afterwards.
      assertSame(checked, assertThrows(IOException.class, () -> TracingHelper.traceDangerous("dangerous", () -> {
        throw checked;
      })));
      assertSame(unchecked, assertThrows(IllegalStateException.class, () -> TracingHelper.trace("trace", () -> {
        throw unchecked;
      })));
      assertEquals(rootId, safeTracer.getActiveSpanId());
    }
    assertEquals(List.of("dangerous", "trace", "root"), names());
  }

  /**
   * Calls each debug form that takes no context once. Whether each one opens a span or writes a
   * tag or log depends on the global toggle at the time of the call.
   */
  private void callDebugForms() throws Exception {
    TracingHelper.traceDebug("traceDebug", () -> 1);
    TracingHelper.supplierWithTracingDebug("supplierDebug", () -> 1).get();
    TracingHelper.callableWithTracingDebug("callableDebug", () -> 1).call();
    TracingHelper.traceRunnableDebug("runnableDebug", () -> { });
    TracingHelper.traceDangerousDebug("dangerousDebug", () -> 1);
    TracingHelper.createDebugCloseableSpan("closeableDebug").close();
    TracingHelper.createDebugCloseableSpanIfParent("ifParentDebug").close();
    TracingHelper.setTagDebug("number", 1);
    TracingHelper.markAsErrorDebug();
    TracingHelper.addLogDebug(Event.STARTED);
  }

  @Test
  void debugFormsFollowGlobalAndContextToggles() throws Exception {
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      callDebugForms();
      // The global toggle is off, so callDebugForms left nothing behind. Only the forms given
      // context "on" act, so only contextDebug and the context tag reach the mock.
      assertFalse(safeTracer.isDebugEnabled());
      assertFalse(TracingHelper.isDebugEnabled("off"));
      assertTrue(TracingHelper.isDebugEnabled("on"));
      TracingHelper.setTagDebug("context", true, "on");
      TracingHelper.setTagDebug("otherContext", true, "off");
      TracingHelper.createDebugCloseableSpan("contextDebug", "on").close();
    }
    assertEquals(List.of("contextDebug", "root"), names());
    assertEquals(Map.of("context", true), finished("root").tags());
    // reset empties the mock's finished spans, so the second half lists only its own.
    mockTracer.reset();

    debug.set(true);
    assertTrue(safeTracer.isDebugEnabled());
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      callDebugForms();
    }
    // With the global toggle on, every debug form acts. Each traced form finishes a span, the
    // IfParent form finds root as its parent, and the tag, error mark and log land on root.
    assertEquals(List.of("traceDebug", "supplierDebug", "callableDebug", "runnableDebug", "dangerousDebug",
        "closeableDebug", "ifParentDebug", "root"), names());
    assertEquals(Map.of("number", 1, "error", "true"), finished("root").tags());
    assertEquals(1, finished("root").logEntries().size());
  }

  @Test
  void tagsActiveSpanAndRefusesUnregisteredEnumKey() {
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      // An enum used as a tag value is stored as its name, and tags keyed by a string need no
      // registration.
      TracingHelper.setTag("enum", Event.STARTED);
      TracingHelper.setTag("number", 42);
      TracingHelper.setTag("flag", true);
      TracingHelper.setTag(Key.ALLOWED, "value");
    }
    assertEquals(Map.of("enum", "STARTED", "number", 42, "flag", true, "ALLOWED", "value"), finished("root").tags());
    // An enum key missing from the list given to init is refused with UndeclaredTagException, here
    // even outside any span.
    assertThrows(UndeclaredTagException.class, () -> TracingHelper.setTag(Key.UNREGISTERED, "value"));
  }

  @Test
  void marksErrorAndLogsEnumAndThrowableWithoutMessages() {
    // Gives the exception a message and a cause so the test can show that both are left out of the
    // logged stack.
    final IllegalStateException exception = new IllegalStateException("outer message", new IOException("inner message"));
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      TracingHelper.markAsError();
      TracingHelper.addLog(Event.STARTED);
      TracingHelper.addLog(exception);
    }
    final MockSpan root = finished("root");
    assertEquals("true", root.tags().get("error"));
    assertEquals("STARTED", root.logEntries().get(0).fields().get("event"));
    final String stack = (String) root.logEntries().get(1).fields().get("event");
    assertEquals(ExceptionWithoutCausesPrinter.printStack(exception), stack);
    // The logged stack is the simple class name, a colon and an empty message, followed only by
    // "\tat" frame lines.
    assertTrue(stack.startsWith("IllegalStateException: \n\tat "));
    assertFalse(stack.contains("message") || stack.contains("Caused by"));
    assertTrue(stack.lines().skip(1).allMatch(line -> line.startsWith("\tat ")));
  }

  @Test
  void closeableSpanFillsMdcAndPutsEarlierValuesBack() {
    // A spanId set before the span must come back once the span closes. traceId, absent before, is
    // removed.
    MDC.put("spanId", "earlier");
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      // MDC values carry their key as a prefix, as in spanId=<id>. They switch to the child's ids
      // while the child is open.
      final String rootSpanId = "spanId=" + safeTracer.getActiveSpanId();
      assertEquals(rootSpanId, MDC.get("spanId"));
      assertEquals("traceId=" + safeTracer.getTraceId(), MDC.get("traceId"));
      try (CloseableSpan child = TracingHelper.createCloseableSpan("child")) {
        assertEquals("spanId=" + safeTracer.getActiveSpanId(), MDC.get("spanId"));
      }
      assertEquals(rootSpanId, MDC.get("spanId"));
    }
    assertEquals("earlier", MDC.get("spanId"));
    assertNull(MDC.get("traceId"));
    assertEquals(List.of("child", "root"), names());
    MDC.clear();
  }

  @Test
  void ifParentFormsNeedARealParent() {
    debug.set(true);
    // With no active span, every IfParent form gives a no-op span, even the debug one while the
    // global toggle is on.
    assertTrue(TracingHelper.createCloseableSpanIfParent("orphan").isNoOp());
    assertTrue(safeTracer.createCloseableSpanWithStartTimestampIfParent("orphanAt", 5L).isNoOp());
    assertTrue(TracingHelper.createDebugCloseableSpanIfParent("orphanDebug").isNoOp());
    try (CloseableSpan root = safeTracer.createCloseableSpanWithStartTimestamp("root", 1000L)) {
      TracingHelper.createCloseableSpanIfParent("child").close();
      safeTracer.createCloseableSpanWithStartTimestampIfParent("childAt", 2000L).close();
      TracingHelper.createDebugCloseableSpanIfParent("childDebug", "on").close();
      try (CloseableSpan noop = TracingHelper.createCloseableNoopSpan()) {
        // A span from createCloseableNoopSpan does not count as active, so IfParent forms under it
        // give no-op spans.
        assertFalse(safeTracer.inActiveSpan());
        assertTrue(TracingHelper.createCloseableSpanIfParent("underNoop").isNoOp());
      }
    }
    // Besides root, only the three children made under it finish. No orphan and nothing under the
    // no-op span reaches the mock.
    assertEquals(List.of("child", "childAt", "childDebug", "root"), names());
    assertEquals(1000L, finished("root").startMicros());
    assertEquals(2000L, finished("childAt").startMicros());
  }

  @Test
  void readsIdsOfActiveSpan() {
    // Outside any span, the id getters return null and inActiveSpan is false.
    assertNull(safeTracer.getTraceId());
    assertNull(safeTracer.getTraceAndSpanId());
    assertFalse(safeTracer.inActiveSpan());
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      final MockSpan.MockContext context = ((MockSpan) mockTracer.activeSpan()).context();
      assertEquals(String.valueOf(context.traceId()), safeTracer.getTraceId());
      // getTraceAndSpanId joins the mock's trace id and span id with a colon, as in 5:6.
      assertEquals(context.traceId() + ":" + context.spanId(), safeTracer.getTraceAndSpanId());
      assertEquals(String.valueOf(context.spanId()), safeTracer.getActiveSpanId());
      assertTrue(safeTracer.inActiveSpan());
    }
  }

  /**
   * Runs the work under the continued scope on the pool thread. A second task then checks that the
   * thread holds no active span, so the single thread does not carry one into the next call.
   */
  private void traceOnNewThread(ExecutorService pool, ContinuableSpan continuable, String spanName) throws Exception {
    pool.submit(() -> {
      try (Scope scope = continuable.continueInNewThread()) {
        TracingHelper.traceRunnable(spanName, () -> { });
      }
    }).get();
    assertFalse(pool.submit(safeTracer::inActiveSpan).get());
  }

  @Test
  void continuableSpanIsParentOnAnotherThread() throws Exception {
    final ExecutorService pool = Executors.newSingleThreadExecutor();
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      traceOnNewThread(pool, TracingHelper.createContinuableSpan(), "worker");
      // Without a context, a debug continuable span follows the global toggle, which is off, so
      // debugOffWorker never finishes. The one given "on" is recorded.
      traceOnNewThread(pool, TracingHelper.createDebugContinuableSpan(), "debugOffWorker");
      traceOnNewThread(pool, TracingHelper.createDebugContinuableSpan("on"), "contextWorker");
    } finally {
      pool.shutdown();
    }
    assertEquals(List.of("worker", "contextWorker", "root"), names());
    assertEquals(finished("root").context().spanId(), finished("worker").parentId());
    assertEquals(finished("root").context().spanId(), finished("contextWorker").parentId());
  }

  @Test
  void injectsActiveContextIntoCallersMap() {
    final Map<String, String> headers = new HashMap<>();
    final Map<String, String> textMap = new HashMap<>();
    // With no active span, inject leaves the map empty.
    TracingHelper.inject(headers);
    assertTrue(headers.isEmpty());
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root")) {
      TracingHelper.inject(headers);
      TracingHelper.injectTextMap(textMap);
    }
    final long rootSpanId = finished("root").context().spanId();
    // Extracting each carrier through the mock gives the root's span id, in HTTP header format for
    // inject and in text map format for injectTextMap.
    assertEquals(rootSpanId, ((MockSpan.MockContext) mockTracer.extract(Format.Builtin.HTTP_HEADERS, new TextMapAdapter(headers))).spanId());
    assertEquals(rootSpanId, ((MockSpan.MockContext) mockTracer.extract(Format.Builtin.TEXT_MAP, new TextMapAdapter(textMap))).spanId());
  }

  @Test
  void childFromInjectedContextFollowsFromActiveSpan() {
    final Map<String, String> carrier = new HashMap<>();
    try (CloseableSpan remote = TracingHelper.createCloseableSpan("remote")) {
      TracingHelper.inject(carrier);
    }
    try (CloseableSpan local = TracingHelper.createCloseableSpan("local");
         CloseableSpan server = TracingHelper.createChildSpanFromContext(carrier, "server")) {
      assertFalse(server.isNoOp());
    }
    final MockSpan remote = finished("remote");
    final MockSpan server = finished("server");
    // server joins the remote trace with remote as its parent. It carries a span.kind tag of
    // server and a follows_from reference to local, the span active when it was made.
    assertEquals(remote.context().traceId(), server.context().traceId());
    assertEquals(remote.context().spanId(), server.parentId());
    assertEquals("server", server.tags().get("span.kind"));
    assertTrue(server.references().contains(new MockSpan.Reference(finished("local").context(), "follows_from")));
  }

  @Test
  void spanWithoutParentStartsNewTraceTaggedWithOldOne() {
    try (CloseableSpan root = TracingHelper.createCloseableSpan("root");
         CloseableSpan fresh = TracingHelper.createCloseableSpanWithoutParent("fresh")) {
      assertFalse(fresh.isNoOp());
    }
    final MockSpan root = finished("root");
    final MockSpan fresh = finished("fresh");
    // createCloseableSpanWithoutParent starts a new trace even inside root. The new span has no
    // parent id and keeps the old trace id in its parentTraceId tag.
    assertNotEquals(root.context().traceId(), fresh.context().traceId());
    assertEquals(0L, fresh.parentId());
    assertEquals(String.valueOf(root.context().traceId()), fresh.tags().get("parentTraceId"));
  }
}
