/*
 * Checks for emptiness across common container types, and checks class assignability.
 */
package com.lc.ibps.base.core.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 对象判空与继承判断。
 */
public class BeanUtils {

	/**
	 * null、空字符串、空集合、空Map和空数组为空。
	 */
	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Uses reflection so that primitive arrays such as int[0] count as empty too.
		if (o.getClass().isArray()) {
			return Array.getLength(o) == 0;
		}
		// Any other object is not empty, including 0, false and a whitespace-only string is not
		// reached here because it is a CharSequence with length above 0.
		return false;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	public static boolean isInherit(Class<?> cls, Class<?> parent) {
		// True when cls equals parent, extends it or implements it.
		return parent.isAssignableFrom(cls);
	}
}
