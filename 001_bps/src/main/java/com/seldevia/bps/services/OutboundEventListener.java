package com.seldevia.bps.services;

/**
 * Listener for all outbound event messages.  Outbound messages are those messages that occur when calling external services.
 * 
 *
 */
public interface OutboundEventListener {
	
	/**
	 * Write the request message sent to external service.
	 * @param debugEventContext The context information about this execution.
	 * @param inputMessage The input service message.  Can be an XML document, document, or simple String.
	 */
	public void logOutboundRequestMessage(DebugEventContext debugEventContext, Object inputMessage);
	
	/**
	 * Write the response message from the request sent to external service. 
	 * @param debugEventContext The context information about this execution.
     * @param responseMessage The output service message.  Can be an XML document, document, or simple String.
     */
    public void logOutboundResponseMessage(DebugEventContext debugEventContext, Object responseMessage);
    
    /**
     * Write the exception message from the request sent to external service. 
     * @param debugEventContext The context information about this execution.
     * @param exception The exception message.
     */
    public void logOutboundErrorMessage(DebugEventContext debugEventContext, Object exception);

}
