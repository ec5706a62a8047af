package com.torneno.tracing;

/**
 * Exception thrown when an undeclared tag is used.
 */
public class UndeclaredTagException extends RuntimeException {

  /**
   * Unchecked, so throwing it needs no throws clause; the message is passed on unchanged.
   */
  public UndeclaredTagException(String message) {
    super(message);
  }
}
