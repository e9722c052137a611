package com.seldevia.bps.services;

/**
 * Listener for all inbound event messages.  Inbound messages are those messages that occur on either a service or custom 
 * API call.
 * 
 *
 */
public interface InboundEventListener {
	
	/**
	 * Write the request message sent in from the client.
	 * @param debugEventContext The context information about this execution.
	 * @param inputMessage The input service message.  Can be an XML document, document, or simple String.
	 */
	public void logInboundRequestMessage(DebugEventContext debugEventContext, Object inputMessage);
	
	/**
	 * Write the response message to the request sent from the client. 
	 * @param debugEventContext The context information about this execution.
     * @param responseMessage The output service message.  Can be an XML document, document, or simple String.
     */
    public void logInboundResponseMessage(DebugEventContext debugEventContext, Object responseMessage);
    
    /**
     * Write the exception message to the request sent from the client. 
     * @param debugEventContext The context information about this execution.
     * @param exception The exception message.
     */
    public void logInboundErrorMessage(DebugEventContext debugEventContext, Object exception);

}
