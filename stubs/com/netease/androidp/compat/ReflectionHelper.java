package com.netease.androidp.compat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Stand-in for the outside compat helper of this name, which no registry serves: written from its
 * callers in this library. It reads and writes hidden fields and calls hidden methods of framework
 * classes; a field that a platform version lacks reads as null and is not written.
 */
public class ReflectionHelper {

	private Field field;

	public ReflectionHelper(String className, String fieldName) {
		field = findField(className, fieldName);
	}

	/**
	 * null when the field is missing or target is not of its class.
	 */
	public Object get(Object target) {
		if (field == null) {
			return null;
		}
		try {
			return field.get(target);
		} catch (Exception e) {
			return null;
		}
	}

	public static void replaceField(String className, String fieldName, Object target, Object value) {
		Field field = findField(className, fieldName);
		if (field == null) {
			return;
		}
		try {
			field.set(target, value);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static Field findField(String className, String fieldName) {
		try {
			Field field = Class.forName(className).getDeclaredField(fieldName);
			field.setAccessible(true);
			return field;
		} catch (Exception e) {
			System.err.println("ReflectionHelper: no field " + className + "." + fieldName + ": " + e);
			return null;
		}
	}

	public static Object getNewInstance(Class<?> clazz) throws InstantiationException, IllegalAccessException {
		return clazz.newInstance();
	}

	public static Method getMethod(Class<?> clazz, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
		Method method = clazz.getDeclaredMethod(name, parameterTypes);
		method.setAccessible(true);
		return method;
	}

	public static Object invokeMethod(Method method, Object target, Object... args)
			throws IllegalAccessException, InvocationTargetException {
		return method.invoke(target, args);
	}

	public static Object invokeStaticMethod(String className, String methodName)
			throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return getMethod(Class.forName(className), methodName).invoke(null);
	}
}
