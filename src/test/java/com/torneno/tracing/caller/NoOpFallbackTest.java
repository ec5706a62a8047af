/*
 * Checks that TracingHelper's static methods still run the caller's work and pass its result or
 * exception on when no tracer has been installed, and that any span handed out then is a no-op.
 */
package com.torneno.tracing.caller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

/**
 * Runs in a JVM of its own (see the surefire settings), so nothing has been installed.
 */
class NoOpFallbackTest {

  @Test
  void withNothingInstalledWorkRunsAndSpansAreNoOp() throws Exception {
    assertEquals("result", TracingHelper.trace("work", () -> "result"));
    final AtomicBoolean ran = new AtomicBoolean();
    TracingHelper.traceRunnable("work", () -> ran.set(true));
    assertTrue(ran.get());
    assertEquals(7, TracingHelper.traceDangerous("work", () -> 7));
    final IOException thrown = new IOException("boom");
    // assertSame shows that the work's own IOException instance reaches the caller unchanged, even
    // with nothing installed.
    assertSame(thrown, assertThrows(IOException.class, () -> TracingHelper.traceDangerous("work", () -> {
      throw thrown;
    })));
    try (CloseableSpan span = TracingHelper.createCloseableSpan("span")) {
      // No tracer is installed here, so the span factory falls back to a no-op span, which
      // try-with-resources can still close.
      assertTrue(span.isNoOp());
    }
    assertFalse(TracingHelper.isTestSafeTracer());
  }
}
