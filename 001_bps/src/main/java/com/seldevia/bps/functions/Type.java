package com.seldevia.bps.functions;

import com.seldevia.bps.utils.BOFUtils;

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
		if (typeId == MODULE_NAME) {
			return "ModuleName";
		}
		return BOFUtils.getTypeString(typeId);
	}
}
