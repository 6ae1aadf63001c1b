/*
 * Splits an array into consecutive chunk copies of at most pageSize elements.
 */
package com.lc.ibps.base.framework.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 分批工具。
 */
public class PageUtils {

	/**
	 * 把数组按 pageSize 分成若干段。
	 */
	public static <T> List<T[]> getAllPageDatas(int pageSize, T[] datas) {
		List<T[]> pages = new ArrayList<T[]>();
		for (int from = 0; from < datas.length; from += pageSize) {
			// With 5 items and pageSize 2 the ranges are [0,2), [2,4) and [4,5), so the last chunk
			// is shorter.
			pages.add(Arrays.copyOfRange(datas, from, Math.min(from + pageSize, datas.length)));
		}
		return pages;
	}
}
