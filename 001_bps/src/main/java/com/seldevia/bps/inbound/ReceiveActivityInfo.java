package com.seldevia.bps.inbound;

import com.seldevia.bps.ServiceDefinition;

import java.util.Date;

/**
 * Immutable class for holding receive activity information. This objects
 * tells what is the process and activity and what is the protocol for the
 * receive activity at given moment. Changed receive activities can be
 * detected by testing the last modified date.
 */
public final class ReceiveActivityInfo {

  /**
   * Dates are returned as clones, though the constructor keeps the caller's Date references.
   */
  private String                  processId;

  private String                  processChronicleId;

  private String                  processName;

  private String                  activityId;

  private String                  activityName;

  private ReceiveActivityAction  action;

  private ServiceDefinition               serviceDef;

  private Date                    lastModified;

  private Date                    processlastModified;

  public ReceiveActivityInfo(
                              String processId,
                              String processChronicleId,
                              String processName,
                              String activityId,
                              String activityName,
                              ReceiveActivityAction action,
                              ServiceDefinition serviceDef,
                              Date lastModified,
                              Date processLastModified )
  {

    this.processId = processId;
    this.processChronicleId = processChronicleId;
    this.processName = processName;
    this.activityId = activityId;
    this.activityName = activityName;
    this.action = action;
    this.serviceDef = serviceDef;
    this.lastModified = lastModified;
    this.processlastModified = processLastModified;
  }

  public String getProcessId()
  {
    return processId;
  }

  public String getProcessChronicleId()
  {
    return processChronicleId;
  }

  public String getActivityId()
  {
    return activityId;
  }

  public String getProcessName()
  {
    return processName;
  }

  public String getActivityName()
  {
    return activityName;
  }

  public ReceiveActivityAction getAction()
  {
    return action;
  }

  public ServiceDefinition getServiceDef()
  {
    return serviceDef;
  }

  public Date getLastModified()
  {
    return ( Date )lastModified.clone();
  }

  public Date getProcessLastModified()
  {
    return ( Date )processlastModified.clone();
  }

  /**
   * Tests whether this activity is a newer definition of the supplied one.
   * @return true if the supplied object is null, or if it has the same
   * activity and process ids and this one was modified later.
   */
  public boolean hasChanged( ReceiveActivityInfo actInfo )
  {
    // Null counts as changed, so an activity seen for the first time is treated as new.
    if ( actInfo == null )
    {
      return true;
    }
    // Different activity or process ids return false, not true. Only a strictly later activity or
    // process modification date counts. Null dates throw.
    return ( actInfo.getActivityId().equals( getActivityId() ) &&
             actInfo.getProcessId().equals( getProcessId() ) &&
             ( getLastModified().compareTo( actInfo.getLastModified() ) > 0 ||
             getProcessLastModified().compareTo( actInfo.
                 getProcessLastModified() ) > 0 ) );
  }

  @Override
  public String toString()
  {
    // Also used as the listener name, so activities with equal process and activity names give
    // equal names.
    return "Process - " + processName + " Activity - " + activityName;
  }

}
