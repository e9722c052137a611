package com.seldevia.bps.inbound;

/**
 * Defines possible actions which to be taken by receive activities
 * whenever they are processed.
 *
 */
public enum ReceiveActivityAction {

  /**
   * Search for the workitem and complete it.
   */
  COMPLETE_WORKITEM,
  /**
   * Create a workflow for the supplied input text.
   */
  INITIATE_PROCESS_INSTANCE
}
