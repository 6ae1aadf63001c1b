/*
 * Reports the mysql database type and overrides only drop-index SQL, because MySQL needs the table
 * named after ON; other index SQL comes from BaseIndexOperator.
 */
package com.lc.ibps.base.db.table.impl.mysql;

import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.db.table.base.BaseIndexOperator;

/**
 * MySQL索引操作：删除索引为 DROP INDEX name ON table。
 */
public class MySQLIndexOperator extends BaseIndexOperator {

	@Override
	public String getDbType() {
		return "mysql";
	}

	@Override
	public String dropIndexSql(String tableName, String indexName) {
		// Names are not quoted: table t_user and index idx_name give DROP INDEX idx_name ON
		// t_user.
		return StringUtil.build("DROP INDEX ", indexName, " ON ", tableName);
	}
}
