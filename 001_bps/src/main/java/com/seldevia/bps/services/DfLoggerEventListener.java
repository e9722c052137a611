package com.seldevia.bps.services;

import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.common.DfLogger;

import java.io.ByteArrayOutputStream;

import org.w3c.dom.Document;

/**
 * Implementation of all service event listener Interfaces using DfLogger for out option.
 * This listener writes service messages to the Documentum logging framework.
 *
 */
public class DfLoggerEventListener implements InboundEventListener, OutboundEventListener {

    /** 
     * Implementation of method defined in {@link InboundEventListener}.<BR>
     * This implementation writes the inbound request message to the Documentum logging framework.
     * @param debugEventContext the event context for this message.
     * @param message the inbound request message.
     */
    @Override
    public void logInboundRequestMessage(DebugEventContext debugEventContext,
            Object message) {
        // A null message is logged as a null placeholder value rather than skipped, so every call
        // produces exactly one debug entry.
        String result = null;
        if (message != null) {
            // DOM documents are serialized to XML text because their toString output does not
            // carry the document content in a readable form.
            if (message instanceof Document) {
                // Passing the still-null result means a failed serialization logs a null message
                // instead of aborting the listener call.
                result = getStringFromDocument(message, result);
            } else {
                result = message.toString();
            }
        }
        // The five array entries fill placeholders {0} to {4} in order, so reordering the array
        // changes which value appears under each label.
        DfLogger.debug(this, "Input Message for process id - {0}: activityId - {1} workflowid - {2}: " +
                "workitemid - {3}:  message - {4}", new String[] { debugEventContext.getProcessId(),
                debugEventContext.getActivityId(), debugEventContext.getWorkflowId(), debugEventContext.getWorkitemId(), result }, null);
    }

    /** 
     * Implementation of method defined in {@link InboundEventListener}.<BR>
     * This implementation writes the inbound response message to the Documentum logging framework.
     * @param debugEventContext the event context for this message.
     * @param message the inbound response message.
     */
    @Override
    public void logInboundResponseMessage(DebugEventContext debugEventContext,
            Object message) {
        String result = null;
        if (message != null) {
            if (message instanceof Document) {
                // Same null fallback as the request path: a serialization failure leaves the
                // logged message null.
                result = getStringFromDocument(message, result);
            } else {
                result = message.toString();
            }
        }
        DfLogger.debug(this, "Response Message for process id - {0}: activityId - {1} workflowid - {2}: " +
                        "workitemid - {3}:  message - {4}", new String[] { debugEventContext.getProcessId(),
                        debugEventContext.getActivityId(), debugEventContext.getWorkflowId(),debugEventContext.getWorkitemId(), result }, null);
    }

    /** 
     * Implementation of method defined in {@link InboundEventListener}.<BR>
     * This implementation writes the inbound error message to the Documentum logging framework
     * at error level.
     * @param debugEventContext the event context for this message.
     * @param message the inbound error message.
     */
    @Override
    public void logInboundErrorMessage(DebugEventContext debugEventContext,
            Object message) {
        // Error messages are never serialized as XML; even a Document passed here is logged
        // through toString.
        String result = null;
        if (message != null) {
            result = message.toString();
        }
        // Logged at error level, so it appears even when debug logging is off, unlike the request
        // and response entries.
        DfLogger.error(this, "Error Message for process id - {0}: activityId - {1} workflowid - {2}: " +
                "workitemid - {3}:  exception message - {4}",new String[] { debugEventContext.getProcessId(),
                        debugEventContext.getActivityId(), debugEventContext.getWorkflowId(),debugEventContext.getWorkitemId(), result }, null);
    }

    /** 
     * Implementation of method defined in {@link OutboundEventListener}.<BR>
     * This implementation writes the outbound request message to the Documentum logging framework.
     * @param debugEventContext the event context for this message.
     * @param message the outbound request message.
     */
    @Override
    public void logOutboundRequestMessage(DebugEventContext debugEventContext,
            Object message) {
        String result = null;
        if (message != null) {
            if (message instanceof Document) {
                // Serialization failures are swallowed here and reported only as a warning, so a
                // bad document never stops the outbound call.
                result = getStringFromDocument(message, result);
            } else {
                result = message.toString();
            }
        }
        DfLogger.debug(this, "Request Message for process id - {0}: activityId - {1} workflowid - {2}: " +
        		"workitemid - {3}:  message - {4}", new String[] { debugEventContext.getProcessId(),
                        debugEventContext.getActivityId(), debugEventContext.getWorkflowId(), 
                        debugEventContext.getWorkitemId(), result }, null);
    }

    /** 
     * Implementation of method defined in {@link OutboundEventListener}.<BR>
     * This implementation writes the outbound response message to the Documentum logging framework.
     * @param debugEventContext the event context for this message.
     * @param message the outbound response message.
     */
    @Override
    public void logOutboundResponseMessage(DebugEventContext debugEventContext,
            Object message) {
        String result = null;
        if (message != null) {
            if (message instanceof Document) {
                // The outbound response entry uses the same "Response Message" text as the inbound
                // one, so log readers cannot tell them apart by the text alone.
                result = getStringFromDocument(message, result);
            } else {
                result = message.toString();
            }
        }
        DfLogger.debug(this, "Response Message for process id - {0}: activityId - {1} workflowid - {2}: " +
        		"workitemid - {3}:  message - {4}", new String[] { debugEventContext.getProcessId(),
                        debugEventContext.getActivityId(), debugEventContext.getWorkflowId(),
                        debugEventContext.getWorkitemId(), result }, null);
    }

    /** 
     * Implementation of method defined in {@link OutboundEventListener}.<BR>
     * This implementation writes the outbound error message to the Documentum logging framework
     * at error level.
     * @param debugEventContext the event context for this message.
     * @param message the outbound error message.
     */
    @Override
    public void logOutboundErrorMessage(DebugEventContext debugEventContext,
            Object message) {
            String result = null;
        if (message != null) {
            // The object's own toString decides what appears; an exception typically gives its
            // class name and message, not a stack trace.
            result = message.toString();
        }
        DfLogger.error(this, "Error Message for process id - {0}: activityId - {1} workflowid - {2}: " +
        		"workitemid - {3}: exception message - {4}", new String[] { debugEventContext.getProcessId(),
                        debugEventContext.getActivityId(), debugEventContext.getWorkflowId(), 
                        debugEventContext.getWorkitemId(), result }, null);
    }
    
    /**
     * Gets the string from the passed XML Document.
     * @param message the XML document.
     * @param result the value returned if writing the document fails.
     * @return the serialized XML, or the given result if writing failed.
     */
    private String getStringFromDocument(Object message, String result) {
        // Callers check instanceof Document first, so this cast is only reached with a DOM
        // document.
        Document doc = (Document) message;
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try {
            XMLUtils.saveDocument(bos, doc);
            // Converts the bytes with the platform default charset, so non-ASCII content may log
            // differently across JVMs if the document was written in another encoding.
            result = bos.toString(); 
        } catch (Throwable e) {
            DfLogger.warn(this, "Failed while writing XML message to debug log", null, e);
        }
        return result;
    }

    
}
