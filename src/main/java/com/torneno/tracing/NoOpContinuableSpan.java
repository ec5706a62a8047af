package com.torneno.tracing;

import io.opentracing.Scope;
import io.opentracing.noop.NoopScopeManager;

/**
 * Nothing underlies this span, so nothing needs to be transferred to the new thread.
 */
public class NoOpContinuableSpan implements ContinuableSpan {

  /**
   * One stateless instance serves all callers, so any number of threads may share it.
   */
  public static final NoOpContinuableSpan INSTANCE = new NoOpContinuableSpan();

  private NoOpContinuableSpan() {
  }

  /**
   * No span to continue, so the scope it returns does nothing when closed.
   */
  @Override
  public Scope continueInNewThread() {
    return NoopScopeManager.NoopScope.INSTANCE;
  }

}
