/*
 * Process-wide singleton around one java.util.Timer built as a non-daemon thread, so scheduled
 * tasks run one after another on that thread.
 */
package com.seldevia.bps.inbound;

import java.util.Timer;
import java.util.TimerTask;

final public class Scheduler {

  private static Scheduler instance = new Scheduler();

  private Timer              timer  = new Timer( false );

  private Scheduler()
  {
  }

  public static Scheduler getInstance()
  {
    return instance;
  }

  public void scheduleTask( TimerTask task, long delay, long period )
  {
    // Delay and period are in milliseconds. Timer.schedule uses fixed-delay timing, so a slow run
    // pushes later runs back.
    timer.schedule( task, delay, period );
  }

}
