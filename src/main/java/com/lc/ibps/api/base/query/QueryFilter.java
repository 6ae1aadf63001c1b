/*
 * Query input that CommonDao turns into a WHERE fragment, an ORDER BY list, paging limits and the
 * named parameters that MyBatis binds.
 */
package com.lc.ibps.api.base.query;

import com.lc.ibps.api.base.page.Page;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * 查询过滤器：条件树、排序、分页和参数。
 */
public interface QueryFilter extends Serializable {
	boolean hasFilter();

	Page getPage();

	Map<String, Object> getParams();

	FieldLogic getFieldLogic();

	List<FieldSort> getFieldSortList();
}
