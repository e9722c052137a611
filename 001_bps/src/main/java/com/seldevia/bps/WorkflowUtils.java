package com.seldevia.bps;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class to help in the identification of the in-process activity
 * workitems for a workflow.
 */
public class WorkflowUtils {

  private WorkflowUtils() {
    //no implementation required
  }

  /**
   * Returns the work item ids of the workflow newest first by creation date; an unknown id gives
   * an empty array.
   */
  public static String[] findAllWorkItems(String workflowId, IDfSession session) throws DfException {
    IDfQuery dfQuery = new DfQuery();
    List workItemIds = new ArrayList();
    // escape single quotes so the id cannot break out of the DQL string literal
    String escapedWorkflowId = (workflowId == null) ? null : workflowId.replace("'", "''");
    String query = "select r_object_id from dmi_workitem where"
        + " r_workflow_id = '" + escapedWorkflowId + "'" + " order by r_creation_date desc";
    dfQuery.setDQL(query);
    IDfCollection workItems = null;
    try {
      workItems = dfQuery.execute(session, IDfQuery.DF_READ_QUERY);
      while (workItems.next()) {
        String workItemId = workItems.getString("r_object_id");
        workItemIds.add(workItemId);
      }
    } finally {
      // The collection is closed even when iteration throws, releasing the session's query
      // resources.
      if (workItems != null) {
        workItems.close();
      }
    }
    return (String[]) workItemIds.toArray(new String[0]);
  }
}
