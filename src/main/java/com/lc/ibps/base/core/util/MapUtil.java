/*
 * Reads a map value as a string. A missing key and a null value both return null.
 */
package com.lc.ibps.base.core.util;

import java.util.Map;

/**
 * Map工具。
 */
public class MapUtil {

	public static String getString(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? null : value.toString();
	}
}
