package com.seldevia.bps;

import com.seldevia.bps.functions.Function;
import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Identified the type of rule and executes it
 * 
 *
 */
public class FunctionExecutor {

	/**
	 * Execute function.
	 * 
	 * @param session
	 *            the DfSession
	 * @param fromValues
	 *            the fromValues
	 * @param function
	 *            the Function
	 * @param ruleType
	 *            the ruleType
	 * @return the Object
	 */
	public static Object executeFunction(IDfSession session, Object[] fromValues, Function function, int ruleType) {
		// 1: for-each rule, 2: function applied once to all values
		if (ruleType == MappingRule.FOR_EACH_RULE) {
			// Type 1 calls the function once per value position; type 2 passes all the values to
			// the function in a single call.
			return evaluateForEachRule(session, fromValues, function);
		} else if (ruleType == MappingRule.APPLY_ONCE_RULE) {
			return function.execute(session, fromValues);
		} else {
			// Any other rule type is rejected at call time.
			throw new RuntimeException("Invalid Rule type specified " + ruleType);
		}
	}

	/**
	 * Evaluate a for-each rule.
	 * 
	 * @param session
	 *            the DfSession
	 * @param fromValues
	 *            the fromValues
	 * @param function
	 *            the Function
	 * @return the Object
	 */
	private static Object evaluateForEachRule(IDfSession session, Object[] fromValues, Function function) {
		// Multi-valued inputs are walked in step; values past the shortest list's length are
		// ignored.
		int loopCount = getForEachLoopCount(fromValues);
		boolean isAllInputSingleValued = true;
		ArrayList evaluatedValueList = new ArrayList();
		for (int i = 0; i < loopCount; i++) {
			Object[] funcParams = new Object[fromValues.length];
			for (int j = 0; j < fromValues.length; j++) {
				// Lists and arrays give their i-th element, while single values are repeated on
				// every iteration.
				if (fromValues[j] instanceof List) {
					funcParams[j] = ((List) fromValues[j]).get(i);
					isAllInputSingleValued = false;
				} else if (fromValues[j] instanceof Object[]) {
					funcParams[j] = ((Object[]) fromValues[j])[i];
					isAllInputSingleValued = false;
				}

				else {
					funcParams[j] = fromValues[j];
				}
			}

			Object evalValue = function.execute(session, funcParams);
			evaluatedValueList.add(evalValue);
		}

		// If no input was multi-valued, the single result is returned unwrapped rather than as a
		// one-element list.
		if (isAllInputSingleValued) {
			// With a multi-valued input of length zero the loop never runs and the result is an
			// empty list; without one the loop runs once.
			return evaluatedValueList.size() > 0 ? evaluatedValueList.get(0) : evaluatedValueList;
		} else {
			return evaluatedValueList;
		}
	}

	/**
	 * 
	 * Returns the loop count (i.e. how many times we need to loop inorder to perform a for-each)
	 * 
	 * @param fromValues
	 *            the fromValues
	 * @return the int
	 */
	private static int getForEachLoopCount(Object[] fromValues) {
		// Get minimum number of values in the attributes.
		// This value helps us in iterating to apply the provided rule function to single values of the attributes
		int minAttrValueSize = Integer.MAX_VALUE;
		for (Object fromValue : fromValues) {
			if (fromValue instanceof List) {
				int size = ((List) fromValue).size();
				if (size < minAttrValueSize)
					minAttrValueSize = ((List) fromValue).size();
			} else if (fromValue instanceof Object[]) {
				Object[] objAttr = (Object[]) fromValue;
				if (objAttr.length < minAttrValueSize)
					minAttrValueSize = objAttr.length;
			}
		}
		// With no list or array inputs, the count is 1 so the function runs once; for example
		// lists of sizes 3 and 2 give 2.
		if (minAttrValueSize == Integer.MAX_VALUE)
			minAttrValueSize = 1;
		return minAttrValueSize;
	}
}
