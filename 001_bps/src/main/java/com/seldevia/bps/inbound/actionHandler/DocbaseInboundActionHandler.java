/*
 * Carries an inbound message into the repository inside one session transaction, either by
 * creating and starting a new workflow or by finding a waiting work item and completing it. A
 * caller opens the session with startTransaction and builds a context with
 * createWorkflowExecutionContext or createWorkItemExecutionContext. It then finishes with
 * startWorkflow or completeWorkItem, commits or aborts, and hands the session to closeResources.
 * Work item lookup tries the correlation id first and falls back to content correlation, where an
 * activity's rules become a query that must match exactly one workflow. That workflow's process id
 * then selects the receive activity whose work item is used.
 */
package com.seldevia.bps.inbound.actionHandler;

import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.inbound.AbstractTask;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.bps.inbound.NoWorkflowFoundException;
import com.seldevia.bps.inbound.TooManyWorkflowsFoundException;
import com.seldevia.bps.inbound.WorkflowNotAvailableException;
import com.seldevia.bps.inbound.WorkflowNotInRunningStateException;
import com.seldevia.bps.inbound.WorkitemNotReadyException;
import com.seldevia.bps.inbound.correlation.CorrelationInfo;
import com.seldevia.bps.inbound.correlation.CorrelationProcessor;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.bps.services.ExecutionContextCreator;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.DfLogger;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.NDC;

public class DocbaseInboundActionHandler implements InboundActionHandler
{

    public boolean supportsMessageStore()
    {
        return true;
    }

    /**
     * Opens a fresh session and begins its transaction; the caller owns the returned session, ends
     * it with commitTransaction or abortTransaction and releases it through closeResources.
     */
    public IDfSession startTransaction(final IDfSessionManager sessionManager,
            final String docbaseName) throws Exception
    {
        IDfSession session = sessionManager.newSession(docbaseName);
        session.beginTrans();
        return session;
    }

    public void commitTransaction(final IDfSession session) throws Exception
    {
        session.commitTrans();
    }

    public void abortTransaction(final IDfSession session) throws Exception
    {
        // The check lets an error path call this even after the transaction has already ended.
        if (session.isTransactionActive())
            session.abortTrans();
    }

    public void closeResources(final IDfSessionManager sessionManager,
            final IDfSession session)
    {
        // Null is accepted so a cleanup block can call this when newSession failed and no session
        // exists.
        if (session != null)
            sessionManager.release(session);
    }

    public ExecutionContext createWorkflowExecutionContext(
            final IDfSession session,
            final ActivityProcessingInfo activityProcessingInfo) throws Exception
    {
        // The new workflow, the package definitions of the receive activity and that activity's id
        // are combined into one context by ExecutionContextCreator.
        IDfWorkflowEx workflow = ProcessUtils.createWorkflow(
                activityProcessingInfo, session);

        PackageInfo[] packageInfos = ProcessUtils.getAllPackageForActivityID(
                session, activityProcessingInfo.getReceiveActivityInfo()
                        .getActivityId());

        ExecutionContext context = ExecutionContextCreator
                .createExecutionContext(workflow, packageInfos, session,
                        activityProcessingInfo.getReceiveActivityInfo()
                                .getActivityId());

        return context;

    }

    public void startWorkflow(final ExecutionContext context) throws Exception
    {
        // The workflow is reloaded through the id kept in the context, so the context must carry
        // WORKFLOW_ID; a missing id fails before anything is saved.
        Object id = context.getExecutionData("WORKFLOW_ID");
        if (id == null)
        {
            throw new RuntimeException(
                    "Workflow id not present in execution context");
        }
        IDfWorkflowEx workflow = (IDfWorkflowEx) context.getSession().getObject(
                new DfId(id.toString()));
        // Tags later log lines of this thread with the workflow id through log4j's nested
        // diagnostic context.
        NDC.push(workflow.getObjectId().toString() + ":");
        DfLogger.debug(this, "Mapping rules executed for worklow: {0}",
                new String[] { workflow.getObjectId().toString() }, null);

        IDfPersistentObject packageObject = null;
        // The workflow and the mapped data in the context are both persisted before execute runs;
        // packages and attachments are added to the workflow only afterwards.
        workflow.save();
        if (context != null)
        {
            context.save();
        }

        workflow.execute();
        // Every package name in this map is added to the initiate activity with its mapped type; a
        // name without an object is still added, with a null list, and logged as an empty package.
        Map<String, String> packageTypes = context.getAllPackagesType();
        Set keySet = packageTypes.keySet();
        for (Object key : keySet)
        {
            packageObject = context.getPackageObject(key.toString(), false);
            if (packageObject != null)
            {
                // Each package carries exactly one object, wrapped in a one-element id list.
                IDfId[] ids = new IDfId[] { packageObject.getObjectId() };
                IDfList associatedObjects = new DfList(ids);
                workflow.addPackageToInitiateAct(key.toString(), packageTypes
                        .get(key), associatedObjects);

                DfLogger.debug(this, "Added Package: ",
                        new String[] { key.toString() }, null);
            }
            else
            {
                workflow.addPackageToInitiateAct(key.toString(), packageTypes
                        .get(key), null);
                DfLogger.debug(this, "Added empty Package: ",
                        new String[] { key.toString() }, null);
            }
        }

        // The counter advances for every attachment type, even when no object is found, so the
        // index follows the iteration position: with three types and nothing for the second,
        // lookups use 0, 1 and 2 and only the first and third are attached.
        Iterator<String> iter = context.getAllAttachmentsWithType();
        int subInstanceIndex = 0;
        while (iter.hasNext())
        {
            String type = iter.next();
            packageObject = context.getAttachmentObject(Integer
                    .toString(subInstanceIndex), 0, false, type);
            if (packageObject != null)
            {
                workflow.addAttachment(type, packageObject.getObjectId());
            }
            subInstanceIndex++;
        }

        DfLogger.debug(this, "Workflow {0} created", new String[] { workflow
                .getObjectId().toString() }, null);
    }

    public ExecutionContext createWorkItemExecutionContext(
            final IDfSession session, AbstractTask task,
            final String correlationId,
            final List<ActivityProcessingInfo> activityProcessingInfos)
            throws Exception
    {
        IDfWorkitemEx workitem = findWorkItem(session, correlationId, task,
                activityProcessingInfos);

        ExecutionContext context = null;

        if (workitem != null)
        {
            NDC.push(workitem.getObjectId().toString() + ":");

            // 0 = dormant, 1 = acquired
            if (workitem.getRuntimeState() == 0)
                workitem.acquire();

            if (workitem.getRuntimeState() != 1)
            {
                throw new RuntimeException("Workitem: "
                        + workitem.getWorkflowId().toString()
                        + " is not in acquired state. "
                        + "Cannot execute Mapping rules.");
            }

            context = ExecutionContextCreator.createExecutionContext(workitem,
                    session);

        }
        else
        {
            DfLogger.error(this, "Workitem could not be found",
                    new String[] {}, null);
            throw new Exception("Workitem could not be found");
        }

        return context;
    }

    public void completeWorkItem(final ExecutionContext context)
            throws Exception
    {
        // As in startWorkflow, the work item is reloaded from the id in the context, and the
        // context is saved before complete so the mapped values are persisted first.
        Object id = context.getExecutionData("WORKITEM_ID");
        if (id == null)
        {
            throw new RuntimeException(
                    "WorkItem id not present in execution context");
        }
        IDfWorkitemEx workitem = (IDfWorkitemEx) context.getSession().getObject(
                new DfId(id.toString()));

        if (context != null)
        {
            context.save();
        }

        workitem.complete();

    }

    private IDfWorkitemEx findWorkItem(final IDfSession session,
            final String correlationId, final AbstractTask task,
            final List<ActivityProcessingInfo> activityProcessingInfos)
            throws Exception
    {
        IDfWorkflow workflow = null;
        DfLogger.debug(this, "Using CorrelationID: {0}",
                new String[] { correlationId }, null);
        // The direct lookup by correlation id comes first; only when it returns null is the
        // message content matched against the correlation rules.
        workflow = ProcessUtils.getWorkflow(session, correlationId);
        if (workflow != null)
        {
            return findWorkItemByWorkflow(workflow, activityProcessingInfos);
        }

        return findWorkItemByWorkflow(findWorkflowUsingContentCorrelation(task,
                session, activityProcessingInfos), activityProcessingInfos);

    }

    private IDfWorkitemEx findWorkItemByWorkflow(IDfWorkflow workflow,
            List<ActivityProcessingInfo> activityProcessingInfos)
            throws Exception
    {
        assert (workflow != null);

        // 1 = running
        if (workflow.getRuntimeState() != 1)
        {
            // A workflow that is not running rejects the message here, before any activity lookup.
            throw new WorkflowNotInRunningStateException("Workflow: "
                    + workflow.getObjectId().toString()
                    + " not in running state. ");
        }

        // The workflow's process id picks which candidate receive activity applies; with no match
        // the overload below gets null and throws WorkflowNotAvailableException.
        String processID = workflow.getProcessId().toString();
        ActivityProcessingInfo activityInfo = getReceiveActivityInfoFromProcessID(
                processID, activityProcessingInfos);
        return findWorkItemByWorkflow(workflow, activityInfo);

    }

    private static IDfWorkitemEx findWorkItemByWorkflow(IDfWorkflow workflow,
            ActivityProcessingInfo activityInfo) throws DfException
    {
        if (activityInfo == null)
        {
            throw new WorkflowNotAvailableException(activityInfo, workflow
                    .getObjectId().toString(), "Workflow: "
                    + workflow.getObjectId().toString()
                    + " does not have a correct associated process");
        }

        // A null from getWorkItem is reported as WorkitemNotReadyException, carrying the activity
        // info and workflow id.
        IDfWorkitemEx workitem = ProcessUtils.getWorkItem(workflow,
                activityInfo.getReceiveActivityInfo().getActivityId());
        if (workitem == null)
        {
            throw new WorkitemNotReadyException(activityInfo, workflow
                    .getObjectId().toString(), "Workitem for workflow: "
                    + workflow.getObjectId().toString()
                    + " is not in the required state");
        }
        return workitem;
    }

    private ActivityProcessingInfo getReceiveActivityInfoFromProcessID(
            String processID,
            List<ActivityProcessingInfo> activityProcessingInfos)
    {
        // The first info whose receive activity has this process id wins; later ones are ignored,
        // and null comes back when none matches.
        for (ActivityProcessingInfo info : activityProcessingInfos)
        {
            if (info.getReceiveActivityInfo().getProcessId().equals(processID))
                return info;
        }
        return null;
    }

    private IDfWorkflow findWorkflowUsingContentCorrelation(AbstractTask task,
            IDfSession session,
            List<ActivityProcessingInfo> activityProcessingInfos)
            throws Exception
    {
        // Activities without correlation rules are skipped; the first one that has rules decides
        // the result, because its query either returns a workflow or throws, so later activities
        // are never tried.
        for (ActivityProcessingInfo activityInfo : activityProcessingInfos)
        {
            CorrelationProcessor correlationProcessor = new CorrelationProcessor(
                    task);
            CorrelationInfo cInfo = activityInfo.getCorrelationRules(session);
            if (cInfo.getCorrelationRules().length == 0)
            {
                DfLogger.warn(null,
                        "No correlation rules defined for processid: {0}",
                        new String[] { activityInfo.getReceiveActivityInfo()
                                .getProcessId() }, null);
                continue;
            }
            // The task must know the current activity before the query is built, since the
            // processor reads rule input values through the task.
            task.setProcessingActivity(activityInfo);
            String query = correlationProcessor.getQueryToExecute(session,
                    cInfo);
            try
            {
                // No match and several matches are logged and rethrown unchanged so callers can
                // tell them apart; any other failure is wrapped in WorkflowNotAvailableException
                // with the activity info.
                return ProcessUtils.getWorkflowFromCorrelation(session, query);
            }
            catch (NoWorkflowFoundException nfe)
            {
                DfLogger.error(null,
                        "A workflow matching the correlation criteria not found.",
                        null, null);
                throw nfe;
            }
            catch (TooManyWorkflowsFoundException twfe)
            {
                DfLogger
                        .error(null,
                                "More than one workflows matached correlation criteria",
                                null, null);
                throw twfe;
            }
            catch (Exception e)
            {
                throw new WorkflowNotAvailableException(activityInfo, "",
                        "Error occurred while finding a workflow using content correlation.",
                        e);
            }
        }
        // Reached when no activity had correlation rules; the first activity info is used to
        // report it.
        throw new WorkflowNotAvailableException(activityProcessingInfos.get(0),
                "", "Workflow not found ");

    }
}
