package com.torneno.tracing.example;

import com.torneno.tracing.CloseableSpan;
import com.torneno.tracing.TracingHelper;
import com.torneno.tracing.TracingInitializer;
import io.opentracing.mock.MockSpan;
import io.opentracing.mock.MockTracer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.slf4j.MDC;

/**
 * Switches tracing on over a MockTracer, which stands in for a real tracing backend, traces some
 * work and prints the spans it finished.
 */
public final class TracingExample {

  enum TagKey { CUSTOMER }

  enum Event { ORDER_RECEIVED }

  public static void main(String[] args) {
    final MockTracer mockTracer = new MockTracer();
    TracingInitializer.init(mockTracer, () -> true, null, List.of(TagKey.CUSTOMER));

    try (CloseableSpan root = TracingHelper.createCloseableSpan("handle-order")) {
      System.out.println("MDC: " + MDC.get("spanId") + " " + MDC.get("traceId"));
      final int total = TracingHelper.trace("compute-total", () -> 3 * 14);
      TracingHelper.setTag("stage", Event.ORDER_RECEIVED);
      TracingHelper.setTag("total", total);
      TracingHelper.setTag("express", true);
      TracingHelper.setTag(TagKey.CUSTOMER, "c-17");
      TracingHelper.addLog(Event.ORDER_RECEIVED);
      TracingHelper.addLog(new IllegalStateException("out of stock"));

      final Map<String, String> headers = new HashMap<>();
      TracingHelper.inject(headers);
      try (CloseableSpan child = TracingHelper.createChildSpanFromContext(headers, "ship-order")) {
        // Work of the receiving side runs here, in a child of the injected context.
      }
    }

    for (final MockSpan span : mockTracer.finishedSpans()) {
      System.out.println(span.operationName() + " trace=" + span.context().traceId() + " span=" + span.context().spanId()
          + " parent=" + span.parentId() + " tags=" + span.tags());
      span.logEntries().forEach(entry -> System.out.println("  log " + entry.fields()));
    }
  }
}
