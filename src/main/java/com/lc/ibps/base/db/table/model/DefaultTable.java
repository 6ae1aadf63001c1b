/*
 * Mutable bean implementation of Table that holds a name, a comment and an ordered list of
 * columns.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Column;
import com.lc.ibps.base.framework.table.model.Table;

import java.util.ArrayList;
import java.util.List;

/**
 * 表。
 */
public class DefaultTable implements Table {
	private String name;
	private String comment;
	private List<Column> columnList;

	@Override
	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getComment() {
		return comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public List<Column> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<Column> columnList) {
		this.columnList = columnList;
	}

	@Override
	public void addColumn(Column column) {
		// The list stays null until setColumnList or the first addColumn, so getColumnList can
		// return null for a new table; this creates the list lazily.
		if (columnList == null) {
			columnList = new ArrayList<Column>();
		}
		columnList.add(column);
	}
}
