package com.seldevia.bps;

/**
 * An infrastructure failure (not a fault of the message itself), such as a temp file that cannot
 * be written.
 */
public class SystemFailureException extends Exception {

  public SystemFailureException(Throwable cause) {
    super(cause);
  }
}
