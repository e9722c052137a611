/*
 * Checked exception carrying only a message text, passed to Exception.
 */
package com.seldevia.bps.inbound.messageStore;

public class MessageStoreNotConfiguredException extends Exception{
	
	public MessageStoreNotConfiguredException(String message){
		super(message);
	}
}
