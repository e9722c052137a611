package com.seldevia.bps;

import java.io.IOException;

/**
 * Raised when a temp file cannot be created or written.
 */
public class CreateOrWriteToTempFileFailedException extends IOException {

  public CreateOrWriteToTempFileFailedException(String msg, Throwable cause) {
    super(msg, cause);
  }
}
