/*
 * Thin wrappers over the blank and empty checks of Commons Lang, plus concatenation.
 */
package com.lc.ibps.base.core.util.string;

import org.apache.commons.lang3.StringUtils;

/**
 * 字符串工具。
 */
public class StringUtil {

	/**
	 * Blank also covers whitespace, so "  " is blank but not empty.
	 */
	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}

	public static boolean isEmpty(String s) {
		return StringUtils.isEmpty(s);
	}

	public static boolean isNotEmpty(String s) {
		return StringUtils.isNotEmpty(s);
	}

	/**
	 * 拼接各部分的 String.valueOf。
	 */
	public static String build(Object... parts) {
		StringBuilder sb = new StringBuilder();
		for (Object part : parts) {
			// StringBuilder.append writes a null part as "null", so build("a", 1, null) gives
			// "a1null".
			sb.append(part);
		}
		return sb.toString();
	}
}
