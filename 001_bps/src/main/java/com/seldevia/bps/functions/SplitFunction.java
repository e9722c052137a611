package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 *
 * This class not a strictly string function. It combines with a vector function.
 * 
 * The callback should pass to execute() a string, a token, and optionally, an index.
 * The string is split based on the token delimiter.
 * If no index is passed, then this function returns the list of tokens.
 * If an index is passed, then this function returns the element at that index.
 */
public class SplitFunction extends StringFunction implements Function {
	public String getName() {
		return "Split";
	}

	public String getDisplayName() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SPLIT");
	}

	/**
	 * 
	 * The string is split on the token,
	 * and a single object or repeating object is returned according to the index.
	 */
	public Object execute(IDfSession session, Object[] params) {
		// Accepts only two or three arguments; each must be single valued.
		if (params != null && params.length >= 2 && params.length <= 3) {
			FunctionHelper.assertSingleValued(0, params);
			FunctionHelper.assertSingleValued(1, params);
			if (params.length == 3) {
				FunctionHelper.assertSingleValued(2, params);
			}
			
			String data = ClassConversionUtils.convertToString(params[0]);
			String splitToken = ClassConversionUtils.convertToString(params[1]);
			List<String> retValue = new ArrayList<String>();
			// A StringTokenizer treats every character of splitToken as a separate delimiter and
			// drops empty tokens, so "a,,b" split on "," gives [a, b].
			if (data != null && splitToken != null) {
				StringTokenizer tokenizer = new StringTokenizer(data, splitToken);
				while (tokenizer.hasMoreTokens()) {
					retValue.add(tokenizer.nextToken());
				}
				
				// With an index, selection is delegated to GetValueFunction over the token list,
				// so its index rules apply.
				if (params.length == 3) {
					GetValueFunction getValFn = new GetValueFunction();
					return getValFn.execute(session, new Object[] {retValue, params[2]});
				}
				else {
					return retValue;
				}
			}

			// When data or the token is null, an index call returns data itself and a no-index
			// call returns a one-element list holding it, possibly null.
			if (params.length == 3) {
				return data;
			}
			retValue.add(data);
			return retValue;
		} else {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 2 or 3. Actual "
					+ (params == null ? "0" : params.length));
		}
	}

	public String getExample() {
		return "repeating [or single based on optional index]" 
		+ getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SPLIT")
			+ " (string, splitToken, [index])"; 	
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources", Locale.getDefault(),
				this.getClass().getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/split-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/split-invalid.gif";
	}
	
	@Override
	public FunctionType[] getAllowedTypes(int i) {
		// Positions 0 and 1 take single type-2 values and position 2 takes a single type-1 value;
		// any other position yields null.
		FunctionType[] retValue = null;
		if (i == 0) {
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
		else if (i == 1) {
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
		else if (i == 2) {
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
		}
		
		return retValue;
	}

	@Override
	public FunctionType getReturnType(FunctionType[] functionParam) {
		// Three inputs means an index was given, so the result is single valued; otherwise it is a
		// repeating list.
		if (functionParam.length == 3) {
			return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
		return new FunctionType(false, FunctionType.DOCUMENTUM_STRING_TYPE);
	}
	
	@Override
	public boolean isComplete(FunctionType[] funcParams) {
	    return hasMinInputLinks(funcParams);
	}
	
	@Override
	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
	    return funcTypes != null && funcTypes.length >= 2;
	}

	@Override
	public boolean canAddInputLink(FunctionType[] funcTypes) {
	    // At most three inputs: string, token and optional index.
	    return funcTypes == null || funcTypes.length < 3;
	}
	
	@Override
	public String getCategory() { 
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING"); 
	} 
}
