/*
 * Describes a database index by table, name, type and column names, with setters for its comment,
 * DDL text and primary-key flag.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 索引。
 */
public interface Index {
	String getTableName();

	void setTableName(String tableName);

	String getIndexName();

	void setIndexName(String indexName);

	void setIndexComment(String indexComment);

	String getIndexType();

	List<String> getColumnList();

	void setColumnList(List<String> columnList);

	void setIndexDdl(String indexDdl);

	void setPkIndex(boolean pkIndex);
}
