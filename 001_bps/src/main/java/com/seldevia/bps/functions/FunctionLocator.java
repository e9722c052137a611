/*
 * Keeps one eagerly built registry of the mapper functions and finds them by name. Field
 * initializers fill the array and create the empty map before the constructor indexes each
 * function under its trimmed getName value.
 */
package com.seldevia.bps.functions;

import java.util.HashMap;
import java.util.Map;

public class FunctionLocator {
	private static FunctionLocator instance = new FunctionLocator();

	private Function[] functions = { new AddFunction(),
									 new ByteToStringCopy(), 
									 new ConcatFunction(), 
									 new CopyFunction(),
									 new ToUpperFunction(),
									 new ToLowerFunction(),
									 new DateToStringFunction(),
									 new DivideFunction(),
									 new JoinFunction(),
									 new MultiplyFunction(),
									 new SplitFunction(), 
									 new StringToByteCopy(),
									 new StringToDateFunction(), 
									 new SubstringFunction(),
									 new SubtractFunction(),
									 new GetEMailAddress(),
									 new GetDayFunction(),
									 new GetMonthFunction(),
									 new GetYearFunction(),	
									 new AddDaysFunction(),
									 new CountFunction(),
									 new GetValueFunction(),
									 new AddBusinessDaysFunction(),
									 new GetTicketFunction(),
									 new AbsFunction(),
									 new ExponentFunction(),
									 new PowerFunction(),
									 new SigmoidFunction(),
									 new TanhFunction(),
									 new GetNthLevelSupervisor()
									 };
	
	private Map nameToFunctionMap = new HashMap();

	public static FunctionLocator getInstance() {
		return instance;
	}

	private FunctionLocator() {
		for (int i = 0; i < functions.length; i++) {
			// If two functions share a trimmed name, the later one in the array replaces the
			// earlier one in the map, while both stay in getAllFunctions.
			nameToFunctionMap.put(functions[i].getName().trim(), functions[i]);
		}
	}

	public Function getFunction(String name) {
		// The lookup name is trimmed too, so " Divide " finds the Divide function; a null name
		// throws NullPointerException.
		return (Function) nameToFunctionMap.get(name.trim());
	}

	public Function[] getAllFunctions() {
		// The internal array itself is returned, so writing into it changes what later callers
		// see, but not the name map.
		return functions;
	}
}
