/*
 * DDL contract for creating, dropping and altering tables, their columns, comments and foreign
 * keys; it exposes the matching ITableMeta and is given an IIndexOperator.
 */
package com.lc.ibps.base.framework.table;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.sql.SQLException;
import java.util.List;

/**
 * 表结构操作（DDL）。
 */
public interface ITableOperator extends IDbType {
	void setIndexOperator(IIndexOperator indexOperator);

	ITableMeta getTableMeta();

	void createTable(Table table) throws SQLException;

	void dropTable(String tableName) throws SQLException;

	void updateTableComment(String tableName, String comment) throws SQLException;

	void addColumn(String tableName, Column column) throws SQLException;

	void addColumnBatch(String tableName, List<Column> columns) throws SQLException;

	void updateColumn(String tableName, String columnName, Column column) throws SQLException;

	void updateColumnBatch(String tableName, List<String> columnNames, List<Column> columns) throws SQLException;

	/**
	 * Unlike the other changes, the foreign-key methods declare no SQLException.
	 */
	void addForeignKey(String pkTableName, String fkTableName, String pkField, String fkField);

	void dropForeignKey(String tableName, String keyName);
}
