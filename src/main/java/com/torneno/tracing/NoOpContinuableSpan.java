package com.torneno.tracing;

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
   * Space intentionally empty - no span to continue
   */
  @Override
  public void continueInNewThread() {
  }

}
