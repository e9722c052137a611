package com.seldevia.bps.inbound;

/**
 * Possible states for the listener.
 *
 */
public enum ListenerState {
  /**
   * Initial state of listener. May be running or not running.
   * May not be processing any messages.
   */
  IDLE, /**
   * Listener is active and listening/processing messages.
   */
  RUNNING,
  /**
   * Shutdown is called and listener is in the process of
   * stopping all actvities.
   */
  SHUTTING_DOWN;
}
