package com.dortenia.remotecontrol.util;

import java.lang.reflect.Method;

public class ReflectUtils {

	/**
	 * Calls the named no-argument method, hidden or not; null when it is missing or throws.
	 */
	public static Object invokeMethod(Object target, String name) {
		try {
			Method method = target.getClass().getMethod(name);
			method.setAccessible(true);
			return method.invoke(target);
		} catch (Exception e) {
			return null;
		}
	}
}
