package com.seldevia.bps.services;

import com.seldevia.bps.DebugMessage;

/**
 * An implementation of this interface provides a way to store/display
 * service messages.
 * 
 *
 */
public interface ServiceLogEventListener {
	
	/**
	 * Handles a service message of the given type.
	 * 
	 * @param messageType The type of service message being handled.
	 * @param message the message that will be handled by certain implementations.
	 */
	public void setServiceMessage(DebugMessage messageType, Object message);

}
