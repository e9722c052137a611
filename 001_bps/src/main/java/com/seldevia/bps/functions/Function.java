package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.util.PropertyResourceBundle;

/**
 * A mapping function. Mapping rules name it by getName (FunctionLocator finds it by that name)
 * and FunctionExecutor calls execute with the rule's values. The other members describe the
 * function to a designer: its texts from the functions resource bundle, its images, and the
 * types and number of inputs it takes.
 */
public interface Function {

	/**
	 * @return the name mapping rules store and FunctionLocator finds the function by
	 */
	public String getName();

	public String getDisplayName();

	/**
	 * @param session the repository session, used by functions that need the repository
	 * @param params one value per input: a single value, a List or an Object[]
	 * @return the result
	 */
	public Object execute(IDfSession session, Object[] params);

	public String getExample();

	public PropertyResourceBundle getResourceBundle();

	public String getCompleteFunctionImagePath();

	public String getIncompleteFunctionImagePath();

	/**
	 * @return the types the input at the index accepts
	 */
	public FunctionType[] getAllowedTypes(int index);

	/**
	 * @return the type of the result for inputs of the given types
	 */
	public FunctionType getReturnType(FunctionType[] functionParam);

	public boolean isComplete(FunctionType[] funcParams);

	public boolean hasMinInputLinks(FunctionType[] funcTypes);

	public boolean canAddInputLink(FunctionType[] funcTypes);

	/**
	 * @return true if execute needs a repository session; true unless the function says otherwise
	 */
	public default boolean isDFCSessionRequired() {
		return true;
	}

	/**
	 * @return the category the function is listed under
	 */
	public String getCategory();
}
