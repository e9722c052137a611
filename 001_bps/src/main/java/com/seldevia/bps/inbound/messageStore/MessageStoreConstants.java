package com.seldevia.bps.inbound.messageStore;

public class MessageStoreConstants {

	// MessageStore Types
	public static final String String_Type = "String";
	public static final String Long_Type = "Long";
	public static final String Integer_Type = "Integer";
	public static final String Boolean_Type = "Boolean";
	public static final String Double_Type = "Double";
	public static final String Float_Type = "Float";
	public static final String Short_Type = "Short";
	public static final String Date_Type = "Date";
	/**
	 * Marks a value stored as a path to a data file rather than inline text.
	 */
	public static final String Byte_Array = "Byte[]";

	/**
	 * Messages are stored in xml format stored to File System
	 * Messages will have type and fullname attributes for all the xpath expressions
	 * As the fullname attribute is being into the messages, Generic service
	 * processes all the input xml message which are stored using this 
	 * Message Store Implementation and does not need any customer schema implementation.
	 */
	public static final String MESSAGE_STORE_FULL_NAME = "fullname";
	public static final String MESSAGE_STORE_ELEMENT_TYPE = "type";
	public static final String MESSAGE_STORE_MESSAGE_EXT = ".xml";
	public static final String MESSAGE_STORE_DATAFILE_EXT = ".dat";
	/**
	 * Holds the data files of messages, inside each message category directory.
	 */
	public static final String MESSAGE_STORE_DATA_DIR = "data";
	/**
	 * File holding the process id on its first line, inside each process directory.
	 */
	public static final String MESSAGE_STORE_PROCESS_ID_FILE_NAME = "ProcessID";
	public static final String MESSAGE_STORE_ACTIVITY_ID_FILE_NAME = "ActivityID";
}
