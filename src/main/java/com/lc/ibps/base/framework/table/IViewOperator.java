/*
 * Describes a database view as a Table model, looked up by view name.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Table;

/**
 * 视图操作。
 */
public interface IViewOperator {
	Table getModelByViewName(String viewName) throws Exception;
}
