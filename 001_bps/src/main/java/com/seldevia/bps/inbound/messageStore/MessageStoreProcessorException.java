package com.seldevia.bps.inbound.messageStore;

import java.util.ArrayList;

/**
 * Thrown by the MessageStoreProcessor to collect the exceptions encountered
 * while processing the failed messages.
 */
public class MessageStoreProcessorException extends Exception {
	/**
	 * List of exceptions encountered while processing
	 */
	private ArrayList<Exception> messageStoreProcessorExceptionList = new ArrayList<Exception>();

	/**
	 * Method for adding an exception to the exception list
	 * @param messageStoreProcessorException
	 * 		Exception
	 */
	public void addExceptionToList(Exception messageStoreProcessorException) {
		messageStoreProcessorExceptionList.add(messageStoreProcessorException);
	}
	
	/**
	 * Method to return the list of exceptions thrown while processing
	 * @return the list of exceptions
	 */
	public ArrayList<Exception> getMessageStoreExceptionList() {
		return messageStoreProcessorExceptionList;
	}
}
