package com.seldevia.bps.inbound.messageStore;

/**
 * Carries a message-store exception together with the underlying cause passed to super.
 */
public class MessageStoreException extends Exception{

	private Exception messageStoreException = null;
	
	/**
	 * Initializes this exception with a backing 
	 * exception.
	 * @param messageStoreException - the MessageStore related exception
	 * @param originalException - the backing exception
	 */
	public MessageStoreException(Exception messageStoreException, Exception originalException) {
		super(originalException);
		this.messageStoreException = messageStoreException;
	}

	/**
	 * Returns the MessageStore related exception
	 * @return the messageStore exception
	 */
	public Exception getMessageStoreException(){
		return this.messageStoreException;
	}
}
