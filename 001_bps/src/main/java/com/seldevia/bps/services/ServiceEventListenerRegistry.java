package com.seldevia.bps.services;

import com.seldevia.bps.DebugMessage;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of the inbound, outbound and workflow method service event listeners.
 * This class provides the ability to add custom implementations of the {@link InboundEventListener},
 * the {@link OutboundEventListener}, and the {@link WorkflowMethodEventListener} and dispatches
 * debug messages to them.
 * 
 *
 */
public class ServiceEventListenerRegistry {
	
    /**
     * Eagerly created at class load, so getInstance never returns null and needs no locking.
     */
    private static ServiceEventListenerRegistry instance = new ServiceEventListenerRegistry();
    
    /**
     * Copy-on-write lists: the send loops walk a snapshot, so a listener added, removed or cleared
     * on another thread during dispatch neither breaks the loop nor is half seen.
     */
    private List<OutboundEventListener> outboundEventListeners = new CopyOnWriteArrayList<OutboundEventListener>();
    private List<InboundEventListener> inboundEventListeners = new CopyOnWriteArrayList<InboundEventListener>();
    private List<WorkflowMethodEventListener> workflowMethodEventListeners = new CopyOnWriteArrayList<WorkflowMethodEventListener>();
    
    //buffer property for storing outbound debug enabled value.
    private boolean isOutputDebugEnabled = false;

    //buffer property for storing inbound debug enabled value.
    private boolean isInputDebugEnabled = false;
    
    

	/**
	 * Private so that all callers share the one registry instance.
	 */
	private ServiceEventListenerRegistry() {
	}
	
	/**
	 * Get the singleton instance of this class.
	 * 
	 * @return the singleton instance for this class.
	 */
	public static ServiceEventListenerRegistry getInstance() {
		return instance;
	}
	
	/**
	 * Set this property to true to enable output debugging.
	 * 
	 * @param outputDebugEnabled true if output debugging for services should be enabled, false it will be disabled.
	 */
	public synchronized void setOutputDebugEnabled(boolean outputDebugEnabled) {
		// The setter is synchronized but the getter is not and the field is not volatile, so other
		// threads may briefly see a stale flag.
		this.isOutputDebugEnabled = outputDebugEnabled;
	}
	
	/**
	 * Check to see if output debugging is enabled.
	 * 
	 * @return true if enabled, false if not.
	 */
	public boolean isOutputDebugEnabled() {
		return isOutputDebugEnabled;
	}
	
	/**
     * Set this property to true to enable input debugging.
     * 
     * @param inputDebugEnabled true if input debugging for services should be enabled, false it will be disabled.
     */
    public synchronized void setInputDebugEnabled(boolean inputDebugEnabled) {
        this.isInputDebugEnabled = inputDebugEnabled;
    }
    
    /**
     * Check to see if input debugging is enabled.
     * 
     * @return true if enabled, false if not.
     */
    public boolean isInputDebugEnabled() {
        return isInputDebugEnabled;
    }
	
	/**
	 * Add a custom implementation of the OutboundEventListener interface to the
	 * process message.
	 * 
	 * @param eventListener custom outbound message listener.
	 */
	public synchronized void addOutboundListener(OutboundEventListener eventListener) {
		// Duplicates are allowed; a listener added twice receives each message twice.
		outboundEventListeners.add(eventListener);
	}
	
	/**
     * Remove a registered outbound message implementations.
     * 
     * @param eventListener to remove.
     */
    public synchronized void removeOutboundListener(OutboundEventListener eventListener) {
        // Removes only the first matching entry, as decided by the listener's equals method.
        outboundEventListeners.remove(eventListener);
    }
    
    /**
     * Clear all outbound listeners that have been registered.
     */
    public void clearOutboundListeners() {
        // Not synchronized, unlike add and remove.
        outboundEventListeners.clear();
    }
	
	/**
     * Add a custom implementation of the InboundEventListener interface to the
     * process message.
     * 
     * @param eventListener custom inbound message listener.
     */
    public synchronized void addInboundListener(InboundEventListener eventListener) {
        inboundEventListeners.add(eventListener);
    }
	
	/**
     * Remove a registered inbound message implementations.
     * 
     * @param eventListener to remove.
     */
    public synchronized void removeInboundListener(InboundEventListener eventListener) {
        inboundEventListeners.remove(eventListener);
    }
    
    /**
     * Clear all inbound listeners that have been registered.
     */
    public void clearInboundListeners() {
        inboundEventListeners.clear();
    }

    /**
     * Clear all workflow method listeners that have been registered.
     */
    public void clearWorkflowMethodListeners() {
        workflowMethodEventListeners.clear();
    }
    
    /**
     * Add a custom implementation of the WorkflowMethodEventListener interface to the
     * process message.
     * 
     * @param eventListener custom workflow method message listener.
     */
    public synchronized void addWorkflowMethodListener(WorkflowMethodEventListener eventListener) {
    	workflowMethodEventListeners.add(eventListener);
    }
    
    /**
     * Remove a registered workflow method message implementations.
     * 
     * @param eventListener to remove.
     */
    public synchronized void removeWorkflowMethodListener(WorkflowMethodEventListener eventListener) {
    	workflowMethodEventListeners.remove(eventListener);
    }
    
    /**
     * Method used to send outbound messages to the registered outbound listeners.  The message is
     * dispatched as a request, response, or error depending on its DebugMessage type.
     * 
     * @param messageType the type of debug message.
     * @param eventContext the context information about the current debug message.
     * @param message the message that is sent to the event listener.
     */
    public void sendOutboundMessage(DebugMessage messageType, DebugEventContext eventContext, Object message) {
        // Listeners are called in registration order; an exception from one stops delivery to the
        // ones after it.
        for (OutboundEventListener listener: outboundEventListeners) {
            // Enum identity comparison; any DebugMessage type other than these three is silently
            // dropped.
            if (messageType == DebugMessage.INPUT_MESSAGE) {
                listener.logOutboundRequestMessage(eventContext, message);
            } else if (messageType == DebugMessage.OUTPUT_MESSAGE) {
                listener.logOutboundResponseMessage(eventContext, message);
            } else if (messageType == DebugMessage.ERROR_MESSAGE) {
                listener.logOutboundErrorMessage(eventContext, message);
            }

        }
    }
    
    /**
     * Method used to send inbound messages to the registered inbound listeners.  The message is
     * dispatched as a request, response, or error depending on its DebugMessage type.
     * 
     * @param messageType the type of debug message.
     * @param eventContext the context information about the current debug message.
     * @param message the message that is sent to the event listener.
     */
    public void sendInboundMessage(DebugMessage messageType, DebugEventContext eventContext, Object message) {
        // Same ordering and exception rules as the outbound dispatch.
        for (InboundEventListener listener: inboundEventListeners) {
            if (messageType == DebugMessage.INPUT_MESSAGE) {
                listener.logInboundRequestMessage(eventContext, message);
            } else if (messageType == DebugMessage.OUTPUT_MESSAGE) {
                listener.logInboundResponseMessage(eventContext, message);
            } else if (messageType == DebugMessage.ERROR_MESSAGE) {
                listener.logInboundErrorMessage(eventContext, message);
            }

        }
    }
    
    /**
     * Method used to send workflow method messages to the registered workflow method listeners.
     * Only messages of the output type are dispatched.
     * 
     * @param messageType the type of debug message.
     * @param eventContext the context information about the current debug message.
     * @param message the message that is sent to the event listener.
     */
    public void sendWorkflowMethodMessage(DebugMessage messageType, DebugEventContext eventContext, Object message) {
        for (WorkflowMethodEventListener listener: workflowMethodEventListeners) {
            // Input and error messages are ignored for workflow method listeners.
            if (messageType == DebugMessage.OUTPUT_MESSAGE) {
                listener.logWorkflowMethodMessage(eventContext, message);
            }
        }
    }

}
