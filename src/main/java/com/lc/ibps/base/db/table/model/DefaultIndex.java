/*
 * Mutable bean implementation of Index describing one index: its table, name, comment, type,
 * ordered column names, optional DDL text and whether it backs a primary key.
 */
package com.lc.ibps.base.db.table.model;

import com.lc.ibps.base.framework.table.model.Index;

import java.util.List;

/**
 * 索引。
 */
public class DefaultIndex implements Index {
	private String tableName;
	private String indexName;
	private String indexComment;
	private String indexType;
	/**
	 * Stored by reference without copying, so later changes to the caller's list show through.
	 */
	private List<String> columnList;
	private String indexDdl;
	/**
	 * False by default, so an index counts as not being a primary-key index unless set.
	 */
	private boolean pkIndex;

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public void setTableName(String tableName) {
		this.tableName = tableName;
	}

	@Override
	public String getIndexName() {
		return indexName;
	}

	@Override
	public void setIndexName(String indexName) {
		this.indexName = indexName;
	}

	public String getIndexComment() {
		return indexComment;
	}

	@Override
	public void setIndexComment(String indexComment) {
		this.indexComment = indexComment;
	}

	@Override
	public String getIndexType() {
		return indexType;
	}

	public void setIndexType(String indexType) {
		this.indexType = indexType;
	}

	@Override
	public List<String> getColumnList() {
		return columnList;
	}

	@Override
	public void setColumnList(List<String> columnList) {
		this.columnList = columnList;
	}

	public String getIndexDdl() {
		return indexDdl;
	}

	@Override
	public void setIndexDdl(String indexDdl) {
		this.indexDdl = indexDdl;
	}

	public boolean isPkIndex() {
		return pkIndex;
	}

	@Override
	public void setPkIndex(boolean pkIndex) {
		this.pkIndex = pkIndex;
	}
}
