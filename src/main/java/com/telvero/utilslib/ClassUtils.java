/*
 * Finds classes by joining a package and a simple name with a dot, then uses reflection to create
 * instances, call methods, read public fields and list enum constants. Overloads without a package
 * argument use DEFAULT_CLASS_PACKAGE. Exceptions raised along the way are caught and show up only
 * as a null result, so a null return does not tell which step failed.
 */
package com.telvero.utilslib;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClassUtils {

	/**
	 * Every overload without a package argument uses this prefix; it is public and mutable, so
	 * changing it redirects all such lookups.
	 */
	public static String DEFAULT_CLASS_PACKAGE = "com.welreria.library.control";

	/**
	 * getMethod finds only public methods, inherited ones included, and needs the exact parameter
	 * classes: int.class does not match Integer.class. Null comes back when the method is missing,
	 * when it throws, or when it returns null or is void.
	 */
	public static Object executeMethod(Object object, String methodName, Class[] parameterClasses, Object[] parameterObjects) {

		Method iMethod = null;
		Object result = null;
		try {
			iMethod = object.getClass().getMethod(methodName, parameterClasses);
		} catch (Exception e) {
		}

		if (iMethod != null) {
			try {
				result = iMethod.invoke(object, parameterObjects);
			} catch (Exception e) {
			}
		}

		return result;
	}

	public static Object executeStaticMethod(String className, String methodName, Class[] parameterClasses, Object[] parameterObjects) {

		// An unknown class leaves task null; the NullPointerException from getMethod is caught
		// inside the try, so the result is null.
		Class task = getClass(className);
		Object result = null;
		Method iMethod = null;
		try {
			iMethod = task.getMethod(methodName, parameterClasses);
		} catch (Exception e) {
		}

		if (iMethod != null) {
			try {
				result = iMethod.invoke(null, parameterObjects);
			} catch (Exception e) {
			}
		}

		return result;
	}

	public static Fragment getFragmentWithClassName(String className) {
		return getFragmentWithClassName(className, DEFAULT_CLASS_PACKAGE);
	}

	/**
	 * Needs a public no-argument constructor; an unknown class or one that is not a Fragment gives
	 * null.
	 */
	public static Fragment getFragmentWithClassName(String className, String packagePath) {

		Fragment result = null;
		try {

			result = (Fragment) ClassUtils.getClass(className, packagePath).getConstructor().newInstance();

		} catch (Exception e) {

		}

		return result;
	}

	public static Object getValueOfField(String fieldName, Object object) {

		Field aField = null;
		Object result = null;
		try {
			// getField reads only public fields, inherited ones included.
			aField = object.getClass().getField(fieldName);
			result = aField.get(object);

		} catch (Exception e) {
		}

		return result;
	}

	public static Object[] getEnum(String className, String enumName) {
		return getEnum(className, enumName, DEFAULT_CLASS_PACKAGE);
	}

	/**
	 * The enum is looked up as a public member class of className. Null comes back when either
	 * class is missing, and getEnumConstants itself returns null for a type that is not an enum.
	 */
	public static Object[] getEnum(String className, String enumName, String classPackage) {

		Class enumClass = getSubClass(enumName, className, classPackage);

		Object[] result = null;
		try {
			result = enumClass.getEnumConstants();
		} catch (Exception e) {

		}

		return result;
	}

	public static Object createInstance(String className, Class[] parametersTypes, Object[] initargs) {
		return createInstance(className, parametersTypes, initargs, DEFAULT_CLASS_PACKAGE);
	}

	public static Object createInstance(String className, Class[] parametersTypes, Object[] initargs, String classPackage) {

		Object result = null;
		Class classElement = getClass(className, classPackage);
		try {
			Constructor constructor = classElement.getConstructor(parametersTypes);

			result = constructor.newInstance(initargs);

		} catch (Exception e) {

		}

		return result;
	}

	public static Class<?> getClass(String className) {
		return getClass(className, DEFAULT_CLASS_PACKAGE);
	}

	/**
	 * Class.forName takes binary names, so a nested class would need Outer$Inner here; getSubClass
	 * finds nested classes by their simple name instead.
	 */
	public static Class<?> getClass(String className, String classPackage) {

		Class result = null;
		String classDescription = classPackage + "." + className;
		try {
			result = Class.forName(classDescription);

		} catch (Exception e) {
			result = null;
		}
		return result;
	}

	public static Class<?> getSubClass(String simpleClassName, String className) {
		return getSubClass(simpleClassName, className, DEFAULT_CLASS_PACKAGE);
	}

	/**
	 * Scans the public member classes of the named outer class, inherited ones included, and
	 * returns the first whose simple name matches exactly, or null.
	 */
	public static Class<?> getSubClass(String simpleClassName, String className, String classPackage) {

		Class result = null;

		Class classElement = getClass(className, classPackage);

		if (classElement != null) {
			Class[] innerclasses = classElement.getClasses();
			for (Class aclass : innerclasses) {
				if (aclass.getSimpleName().compareTo(simpleClassName) == 0) {
					result = aclass;
					break;
				}
			}
		}

		return result;
	}

}
