package com.seldevia.bps.inbound;

/***
 * The exception class to be thrown when the work item of a workflow
 * is not ready to be processed by the activity.
 */

public class WorkitemNotReadyException extends RuntimeException
{
  /**
   * Mirrors WorkflowNotAvailableException, but signals that the workitem is not yet ready, not
   * that the workflow is gone.
   */
  private ActivityProcessingInfo activityInfo;
  private String workflowID;

  public WorkitemNotReadyException(ActivityProcessingInfo activityInfo,
                                     String workflowID,
                                     String message,
                                     Throwable cause)
  {
      super(message, cause);
      this.activityInfo = activityInfo;
      this.workflowID = workflowID;
  }

  public WorkitemNotReadyException(ActivityProcessingInfo activityInfo,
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
