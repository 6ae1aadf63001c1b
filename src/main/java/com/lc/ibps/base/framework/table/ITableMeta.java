/*
 * Read-only table metadata contract for one database type: listing and checking tables, reading
 * columns and primary keys, and mapping a generic column type to the database's DDL type.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.api.base.page.Page;
import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

/**
 * 表元数据。
 */
public interface ITableMeta extends IDbType {
	/**
	 * 当前schema中没有表
	 */
	boolean isEmpty();

	/**
	 * 名称包含给定部分的表：表名到注释
	 */
	Map<String, String> getTablesByName(String tableName);

	/**
	 * 给定名称的表：表名到注释
	 */
	Map<String, String> getTablesByName(List<String> names);

	Table getTableByName(String tableName);

	List<Column> getColumnsByTableName(String tableName);

	List<Table> getTableModelByName(String tableName);

	/**
	 * 分页时返回带分页结果的列表
	 */
	List<Table> getTableModelByName(String tableName, Page page);

	List<String> getPKColumns(String tableName) throws SQLException;

	Map<String, List<String>> getPKColumns(List<String> tableNames) throws SQLException;

	boolean isTableExist(String tableName) throws SQLException;

	/**
	 * In the MySQL version, a varchar with charLen 50 maps to VARCHAR(50).
	 */
	String getColumnType(Column column);
}
