/*
 * Static helpers that turn maps, lists, varargs, files and arbitrary objects into debug text,
 * handing each single value to ClassConversionUtils.convertToString. The overloads chain into each
 * other: MultiValueData goes to its values list, varargs go through the Object overload, and the
 * Object overload sends any List to the list formatter. Conversions that throw print a stack trace
 * and return an empty or partial-free string instead of propagating. createDebugContext builds a
 * DebugEventContext from four execution-data entries of an ExecutionContext.
 */
package com.seldevia.bps.utils;

import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.services.DebugEventContext;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * A collection of convenience methods to format string messages that are used
 * in debugging statements.
 * </p>
 *
 */
public class DebugUtils 
{
	/**
	 * Private constructor so the class is used only through its static methods.
	 */
	private DebugUtils(){}

	public static String convertToMessage(final Map<String,Object> mapInfo)
	{
		try
		{
			StringBuilder builder = new StringBuilder();

			// Keys are visited in the map's own iteration order, and each value is fetched again
			// with get.
			for( Iterator<String> keys = mapInfo.keySet().iterator(); keys.hasNext();)
			{
				String key = keys.next();

				// Each entry becomes "key: value" plus a newline, e.g. {a=1} gives "a: 1\n".
				builder.append(key).append(": ")
					.append(ClassConversionUtils.convertToString(mapInfo.get(key)))
					.append("\n");
			}		

			return builder.toString();
		}
		catch (final Exception e)
		{
			// On any failure the partly built text is dropped and an empty string is returned.
			e.printStackTrace();
		}

		return "";
	}

    public static String convertToMessage(
        final MultiValueData<String> data)
    {
        // Defaults to one value per line.
        return convertToMessage(data, true);
    }

    public static String convertToMessage(
        final MultiValueData<String> data, 
        final boolean addNewLineToList)
    {
        return convertToMessage(
                data.getValuesList(), addNewLineToList);
    }

	public static String convertToMessage(
        final List valuesList, 
        final boolean addNewLineToList)
	{
		try 
		{
			final StringBuilder builder = new StringBuilder();
			
			// Raw list, so elements of any type, including null, go straight to convertToString.
			for (final Iterator itr = valuesList.iterator(); itr.hasNext(); )
			{
				final String strValue = 
					ClassConversionUtils.convertToString(itr.next());
				builder.append(strValue);

                // With true, ["x","y"] becomes "x\ny\n"; with false, it becomes "xy".
                if (addNewLineToList)
                {
				    builder.append("\n");
                }
                else
                {
                    builder.append("");
                }
			}

			return builder.toString();
		} 
		catch (final Exception e) 
		{
			e.printStackTrace();
		}

		return "";
	}

	public static String convertToMessage(
        final String... valuesList)
	{
		// Arrays.asList returns a List, which matches the Object overload; that overload sees a
		// List and formats it one value per line.
		return convertToMessage(
                Arrays.asList(valuesList));
	}

	public static String convertToMessage(
        final File data)
	{
		// Stays empty if the conversion throws, so callers receive "" rather than an exception.
		String msg = "";
		try
		{
			msg = ClassConversionUtils.convertToString(data);

			return msg;
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
		}

		return msg;
	}

	public static Object convertToMessage( final InputStream data )
	{
		//TBD
		return null;
	}

	public static String convertToMessage( final Object data )
	{
        return convertToMessage(data, true);
	}

    public static String convertToMessage(
        final Object data, 
        final boolean addNewLineToList)
	{
		String msg = "";
		try
		{

            // Lists are formatted element by element so the newline flag applies; every other
            // value is converted as a whole.
            if ( data instanceof List )
            {
                msg = convertToMessage((List) data, addNewLineToList);
            }
            else
            {
                msg = ClassConversionUtils.convertToString(data);
            }

			return msg;
		}
		catch ( final Exception e )
		{
			e.printStackTrace();
		}

		return msg;
	}

	public static String convertToMessage( final ProcessDataNode data )
	{
		// Delegates entirely to the node's own toString.
		return data.toString();
	}

	public static DebugEventContext createDebugContext(final ExecutionContext context)
	{
		// toString is called on each value, so PROCESS_ID, ACTIVITY_ID, WORKFLOW_ID and
		// WORKITEM_ID must all be non-null in the context.
		final String processId = context.getExecutionData("PROCESS_ID").toString();

		final String activityId = context.getExecutionData("ACTIVITY_ID").toString();

		final String workflowId = context.getExecutionData("WORKFLOW_ID").toString();

		final String workitemId = context.getExecutionData("WORKITEM_ID").toString();

		// Argument order is process, activity, workflow, workitem.
		return new DebugEventContext(processId, activityId, workflowId, workitemId);
	}

}
