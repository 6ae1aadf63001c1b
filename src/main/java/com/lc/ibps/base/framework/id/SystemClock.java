/*
 * Timing helpers: take millisecond stamps with now, then format the elapsed seconds between two
 * stamps with diff.
 */
package com.lc.ibps.base.framework.id;

/**
 * 时钟。
 */
public class SystemClock {

	/**
	 * 当前毫秒数
	 */
	public static long now() {
		return System.currentTimeMillis();
	}

	/**
	 * 两个毫秒时刻相差的秒数，如 "1.250"
	 */
	public static String diff(long begin, long end) {
		// Formats with the default locale, so the decimal separator may be a comma.
		return String.format("%.3f", (end - begin) / 1000.0);
	}
}
