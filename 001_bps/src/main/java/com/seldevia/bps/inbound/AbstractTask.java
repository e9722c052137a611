package com.seldevia.bps.inbound;

import com.seldevia.bps.CreateOrWriteToTempFileFailedException;
import com.seldevia.bps.DebugMessage;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.FunctionExecutor;
import com.seldevia.bps.SystemFailureException;
import com.seldevia.bps.inbound.actionHandler.HandlerRegistry;
import com.seldevia.bps.inbound.actionHandler.InboundActionHandler;
import com.seldevia.bps.inbound.messageStore.MessageCatagory;
import com.seldevia.bps.inbound.messageStore.MessageStoreException;
import com.seldevia.bps.inbound.messageStore.MessageStoreNotConfiguredException;
import com.seldevia.bps.inbound.messageStore.MessageStoreProducer;
import com.seldevia.bps.inbound.messageStore.MessageStoreWritable;
import com.seldevia.bps.inbound.messageStore.Utils;
import com.seldevia.bps.inbound.rule.InputRule;
import com.seldevia.bps.inbound.rule.OutputRule;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.services.DebugEventContext;
import com.seldevia.bps.services.ServiceEventListenerRegistry;
import com.seldevia.bps.utils.DebuggerProtocolMessageUtils;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.LoggerUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.NDC;
import org.w3c.dom.Document;

/**
 * Class AbstractTask is a runnable object for processing incoming BPS messages. It can be used to launch a
 * new workflow or to complete a workitem on an existing workflow.
 */
public abstract class AbstractTask implements Runnable
{

  private IDfSessionManager            manager;
  protected String                     docbaseName;
  private ReceiveActivityAction        recvActAction;    // Start workflow action or complete activity action

  private List<ActivityProcessingInfo> activityProcessingInfos;
  private ExecutionContext             context;
  private Listener                     listener;
  private String                       activityName;
  private String                       activityId;
  private String                       processId;
  private String                       processName;
  private String                       activityType;
  private InboundActionHandler         handler;
  private DebugEventContext            eventContext      = null;
  private boolean                      sentInputMessage  = false;

  /**
   * Create an AbstractTask to process a message.
   * 
   * @param manager
   *          IDfSessionManager object
   * @param docbaseName
   *          String name of docbase to work with
   * @param activityProcessingInfos
   *          List<ActivityProcessingInfo> a list of receiving activities to consider
   * @param listener
   *          Listener object associated with this docbase
   */
  public AbstractTask(IDfSessionManager manager, String docbaseName,
      List<ActivityProcessingInfo> activityProcessingInfos,
      Listener listener)
  {
    super();
    this.manager = manager;
    this.docbaseName = docbaseName;
    this.activityProcessingInfos = activityProcessingInfos;
    // The first entry supplies the action, names and ids used for logging and the debug context;
    // an empty list fails here with IndexOutOfBoundsException.
    this.recvActAction = activityProcessingInfos.get(0).getReceiveActivityInfo().getAction();
    this.listener = listener;
    this.activityName =
        activityProcessingInfos.get(0).getReceiveActivityInfo().getActivityName();
    this.activityId =
        activityProcessingInfos.get(0).getReceiveActivityInfo().getActivityId();
    this.processId =
        activityProcessingInfos.get(0).getReceiveActivityInfo().getProcessId();
    this.processName =
        activityProcessingInfos.get(0).getReceiveActivityInfo().getProcessName();
    this.activityType =
        activityProcessingInfos.get(0).getReceiveActivityInfo().getServiceDef().getName();
    this.eventContext = new DebugEventContext(processId, activityId);
    // The handler is fetched once per task, so every transaction step of this task goes through
    // the same handler instance.
    this.handler = HandlerRegistry.getInstance().getActionHandler();
  }

  /**
   * This enum has all the checkpoints to be achieved in a transaction for marking the message as complete.
   */
  enum MessageProcessedStates
  {
    /**
     * States are added to the set in declaration order as run() passes each checkpoint; failure
     * handling reads which ones were reached.
     */
    DOCBASE_SESSION_CREATED, MESSAGE_PROCESSED, DOCBASE_TRANSACTION_COMMITTED
  }

  /**
   * Method run acquires a docbase session and starts a transaction. Then it processes the message, commits
   * the transaction and performs post processing of the message. Finally it closes all resources.
   */
  public void run()
  {
    // The caller's context class loader is saved so it can be restored in the finally block; the
    // task runs with its own loader meanwhile.
    ClassLoader existingCl = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(this.getClass().getClassLoader());
    IDfSession session = null;
    // postProcessError is assigned in the finally block before any read, so it needs no initial
    // value.
    Throwable postProcessError, processMessageError = null, messageStoreError = null;
    Set<MessageProcessedStates> completedStates =
        EnumSet.noneOf(MessageProcessedStates.class);

    // Each log line of this thread is tagged with the activity name; the matching pop and remove
    // happen at the end of the finally block.
    String ndcPush = activityName + ":";
    NDC.push(ndcPush);

    try
    {
      session = handler.startTransaction(manager, docbaseName);
      completedStates.add(MessageProcessedStates.DOCBASE_SESSION_CREATED);
      // getMessage runs inside the transaction and before processMessage, so subclasses can read
      // their message with the open session.
      getMessage(session);
      DfLogger.debug(this, "Transaction started", new String[] {}, null);
      processMessage(session);
      completedStates.add(MessageProcessedStates.MESSAGE_PROCESSED);
      DfLogger.debug(this, "Message processed", new String[] {}, null);
      // A failed commit is thrown on, so DOCBASE_TRANSACTION_COMMITTED is recorded only after the
      // commit succeeded.
      commitTransaction(session);
      completedStates.add(MessageProcessedStates.DOCBASE_TRANSACTION_COMMITTED);
      DfLogger.debug(this, "Transaction committed", new String[] {}, null);
    }
    catch (Throwable t)
    {
      // Keep the error for the post processing in the 'finally' block below.
      processMessageError = t;
      // Log the failure and write the message to the message store.
      messageStoreError =
          handleMsgProcessingFailure(processMessageError, completedStates);
      // context stays null when the failure happened before an execution context was created, so
      // the debug context keeps only the process and activity ids.
      if (context != null)
      {
        setEventContext();
      }

      // The input message may already have been sent during processing; this avoids sending it
      // twice.
      if (!sentInputMessage)
      {
        sendInputMessageIfEnabled(eventContext);
      }

      ServiceEventListenerRegistry.getInstance().sendInboundMessage(DebugMessage.ERROR_MESSAGE,
          eventContext, t);
      // The return does not skip the finally block; post processing and cleanup still run on
      // failure.
      return;
    }
    finally
    {
      postProcessError = null;

      // An asynchronous listener skips post processing after a system failure or a message store
      // failure, and post processes with the message store error, not the processing error.
      if (listener != null && !listener.isSynchronous())
      {
        if (!((processMessageError instanceof SystemFailureException) || (messageStoreError instanceof MessageStoreException)))
        {
          // messageStoreError is null when the store write succeeded or processing did not fail,
          // so post processing then sees no error.
          postProcessError = postProcessMessage(context, messageStoreError);
        }
      }
      else
      {
        // Without an asynchronous listener the message processing error is passed on to post processing
        postProcessError = postProcessMessage(context, processMessageError);
      }
      if (postProcessError != null)
      {
        ServiceEventListenerRegistry.getInstance().sendInboundMessage(DebugMessage.ERROR_MESSAGE,
            eventContext, postProcessError);
      }
      // Restored before the remaining cleanup, so the following calls run with the caller's class
      // loader.
      Thread.currentThread().setContextClassLoader(existingCl);
      sendOutputMessageIfEnabled(eventContext);
      if (this.context != null)
      {
        // The context is destroyed before the session is closed.
        this.context.destroy();
      }
      // Handle docbase session related resources here
      abortTransactionIfActive(session);
      closeDocbaseSession(session);

      // If post processing failed, shut down the listener.
      if (postProcessError != null)
      {
        // Runs after the session is closed so shutting down the listener does not interfere with
        // releasing the session.
        shutDownAsynchronousListener();
      }
      // pop removes this task's tag; remove then drops the thread's NDC stack so a pooled thread
      // starts clean.
      NDC.pop();
      NDC.remove();
    }
  }

  /**
   * This method handles failures in closing the docbase session. If failure occurs, only an error message is
   * written into the log.
   * 
   * @param session
   *          IDfSession object
   */
  private void closeDocbaseSession(IDfSession session)
  {
    try
    {
      handler.closeResources(manager, session);
    }
    // All exceptions and Errors are handled here
    catch (Throwable t)
    {
      // Catching Throwable keeps a close failure from hiding the outcome of the run or skipping
      // later cleanup.
      DfLogger.error(this, "Error encountered while closing docbase session", new String[] {}, t);
    }
  }

  /**
   * Method getMessage is implemented by task threads which can process messages which are not on a receive
   * activity. These tasks need to override this method to get a message from an external source other than
   * the receive activity. The message so obtained should be stored as a local variable in the task instance.
   * It can be referenced in method processMessage.
   * 
   * @param session
   *          IDfSession
   */
  protected void getMessage(IDfSession session)
  {

  }

  public ExecutionContext getContext()
  {
    return this.context;
  }

  /**
   * Method postProcessMessage performs the post processing of the received message. Any failure is logged
   * and returned.
   * 
   * @param context
   *          ExecutionContext object
   * @param processMessageError
   *          Throwable object
   * @return Throwable object
   */
  private Throwable postProcessMessage(ExecutionContext context, Throwable processMessageError)
  {
    try
    {
      DfLogger.debug(this, "Post processing message", new String[] {}, null);
      // A null return means success; callers use non-null to send a debug error and shut the
      // listener down.
      this.doPostProcessing(context, processMessageError);
      return null;
    }
    // All exceptions and Errors are handled here
    catch (Throwable t)
    {
      String workitemId = null, workflowName = null, workflowId = null;

      // Prepare a status message to be written into the log. It includes all available information about
      // the workflow and activity that was being processed.
      if (context != null)
      {
        workitemId = (String) context.getExecutionData("WORKITEM_ID");
        workflowName = (String) context.getExecutionData("workflow.name");
        // String.valueOf turns a missing workflow id into the text "null" rather than throwing.
        workflowId =
            String.valueOf(context.getExecutionData("WORKFLOW_ID"));
      }

      StringBuilder errorMsgBuilder = new StringBuilder();

      if (this.listener != null)
      {
        errorMsgBuilder.append("Could not post process message for '").append(this.listener.getName()).append(
            "'\n").append("Listener: '").append(this.listener.getName()).append("'\n");
      }
      errorMsgBuilder.append(
          "Workflow: '").append(workflowName).append("' - '").append(workflowId).append("'\n");

      // The workitem id only applies when an existing workitem is being completed.
      if (recvActAction == ReceiveActivityAction.COMPLETE_WORKITEM)
      {
        errorMsgBuilder.append("Workitem: '").append(workitemId).append("'\n");
      }

      errorMsgBuilder.append("Process: '").append(processName).append("' - '").append(processId).append(
          "'\n").append("Activity: '").append(activityName).append("' - '").append(activityId).append(
          "' - Activity Template: '").append(activityType).append("'\n");

      DfLogger.error(this, errorMsgBuilder.toString(), null, t);
      return t;
    }
  }

  /**
   * This method processes the current workitem/workflow: it either completes a workitem or starts a new
   * workflow, depending on the receive activity action.
   * 
   * @param session
   *          IDfSession
   * @throws Exception
   */
  private void processMessage(IDfSession session) throws Exception
  {
    // Every action other than COMPLETE_WORKITEM starts a new workflow.
    if (recvActAction == ReceiveActivityAction.COMPLETE_WORKITEM)
    {
      DfLogger.debug(this, "Preparing to complete a workitem", new String[] {}, null);
      completeWorkItem(session);
    }
    else
    {
      DfLogger.debug(this, "Preparing to create a workflow", new String[] {}, null);
      startProcessInstance(session);
    }
  }

  /**
   * This method aborts the transaction in progress. Any failure while aborting is logged and not rethrown.
   * 
   * @param session
   *          IDfSession
   */
  private void abortTransactionIfActive(IDfSession session)
  {
    try
    {
      handler.abortTransaction(session);
    }
    // All exceptions and Errors are handled here - only logged
    catch (Throwable t)
    {
      // Abort runs even after a successful commit, so failures here are expected to be harmless
      // and are only logged.
      DfLogger.error(this, "Error encountered while aborting the transaction", new String[] {}, t);
    }
  }

  /**
   * This method commits the transaction in progress. Any failure while committing is logged and
   * rethrown.
   * 
   * @param session
   *          IDfSession
   * @throws Exception
   */
  private void commitTransaction(IDfSession session) throws Exception
  {
    try
    {
      handler.commitTransaction(session);
    }
    // All exceptions and Errors are handled here
    catch (Throwable t)
    {
      // A commit failure fails the message: run() handles it like a processing failure, and post
      // processing gets the error.
      DfLogger.error(this, "Error encountered while committing the transaction", new String[] {}, t);
      throw t;
    }
  }

  /**
   * This method handles processing of an incoming request for starting a workflow instance.
   * 
   * @param session
   *          IDfSession
   */
  private void startProcessInstance(IDfSession session) throws Exception
  {
    this.context =
        handler.createWorkflowExecutionContext(session, this.activityProcessingInfos.get(0));

    // Only input rules run here; output rules need the workflow, which does not exist until
    // startWorkflow below.
    this.executeServiceForInitiate(this.context, this.activityProcessingInfos.get(0));

    if (this.context != null)
      this.setEventContext();

    // Capturing the input of the Initiate
    this.sendInputMessageIfEnabled(this.eventContext);

    // Output mapping runs after the workflow exists so it can read the workflow's process data.
    handler.startWorkflow(this.context);

    // Execute output mappings of initiate now that the workflow is created.
    this.executeOutputMappingRules(this.context, this.activityProcessingInfos.get(0).getOutputRules());

  }

  /**
   * This method handles processing of an incoming request for completing a workitem.
   * 
   * @param session
   *          IDfSession
   */
  private void completeWorkItem(IDfSession session) throws Exception
  {

    this.context =
        handler.createWorkItemExecutionContext(session, this, getCorrelationId(), this.activityProcessingInfos);

    // The activity id comes from the workitem found by correlation id, which selects one entry
    // among the receiving activities.
    Object activityId = this.context.getExecutionData("ACTIVITY_ID");

    // The workitem id is read only to build the message; if it is also missing this throws
    // NullPointerException instead.
    if (activityId == null)
      throw new RuntimeException("Activity id is empty for workitem: "
          + this.context.getExecutionData("WORKITEM_ID").toString());

    ActivityProcessingInfo activityProcessingInfo =
        this.getActivityProcessingInfoFromActivityID(activityId.toString());

    if (activityProcessingInfo == null)
      throw new RuntimeException("Could not find activity process info for activity id: "
          + activityId.toString());

    // Both input and output rules run here, before the workitem is completed.
    this.executeService(this.context, activityProcessingInfo);

    if (this.context != null)
      this.setEventContext();

    // Capturing the input of the workitem being completed
    this.sendInputMessageIfEnabled(this.eventContext);

    handler.completeWorkItem(this.context);

  }

  /**
   * This method executes the input mapping rules for the current activity at the time of initiate service.
   * 
   * @param executionContext
   * @throws MappingRuleEvaluationException
   * @throws SystemFailureException
   */
  protected void executeServiceForInitiate(ExecutionContext executionContext,
      ActivityProcessingInfo activityProcessingInfo)
      throws MappingRuleEvaluationException, SystemFailureException
  {
    try
    {
      // Retrieve the function and nodes for processing
      setProcessingActivity(activityProcessingInfo);

      // Execute input mapping rules
      executeInputMappingRules(executionContext, activityProcessingInfo.getInputRules());
    }
    catch (CreateOrWriteToTempFileFailedException ctffe)
    {
      // Temp file failures count as system failures, which skip the message store and shut down
      // the asynchronous listener.
      throw new SystemFailureException(ctffe);
    }
    catch (Exception e)
    {
      // Any other failure, including from setProcessingActivity, is reported as a mapping error
      // and stored under MAPPING_ERROR.
      throw new MappingRuleEvaluationException(e);
    }
  }

  /**
   * This method executes all the mapping rules for the current activity.
   * 
   * @param executionContext
   *          Execution context for current activity iteration
   * 
   * @param activityProcessingInfo
   *          Current activity.
   * @throws MappingRuleEvaluationException
   * @throws SystemFailureException
   */
  protected void executeService(ExecutionContext executionContext,
      ActivityProcessingInfo activityProcessingInfo)
      throws MappingRuleEvaluationException, SystemFailureException
  {
    try
    {
      // Retrieve the function and nodes for processing
      setProcessingActivity(activityProcessingInfo);

      // Execute input mapping rules
      executeInputMappingRules(executionContext, activityProcessingInfo.getInputRules());

      // Execute output mapping rules
      executeOutputMappingRules(executionContext, activityProcessingInfo.getOutputRules());
    }
    catch (CreateOrWriteToTempFileFailedException ctffe)
    {
      throw new SystemFailureException(ctffe);
    }
    catch (Exception e)
    {
      throw new MappingRuleEvaluationException(e);
    }
  }

  /**
   * This method gets the receiving activity information for the given activity ID.
   * 
   * @param activityID
   * @return ActivityProcessingInfo object, or null if none matches
   * @throws Exception
   */
  private ActivityProcessingInfo getActivityProcessingInfoFromActivityID(String activityID)
      throws Exception
  {
    ActivityProcessingInfo activityProcessingInfo = null;

    // Search for the activity in the list
    for (ActivityProcessingInfo activityInfo : this.activityProcessingInfos)
    {
      // Returns the first match in list order; a duplicate activity id later in the list is never
      // used.
      if (activityInfo.getReceiveActivityInfo().getActivityId().equals(activityID))
      {
        activityProcessingInfo = activityInfo;
        break;
      }
    }

    return activityProcessingInfo;
  }

  /**
   * Method executeInputMappingRules executes all input mapping rules in the list passed to it. It evaluates
   * the data to be passed to the function in this rule, and then writes the result to the target process
   * data.
   * 
   * @param context
   *          ExecutionContext object
   * @param rules
   *          InputRule[] object
   * @throws Exception
   */
  private void executeInputMappingRules(ExecutionContext context, InputRule[] rules)
      throws Exception
  {
    for (InputRule rule : rules)
    {
      List funcParams = new ArrayList();

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("Function: "
          + rule.getFunction().getName()) }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("From Rule: ") }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule.getFrom()) }, null);

      for (com.seldevia.bps.DataNode fromNode : rule.getFrom())
      {
        // Parameters are passed to the function in the order the rule lists its source nodes.
        funcParams.add(this.getInputNodeValue(fromNode));
      }

      Object evalValue =
          FunctionExecutor.executeFunction(context.getSession(), funcParams.toArray(),
              rule.getFunction(), rule.getRuleType());

      DfLogger.debug(this, "From Node Value : {0}",
          new String[] { LoggerUtils.convertToMessage(evalValue) }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("To Rule: ") }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule.getTo()) }, null);

      // The target write option decides how the value is written into the process data.
      DocbaseUtils.setProcessDataValue(rule.getTo(), context, evalValue, rule.getTargetWriteOption());
    }

  }

  /**
   * Method executeOutputMappingRules executes all output mapping rules in the list passed to it. It reads the
   * process data to be passed to the function in this rule, and then passes the result to setOutputNodeValue.
   * 
   * @param context
   *          ExecutionContext object
   * @param rules
   *          OutputRule[] object
   * @throws Exception
   */
  private void executeOutputMappingRules(ExecutionContext context, OutputRule[] rules)
      throws Exception
  {

    for (OutputRule rule : rules)
    {
      List funcParams = new ArrayList();

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("Function: "
          + rule.getFunction().getName()) }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("From Rule: ") }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule.getFrom()) }, null);

      for (ProcessDataNode fromNode : rule.getFrom())
      {
        // Output rules read process data rather than message data, then hand the result to the
        // subclass.
        funcParams.add(DocbaseUtils.getProcessDataValue(fromNode, context));
      }

      Object evalValue =
          FunctionExecutor.executeFunction(context.getSession(), funcParams.toArray(),
              rule.getFunction(), rule.getRuleType());

      DfLogger.debug(this, "From Node Value : {0}",
          new String[] { LoggerUtils.convertToMessage(evalValue) }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("To Rule: ") }, null);

      DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule.getTo()) }, null);

      this.setOutputNodeValue(context, rule.getTo(), evalValue, rule.getTargetWriteOption());
    }

  }

  /**
   * Method shutDownAsynchronousListener shuts down the listener if it is asynchronous and running. Any
   * failure is logged.
   */
  private void shutDownAsynchronousListener()
  {
    // If the listener is synchronous return.
    if (this.listener != null && !this.listener.isSynchronous())
    {
      try
      {
        // Only a running listener is shut down, so repeated calls for the same listener do nothing
        // further.
        if (this.listener.getCurrentState() == ListenerState.RUNNING)
        {
          DfLogger.debug(this, "Shutting down the listener {0}",
              new String[] { this.listener.getName() }, null);
          this.listener.shutDown();
        }
      }
      // All exceptions and Errors are handled here
      catch (Throwable t)
      {
        DfLogger.error(this, "Error in shutting down the listener", new String[] {}, t);
      }
    }
  }

  /**
   * If an error occurs during message processing, this method writes a message with details of the error
   * into the log. For system failures it shuts down the asynchronous listener; otherwise it writes the
   * message into the message store, shutting down the asynchronous listener if that fails with a
   * MessageStoreException. If the docbase session was never created, the listener manager is shut down.
   * 
   * @param msgProcessingError
   *          Throwable object
   * @param processedStates
   *          Set<MessageProcessedStates> object
   * @return Throwable object raised while writing to the message store, or null
   */
  private Throwable handleMsgProcessingFailure(Throwable msgProcessingError,
      Set<MessageProcessedStates> processedStates)
  {
    String workflowId = null, workflowName = null, workitemId = null;
    Throwable messageStoreError = null;

    // Log error message into the log.
    if (context != null)
    {
      workflowName = (String) context.getExecutionData("workflow.name");
      // This cast throws ClassCastException if WORKFLOW_ID is not a String, unlike the
      // String.valueOf used in postProcessMessage.
      workflowId = (String) context.getExecutionData("WORKFLOW_ID");
      workitemId = (String) context.getExecutionData("WORKITEM_ID");
    }

    StringBuilder errorMsgBuilder = new StringBuilder();

    if (this.listener != null)
    {
      errorMsgBuilder.append("Could not process the message for '").append(this.listener.getName()).append(
          "'\n").append("Listener: '").append(this.listener.getName()).append("'\n");
    }

    // Workflow and workitem lines are only added when completing a workitem; a new workflow has
    // none yet.
    if (recvActAction == ReceiveActivityAction.COMPLETE_WORKITEM)
    {
      errorMsgBuilder.append("Workflow: '").append(workflowName).append("' - '").append(workflowId).append(
          "'\n");
      errorMsgBuilder.append("Workitem: '").append(workitemId).append("'\n");
    }

    errorMsgBuilder.append("Process: '").append(this.processName).append("' - '").append(this.processId).append(
        "'\n").append("Activity: '").append(this.activityName).append("' - '").append(this.activityId).append(
        "' - Activity Template: '").append(this.activityType).append("'\n");

    DfLogger.error(this, errorMsgBuilder.toString(), null, msgProcessingError);

    // System failures are not stored and messageStoreError stays null, so the session check below
    // is skipped for them.
    if (msgProcessingError instanceof SystemFailureException)
    {
      // Do not write to message store for system issues.
      this.shutDownAsynchronousListener();
      return messageStoreError;
    }

    try
    {
      // Try writing to the message store
      writeToMessageStore(msgProcessingError);
    }
    catch (Throwable messageStoreFailure)
    {
      // Write info in the log for any error writing into message store
      // and shut down the listener on a message store failure.
      messageStoreError = messageStoreFailure;
      DfLogger.error(this, "Error while storing in MessageStore", new String[] {},
          messageStoreFailure);
      // Only MessageStoreException stops the listener; MessageStoreNotConfiguredException is
      // returned but the listener keeps running.
      if (messageStoreError instanceof MessageStoreException)
      {
        this.shutDownAsynchronousListener();
      }
    }

    // Without a session no message can be processed for this docbase, so the listener manager for
    // the whole docbase is shut down.
    if (!processedStates.contains(MessageProcessedStates.DOCBASE_SESSION_CREATED))
    {
      DfLogger.info(this, "Docbase Session could not be created while processing message", null, null);
      ShutdownListenerManager.getInstance().shutdownListnerManager(this.docbaseName);
    }

    return messageStoreError;
  }

  /*
   * Abstract methods for client actions to be overridden by subclasses.
   */
  /**
   * This method returns the correlation ID of the associated workitem.
   * 
   * @return String corresponding to correlation Id of the workitem.
   * @throws Exception
   */
  protected abstract String getCorrelationId() throws Exception;

  /**
   * Method setProcessingActivity is overridden by concrete subclasses of AbstractTask. When implemented in
   * sub class, this method is used to retrieve the associated information in local member variables for
   * further processing. In this method, retrieve and use the information applicable for the current activity,
   * and discard all other information received.
   * 
   * @param activityProcessingInfo
   *          ActivityProcessingInfo object
   * @throws Exception
   */
  public abstract void setProcessingActivity(ActivityProcessingInfo activityProcessingInfo)
      throws Exception;

  /**
   * Method getInputNodeValue is overridden by concrete subclasses of AbstractTask. When implemented in sub
   * classes, this method is used to get the 'FROM' data for an input mapping rule function.
   * 
   * @param inputDataNode
   *          DataNode object
   * @return Object
   * @throws Exception
   */
  abstract public Object getInputNodeValue(com.seldevia.bps.DataNode inputDataNode) throws Exception;

  /**
   * Method setOutputNodeValue is overridden by concrete subclasses of AbstractTask. When implemented in sub
   * classes, this method receives the result of an output mapping rule function and writes it to the target
   * node.
   * 
   * @param context
   *          ExecutionContext object
   * @param outputDataNode
   *          DataNode object
   * @param value
   *          Object
   * @param targetWriteOption
   *          int
   * @throws Exception
   */
  abstract protected void setOutputNodeValue(ExecutionContext context, com.seldevia.bps.DataNode outputDataNode,
      Object value, int targetWriteOption)
      throws Exception;

  /**
   * Method doPostProcessing is overridden by concrete subclasses of AbstractTask. When implemented in sub
   * classes, this method is used for post processing operations.
   * 
   * @param context
   *          ExecutionContext object
   * @param processMessageError
   *          Throwable object
   * @throws Exception
   */
  protected abstract void doPostProcessing(ExecutionContext context, Throwable processMessageError)
      throws Exception;

  /**
   * This method writes the associated message data into the message store.
   * 
   * @param ex
   *          Throwable object
   * @throws MessageStoreException
   * @throws MessageStoreNotConfiguredException
   */
  private void writeToMessageStore(Throwable ex) throws MessageStoreException,
      MessageStoreNotConfiguredException
  {
    // Determine exception type here and set the message store code accordingly.
    if (ex instanceof WorkflowNotAvailableException)
    {
      // Order matters: specific exception types are tested before the generic Exception branch.
      this.writeToMessageStore(MessageCatagory.WORKFLOW_NOT_AVAILABLE, (WorkflowNotAvailableException) ex);
    }
    else if (ex instanceof WorkitemNotReadyException)
    {
      this.writeToMessageStore(MessageCatagory.WORKITEM_NOT_READY, (WorkitemNotReadyException) ex);
    }
    else if (ex instanceof WorkflowNotInRunningStateException)
    {
      this.writeToMessageStore(MessageCatagory.WORKFLOW_NOT_RUNNING, (WorkflowNotInRunningStateException) ex);
    }
    else if (ex instanceof MappingRuleEvaluationException)
    {
      this.writeToMessageStore(MessageCatagory.MAPPING_ERROR, (MappingRuleEvaluationException) ex);
    }
    else if (ex instanceof Exception)
    {
      this.writeToMessageStore(MessageCatagory.UNKNOWN_ERROR, (Exception) ex);
    }
    else if (ex instanceof Throwable)
    {
      // Errors and other non-Exception throwables are wrapped so the store receives an Exception.
      this.writeToMessageStore(MessageCatagory.UNKNOWN_ERROR, new Exception(ex));
    }

  }

  private void writeToMessageStore(MessageCatagory messageCategory, Exception ex)
      throws MessageStoreException, MessageStoreNotConfiguredException
  {
    // Returning quietly means the caller sees success although nothing was stored.
    if (!handler.supportsMessageStore())
    {
      // If the handler does not support writing to message store, just return quietly.
      return;
    }
    // Only messages from MessageStoreWritable implementers need to be written to message store
    if (this instanceof MessageStoreWritable)
    {
      // If message store is not configured, report it to the caller.
      if (MessageStoreProducer.isMessageStoreHomeDefined() == false)
      {
        throw new MessageStoreNotConfiguredException("Message Store is not configured");
      }
      else
      {
        // Only one message is written, using the first activity in the list.
        ActivityProcessingInfo activityInfo = activityProcessingInfos.get(0);
        try
        {
          // The first activity is made current so the writable subclass builds its message data
          // for that activity.
          this.setProcessingActivity(activityInfo);
          ReceiveActivityInfo recvActivityInfo = activityInfo.getReceiveActivityInfo();
          MessageStoreWritable msgStoreWritable = (MessageStoreWritable) this;
          MessageStoreProducer.writeMessage(msgStoreWritable, recvActivityInfo, docbaseName,
              messageCategory, ex);
        }
        catch (Exception e)
        {
          if (e instanceof MessageStoreException)
          {
            // MessageStoreException is rethrown as is; other failures are wrapped together with
            // the original processing error.
            throw (MessageStoreException) e;
          }
          else
          {
            throw new MessageStoreException(e, ex);
          }
        }
      }
    }
  }

  private void sendInputMessageIfEnabled(DebugEventContext eventContext)
  {
    // Get the debugger related information
    if (ServiceEventListenerRegistry.getInstance().isInputDebugEnabled())
    {
      Object inputMessage = null;

      // Failure to build the XML is only logged, and the debug message is then sent with a null
      // payload.
      if (this instanceof MessageStoreWritable)
      {
        try
        {
          File dataRootDir = Utils.getMessageFilesDirectoty();
          Document xmlMessage =
              ((MessageStoreWritable) this).getDocumentForMessageStore(dataRootDir);
          inputMessage = DebuggerProtocolMessageUtils.stripAttributes(xmlMessage);
        }
        catch (Exception e)
        {
          DfLogger.warn(this, "Logging inbound message failed", null, e);
        }
      }
      else if (this instanceof SynchronousProtocolWritable)
      {
        inputMessage = ((SynchronousProtocolWritable) this).getInputMessage();
      }

      ServiceEventListenerRegistry.getInstance().sendInboundMessage(DebugMessage.INPUT_MESSAGE,
          eventContext, inputMessage);

      // Set only when debugging is enabled, so run() retries the send on failure only in that
      // case.
      sentInputMessage = true;
    }
  }

  private void sendOutputMessageIfEnabled(DebugEventContext eventContext)
  {
    // Get the debugger related information

    if (ServiceEventListenerRegistry.getInstance().isInputDebugEnabled())
    {
      Object outputMessage = null;

      // Only synchronous tasks have an output message; others send a null payload.
      if (this instanceof SynchronousProtocolWritable)
      {
        outputMessage = ((SynchronousProtocolWritable) this).getOutputMessage();
      }

      ServiceEventListenerRegistry.getInstance().sendInboundMessage(DebugMessage.OUTPUT_MESSAGE,
          eventContext, outputMessage);
    }
  }

  /*
   * Copies the process, activity, workflow and workitem information from the execution context into the
   * debug event context.
   */
  private void setEventContext()
  {
    // Context information is stored in the eventContext.
    this.eventContext.setProcessId(this.context.getExecutionData("PROCESS_ID").toString());
    // Throws NullPointerException if PROCESS_ID, ACTIVITY_ID or WORKFLOW_ID is missing;
    // WORKITEM_ID alone may be absent.
    this.eventContext.setActivityId(this.context.getExecutionData("ACTIVITY_ID").toString());
    this.eventContext.setWorkflowId(this.context.getExecutionData("WORKFLOW_ID").toString());

    // Adding workItem information if workItem is there.
    Object workitemId = this.context.getExecutionData("WORKITEM_ID");
    if (workitemId != null)
      this.eventContext.setWorkitemId(workitemId.toString());
  }
}
