/*
 * Carries the ids for a debug event: process, activity, workflow and work item, plus a timer name
 * and expiry date for timer events. The shorter constructors chain down to the full one and pass
 * null for each id they omit. Timer name and expiry date can be set only through the six-argument
 * constructor and have no setters.
 */
package com.seldevia.bps.services;

import java.util.Date;

public class DebugEventContext {
   private String processId;
   private String workflowId;
   private String activityId;
   private String workitemId;
   private String timerName;
   private Date expiredDate;
   
   
   /**
    * The parameter order is process, activity, workflow, work item, which is not the order the
    * fields are declared in.
    */
   public DebugEventContext(String processId, String activityId,
         String workflowId, String workitemId, String timerName,
         Date expiredDate) {
      super();
      this.processId = processId;
      this.workflowId = workflowId;
      this.activityId = activityId;
      this.workitemId = workitemId;
      this.timerName = timerName;
      this.expiredDate = expiredDate;
   }

   /**
    * This constructor and every shorter one leave timerName and expiredDate null.
    */
   public DebugEventContext(String processId, String activityId,
         String workflowId, String workitemId) {
      this(processId, activityId, workflowId, workitemId, null, null);      
   }
   
   public DebugEventContext(String processId, String activityId,
         String workflowId) {
      this(processId, activityId, workflowId, null);      
   }

   public DebugEventContext(String processId,
         String activityId) {
      this(processId, activityId, null, null);      
   }

   public DebugEventContext(String processId) {
      this(processId, null, null, null);      
   }

   public void setProcessId(String processId) {
      this.processId = processId;
   }

   public void setActivityId(String activityId) {
      this.activityId = activityId;
   }

   public void setWorkflowId(String workflowId) {
      this.workflowId = workflowId;
   }

   public void setWorkitemId(String workitemId) {
      this.workitemId = workitemId;
   }

   public String getProcessId() {
      return processId;
   }

   public String getActivityId() {
      return activityId;
   }

   public String getWorkflowId() {
      return workflowId;
   }

   public String getWorkitemId() {
      return workitemId;
   }

	public String getTimerName() {
		return timerName;
	}

	public Date getExpiredDate() {
		return expiredDate;
	}
   
   
}
