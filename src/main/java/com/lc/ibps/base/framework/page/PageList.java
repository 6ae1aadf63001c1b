/*
 * ArrayList that copies the given elements and carries a PageResult, so paged queries can return
 * the rows together with their page totals.
 */
package com.lc.ibps.base.framework.page;

import java.util.ArrayList;
import java.util.Collection;

/**
 * 带分页结果的列表。
 */
public class PageList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	private final PageResult pageResult;

	public PageList(Collection<? extends E> list, PageResult pageResult) {
		super(list);
		this.pageResult = pageResult;
	}

	public PageResult getPageResult() {
		return pageResult;
	}
}
