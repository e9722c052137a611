package com.seldevia.bps.inbound;

import com.seldevia.fc.client.IDfSessionManager;

import java.util.List;

/**
 * Base interface for sync and async listeners. Same instance of listener may
 * listen to multiple activities from same docbase.
 */
public interface Listener {

  /**
   * Called before startUp to initialize listener. listener will listen to all
   * the activities in recActInfos List passed to it. It may listen to activities
   * from same docbase only.
   * 
   * @param recActInfos List of ReceiveActivityInfo objects to which listener
   * should listen to.
   * @param sessionMgr session manager passed to listener to create and release
   * session objects.
   * @param docbaseName docbaseName to which listener belongs.
   * @throws Exception in case of any problem.
   */
  public abstract void init( List< ReceiveActivityInfo > recActInfos,
                             IDfSessionManager sessionMgr,
                             String docbaseName ) throws Exception;

  /**
   * Listener should start on this call.
   * @throws Exception in case of errors.
   */
  public abstract void startUp() throws Exception;

  /**
   * Listener should shutdown on this call.
   */
  public abstract void shutDown();

  /**
   * Get the name of listener in a form of friendly text. Used to identify the
   * listener in logs.
   * @return name of the listener. 
   */
  public abstract String getName();

  /**
   * Gets the current state of the listener.
   * @return The currentListener state.
   */
  public abstract ListenerState getCurrentState();

  /**
   * Helper to check  the currentListener is in running state.
   */
  public abstract boolean isRunning();

  /**
   * Initiate wait for shutdown. Blocks till the listener shutsdown completely.
   * @throws InterruptedException
   */
  public abstract void waitForShutdown() throws InterruptedException;

  /**
   * Initiate wait for shutdown in a timely fashion. This call will block either
   * till shutDown completes or timeout expires.
   * @param timeout How much time to wait until listener is stops running.
   * @throws InterruptedException
   */
  public abstract void waitForShutdown( int timeout ) throws InterruptedException;

  /**
   * Is listener synchronous listener?
   * @return true if sync listener.
   */
  public abstract boolean isSynchronous();

}
