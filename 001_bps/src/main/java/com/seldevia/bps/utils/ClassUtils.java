package com.seldevia.bps.utils;

/**
 * Class loading helpers.
 */
public class ClassUtils
{
	/**
	 * Loads a class through the given class loader, e.g. the loader of a module instance, so that
	 * the class is the one the module sees.
	 * 
	 * @param classLoader the class loader to load with
	 * @param className the fully qualified class name
	 * @return the class
	 * @throws ClassNotFoundException if the loader cannot find the class
	 */
	public static Class loadClass(ClassLoader classLoader, String className) throws ClassNotFoundException
	{
		// With initialize set to false the class is loaded without running its static
		// initializers; they run on first use.
		return Class.forName(className, false, classLoader);
	}
}
