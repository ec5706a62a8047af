package com.torneno.tracing;

/**
 * A span that does nothing: closing it has no effect, and it reports itself as a NoOp span.
 */
public class NoOpCloseableSpan implements CloseableSpan {
  /**
   * Shared by every caller; it holds no state, so repeated closes have no effect.
   */
  public static final NoOpCloseableSpan INSTANCE = new NoOpCloseableSpan();

  private NoOpCloseableSpan() {
  }

  @Override
  public void close() {
  }

  @Override
  public boolean isNoOp() {
    return true;
  }
}
