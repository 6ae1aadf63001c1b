/*
 * Describes a table by name and comment plus its column list, which can be replaced whole or
 * extended one column at a time.
 */
package com.lc.ibps.base.framework.table.model;

import java.util.List;

/**
 * 表。
 */
public interface Table {
	String getName();

	void setName(String name);

	String getComment();

	void setComment(String comment);

	List<Column> getColumnList();

	void setColumnList(List<Column> columnList);

	void addColumn(Column column);
}
