package com.seldevia.bps.functions;

import com.seldevia.fc.common.IDfId;

import java.util.Date;

/**
 * The names of the type codes, as service definitions store them for configuration parameters.
 */
public class Type {

	/**
	 * Type code of a configuration parameter whose value names modules.
	 */
	private static final int MODULE_NAME = -6;

	/**
	 * @param typeId a type code: 0 to 6 as in FunctionType, or -6 for module names
	 * @return the name of the type
	 */
	public static String getTypeString(int typeId) {
		switch (typeId) {
		case 0:
			return Boolean.class.getName();
		case 1:
			return Integer.class.getName();
		case 2:
			return String.class.getName();
		case 3:
			return IDfId.class.getName();
		case 4:
			return Date.class.getName();
		case 5:
			return Double.class.getName();
		case 6:
			return "java.lang.Byte[]";
		case MODULE_NAME:
			return "ModuleName";
		default:
			throw new IllegalArgumentException("Unsupported type id: " + typeId);
		}
	}
}
