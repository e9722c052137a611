package com.seldevia.bps.inbound.messageStore;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers of the message store: the value types of the stored messages and the files.
 */
public class Utils {

	private static final Map<String, Class> TYPES = new HashMap<String, Class>();

	static {
		TYPES.put(MessageStoreConstants.String_Type, String.class);
		TYPES.put(MessageStoreConstants.Long_Type, Long.class);
		TYPES.put(MessageStoreConstants.Integer_Type, Integer.class);
		TYPES.put(MessageStoreConstants.Boolean_Type, Boolean.class);
		TYPES.put(MessageStoreConstants.Double_Type, Double.class);
		TYPES.put(MessageStoreConstants.Float_Type, Float.class);
		TYPES.put(MessageStoreConstants.Short_Type, Short.class);
		TYPES.put(MessageStoreConstants.Date_Type, Date.class);
		TYPES.put(MessageStoreConstants.Byte_Array, byte[].class);
	}

	/**
	 * Returns the class of a stored value's type name; a value with no (or an unknown) type is a
	 * String.
	 */
	public static Class getClass(String typeName) {
		Class typeClass = TYPES.get(typeName);
		return typeClass != null ? typeClass : String.class;
	}

	/**
	 * Creates a new, empty file with a unique name in the directory, creating the directory first
	 * if it does not exist.
	 */
	public static File createUniqueFileInDirectory(File dir, String ext) throws IOException {
		dir.mkdirs();
		return File.createTempFile("msg", ext, dir);
	}

	/**
	 * Returns the directory for the data files of messages that are built for the debugger and not
	 * stored: "bps_message_files" in the temporary directory.
	 */
	public static File getMessageFilesDirectoty() {
		File dir = new File(System.getProperty("java.io.tmpdir"), "bps_message_files");
		dir.mkdirs();
		return dir;
	}
}
