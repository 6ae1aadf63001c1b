/*
 * Immutable page request holding a page number and a page size; the no-argument constructor gives
 * page 1 of 20 rows.
 */
package com.lc.ibps.base.db.mybatis.domain;

import com.lc.ibps.api.base.page.Page;

/**
 * 分页，页码从1开始，默认每页20条。
 */
public class DefaultPage implements Page {
	private static final int DEFAULT_PAGE_SIZE = 20;

	private final int pageNo;
	private final int pageSize;

	public DefaultPage() {
		this(1, DEFAULT_PAGE_SIZE);
	}

	public DefaultPage(int pageNo, int pageSize) {
		this.pageNo = pageNo;
		this.pageSize = pageSize;
	}

	@Override
	public int getPageNo() {
		return pageNo;
	}

	@Override
	public int getPageSize() {
		return pageSize;
	}

	@Override
	public int getStartIndex() {
		// Zero-based row offset. Page 3 of size 20 gives (3 - 1) * 20 = 40. Page numbers are not
		// checked, so page 0 gives a negative offset.
		return (pageNo - 1) * pageSize;
	}

	@Override
	public String toString() {
		return "DefaultPage{pageNo=" + pageNo + ", pageSize=" + pageSize + "}";
	}
}
