package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.List;

/**
 * 表元数据父类。
 */
public abstract class BaseTableMeta extends BaseDbType implements ITableMeta {

	/**
	 * 按数据源别名取表，默认与不带别名的方法相同
	 */
	public Table getTableByName(String alias, String tableName) {
		return getTableByName(tableName);
	}

	/**
	 * 按数据源别名取字段，默认与不带别名的方法相同
	 */
	public List<Column> getColumnsByTableName(String alias, String tableName) {
		return getColumnsByTableName(tableName);
	}
}
