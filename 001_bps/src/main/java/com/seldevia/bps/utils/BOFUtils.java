/*
 * Lists and inspects the modules in a repository session's module registry, and reflects over
 * their interfaces and methods. The name-listing methods walk the registry's descriptor
 * enumeration and can keep only modules that declare a given interface name. getInterfaces reads a
 * descriptor through a short-lived session, creates the module, and loads each declared interface
 * through that module's class loader; the reflection helpers then turn a Class into its methods or
 * names. The config helpers rebuild an ordered array of parameter type names from indexed map
 * keys. Every member is static, and the only shared state is the compiled arg-key pattern.
 */
package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfIdentityException;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfModule;
import com.seldevia.fc.client.IDfModuleDescriptor;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BOFUtils {

	private BOFUtils() {

	}

	/**
	 * Maps a numeric type id to a Java class name. Only ids 0 to 6 are accepted, and any other
	 * value throws IllegalArgumentException.
	 */
	public static String getTypeString(final int dmTypeId) {
		switch (dmTypeId) {
		case 0:
			return Boolean.class.getName();
		case 1:
			return Integer.class.getName();
		case 2:
			return String.class.getName();
		case 3:
			return IDfId.class.getName();
		case 4:
			return Date.class.getName();
		case 5:
			return Double.class.getName();
		case 6:
			// Builds the name from the component type, so the result is "java.lang.Byte[]" and not
			// the JVM array descriptor that Byte[].class.getName() would give.
			return Byte[].class.getComponentType().getName() + "[]";
		default:
			throw new IllegalArgumentException("Unsupported type id: " + dmTypeId);
		}
	}

	public static String[] getModuleNames(final IDfSession session) throws DfException, DfIdentityException,
			DfAuthenticationException {
		// Names come back in the order the registry enumerates its descriptors, and an empty
		// registry gives an empty array.
		final IDfEnumeration en = session.getModuleRegistry().getModuleDescriptors();
		final Vector<String> v = new Vector<String>();
		while (en.hasMoreElements()) {
			final IDfModuleDescriptor desc = (IDfModuleDescriptor) en.nextElement();
			v.add(desc.getObjectName());
		}
		final String allModules[] = v.toArray(new String[v.size()]);

		return allModules;
	}

	public static String[] getModuleNames(final IDfSession session, final String interfaceName) throws DfException {
		final IDfEnumeration en = session.getModuleRegistry().getModuleDescriptors();
		final Vector<String> v = new Vector<String>();
		while (en.hasMoreElements()) {
			final IDfModuleDescriptor desc = (IDfModuleDescriptor) en.nextElement();
			// Matching is exact, case-sensitive equality against each declared interface name.
			if (isImplementsInterface(desc, interfaceName)) {
				v.add(desc.getObjectName());
			}
		}
		final String filteredModules[] = v.toArray(new String[v.size()]);

		return filteredModules;
	}

	private static boolean isImplementsInterface(final IDfModuleDescriptor desc, final String interfaceName) {
		// Any Throwable counts as "does not implement", so a null descriptor or a failing
		// enumeration drops the module silently instead of aborting the listing.
		try {
			final IDfEnumeration innerEnum = desc.getInterfaceNames();
			while (innerEnum.hasMoreElements()) {
				final String nextInterface = (String) innerEnum.nextElement();
				if (interfaceName.equals(nextInterface)) {
					return true;
				}
			}
		} catch (final Throwable e) {
			return false;
		}
		return false;
	}

	public static Class[] getInterfaces(final String moduleName, final IDfSessionManager sessMgr,
			final String docbaseName) throws Exception {
		// The descriptor's session is released before it is read here, so the descriptor is used
		// after its session has gone back to the manager.
		final IDfModuleDescriptor desc = getModuleDescription(sessMgr, docbaseName, moduleName);
		final Object module = DocbaseUtils.newModule(docbaseName, moduleName, sessMgr);
		final IDfEnumeration en = desc.getInterfaceNames();
		final Vector<Class> v = new Vector<Class>();
		while (en.hasMoreElements()) {
			final String interfaceName = (String) en.nextElement();
			// Passing the module's own class loader makes each interface resolve in the loader
			// that created the instance.
			final Class c = ClassUtils.loadClass(module.getClass().getClassLoader(), interfaceName);
			// Compares by name, so the base IDfModule interface is left out even when a different
			// loader produced its Class.
			if (!c.getName().equals(IDfModule.class.getName())) {
				v.add(c);
			}
		}
		return v.toArray(new Class[v.size()]);
	}

	private static IDfModuleDescriptor getModuleDescription(final IDfSessionManager sessMgr, final String docbaseName,
			final String moduleName) throws DfException {
		final IDfSession session = sessMgr.getSession(docbaseName);
		try {
			return session.getModuleRegistry().getModuleDescriptor(moduleName);
		} finally {
			// Runs in finally so the session goes back to the manager even when the descriptor
			// lookup throws.
			sessMgr.release(session);
		}
	}

	public static String[] getInterfaceNames(final String moduleName, final IDfSessionManager sessMgr,
			final String docbaseName) throws Exception {
		final Class[] cs = getInterfaces(moduleName, sessMgr, docbaseName);
		// Names follow the same order as the Class array from getInterfaces.
		final String[] names = new String[cs.length];
		for (int i = 0; i < cs.length; i++) {
			names[i] = cs[i].getName();
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	public static Method[] getSupportedMethods(final Class clazz) {
		// getMethods returns public methods only, including inherited ones and those of Object for
		// a class.
		final Method[] methods = clazz.getMethods();
		final Vector<Method> v = new Vector<Method>();
		for (int i = 0; i < methods.length; i++) {
			final Method method = methods[i];
			if (isSupported(method)) {
				v.add(method);
			}
		}
		return v.toArray(new Method[0]);
	}

	@SuppressWarnings("unchecked")
	public static String[] getMethodNames(final Class clazz) {
		final Method[] methods = getSupportedMethods(clazz);
		final String[] names = new String[methods.length];
		for (int i = 0; i < methods.length; i++) {
			names[i] = methods[i].getName();
		}
		return names;
	}

	@SuppressWarnings("unchecked")
	public static Class[] getMethodParams(final Method method) {
		return method.getParameterTypes();
	}

	@SuppressWarnings("unchecked")
	public static Class getMethodReturnType(final Method method) {
		return method.getReturnType();
	}

	@SuppressWarnings("unchecked")
	private static boolean isByteArray(final Class clazz) {
		if (clazz.isArray() && (clazz.getComponentType().getName().equals(byte.class.getName())
				|| clazz.getComponentType().getName().equals(Byte.class.getName()))) {
			return true;
		}
		return false;
	}

	private static boolean isSupported(final Method method) {
		final Class[] paramTypes = method.getParameterTypes();
		for (final Class clazz : paramTypes) {

		}
		return true;
	}

	/**
	 * Captures the text between "arg" and "Type": "arg2Type" gives "2".
	 */
	private static Pattern argIndexPattern = Pattern.compile("^arg(.*)Type$");

	public static String[] getMethodParamTypesFromConfigParams(final Map<String, String> params, final String methodName) {
		final Map<String, Integer> placeHolderValues = new HashMap<String, Integer>();
		Matcher m;
		for (final Map.Entry<String, String> e : params.entrySet()) {
			if ((m = argIndexPattern.matcher(e.getKey())).find()) {
				// Non-numeric captured text, as in "argXType", makes parseInt throw
				// NumberFormatException.
				placeHolderValues.put(e.getKey(), Integer.parseInt(m.group(1)));
			}
		}
		final String[] compiledValues = new String[placeHolderValues.size()];
		for (final Map.Entry<String, Integer> e2 : placeHolderValues.entrySet()) {
			// The indices must run from 0 to n-1 with no gaps. With keys
			// arg0Type="java.lang.String" and arg1Type="int", the result is {"java.lang.String",
			// "int"}. With arg0Type and arg2Type alone, the array has size 2 and index 2 throws
			// ArrayIndexOutOfBoundsException.
			compiledValues[e2.getValue()] = params.get(e2.getKey());
		}
		return compiledValues;
	}

	public static String[] getMethodParamTypesFromConfigParams(final Map<String, String> params,
			final String methodNamePrefix, final String methodNameSuffix) {
		// The prefix and suffix are inserted as regex text without quoting, so characters such as
		// "." keep their regex meaning. With prefix "p" and suffix "Class", the key "p1Class"
		// fills index 1.
		final Pattern pattern = Pattern.compile("^" + methodNamePrefix + "(.*)" + methodNameSuffix + "$");
		final Map<String, Integer> placeHolderValues = new HashMap<String, Integer>();
		Matcher m;
		for (final Map.Entry<String, String> e : params.entrySet()) {
			if ((m = pattern.matcher(e.getKey())).find()) {
				placeHolderValues.put(e.getKey(), Integer.parseInt(m.group(1)));
			}
		}
		final String[] compiledValues = new String[placeHolderValues.size()];
		for (final Map.Entry<String, Integer> e2 : placeHolderValues.entrySet()) {
			compiledValues[e2.getValue()] = params.get(e2.getKey());
		}
		return compiledValues;
	}

	@SuppressWarnings("unchecked")
	public static Method findMethod(final Class clazz, final String methodName, final Class[] paramTypes)
			throws NoSuchMethodException {
		// Finds only public methods whose parameter types match exactly. Any other case throws
		// NoSuchMethodException.
		return clazz.getMethod(methodName, paramTypes);
	}

	public static Class findInterface(final Class clazz, final String interfaceName) {
		// The assertion only runs when assertions are enabled, so otherwise a null interfaceName
		// fails with NullPointerException inside the loop.
		assert clazz != null && interfaceName != null;

		// Only interfaces declared directly by clazz are searched, not those of its superclasses
		// or superinterfaces.
		final Class[] interfaces = clazz.getInterfaces();
		for (final Class interfaze : interfaces) {
			if (interfaceName.equals(interfaze.getName())) {
				return interfaze;
			}
		}
		throw new RuntimeException("Unable to find interface from module instance: " + interfaceName + " for class "
				+ clazz.getName());
	}
}
