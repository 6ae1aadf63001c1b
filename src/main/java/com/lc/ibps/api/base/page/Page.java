/*
 * Read-only paging input. CommonDao passes getStartIndex and getPageSize to the dialect's paging
 * methods.
 */
package com.lc.ibps.api.base.page;

/**
 * 分页信息，页码从1开始。
 */
public interface Page {
	int getPageNo();

	int getPageSize();

	/**
	 * 起始记录下标：(pageNo-1)*pageSize
	 */
	int getStartIndex();
}
