package com.seldevia.bps.inbound;

/**
 * The exception class to be thrown when the workflow of the activity being
 * processed is not available, for example because it was aborted or
 * completed by some external system.
 */

public class WorkflowNotAvailableException extends RuntimeException
{
  /**
   * Carries the activity and workflow id so handlers can report which workflow became unavailable;
   * either may be null.
   */
  private ActivityProcessingInfo activityInfo;
  private String workflowID;

  public WorkflowNotAvailableException(ActivityProcessingInfo activityInfo,
                                     String workflowID,
                                     String message,
                                     Throwable cause)
  {
      super(message, cause);
      this.activityInfo = activityInfo;
      this.workflowID = workflowID;
  }

  public WorkflowNotAvailableException(ActivityProcessingInfo activityInfo,
                                     String workflowID,
                                     String message)
  {
      super(message);
      this.activityInfo = activityInfo;
      this.workflowID = workflowID;
  }

  public ActivityProcessingInfo getActivityInfo()
  {
      return activityInfo;
  }

  public String getWorkflowID()
  {
      return workflowID;
  }
}
