/*
 * String keys whose values equal their own names, shared as lookup names.
 */
package com.seldevia.bps;

public class Constants {
	/**
	 * The SEPERATOR spelling is part of the key value, so lookups must match it exactly.
	 */
	public static final String CONFIG_COMPARATOR_PARAMETER_NAME_SEPERATOR = "CONFIG_COMPARATOR_PARAMETER_NAME_SEPERATOR";
	public static final String CONFIG_COMPARATOR_PARAMETER_NAMES = "CONFIG_COMPARATOR_PARAMETER_NAMES";
	public static final String CONFIG_COMPARATOR_PARAMETER_NAMES_REPEATING = "CONFIG_COMPARATOR_PARAMETER_NAMES_REPEATING";
	public static final String CORRELATION_XPATH = "CORRELATION_XPATH";
	public static final String DF_WF_TARGET_NS_URI_CHANGED = "DF_WF_TARGET_NS_URI_CHANGED";
}
