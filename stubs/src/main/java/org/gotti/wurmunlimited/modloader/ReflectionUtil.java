// Stand-in for the mod loader's ReflectionUtil: only the reflective reads, writes and calls the mod makes.
package org.gotti.wurmunlimited.modloader;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Reads, writes and calls members whatever their access. Fields and methods are looked up among
 * a class's own declared members and then its superclasses', so a private member of the class
 * itself or an inherited one is found.
 */
public final class ReflectionUtil {

	private ReflectionUtil() {
	}

	/** The field of that name declared by the class or one of its superclasses, made accessible. */
	public static Field getField(Class<?> clazz, String name) throws NoSuchFieldException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			} catch (NoSuchFieldException e) {
				// Go on with the superclass.
			}
		}
		throw new NoSuchFieldException(clazz.getName() + "." + name);
	}

	/** The field's value on the object, or the static value when the object is null. */
	@SuppressWarnings("unchecked")
	public static <T> T getPrivateField(Object object, Field field) throws IllegalAccessException {
		field.setAccessible(true);
		return (T) field.get(object);
	}

	/** Sets the field on the object, or the static field when the object is null. */
	public static <T> void setPrivateField(Object object, Field field, T value) throws IllegalAccessException {
		field.setAccessible(true);
		field.set(object, value);
	}

	/** The method of that name and parameter types declared by the class or a superclass, made accessible. */
	public static Method getMethod(Class<?> clazz, String name, Class<?>[] parameterTypes) throws NoSuchMethodException {
		for (Class<?> c = clazz; c != null; c = c.getSuperclass()) {
			try {
				Method method = c.getDeclaredMethod(name, parameterTypes);
				method.setAccessible(true);
				return method;
			} catch (NoSuchMethodException e) {
				// Go on with the superclass.
			}
		}
		throw new NoSuchMethodException(clazz.getName() + "." + name);
	}

	/** Calls the method on the object (null for a static one) and returns its result. */
	@SuppressWarnings("unchecked")
	public static <T> T callPrivateMethod(Object object, Method method, Object... arguments)
			throws IllegalAccessException, InvocationTargetException {
		method.setAccessible(true);
		return (T) method.invoke(object, arguments);
	}
}
