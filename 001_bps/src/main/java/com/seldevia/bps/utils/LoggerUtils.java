/*
 * Formats process data nodes, data nodes and arbitrary objects into log text. Byte arrays and
 * files are replaced by a fixed placeholder, and other objects go through ClassConversionUtils. If
 * that conversion throws, the object's own toString, or "null", is used instead.
 */
package com.seldevia.bps.utils;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.mapper.ProcessDataNode;

import java.io.File;

/**
 * <p>
 * A collection of convenience methods to format string messages that are used
 * in debugging statements against different types of input.
 * </p>
 */
public class LoggerUtils {

	private LoggerUtils(){ }

    public static final String BINARY_DATA = "Binary Data";

	public static String convertToMessage(final ProcessDataNode... data) {

		final StringBuilder builder = new StringBuilder();

		for ( final ProcessDataNode node : data ) {
			// Every node, including the last, is followed by ", ", so two nodes give "a, b, ".
			builder.append( node.toString() ).append( ", " );
		}

		return builder.toString();
	}

	public static String convertToMessage(final ProcessDataNode data) {

		return data.toString();
	}

	public static String convertToMessage(final DataNode data) {

		return data.toString();
	}

	public static String convertToMessage(final DataNode... data) {

		final StringBuilder builder = new StringBuilder();

		for ( final DataNode node : data ) {
			builder.append( node.toString() ).append( ", " );
		}

		return builder.toString();
	}

	public static String convertToMessage(final Object data) {
        try
        {
            // Binary content is not converted; only the BINARY_DATA label is logged.
            if ( (data instanceof byte[]) || (data instanceof File))
            {
			    return BINARY_DATA;
            }
            else
            {
                return ClassConversionUtils.convertToString(data);
            }
        }
        catch(Throwable ignore)
        {
        }
        // Reached only when conversion throws; a null input gives the text "null".
        return data != null ? data.toString() : "null";
	}

}
