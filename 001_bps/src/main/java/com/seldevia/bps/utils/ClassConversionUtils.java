package com.seldevia.bps.utils;

import com.seldevia.bps.CreateOrWriteToTempFileFailedException;
import com.seldevia.bps.Resource;
import com.seldevia.bps.ResourceContext;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Converts the values that mapping moves between process data, messages and functions. A null
 * value converts to null (to FALSE for a boolean). Dates are written and read in the
 * repository's format, MM/dd/yyyy HH:mm:ss (a date alone, MM/dd/yyyy, is read too); a number
 * converts to the date that many milliseconds after 1970-01-01 UTC.
 * <p>
 * The type codes are those of the mapping functions: 0 boolean, 1 integer, 2 string, 4 date, 5
 * double, 6 byte array.
 */
public class ClassConversionUtils
{
	/**
	 * SimpleDateFormat is not thread-safe, so every conversion creates its own formatter rather
	 * than sharing a static one.
	 */
	private static final String DATE_TIME_PATTERN = "MM/dd/yyyy HH:mm:ss";

	private static final String DATE_PATTERN = "MM/dd/yyyy";

	public static String convertToString(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Date)
			return new SimpleDateFormat(DATE_TIME_PATTERN).format((Date) value);
		// UTF-8 is the charset convertTobyteArray encodes with, so a string survives the round
		// trip.
		if (value instanceof byte[])
			return new String((byte[]) value, StandardCharsets.UTF_8);
		return value.toString();
	}

	public static Integer convertToInteger(Object value)
	{
		if (value == null || value instanceof Integer)
			return (Integer) value;
		// Other numbers are truncated toward zero, e.g. 3.9 gives 3; a long beyond the int range
		// wraps.
		if (value instanceof Number)
			return Integer.valueOf(((Number) value).intValue());
		// The trimmed text must be a plain integer; "3.5" or "" throws NumberFormatException.
		return Integer.valueOf(convertToString(value).trim());
	}

	public static Double convertToDouble(Object value)
	{
		if (value == null || value instanceof Double)
			return (Double) value;
		if (value instanceof Number)
			return Double.valueOf(((Number) value).doubleValue());
		// The trimmed text may use exponent notation, e.g. "1e3" gives 1000.0; "" throws
		// NumberFormatException.
		return Double.valueOf(convertToString(value).trim());
	}

	public static Boolean convertToBoolean(Object value)
	{
		if (value == null)
			return Boolean.FALSE;
		if (value instanceof Boolean)
			return (Boolean) value;
		// Only "true", in any case, gives TRUE; any other text, such as "yes" or "1", gives FALSE.
		return Boolean.valueOf(convertToString(value).trim());
	}

	/**
	 * @throws IllegalArgumentException if a string is not a date in the repository's format
	 */
	public static Date convertToDate(Object value)
	{
		if (value == null || value instanceof Date)
			return (Date) value;
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String str = convertToString(value).trim();
		// Each pattern must consume the whole string, so "01/02/2020" fails the first pattern and
		// matches the second.
		for (String pattern : new String[] { DATE_TIME_PATTERN, DATE_PATTERN })
		{
			SimpleDateFormat format = new SimpleDateFormat(pattern);
			// Non-lenient parsing rejects out-of-range fields such as month 13 instead of rolling
			// them into the next year.
			format.setLenient(false);
			// The ParsePosition form returns null instead of throwing, and the index check below
			// rejects trailing text such as "01/02/2020x".
			ParsePosition pos = new ParsePosition(0);
			Date date = format.parse(str, pos);
			if (date != null && pos.getIndex() == str.length())
				return date;
		}
		throw new IllegalArgumentException("Not a date: " + str + ". Expected " + DATE_TIME_PATTERN + " or " + DATE_PATTERN);
	}

	/**
	 * A file gives its content; any other value its string in UTF-8.
	 */
	public static byte[] convertTobyteArray(Object value)
	{
		if (value == null || value instanceof byte[])
			return (byte[]) value;
		try
		{
			// Only reading a file can throw IOException here; readAll closes the stream it is
			// given, even when reading fails.
			if (value instanceof File)
				return readAll(new FileInputStream((File) value));
		}
		catch (IOException e)
		{
			throw new RuntimeException("Could not read the file " + value, e);
		}
		return convertToString(value).getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toByteArray();
		}
		finally
		{
			// readAll owns the stream it is given and closes it, whether or not the copy succeeds.
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException
	{
		byte[] buffer = new byte[8192];
		// read returns -1 at the end of the stream. copy closes neither stream; its callers do.
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer))
			out.write(buffer, 0, n);
	}

	/**
	 * Converts the value to the type that the type code names; other codes leave it as it is.
	 */
	public static Object convertObject(Object value, int type)
	{
		// Code 3 and any code outside 0 to 6 return the value unchanged.
		switch (type)
		{
		case 0:
			return convertToBoolean(value);
		case 1:
			return convertToInteger(value);
		case 2:
			return convertToString(value);
		case 4:
			return convertToDate(value);
		case 5:
			return convertToDouble(value);
		case 6:
			return convertTobyteArray(value);
		default:
			return value;
		}
	}

	/**
	 * Converts the value to the class: String, Integer, Long, Short, Double, Float, Boolean, Date
	 * or byte[]; a null class leaves it as it is.
	 */
	public static Object convertObject(Object value, Class type)
	{
		// null stays null here, even for Boolean.class, where convertToBoolean would give FALSE.
		if (value == null || type == null || type.isInstance(value))
			return value;
		if (type == String.class)
			return convertToString(value);
		if (type == Integer.class)
			return convertToInteger(value);
		// Long, Short and Float parse the trimmed string form, so only integer text such as "2"
		// converts to Long or Short.
		if (type == Long.class)
			return Long.valueOf(convertToString(value).trim());
		if (type == Short.class)
			return Short.valueOf(convertToString(value).trim());
		if (type == Double.class)
			return convertToDouble(value);
		if (type == Float.class)
			return Float.valueOf(convertToString(value).trim());
		if (type == Boolean.class)
			return convertToBoolean(value);
		if (type == Date.class)
			return convertToDate(value);
		if (type == byte[].class)
			return convertTobyteArray(value);
		// Primitive classes such as int.class match none of the checks above and reach this
		// exception.
		throw new IllegalArgumentException("Cannot convert " + value.getClass().getName() + " to " + type.getName());
	}

	/**
	 * @return the values as strings joined by the separator, e.g. "1,2"
	 */
	public static String convertObjectArrayToString(Object[] values, String separator)
	{
		StringBuilder strBuilder = new StringBuilder();
		// A null array gives ""; a null element is appended as the text "null".
		for (int i = 0; values != null && i < values.length; i++)
			strBuilder.append(i > 0 ? separator : "").append(convertToString(values[i]));
		return strBuilder.toString();
	}

	/**
	 * Creates a temporary file that is deleted when the resource context is destroyed.
	 */
	public static File createTempFile(ResourceContext context) throws IOException
	{
		final File file;
		try
		{
			file = File.createTempFile("bps", ".tmp");
		}
		catch (IOException e)
		{
			throw new CreateOrWriteToTempFileFailedException("Could not create a temp file", e);
		}
		// The key uses the file name, which createTempFile makes new on every call, so each file
		// registers its own resource.
		context.addResource("tempfile." + file.getName(), new Resource() {
			public void destroy()
			{
				file.delete();
			}
		});
		return file;
	}

	/**
	 * Copies the stream into a temporary file of the resource context (see createTempFile).
	 */
	public static File convertToFile(ResourceContext context, InputStream in) throws IOException
	{
		File file = createTempFile(context);
		// The file is already registered with the context, so it is deleted on destroy even if the
		// copy fails.
		OutputStream out = new FileOutputStream(file);
		try
		{
			// The input stream stays open; the caller owns it.
			copy(in, out);
		}
		catch (IOException e)
		{
			throw new CreateOrWriteToTempFileFailedException("Could not write the temp file " + file, e);
		}
		finally
		{
			out.close();
		}
		return file;
	}
}
