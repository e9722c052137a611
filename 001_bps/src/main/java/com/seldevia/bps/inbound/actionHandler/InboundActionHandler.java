/*
 * Defines the steps inbound processing runs against a repository. It opens and ends a session
 * transaction, then builds an execution context either for a new workflow or for a work item found
 * by correlation. The last step starts that workflow or completes that item. supportsMessageStore
 * tells the caller whether a message store can be used with the handler.
 */
package com.seldevia.bps.inbound.actionHandler;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.inbound.AbstractTask;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;

import java.util.List;

public interface InboundActionHandler
{
    IDfSession startTransaction(IDfSessionManager sessionManager,
            String docbaseName) throws Exception;

    void commitTransaction(IDfSession session) throws Exception;

    void abortTransaction(IDfSession session) throws Exception;

    void closeResources(IDfSessionManager sManager, IDfSession session);

    ExecutionContext createWorkflowExecutionContext(IDfSession session,
            ActivityProcessingInfo activityProcessingInfo) throws Exception;

    void startWorkflow(ExecutionContext context) throws Exception;

    ExecutionContext createWorkItemExecutionContext(IDfSession session,
            AbstractTask task, String correlationId,
            List<ActivityProcessingInfo> activityProcessingInfos)
            throws Exception;

    void completeWorkItem(ExecutionContext context) throws Exception;

    boolean supportsMessageStore();
}
