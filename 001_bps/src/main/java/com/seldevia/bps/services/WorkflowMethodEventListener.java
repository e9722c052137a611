package com.seldevia.bps.services;

/**
 * Listener for workflow method messages, the messages of the method that runs an automatic
 * activity.
 */
public interface WorkflowMethodEventListener {

	/**
	 * Write a message of the workflow method.
	 * @param debugEventContext The context information about this execution.
	 * @param message The message.
	 */
	public void logWorkflowMethodMessage(DebugEventContext debugEventContext, Object message);

}
