package com.seldevia.bps.inbound.messageStore;

import java.io.File;

import org.w3c.dom.Document;

/**
 * Implemented by the tasks whose messages may be written to the message store. The document holds
 * each value in an element with the attributes fullname and type (see MessageStoreConstants), the
 * form that GenericTask reads back; binary values are written as files into the data directory
 * and the element holds the file's path.
 */
public interface MessageStoreWritable {

	/**
	 * @param dataDir the directory for the data files of this message
	 * @return the message as a document, or null when there is nothing to store
	 */
	public Document getDocumentForMessageStore(File dataDir) throws Exception;
}
