/*
 * Immutable, serializable page metadata: page number, page size and total row count.
 */
package com.lc.ibps.base.framework.page;

import java.io.Serializable;

/**
 * 分页结果：页码、每页条数和总条数。
 */
public class PageResult implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Values are stored exactly as passed; no range checks are applied here.
	 */
	private final int page;
	private final int limit;
	private final int totalCount;

	public PageResult(int page, int limit, int totalCount) {
		this.page = page;
		this.limit = limit;
		this.totalCount = totalCount;
	}

	public int getPage() {
		return page;
	}

	public int getLimit() {
		return limit;
	}

	public int getTotalCount() {
		return totalCount;
	}
}
