package com.seldevia.bps.inbound;

/***
 * The exception class to be thrown when a work item supplied to the activity
 * is found in the data-store but in incorrect state. Usually indicates an invalid
 * state (eg superstate).
 */

public class WorkflowNotInRunningStateException extends RuntimeException
{
  /**
   * No state is kept beyond the message and cause.
   */
  public WorkflowNotInRunningStateException(String message)
  {
      super(message);
  }

  public WorkflowNotInRunningStateException(Throwable cause)
  {
      super(cause);
  }

  public WorkflowNotInRunningStateException(String message, Throwable cause)
  {
      super(message, cause);
  }
}
