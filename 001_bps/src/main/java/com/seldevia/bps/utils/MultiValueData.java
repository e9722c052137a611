package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The values of a repeating item, such as the attachments of a workitem, addressed by a name and
 * an offset. The name is a position ("0", "1", ...) or starts with "LAST", which stands for the
 * last position; the offset is added to it. So ("LAST", 0) is the last value and ("LAST", 1) the
 * position after it. The full index is that position as a decimal string.
 */
public class MultiValueData<T>
{
	private List<T> values = new ArrayList<T>();

	/**
	 * @return the position that name and offset address, as a decimal string
	 */
	public String getFullIndex(String name, int offset)
	{
		return String.valueOf(getIndex(name, offset));
	}

	private int getIndex(String name, int offset)
	{
		// Any name beginning with "LAST" counts from the end; other names must be decimal or
		// parseInt throws. With 3 values, ("LAST", 1) gives 3.
		int base = name.startsWith("LAST") ? values.size() - 1 : Integer.parseInt(name);
		return base + offset;
	}

	/**
	 * @return true if the position holds a value slot (which may be null)
	 */
	public boolean isIndexValid(String name, int offset)
	{
		int index = getIndex(name, offset);
		return index >= 0 && index < values.size();
	}

	/**
	 * Adds null slots so that the list reaches up to, not including, the addressed position.
	 */
	public void fillWithNullValues(String name, int offset)
	{
		fill(getIndex(name, offset));
	}

	private void fill(int index)
	{
		// An index of zero or below adds nothing.
		while (values.size() < index)
			values.add(null);
	}

	public void setValue(String name, int offset, T value)
	{
		setValue(getFullIndex(name, offset), value);
	}

	/**
	 * Sets the value at a full index, replacing the one there or adding slots up to it.
	 */
	public void setValue(String fullIndex, T value)
	{
		int index = Integer.parseInt(fullIndex);
		// After fill the size is at least the index, so the else branch appends exactly at it,
		// e.g. index 4 on 2 values adds two nulls and then the value. A negative index throws
		// IndexOutOfBoundsException.
		fill(index);
		if (index < values.size())
			values.set(index, value);
		else
			values.add(value);
	}

	public T getValue(String name, int offset)
	{
		return getValue(getFullIndex(name, offset));
	}

	/**
	 * @return the value at a full index, or null if there is none
	 */
	public T getValue(String fullIndex)
	{
		int index = Integer.parseInt(fullIndex);
		return index >= 0 && index < values.size() ? values.get(index) : null;
	}

	public List<T> getValuesList()
	{
		// The live list is returned, so changes made through it show in this object.
		return values;
	}
}
