/*
 * Searches an exception's cause chain for a given type.
 */
package com.lc.ibps.base.core.util;

/**
 * 异常工具。
 */
public class ExceptionUtil {

	/**
	 * 异常本身或其原因链中是否有指定类型。
	 */
	public static boolean isCausedBy(Throwable ex, Class<? extends Throwable> causeType) {
		// Starts with ex itself and follows getCause until null. A null ex returns false.
		for (Throwable t = ex; t != null; t = t.getCause()) {
			if (causeType.isInstance(t)) {
				return true;
			}
		}
		return false;
	}
}
