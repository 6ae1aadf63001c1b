/*
 * Builds and runs index DDL. createIndex and dropIndex take their SQL from the matching builder
 * methods and pass it to the inherited execute. A subclass that overrides only a builder therefore
 * also changes what is executed.
 */
package com.lc.ibps.base.db.table.base;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.framework.table.IIndexOperator;
import com.lc.ibps.base.framework.table.ITableMeta;
import com.lc.ibps.base.framework.table.model.Index;

import java.sql.SQLException;

/**
 * 索引操作父类，默认为标准SQL：CREATE [type] INDEX name ON table(columns) 和 DROP INDEX name。
 */
public abstract class BaseIndexOperator extends BaseDbType implements IIndexOperator {

	/**
	 * 容器中的表元数据
	 */
	public ITableMeta getTableMeta() {
		// Looked up in the application container on every call rather than kept in a field.
		return AppUtil.getBean(ITableMeta.class);
	}

	@Override
	public String createIndexSql(Index index) {
		// A non-empty type gets a trailing space so it can sit before INDEX. For example, type
		// UNIQUE, name idx_a, table t and columns a,b give CREATE UNIQUE INDEX idx_a ON t(a,b).
		String indexType = StringUtil.isNotEmpty(index.getIndexType()) ? StringUtil.build(index.getIndexType(), " ") : "";
		return StringUtil.build("CREATE ", indexType, "INDEX ", index.getIndexName(), " ON ", index.getTableName(), "(",
				String.join(",", index.getColumnList()), ")");
	}

	@Override
	public void createIndex(Index index) throws SQLException {
		execute(createIndexSql(index));
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		// tableName is not used by this default form, which needs only the index name.
		return StringUtil.build("DROP INDEX ", indexName);
	}

	@Override
	public void dropIndex(String tableName, String indexName) throws SQLException {
		execute(dropIndexSql(tableName, indexName));
	}
}
