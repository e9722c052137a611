/*
 * Runs one outbound service call as a fixed pipeline. initialize turns the input and output
 * mapping rules into InputRule and OutputRule arrays. execute then reads process data through each
 * input rule into the subclass's ServiceData, calls the subclass operation, and copies results
 * back to process data through each output rule. Subclasses supply the data node creator, the
 * ServiceData object, the operation itself and the node read and write hooks. initialize must run
 * before execute, because execute iterates the arrays it fills; optional debug messages go to the
 * listener registry, and the cleanup hook runs last in every case.
 */
package com.seldevia.bps.outbound;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.DataNodeCreator;
import com.seldevia.bps.DebugMessage;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.ServiceData;
import com.seldevia.bps.ServiceInitializationException;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.outbound.rule.InputRule;
import com.seldevia.bps.outbound.rule.OutputRule;
import com.seldevia.bps.services.DebugEventContext;
import com.seldevia.bps.services.ServiceEventListenerRegistry;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.LoggerUtils;
import com.seldevia.fc.common.DfLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractService implements Service {

	/**
	 * Filled by initialize with one entry per output mapping rule, in the same order; execute
	 * applies them in that order.
	 */
	protected OutputRule[] outputRules;

	/**
	 * Filled by initialize with one entry per input mapping rule, in the same order; execute
	 * applies them before the service operation.
	 */
	protected InputRule[] inputRules;

	/**
	 * Input rules are built before output rules. Any failure in either, including a null array,
	 * surfaces as a ServiceInitializationException wrapping the cause. If the output step fails,
	 * inputRules is already set and outputRules may be only partly filled.
	 */
	public void initialize(MappingRule[] inputRulesMR, MappingRule[] outputRulesMR) throws ServiceInitializationException {
		
		try {
			initInputRules(inputRulesMR);
			initOutputRules(outputRulesMR);
		}
		catch (Exception e) {
			throw new ServiceInitializationException("Init Service",
					"Error occured while initializing Mapping Rules", e);
		}
	}

	/**
	 * Called once for every rule built during initialize, so each rule receives the creator
	 * returned at that moment.
	 */
	public abstract DataNodeCreator getDataNodeCreator();
	
	private void initOutputRules(MappingRule[] outputRulesMR) throws Exception {
		// The array length matches the mapping rules, so an empty input gives an empty array and
		// the output step of execute does nothing.
		outputRules = new OutputRule[outputRulesMR.length];
		for (int i =0; i <  outputRules.length; i++) {
			outputRules[i] = new OutputRule(outputRulesMR[i],getDataNodeCreator());
		}
	}

	private void initInputRules(MappingRule[] inputRulesMR) throws Exception {
		inputRules = new InputRule[inputRulesMR.length];
		for (int i =0; i <  inputRules.length; i++) {
			inputRules[i] = new InputRule(inputRulesMR[i],getDataNodeCreator());
		}
	}
	
	/**
	 * Returns 0 on success. Any failure, checked or not, is rethrown wrapped in a plain Exception,
	 * so callers find the original as its cause.
	 */
	public final int execute(com.seldevia.bps.ExecutionContext context) throws Exception {
		ServiceData serviceData = null;
		// Built before the try block, so a failure here skips destroyServiceOperation.
		DebugEventContext debugContext = createDebugEventContext(context);
		try {
			try {

				// If initServiceData keeps the default, serviceData stays null and that null is
				// passed to every hook below.
				serviceData = initServiceData(context);
				executeInputMappingRules(context, serviceData);
				// when input debug enabled
				if (ServiceEventListenerRegistry.getInstance().isInputDebugEnabled()) {
					Object msg = getInputDisplayMessage(context, serviceData);
					try {
						ServiceEventListenerRegistry.getInstance().sendOutboundMessage(
								DebugMessage.INPUT_MESSAGE, debugContext, msg);
					}
					finally {
						// A stream returned as a debug message is closed even if sending it fails.
						if (msg instanceof OutputStream) {
							((OutputStream) msg).close();
						}
					}
				}

				// The operation sees ServiceData only after all input rules have written into it,
				// and output rules read it only after the operation returns.
				executeServiceInternal(context, serviceData);
				executeOutputMappingRules(context, serviceData);

				// when output debug enabled
				if (ServiceEventListenerRegistry.getInstance().isOutputDebugEnabled()) {
					Object msg = getOutputDisplayMessage(context, serviceData);
					try {
						ServiceEventListenerRegistry.getInstance().sendOutboundMessage(
								DebugMessage.OUTPUT_MESSAGE, debugContext, msg);
					}
					finally {
						if (msg instanceof OutputStream) {
							((OutputStream) msg).close();
						}
					}
				}
				return 0;
			}
			catch (Throwable t) {
				// The error report is sent under the input debug flag, with the throwable itself
				// as the message.
				if (ServiceEventListenerRegistry.getInstance().isInputDebugEnabled()) {
					ServiceEventListenerRegistry.getInstance().sendOutboundMessage(
							DebugMessage.ERROR_MESSAGE, debugContext, t);
				}
				throw new Exception(t);
			}
		}
		finally {
			// Runs on success and failure alike; serviceData is null here if initServiceData threw
			// or kept the default.
			destroyServiceOperation(context, serviceData);
		}
	}

	/**************************
	 * Extend methods to display input message when Debug Enabled
	 * Default implementation here
	 ****************************************************************/
	// default behavior for debug
	protected Object getInputDisplayMessage(com.seldevia.bps.ExecutionContext context,ServiceData serviceData) throws IOException {
		// The default debug payload is an empty string; a subclass may return an OutputStream
		// instead, which execute closes after sending.
		return "";
	}
	// default behavior for debug
	protected Object getOutputDisplayMessage(com.seldevia.bps.ExecutionContext context,ServiceData serviceData) throws IOException {
		return "";
	}
	
	private DebugEventContext createDebugEventContext(com.seldevia.bps.ExecutionContext context){
		
		// Each of the four execution data entries is read with toString, so the context must hold
		// all of them before execute is called.
		String processId = context.getExecutionData("PROCESS_ID").toString();
		String activityId = context.getExecutionData("ACTIVITY_ID").toString();
		String workflowId = context.getExecutionData("WORKFLOW_ID").toString();
		String workitemId = context.getExecutionData("WORKITEM_ID").toString();
		return new DebugEventContext(processId,activityId,workflowId,workitemId);
		
	}

	/**
	 * Logs the failure, then rethrows the same exception unchanged.
	 */
	private void executeServiceInternal(com.seldevia.bps.ExecutionContext context, ServiceData serviceData)
			throws Exception {
		try {
			executeServiceOperation(context, serviceData);
		}
		catch (Exception e) {
			DfLogger.error(this, "{0}", new String[] { "Error in executing service" }, e);
			throw e;
		}
	}

	private void executeInputMappingRules(com.seldevia.bps.ExecutionContext context, ServiceData serviceData)
			throws Exception {
		try {
			// For each rule, every source node is read from process data in order, and the values
			// become the function's argument array. The result goes to setInputNodeValue with the
			// rule's target and write option. For example, a rule with two sources passes a
			// two-element array.
			for (InputRule rule : inputRules) {
				List<Object> funcParams = new ArrayList<Object>();

				Object evalVal;
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("") }, null);
				DfLogger.debug(this, "Function: {0}",
						new String[] { LoggerUtils.convertToMessage(rule.getFunction().getName()) },
						null);

				for (ProcessDataNode fromNode : rule.getFrom()) {
					evalVal = DocbaseUtils.getProcessDataValue(fromNode, context);
					funcParams.add(evalVal);
					DfLogger.debug(this, "From: {0}",
							new String[] { LoggerUtils.convertToMessage(fromNode) }, null);
					DfLogger.debug(this, "Value: {0}",
							new String[] { LoggerUtils.convertToMessage(evalVal) }, null);
				}
				DfLogger.debug(this, "To Node: {0}",
						new String[] { LoggerUtils.convertToMessage(rule.getTo()) }, null);
				Object evalValue = com.seldevia.bps.FunctionExecutor.executeFunction(context.getSession(),
						funcParams.toArray(), rule.getFunction(), rule.getRuleType());
				DfLogger.debug(this, "Value: {0}", new String[] { LoggerUtils
						.convertToMessage(LoggerUtils.convertToMessage(evalValue)) }, null);
				setInputNodeValue(context, serviceData, rule.getTo(), evalValue, rule
						.getTargetWriteOption());
			}
		}
		catch (Exception e) {
			// The first failing rule stops the loop; rules already applied keep their writes.
			DfLogger.error(this, "{0}", new String[] { "Error in executing Input Mapping rule for service" },
					e);
			throw e;
		}
	}

	private void executeOutputMappingRules(com.seldevia.bps.ExecutionContext context, ServiceData serviceData)
			throws Exception {
		try {
			// Mirrors the input loop: sources are read from the service side through
			// getOutputNodeValue, and the function result is written to process data.
			for (OutputRule rule : outputRules) {
				List<Object> funcParams = new ArrayList<Object>();

				Object evalVal;
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("") }, null);
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage("Function: "
						+ rule.getFunction().getName()) }, null);
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils
						.convertToMessage("From Rule: ") }, null);
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule
						.getFrom()) }, null);

				DfLogger.debug(this, "{0}", new String[] { LoggerUtils
						.convertToMessage("To Rule: ") }, null);
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils.convertToMessage(rule
						.getTo()) }, null);

				DfLogger.debug(this, "{0}", new String[] { "Parameters:" }, null);
				for (DataNode fromNode : rule.getFrom()) {
					evalVal = getOutputNodeValue(context, serviceData, fromNode);
					funcParams.add(evalVal);
					DfLogger.debug(this, "{0}",
							new String[] { LoggerUtils.convertToMessage(evalVal) }, null);
				}

				Object evalValue = com.seldevia.bps.FunctionExecutor.executeFunction(context.getSession(),
						funcParams.toArray(), rule.getFunction(), rule.getRuleType());
				DfLogger.debug(this, "{0}", new String[] { LoggerUtils
						.convertToMessage("To Parameter: " + LoggerUtils.convertToMessage(evalValue)) },
						null);

				DocbaseUtils.setProcessDataValue(rule.getTo(), context, evalValue, rule
						.getTargetWriteOption());
			}
		}
		catch (Exception e) {
			DfLogger.error(this, "{0}", new String[] { "Error in executing Output Mapping rule for service" },
					e);
			throw e;
		}
	}

	/**
	 * Default returns null; override to create the per-call state that the node hooks read and
	 * write.
	 */
	protected ServiceData initServiceData(com.seldevia.bps.ExecutionContext context) {
		return null;
	}

	protected abstract void executeServiceOperation(com.seldevia.bps.ExecutionContext context,
			ServiceData serviceData) throws Exception;

	/**
	 * Default does nothing; execute calls it once from its finally block.
	 */
	protected void destroyServiceOperation(com.seldevia.bps.ExecutionContext context, ServiceData serviceData) {

	}

	protected abstract void setInputNodeValue(com.seldevia.bps.ExecutionContext context, ServiceData serviceData,
			DataNode node, Object value, int writeOption) throws Exception;

	protected abstract Object getOutputNodeValue(com.seldevia.bps.ExecutionContext context, ServiceData serviceData,
			DataNode node) throws Exception;

}
